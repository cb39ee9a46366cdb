// Stand-in for the Eclipse debug platform's IDebugEventSetListener.
package org.eclipse.debug.core;

public interface IDebugEventSetListener {
	void handleDebugEvents(DebugEvent[] events);
}
