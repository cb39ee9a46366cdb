/*
 * Checked exception for stub-server failures such as a socket that cannot be bound; each
 * constructor only delegates to Exception.
 */
package com.fenvavio.debugmgr.server;

public class StubServerException extends Exception {

	static final long serialVersionUID = 0L;

	public StubServerException() {
		super();
	}

	public StubServerException(String message) {
		super(message);
	}

	public StubServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public StubServerException(Throwable cause) {
		super(cause);
	}

}
