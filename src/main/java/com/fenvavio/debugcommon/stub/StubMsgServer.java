package com.fenvavio.debugcommon.stub;

import com.fenvavio.debugmgr.server.StubServer;
import com.fenvavio.debugmgr.server.StubServerException;

/**
 * Server for the probe's message port: what the probe writes there goes to
 * the listeners
 */
public class StubMsgServer extends StubServer {

	public static final int MAX_BUFFER_SIZE = 4 * 1024;

	public StubMsgServer(int port) throws StubServerException {
		super(port, MAX_BUFFER_SIZE, false);
	}
}
