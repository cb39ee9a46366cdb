// Stand-in for the Eclipse console plug-in's IConsoleManager: the consoles of the Console view.
package org.eclipse.ui.console;

public interface IConsoleManager {
	void addConsoles(IConsole[] consoles);

	IConsole[] getConsoles();

	void showConsoleView(IConsole console);
}
