// Stand-in for CDT's GDBProcess: the debugger's process in a launch.
package org.eclipse.cdt.debug.mi.core;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

public class GDBProcess extends RuntimeProcess {
	public GDBProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		super(launch, process, label, attributes);
	}
}
