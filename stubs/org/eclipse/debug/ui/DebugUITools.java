// Stand-in for the Eclipse debug UI's DebugUITools: the Debug view's selection (the debug context)
// and its context manager, which tells its listeners in the UI thread when the selection changes.
package org.eclipse.debug.ui;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class DebugUITools {
	private static final ContextManager contextManager = new ContextManager();
	private static volatile Object debugContext;

	public static IDebugContextManager getDebugContextManager() {
		return contextManager;
	}

	public static Object getDebugContext() {
		return debugContext;
	}

	/** The user selects an element in the Debug view: the listeners are told in the UI thread. */
	public static void setDebugContext(Object element, int flags) {
		debugContext = element;
		DebugContextEvent event = new DebugContextEvent(contextManager, new StructuredSelection(element), flags);
		Display.getDefault().syncExec(() -> {
			for (IDebugContextListener listener : contextManager.listeners) {
				listener.debugContextChanged(event);
			}
		});
	}

	public static IConsole getConsole(IProcess process) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (process != null && console.getName().equals(process.getLabel())) {
				return console;
			}
		}
		return null;
	}

	private static class ContextManager implements IDebugContextManager {
		private final ListenerList<IDebugContextListener> listeners = new ListenerList<IDebugContextListener>();

		public void addDebugContextListener(IDebugContextListener listener) {
			listeners.add(listener);
		}

		public void removeDebugContextListener(IDebugContextListener listener) {
			listeners.remove(listener);
		}
	}
}
