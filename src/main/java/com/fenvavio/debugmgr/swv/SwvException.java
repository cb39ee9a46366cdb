package com.fenvavio.debugmgr.swv;

import com.fenvavio.debugmgr.server.StubServerException;

public class SwvException extends StubServerException {

	static final long serialVersionUID = 0L;

	public SwvException() {
		super();
	}

	public SwvException(String arg0) {
		super(arg0);
	}

	public SwvException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public SwvException(Throwable arg0) {
		super(arg0);
	}

}
