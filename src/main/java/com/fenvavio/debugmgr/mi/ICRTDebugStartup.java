package com.fenvavio.debugmgr.mi;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Generic interface to force our StartupHandlers to behave in a consistent fashion
 * and allow them to share.
 */
public interface ICRTDebugStartup {
	
	/**
	 * Perform tasks needed to initialize this target for launch
	 * @param launch
	 * @param debugTarget
	 */
	void debugStartup(ILaunch launch, IDebugTarget debugTarget);
	
	/**
	 * Cleanup objects
	 */
	void dispose();
	
	/**
	 * Return our launch
	 * @return
	 */
	ILaunch getLaunch();
}
