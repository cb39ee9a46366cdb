/*
 * Accepts one TCP client on a server socket opened by the constructor, then reads its bytes on a
 * daemon thread and passes each chunk to the registered listeners. run() starts that thread once
 * and it runs dispatcher(), which accepts, optionally takes the output stream, and loops reading
 * into a reused buffer until end of stream, an I/O error or kill(). Each chunk is copied and
 * delivered through a fresh ServerNotifier while holding the server's lock, so a listener that
 * throws is logged and the others still run. kill() sets a volatile flag and closes both sockets
 * to unblock the thread, and dispatcher's finally block closes every stream and socket it holds.
 */
package com.fenvavio.debugmgr.server;

import com.fenvavio.debugmgr.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;

public abstract class StubServer {

	/**
	 * Keeps the current listener and buffer copy in fields because SafeRunner.run takes only the
	 * runnable; getNotifier makes a new instance per delivery, so deliveries never share these
	 * fields.
	 */
	class ServerNotifier implements ISafeRunnable {

		private IStubServerListener fListener;
		private byte[] fBuffer;
		private int iBufferLength;

		public void handleException(Throwable exception) {
			DebugPlugin.log(exception);
		}

		public void notifyBufferReceived(byte[] buffer, int bufferLength) {
			// The test is on the array, not on bufferLength, so a null or empty array notifies
			// nobody, while a zero bufferLength with a non-empty array still notifies with an
			// empty copy.
			if (buffer != null && buffer.length != 0) {
				// The copy holds only the valid bytes, so listeners never see the dispatcher's
				// reused buffer being overwritten by the next read.
				fBuffer = new byte[bufferLength];
				System.arraycopy(buffer, 0, fBuffer, 0, bufferLength);
				iBufferLength = bufferLength;
				// getListeners returns a snapshot array, so adding or removing listeners during
				// delivery does not disturb this loop.
				Object[] copiedListeners = listenerList.getListeners();
				for (int i = 0; i < copiedListeners.length; i++) {
					fListener = (IStubServerListener) copiedListeners[i];
					SafeRunner.run(this);
				}
				fListener = null;
				fBuffer = null;
			}
		}

		public void run() throws Exception {
			fListener.bufferReceived(fBuffer, iBufferLength);
		}
	}

	/**
	 * Port zero lets ServerSocket pick a free port; getPort then reports the port actually bound.
	 */
	public static final int ANY_PORT = 0x0000;
	
	/**
	 * Offsets added to a base port to derive one port per server; SwvManager adds
	 * SERVER_SWV_PORT_MOD, so a base of 3000 gives 2998.
	 */
	public static final int SERVER_PORT_MOD = 0;
	public static final int SERVER_MSG_PORT_MOD = -1;
	public static final int SERVER_SWV_PORT_MOD = -2;
	
	protected ListenerList listenerList = new ListenerList();
	protected ServerSocket stubServer = null;
	protected OutputStream serverOutput = null;
	protected Boolean connected = Boolean.FALSE;
	protected Thread serverThread;
	/**
	 * Volatile because kill() writes it on the caller's thread while the dispatcher thread reads
	 * it.
	 */
	protected volatile boolean fKilled = false;
	private volatile Socket clientSocket = null;
	protected long lastSleep;
	protected boolean allowOutput = true;
	protected int readBufferSize;
	protected boolean standalone = false;

	/**
	 * The socket is bound here, so the port is taken at construction; a bind failure becomes a
	 * StubServerException whose message starts with the class's simple name.
	 */
	protected StubServer(int port, int readBufferSize, boolean allowOutput) throws StubServerException {

		super();
		
		this.allowOutput = allowOutput;
		this.readBufferSize = readBufferSize;
		
		try {
			stubServer = new ServerSocket(port);
		} catch (IOException e) {
			throw new StubServerException(myName() + ":" + e.getMessage());
		}
	}

	public synchronized void addListener(IStubServerListener listener) {
		listenerList.add(listener);
	}

	protected void dispatcher() {
		InputStream in = null;

		try {

			int port = stubServer.getLocalPort();
			trace(String.format("%s:waiting for accept() on port %d at %d",
					myName(), port, System.currentTimeMillis()));
			// Blocks until a client connects; accept() is called only once and the server socket
			// is closed on exit, so each server serves a single client.
			clientSocket = this.stubServer.accept();
			port = stubServer.getLocalPort();
			trace(String.format("%s:accept() on port %d at %d", myName(), port,
					System.currentTimeMillis()));

			// With allowOutput false, serverOutput stays null and nothing can be written back to
			// the client.
			if (this.allowOutput) {
				this.serverOutput = clientSocket.getOutputStream();
				if (this.serverOutput == null) {
					String msg = String
							.format(
									"clientSocket: getOutputStream=null: isBound=%b, isClosed=%b, isConnected=%b, isInputShutdown=%b, isOutputShutdown=%b",
									clientSocket.isBound(), clientSocket
											.isClosed(), clientSocket
											.isConnected(), clientSocket
											.isInputShutdown(), clientSocket
											.isOutputShutdown());
					Activator.getDefault().log(msg, null);
				}
			}
			in = clientSocket.getInputStream();
			connected = Boolean.TRUE;

			lastSleep = System.currentTimeMillis();
			long currentTime = lastSleep;
			byte[] buffer = new byte[this.readBufferSize];
			trace(myName() + ":read buffer size=" + buffer.length);
			int size = 0;
			// Only a negative read (end of stream) ends the loop normally; a zero-byte read is
			// just traced.
			while (size >= 0) {
				try {
					// Checked before each read; a kill() during a blocked read instead shows up as
					// a SocketException from the closed socket.
					if (this.fKilled) {
						trace(myName() + ":killed");
						connected = Boolean.FALSE;
						break;
					}
					size = in.read(buffer);
					if (size > 0) {
						// Holds the same lock as addListener and removeListener, so delivery does
						// not overlap listener changes.
						synchronized (this) {
							firePacketReceived(buffer, size);
						}
					} else {
						trace(myName() + ": read size=" + size);
					}
				} catch (IOException ioe) {
					// A SocketException is expected when kill() or the peer closes the socket, so
					// it ends the loop without a report.
					if (!(ioe instanceof SocketException)) {
						reportException(ioe);
					}
					break;
				} catch (NullPointerException e) {
					// only reported while the server has not been killed
					if (!this.fKilled && this.serverThread != null) {
						reportException(e);
					}
					break;
				}
				currentTime = System.currentTimeMillis();
				// Once more than 1000 ms have passed since the last pause, sleeps 1 ms to yield;
				// with reads at 0 ms and 1200 ms, the pause happens after the second.
				if ((currentTime - lastSleep) > 1000) {
					lastSleep = currentTime;
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignore) {
					}
				}
			}
		} catch (IOException e) {
			// accept() ends with an exception when the server is killed
			if (!this.fKilled) {
				reportException(e);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (this.serverOutput != null) {
					this.serverOutput.close();
					this.serverOutput = null;
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
				// Closing the server socket here means no further accept is possible, and run()
				// will not start another thread because serverThread stays set.
				stubServer.close();
			} catch (IOException e) {
				reportException(e);
			}
			trace(myName() + ":dispatcher exits");
		}
	}

	protected void firePacketReceived(byte[] buffer, int bufferLength) {
		getNotifier().notifyBufferReceived(buffer, bufferLength);
	}

	protected ServerNotifier getNotifier() {
		return new ServerNotifier();
	}

	public int getPort() {
		int iport = 0;
		if (this.stubServer != null) {
			iport = this.stubServer.getLocalPort();
		}
		return iport;
	}

	public void kill() {
		this.fKilled = true;
		try {
			// closing the sockets ends a blocked accept() or read()
			stubServer.close();
			if (this.clientSocket != null) {
				this.clientSocket.close();
			}
		} catch (IOException e) {
			reportException(e);
		}
	}

	protected String myName() {
		return this.getClass().getSimpleName();
	}

	public synchronized void removeListener(IStubServerListener listener) {
		listenerList.remove(listener);
	}

	protected void reportException(Exception e) {
		Activator.getDefault().reportException(e);
	}

	/**
	 * Starts the dispatcher thread only on the first call; the thread is a daemon at minimum
	 * priority, so it never keeps the JVM alive.
	 */
	public void run() {

		// run the thread
		if (this.serverThread == null) {
			this.serverThread = new Thread(new Runnable() {
				public void run() {
					dispatcher();
				}
			}, this.getClass().getName());
			this.serverThread.setDaemon(true);
			this.serverThread.setPriority(Thread.MIN_PRIORITY);
			this.serverThread.start();
		}
	}

	/**
	 * standalone is false unless a subclass sets it, so traces normally go to the plugin's tracer.
	 */
	public void trace(String msg) {
		if (this.standalone) {
			System.out.println(msg);
		}
		else {
			Activator.getDefault().trace(msg);
		}
	}
}
