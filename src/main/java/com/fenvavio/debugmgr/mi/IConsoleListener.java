package com.fenvavio.debugmgr.mi;

/**
 * Listener interface for data going out to the debug console 
 *
 */
public interface IConsoleListener {
	
	/**
	 * Message received pass it on to listeners
	 * @param message
	 */
	public abstract void messageReceived(String message);
}
