// Stand-in for CDT's CDebugCorePlugin: its log, written to standard error.
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.IStatus;

/**
 * Logs to standard error. CDT's plug-in writes to the Eclipse error log.
 */
public class CDebugCorePlugin {
	public static void log(Throwable t) {
		System.err.println("!ENTRY org.eclipse.cdt.debug.core: " + t); //$NON-NLS-1$
	}

	public static void log(IStatus status) {
		System.err.println("!ENTRY org.eclipse.cdt.debug.core: " + status); //$NON-NLS-1$
	}
}
