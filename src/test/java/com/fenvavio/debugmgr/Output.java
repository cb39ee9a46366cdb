/*
 * While open, copies every byte written to standard output into a buffer that tests can search,
 * count or await. Closing it puts back the stream that was current when it was created.
 */
package com.fenvavio.debugmgr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import host.EclipseHost;

/** Copies what is printed to standard output while it is open: the stand-ins print what reaches the user. */
public class Output extends OutputStream implements AutoCloseable {
	private final PrintStream original = System.out;
	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public Output() {
		System.setOut(new PrintStream(this, true));
	}

	@Override
	public synchronized void write(int b) {
		original.write(b);
		copy.write(b);
	}

	public synchronized String text() {
		return copy.toString();
	}

	/**
	 * Polls the copied text until it contains the given text, or until ms milliseconds have
	 * passed.
	 */
	public boolean await(String text, long ms) throws InterruptedException {
		return EclipseHost.waitFor(() -> text().contains(text), ms);
	}

	public int count(String text) {
		// A limit of -1 keeps trailing empty pieces, so each match is counted. For example, "a,a"
		// split on "a" gives "", "," and "", which is 3 pieces, so the count is 2.
		return text().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Override
	public void close() {
		System.setOut(original);
	}
}
