// Stand-in for the Eclipse console plug-in: holds the consoles and prints which one the Console view shows.
package org.eclipse.ui.console;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsolePlugin {
	private static final ConsolePlugin plugin = new ConsolePlugin();
	private final ConsoleManager consoleManager = new ConsoleManager();

	public static ConsolePlugin getDefault() {
		return plugin;
	}

	public IConsoleManager getConsoleManager() {
		return consoleManager;
	}

	private static class ConsoleManager implements IConsoleManager {
		private final List<IConsole> consoles = new CopyOnWriteArrayList<IConsole>();

		public void addConsoles(IConsole[] added) {
			consoles.addAll(List.of(added));
		}

		public IConsole[] getConsoles() {
			return consoles.toArray(new IConsole[0]);
		}

		public void showConsoleView(IConsole console) {
			System.out.println("[view] console shown: " + (console == null ? "(current)" : console.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
