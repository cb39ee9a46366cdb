// Stand-in for the Eclipse debug platform's ILaunch: the processes and debug target of one launch.
package org.eclipse.debug.core;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public interface ILaunch {
	Object[] getChildren();

	IDebugTarget getDebugTarget();

	ILaunchConfiguration getLaunchConfiguration();

	void addProcess(IProcess process);

	void addDebugTarget(IDebugTarget target);
}
