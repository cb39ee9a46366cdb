/*
 * Sends raw buffers over a StubServer with a 32 KiB buffer. post waits up to about 100 seconds,
 * polling once per second, for the inherited connected flag, then writes the whole buffer to
 * serverOutput. A missing connection or stream, or an IOException, is turned into an SwvException.
 */
package com.fenvavio.debugmgr.swv;

import com.fenvavio.debugmgr.server.StubServer;
import com.fenvavio.debugmgr.server.StubServerException;

import java.io.IOException;

public class SwvPacketServer extends StubServer {

	public static final int	MAX_BUFFER_SIZE = 32*1024;

	public SwvPacketServer(int port) throws StubServerException {
		super(port, MAX_BUFFER_SIZE, true);
	} 

	public void post(byte[] buffer) throws SwvException{

		// wait up to 100 seconds for a connection
		for (int i = 100; !connected && i > 0; i--) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag and stops waiting early, leaving the connected check
				// below to decide.
				Thread.currentThread().interrupt();
				break;
			} 
		} 

		if (!connected) {
			throw new SwvException(myName() + Messages.getString("SwvPacketServer.0")); //$NON-NLS-1$
		} 

		if (serverOutput != null) {
			try {
				serverOutput.write(buffer);
			} catch (IOException e) {
				throw new SwvException(e.getMessage());
			} 
		} else {
			throw new SwvException(myName() + Messages.getString("SwvPacketServer.1")); //$NON-NLS-1$
		}
	}
}
