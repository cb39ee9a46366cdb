// Stand-in for the Eclipse debug platform's DebugPlugin: hands each debug event set to its listeners,
// and logs to standard error.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.ListenerList;

public class DebugPlugin {
	private static final DebugPlugin plugin = new DebugPlugin();
	private final ListenerList<IDebugEventSetListener> listeners = new ListenerList<IDebugEventSetListener>();

	public static DebugPlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable t) {
		System.err.println("!ENTRY org.eclipse.debug.core: " + t); //$NON-NLS-1$
		t.printStackTrace();
	}

	public void addDebugEventListener(IDebugEventSetListener listener) {
		listeners.add(listener);
	}

	public void removeDebugEventListener(IDebugEventSetListener listener) {
		listeners.remove(listener);
	}

	public void fireDebugEventSet(DebugEvent[] events) {
		for (IDebugEventSetListener listener : listeners) {
			try {
				listener.handleDebugEvents(events);
			} catch (RuntimeException e) {
				log(e);
			}
		}
	}
}
