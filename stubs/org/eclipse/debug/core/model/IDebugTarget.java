// Stand-in for the Eclipse debug platform's IDebugTarget.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.ILaunch;

public interface IDebugTarget extends ITerminate {
	ILaunch getLaunch();

	boolean isSuspended();

	boolean isDisconnected();

	@SuppressWarnings("rawtypes")
	Object getAdapter(Class adapter);
}
