package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.DebugLogging;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Class to handle MI command passing and waiting for completion
 * 
 */
public class MICommandData implements IConsoleListener {

	/**
	 * This is what we look for on the console messages
	 */
	public static final String sCOMPLETED = "Ni: monitor command completed."; //$NON-NLS-1$

	// Line separators as they come in from the server
	private static final String splitPattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$

	/**
	 * Message types - used to set up the buffer properly
	 */
	public static final int iSTUB_ERROR = 4;
	public static final int iSTUB_WARNING = 3;
	public static final int iSTUB_INFO = 2;
	public static final int iSTUB_LOG = 1;
	public static final int iOK = 0;

	private StringBuilder buffer = null;
	private Object sync = null;
	private int timeout = 0;
	private MultiStatus status = null;
	private String command;
	private DebugLogging debugLog = null;

	private boolean complete = false;
	
	
	public MICommandData(String command, int timeout) {
		this.buffer = new StringBuilder();
		// sync is the same object as command, so the synchronized(command) block in
		// waitforCompletion holds the monitor that sync.wait needs.
		this.sync = command;
		this.timeout = timeout;
		this.command = command;
		this.debugLog = DebugLogging.getLog("DEBUGLOG"); //$NON-NLS-1$
	}

	public void dispose() {
		this.debugLog = null;
	}

	/**
	 * Add ourself to console output listeners. This would be the primary 
	 * console for the DebugPlugin.
	 */
	public void addListener(ConsoleStreamer listener) {
		if (listener != null) {
			listener.addListener(this);
		}
	}
	
	private StringBuilder getBuffer() {
		return buffer;
	}

	public MultiStatus getStatus() {
		return status;
	}
	
	public String getString() {
		return getBuffer().toString();
	}
	
	/**
	 * Collect console output until the completion message arrives
	 */
	public void messageReceived(String message) {

		if ( debugLog.isLogging() ) {
			debugLog.write( String.format( "Received:'%1$s'\n", message ) ); //$NON-NLS-1$
		}
		
		// Chunks accumulate, so a completion line split across chunks is still found.
		buffer.append( message );

		// Once the completion text appears, the buffer is rebuilt. Log and progress lines are
		// dropped, other lines are trimmed and ended with '\n', and the completion line is cut to
		// the text before it. "Li: loading\nvalue 5\nNi: monitor command completed." leaves "value
		// 5\n".
		if ( ( buffer.lastIndexOf( sCOMPLETED )) >= 0 ) {
			// replace old buffer with filtered buffer
			final String[] lines = buffer.toString().split( splitPattern );
			buffer = new StringBuilder();
			for ( int i = 0; i < lines.length; i++ ) {
				final String sLine = lines[i].trim();
				if ( !shouldMessageBeFiltered( sLine ) ) {

						int iPos = sLine.indexOf( sCOMPLETED );	
						
						if (iPos >= 0) {

							// This was a 'completed' message. Display the text before the start
							if ( iPos > 0 ) {
								buffer.append( sLine.substring(0,iPos ) );
								buffer.append( '\n' );
							}
							// complete is set before the notify, and the waiter checks it before
							// waiting, so a completion that arrives before the wait starts is not
							// missed.
							complete = true;
							synchronized ( sync ) {
								sync.notify();
							}
						}
						else {
							buffer.append( sLine );
							buffer.append( '\n' );
						}
				}
			}
		}
	}
	
	public MultiStatus newMultiStatus(String pluginID, int code, String message, Throwable exception) {
		status = new MultiStatus(pluginID, code, message, exception);
		return status;
	}

	/**
	 * Remove ourself as a listener of the streamer
	 * @param streamer
	 */
	public void removeListener(ConsoleStreamer streamer) {
		if (streamer != null) {
			streamer.removeListener(this);
		}
	}

	private boolean shouldMessageBeFiltered( String line ) {

		boolean bHandled = false;
		
		// Lines shorter than three characters are always kept.
		if ( line.length() < 3 ) {
			return bHandled;
		}

		char type = line.charAt( 2 );
		char first = line.charAt( 0 );
		
		// Only a two-character prefix followed by ':' or '.' is recognized here, unlike the two-
		// or four-character prefixes in ConsoleStreamer.
		if ( type == ':' || type == '.' ) {
			switch( first ) {
				case 'L' :
					bHandled = true;
					break;
					
				case 'P' :
					bHandled = true;
					break;
				
				default : 
					break;
			}
		}
		
		return bHandled;
		
	}
	
	/**
	 * Wait until the completion message arrives or the timeout expires
	 * @throws MIException
	 */
	public void waitforCompletion() throws MIException {
		// One thread for each command sent to stub
		synchronized (command) {
			while (!complete) {
				try {
					// A timeout of 0 waits until notified. Any wakeup without completion,
					// including the timeout, throws, so the loop never waits a second time.
					sync.wait(timeout);
					if (!complete) {
						throw new MIException(Messages.getString("MICommandData.0") + command); //$NON-NLS-1$
					}
				} catch (InterruptedException e) {
					Activator.getDefault().trace("waitForCompletion:InterruptedException"); //$NON-NLS-1$
					// The interrupt flag is restored before the interruption is turned into an
					// MIException.
					Thread.currentThread().interrupt();
					throw new MIException(Messages.getString("MICommandData.0") + command); //$NON-NLS-1$
				}
			}
		}
	}

}
