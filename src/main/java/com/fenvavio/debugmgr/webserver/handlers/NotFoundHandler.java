package com.fenvavio.debugmgr.webserver.handlers;

import com.fenvavio.debugmgr.webserver.IHttpConstants;
import com.fenvavio.debugmgr.webserver.WebRequestType;

import java.io.PrintStream;

/**
 * Answers a request that no handler takes: 404, with a body for GET only
 */
public class NotFoundHandler implements IWebRequestHandler, IHttpConstants {

	private static final String BODY = "<html><body><h1>Not Found</h1></body></html>\r\n"; //$NON-NLS-1$

	public void process(WebRequestType type, String file, PrintStream ps) {
		ps.print("HTTP/1.0 " + HTTP_NOT_FOUND + " Not Found\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		ps.print("Content-Type: text/html\r\n"); //$NON-NLS-1$
		ps.print("Content-Length: " + BODY.length() + "\r\n\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (type == WebRequestType.GET) {
			ps.print(BODY);
		}
		ps.flush();
	}
}
