/*
 * Serves HTTP for a launch. start binds a server socket and runs serve on a daemon thread, which
 * accepts connections and hands each socket to an idle Worker taken from a shared list, or to a
 * new one when none is idle. The public getters give the handler list, the not-found handler, that
 * idle-worker list and the limits.
 */
package com.fenvavio.debugmgr.webserver;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.debugmgr.webserver.handlers.IWebRequestHandler;
import com.fenvavio.debugmgr.webserver.handlers.NotFoundHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.debug.core.ILaunch;

/**
 * Small web server for a launch: each connection is handed to a Worker from a
 * pool of idle workers
 */
public class WebServer {

	private static final int WORKERS = 5;
	private static final int TIMEOUT = 5000; // ms

	private final Vector<Worker> threads = new Vector<Worker>();
	private final List<IWebRequestHandler> handlers = new ArrayList<IWebRequestHandler>();
	private final IWebRequestHandler notFoundHandler = new NotFoundHandler();
	private ServerSocket serverSocket;
	private int workerCount = 0;

	public void start(ILaunch launch, int port) throws IOException {
		// Port 0 lets the system choose, which is why the trace reports the port actually bound.
		serverSocket = new ServerSocket(port);
		trace("WebServer: port " + serverSocket.getLocalPort() + " for " + CRTDebugUtils.getProgramName(launch)); //$NON-NLS-1$ //$NON-NLS-2$
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, getClass().getName());
		// As a daemon, the acceptor does not keep the JVM alive once the other threads end.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Worker worker;
				// Vector locks each call alone, but the isEmpty check and remove(0) must be one
				// step so no other holder of the list changes it in between.
				synchronized (threads) {
					if (threads.isEmpty()) {
						// A connection never waits for a busy worker: with none idle a new one is
						// started, named by the running count, e.g. the third made is "WebServer
						// worker 3".
						String name = "WebServer worker " + (++workerCount); //$NON-NLS-1$
						worker = new Worker(this, name);
						Thread thread = new Thread(worker, name);
						worker.setThread(thread);
						thread.setDaemon(true);
						thread.start();
					} else {
						worker = threads.remove(0);
					}
				}
				// The socket is handed over outside the lock, so the lock is held only while
				// choosing the worker.
				worker.setSocket(socket);
			} catch (IOException e) {
				// Any accept failure, including the one raised when the socket is closed during
				// accept, is logged and stops accepting for good.
				log("accept()", e); //$NON-NLS-1$
				return;
			}
		}
	}

	public IWebRequestHandler[] getHandlers(WebRequestType requestType, String file) {
		// Both arguments are ignored: every registered handler is returned, in order of
		// registration, as a new array.
		return handlers.toArray(new IWebRequestHandler[0]);
	}

	public IWebRequestHandler getNotFoundHandler() {
		return notFoundHandler;
	}

	/** @return the idle workers */
	public Vector<Worker> getThreads() {
		return threads;
	}

	/** @return how many idle workers are kept */
	public int getWorkers() {
		return WORKERS;
	}

	/** @return how long a worker waits for a request, in ms */
	public int getTimeout() {
		return TIMEOUT;
	}

	public void log(String msg, Exception e) {
		Activator.getDefault().log(msg, e);
	}

	public void trace(String msg) {
		Activator.getDefault().trace(msg);
	}
}
