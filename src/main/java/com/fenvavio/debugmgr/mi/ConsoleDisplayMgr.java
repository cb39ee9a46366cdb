/*
 * Manages a colored Eclipse message console for debugger output. The constructor makes itself the
 * shared default, creates and registers the console lazily, and opens one output stream per
 * message type; stream colors are applied later on the UI thread. print clamps the type into range
 * and writes only while that stream is open and its console has a document, and println appends a
 * newline.
 */
package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Utils;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

class ConsoleDisplayMgr {

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private static ConsoleDisplayMgr fDefault=null;
	/**
	 * Static, so all instances share it and each constructor replaces it; print on an older
	 * instance writes through the newest console's streams.
	 */
	private static MessageConsoleStream[] msgConsoleStream;
	private String fTitle=null;
	private MessageConsole fMsgConsole=null;

	public static final int iMSG_NORMAL=0;
	public static final int iMSG_INFORMATION=1;
	public static final int iMSG_WARNING=2;
	public static final int iMSG_ERROR=3;

	/**
	 * Indexed by the iMSG_ constants: normal and information are black, warning is dark green,
	 * error is red. Its length also sets how many streams are opened.
	 */
	private static final int[] iMsgColor={	SWT.COLOR_BLACK,
											SWT.COLOR_BLACK,
											SWT.COLOR_DARK_GREEN,
											SWT.COLOR_RED };
	/**
	 * Display the Console View
	 * @param process
	 */
	public static void displayConsoleView(IProcess process) {
		ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
		IConsoleManager consoleManager = consolePlugin.getConsoleManager();
		IConsole console = DebugUITools.getConsole(process);
		consoleManager.showConsoleView(console);
	}

	/**
	 * Returns the most recently created ConsoleDisplayMgr
	 * @return ConsoleDisplayMgr
	 */
	public static ConsoleDisplayMgr getDefault() {
		return fDefault;
	}

	/**
	 * ConsoleDisplayMgr
	 * @param title
	 */
	public ConsoleDisplayMgr(String title) {
		fDefault=this;
		fTitle=title;
		// Failing to show the console view is only reported; construction still goes on.
		if(!Utils.displayConsoleView()) {
		    Activator.getDefault().reportError("Unable to display Console");
		}
		msgConsoleStream =new MessageConsoleStream[iMsgColor.length];
		for(int i =0;i<iMsgColor.length;i++) {
			// The first pass creates and registers the console through getMessageConsole; later
			// passes reuse it, so all streams share one console.
			msgConsoleStream[i] =getMessageConsole().newMessageStream();
		}
		// System colors must be fetched on the display thread, where Display.getCurrent is
		// non-null, so setColor is deferred with asyncExec.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for(int i=0;i<iMsgColor.length;i++) {
					Color color=Display.getCurrent().getSystemColor(iMsgColor[i]);
					msgConsoleStream[i].setColor(color);
				}
			}
		});
	}

	/**
	 * Clear the console document
	 */
	public void clear() {
		IDocument doc=fMsgConsole.getDocument();
		if(doc!=null)
			doc.set(EMPTY_STRING);
	}

	/**
	 * Create the message console and register it with the console manager
	 * @param title
	 */
	private void createMessageConsoleStream(String title) {
		ImageDescriptor image = ProductConfiguration.getProductImageDescriptor(0);
		fMsgConsole = new MessageConsole(title, image);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[]{fMsgConsole});
	}

	/**
	 * getMessageConsole
	 * @return fMsgConsole
	 */
	private MessageConsole getMessageConsole() {
		// fTitle is set by the constructor before its first call here, so the console gets the
		// given title.
		if(fMsgConsole==null) {
			createMessageConsoleStream(fTitle);
		}
		return fMsgConsole;
	}

	/**
	 * Write text to the stream of the given message type
	 * @param msgType
	 * @param s
	 */
	public void print(int msgType, String s) {
		if(s==null||msgConsoleStream==null)
			return;
		// Out-of-range types are clamped: for example 7 becomes 3 (error) and -1 becomes 0
		// (normal).
		msgType=Math.min(msgType, iMsgColor.length-1);
		msgType=Math.max(msgType, 0);

		if(!msgConsoleStream[msgType].isClosed())
			try {
				// Any exception thrown while writing is swallowed, so a failed write prints
				// nothing.
				if(msgConsoleStream[msgType].getConsole().getDocument()!=null)
					msgConsoleStream[msgType].write(s);
			}catch(Exception e) {}
	}

	/**
	 * Write text followed by a newline
	 * @param msgType
	 * @param s
	 */
	public void println(int msgType, String s) {
		print(msgType, s + "\n");
	}
}
