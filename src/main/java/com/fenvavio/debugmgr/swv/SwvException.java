/*
 * Specializes StubServerException for the SWV packet layer, so callers catching
 * StubServerException also catch it; each constructor only delegates.
 */
package com.fenvavio.debugmgr.swv;

import com.fenvavio.debugmgr.server.StubServerException;

public class SwvException extends StubServerException {

	static final long serialVersionUID = 0L;

	public SwvException() {
		super();
	}

	public SwvException(String message) {
		super(message);
	}

	public SwvException(String message, Throwable cause) {
		super(message, cause);
	}

	public SwvException(Throwable cause) {
		super(cause);
	}

}
