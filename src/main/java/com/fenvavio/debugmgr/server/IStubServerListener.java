/*
 * Callback contract for receiving a byte buffer with its length; implementations may throw
 * StubServerException.
 */
package com.fenvavio.debugmgr.server;

public interface IStubServerListener {
	void bufferReceived(byte[] buffer, int bufferLength) throws StubServerException;
}
