package com.fenvavio.debugmgr.server;

public class StubServerException extends Exception {

	static final long serialVersionUID = 0L;

	public StubServerException() {
		super();
	}

	public StubServerException(String arg0) {
		super(arg0);
	}

	public StubServerException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public StubServerException(Throwable arg0) {
		super(arg0);
	}

}
