/*
 * Callback that receives debug events as kind and detail codes with their source.
 */
package com.fenvavio.debugmgr.debug;

public interface ICRTDebugListener {
	void debugEventOccured(int kind, int detail, Object source);
}
