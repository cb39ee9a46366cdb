// Stand-in for the Eclipse debug platform's IProcess.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.ILaunch;

public interface IProcess extends ITerminate {
	String getLabel();

	ILaunch getLaunch();

	IStreamsProxy getStreamsProxy();
}
