package com.fenvavio.debugmgr.webserver;

import com.fenvavio.debugmgr.webserver.handlers.IWebRequestHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

class Worker implements IHttpConstants, Runnable
{
	static final int BUF_SIZE = 2048;

	static final byte[] EOL = {(byte)'\r', (byte)'\n' };


	/* buffer to use for requests */
	byte[] buf;
	/* Socket to client we're handling */
	private Socket clientSocket;
	/* my own thread */
	private Thread me;
	/* my own name */
	private String myName;

	private volatile boolean terminate = false;

	/* parent web server */
	private WebServer webServer;

	Worker (WebServer _webServer, String name)
	{
		myName = name;
		buf = new byte[BUF_SIZE];
		clientSocket = null;
		webServer = _webServer;
	}

	void handleClient(Socket s) throws IOException
	{
		BufferedInputStream is =
			new BufferedInputStream(s.getInputStream());
		PrintStream ps = new MyPrintStream(s.getOutputStream());

		/* we will only block in read for this many milliseconds
		 * before we fail with java.io.InterruptedIOException, at which point we
		 * will abandon the connection.
		 */
		s.setSoTimeout(webServer.getTimeout());
		s.setTcpNoDelay(true);

		// zero out the buffer from last time
		for (int i = 0; i < BUF_SIZE; i++) {
            buf[i] = 0;
        }

		try {
			// We only support HTTP GET/HEAD, so we don't care about anything
			// in between

			int bufread = 0;
			int readresult = 0;
			boolean searching = true;
			// Reads until a CR or LF shows up, the stream ends, or 2048 bytes are buffered.
			// Nothing after the first line is interpreted.
			while ((readresult != -1) && (bufread < BUF_SIZE)) {
				readresult =
					is.read(buf, bufread, BUF_SIZE - bufread);
				int posn = bufread;
				bufread += readresult;
				// posn starts at the previous fill level, so only newly read bytes are scanned.
				while ((posn < bufread) && searching) {
					if ((buf[posn]==(byte)'\n') || (buf[posn]==(byte)'\r')) {
						searching = false;
						break;
					}
					posn++;
				}
				if (!searching) {
                    break;
                }
			}
			// The stream ended before a line end; no response is sent and the finally block closes
			// everything.
			if (readresult == -1) {
				return;
			}
			String	inputLine = new String(buf);
			webServer.trace( "Received:" + inputLine );
			WebRequestType requestType = null;
			int requestStart = 0;
			// GET
			if (startsWith(buf, "GET ")) {
                requestType = WebRequestType.GET;
                // requestStart is the method token plus its space, e.g. 4 for "GET ".
                requestStart = 4;
            }
			else if (startsWith(buf, "HEAD ")) {
                requestType = WebRequestType.HEAD;
                requestStart = 5;
            }
			else {
				// now we send a return code 405 to say we don't support
				// this type of command (ie, command is not GET or HEAD).
				ps.print("HTTP/1.0 405 unsupported method type: ");
				// Echoes the first 5 request bytes as the rejected method name.
				ps.write(buf, 0, 5);
				ps.write(EOL);
				ps.flush();
				s.close();
				return;
			}

			handleRequest(ps, bufread, requestType, requestStart);

		} finally {
			ps.close();
			is.close();
			s.close();
		}
	}
	
	private void handleRequest(PrintStream ps, int bufread, WebRequestType requestType, int requestStart ) throws IOException
	{
		int i = requestStart;
		// The path ends at the first space or the end of read data. For example, "GET /a/b
		// HTTP/1.0" gives "/a/b".
		for ( ; i < bufread && buf[i] != (byte)' '; i++) {
		}
		String requestFile = new String(buf, requestStart, i-requestStart);

		// Every leading slash is stripped, so "//x" becomes "x" and "/" becomes "".
		while ( requestFile.startsWith("/") ) {
			requestFile = requestFile.substring(1);
        }
		webServer.trace("Request: " + requestFile );
		
		IWebRequestHandler[] handlers = webServer.getHandlers(requestType, requestFile );
		if ( handlers.length == 0 ) {
			webServer.getNotFoundHandler().process(requestType, requestFile, ps );
			return;
		}
		
		// Every matching handler writes to the same stream, in array order.
		for ( int h = 0; h < handlers.length; h++ ) {
			handlers[h].process(requestType, requestFile, ps );
		}
	}

	/**
	 * Synchronized so that wait() here and notify() in setSocket share this monitor.
	 */
	synchronized public void run() {
		webServer.trace("Worker starting:" + myName );
        while (!terminate) {
            /* wait for a connection */
            if (clientSocket == null) {
                try {
                    // wait() releases the monitor; an interrupt from terminate() wakes it and the
                    // flag is rechecked.
                    wait();
                } catch (InterruptedException e) {
                    continue;
                }
            }
            if (terminate) {
                continue;
            }
            try {
                handleClient(clientSocket);
            }
            catch (Exception e) {
                webServer.log("handleClient()", e);
            }
            /* go back in wait queue if there are fewer
             * than the configured number of workers.
             */
            clientSocket = null;
            Vector<Worker> pool = webServer.getThreads();
            synchronized (pool) {
                // The worker rejoins the pool only while the pool is below the configured count.
                // Otherwise the thread ends without the exit trace.
                if (pool.size() >= webServer.getWorkers()) {
                    /* too many threads, exit this one */
                    return;
                } else {
                    pool.addElement(this);
                }
            }
        }
		webServer.trace("Worker exiting:" + myName );
	}

	synchronized void setSocket(Socket s) {
		this.clientSocket = s;
		notify();
	}

	public void setThread(Thread t) {
		me=t;
	}

	boolean startsWith(byte[] array, String target) {
		byte[] tmp = target.getBytes();
		if (array.length < tmp.length) {
            return false;
        }
		boolean result = true;
		for (int i=0; i < tmp.length; i++) {
			if ( tmp[i] != array[i] ) {
				result = false;
				break;
			}
		}
		return result;
	}

	public void terminate() {
		if (!terminate) {
			terminate = true;
			// setThread must have been called first, since me is dereferenced here.
			me.interrupt();
		}
	}

	class MyPrintStream extends PrintStream
	{
		MyPrintStream(OutputStream os) {
			super(os);
		}

		public void print(String s) {
			super.print(s);
			// Every printed string is also echoed to standard output.
			System.out.println(s);
		}
		
	}
	
}
