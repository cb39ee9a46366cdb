// Stand-in for the Eclipse debug platform's ITerminate.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.DebugException;

public interface ITerminate {
	boolean canTerminate();

	boolean isTerminated();

	void terminate() throws DebugException;
}
