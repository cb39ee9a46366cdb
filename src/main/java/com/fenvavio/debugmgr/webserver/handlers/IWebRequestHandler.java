package com.fenvavio.debugmgr.webserver.handlers;

import com.fenvavio.debugmgr.webserver.WebRequestType;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Answers a web request for a file
 */
public interface IWebRequestHandler {
	void process(WebRequestType type, String file, PrintStream ps) throws IOException;
}
