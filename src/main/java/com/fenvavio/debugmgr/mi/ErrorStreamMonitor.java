/*
 * Collects a process's error output on a background daemon thread and keeps all of it in memory
 * for getContents. Each chunk read is also passed to every listener registered at that moment.
 * kill stops the reader, which may be blocked on the stream.
 */
package com.fenvavio.debugmgr.mi;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * Monitor of a process's error stream: what the process writes there goes to
 * the listeners
 */
class ErrorStreamMonitor implements IStreamMonitor {

	private static final int iMAX_BUFFER = 1024;

	/**
	 * The listener methods are synchronized, but the reader thread calls getListeners without the
	 * lock, so it iterates over the list's snapshot array.
	 */
	private ListenerList listenerList = new ListenerList();
	private InputStream stream;
	private StringBuffer contents = new StringBuffer();
	private volatile boolean fKilled = false;

	public ErrorStreamMonitor(Process process) {
		stream = process.getErrorStream();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, getClass().getName());
		// As a daemon thread, a reader blocked on a silent process does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized void addListener(IStreamListener listener) {
		listenerList.add(listener);
	}

	public String getContents() {
		return contents.toString();
	}

	public void kill() {
		// The flag is set before the stream is closed, so the loop ends at its next check or when
		// the blocked read fails.
		fKilled = true;
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	private void read() {
		byte[] buffer = new byte[iMAX_BUFFER];
		try {
			int length;
			// The loop ends when read returns -1 at end of stream.
			while (!fKilled && (length = stream.read(buffer)) > 0) {
				// The bytes are decoded with the platform's default charset.
				String text = new String(buffer, 0, length);
				contents.append(text);
				Object[] listeners = listenerList.getListeners();
				for (int i = 0; i < listeners.length; i++) {
					((IStreamListener) listeners[i]).streamAppended(text, this);
				}
			}
		} catch (IOException e) {
			// stream closed
		}
	}

	public synchronized void removeListener(IStreamListener listener) {
		listenerList.remove(listener);
	}
}
