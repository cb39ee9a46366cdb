package com.fenvavio.debugmgr.mi;

import com.fenvavio.utils.general.DownloadProgressHandler;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Use progress utils to get progress bar looks (sorta)
 */
public class DebugProgressHandler implements IConsoleListener {

	/**
	 * ctor sets up our self as listener to the stream from which we read
	 * progress messages 
	 * @param consoleStreamer
	 */
	public DebugProgressHandler(ConsoleStreamer consoleStreamer) {
		this.consoleStreamer = consoleStreamer;
		consoleStreamer.addListener(this);
		instance = this;
		downloadHandler = new DownloadProgressHandler();
	}

	/**
	 * Get the default progress handler
	 * @return
	 */
	public static DebugProgressHandler getDefault() {
		return instance;
	}
	
	public void dispose() {
		if (consoleStreamer != null) {
			consoleStreamer.removeListener(this);
		}
		if (downloadHandler != null) {
			downloadHandler.dispose();
			downloadHandler = null;
		}
	}

	public void messageReceived(String sMessage) {
		if (downloadHandler != null) {
			final String[] messages = sMessage.split(splitPattern);
			for (int i = 0; i < messages.length; i++) {
				downloadHandler.handleMessage(messages[i]);
			}
		}
		
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		if (downloadHandler != null) {
			downloadHandler.setProgressMonitor(monitor);
		}
	}

	private static String splitPattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$

	private ConsoleStreamer consoleStreamer;
	private static DebugProgressHandler instance;
	private DownloadProgressHandler downloadHandler;

}
