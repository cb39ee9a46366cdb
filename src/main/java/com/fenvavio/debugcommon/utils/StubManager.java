package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugmgr.server.StubServer;
import com.fenvavio.debugmgr.server.StubServerException;
import com.fenvavio.debugmgr.swv.SwvManager;

import org.eclipse.debug.core.ILaunch;

/**
 * The servers a launch's probe connects to: its message server and, when SWV
 * is enabled, the SWV manager
 */
public class StubManager {

	private final StubMsgServer stubMsgServer;
	private SwvManager swvManager = null;

	public StubManager(ILaunch launch, boolean swvEnabled) throws StubServerException {
		int port = CRTDebugUtils.getStubServerPort();
		if (port != StubServer.ANY_PORT) {
			port += StubServer.SERVER_MSG_PORT_MOD;
		}
		stubMsgServer = new StubMsgServer(port);
		stubMsgServer.run();
		if (swvEnabled) {
			swvManager = new SwvManager(launch, false);
		}
	}

	public StubMsgServer getStubMsgServer() {
		return stubMsgServer;
	}

	public int getMsgPort() {
		return stubMsgServer.getPort();
	}

	public int getSwvPort() {
		return swvManager != null ? swvManager.getPort() : -1;
	}

	public boolean isSwvRunning() {
		return swvManager != null && swvManager.isInitialized();
	}

	/**
	 * The probe is connected: start SWV
	 */
	public void completeLaunch(ILaunch launch) {
		if (swvManager != null) {
			swvManager.initialize();
		}
	}

	/**
	 * The launch ends: close the SWV connection
	 * @return true
	 */
	public boolean cancelLaunch(ILaunch launch) {
		if (swvManager != null) {
			if (swvManager.isInitialized()) {
				swvManager.terminate();
			}
			swvManager.kill();
			swvManager = null;
		}
		return true;
	}
}
