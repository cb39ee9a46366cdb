package com.fenvavio.debugmgr.webserver;

/**
 * HTTP status codes
 */
public interface IHttpConstants {
	public static final int HTTP_NOT_FOUND = 404;
}
