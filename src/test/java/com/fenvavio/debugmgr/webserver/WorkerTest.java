/*
 * Starts one WebServer for the class on a free port and sends it raw HTTP/1.0 requests, reading
 * each answer until the server closes the socket. The launch it serves is given a lookup that
 * returns test.axf for every name.
 */
package com.fenvavio.debugmgr.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.debug.core.Launch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** What the workers answer each kind of request. */
class WorkerTest {
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		EclipseHost.startPlugin();
		// Binding port 0 lets the system choose a free port, which is released again here for the
		// web server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new WebServer().start(new Launch((name, defaultValue) -> "test.axf"), port);
	}

	private static String request(String request) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write((request + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	@Test
	void headAnswersAsGetWithoutTheBody() throws Exception {
		// HEAD with a doubled slash gets the same 404 as GET. Its answer is the GET answer without
		// the 46-character body.
		String get = request("GET /memory HTTP/1.0");
		String head = request("HEAD //memory HTTP/1.0");
		assertTrue(get.startsWith("HTTP/1.0 404 Not Found\r\n"));
		assertTrue(get.startsWith(head));
		assertEquals(head.length() + 46, get.length());
	}

	@Test
	void otherMethodsAreRefusedWith405() throws Exception {
		// The reason line ends with the first five characters of the request: "POST " and "get /".
		// Lowercase get is refused, so method names are matched case-sensitively.
		assertEquals("HTTP/1.0 405 unsupported method type: POST \r\n", request("POST /memory HTTP/1.0"));
		assertEquals("HTTP/1.0 405 unsupported method type: get /\r\n", request("get /memory HTTP/1.0"));
	}
}
