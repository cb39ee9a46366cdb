package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugmgr.server.IStubServerListener;
import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.progress.UIJob;

/**
 * Streamer for GDB console (and ERROR) data. This data is parsed and 
 * appropriately displayed.  
 *
 */
class ConsoleStreamer implements IStreamListener, IStubServerListener, IPropertyChangeListener {

	/**
	 * Extended status strings
	 */
	private static final String[] extendedStatus = {
		Messages.getString("ConsoleStreamer.5"), //$NON-NLS-1$
		Messages.getString("ConsoleStreamer.6"), //$NON-NLS-1$
		Messages.getString("ConsoleStreamer.7"), //$NON-NLS-1$
		Messages.getString("ConsoleStreamer.8"), //$NON-NLS-1$
		Messages.getString("ConsoleStreamer.9"), //$NON-NLS-1$
		Messages.getString("ConsoleStreamer.10"), //$NON-NLS-1$
	};
	/**
	 * Extended status indices into the status strings
	 */
	private static final int iNORMAL = 0;
	/**
	 * Each index is a position in extendedStatus, so the two must stay in the same order.
	 */
	private static final int iLOCKED = 1;
	private static final int iRESET = 2;
	private static final int iSLEEPING = 3;
	private static final int iSTALLED = 4;
	private static final int iPOLLING_ERROR = 5;

	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Console message content. Initially we assume the message can be displayed as is 
	 * and that is may appear in the main console based on the prefs.
	 */
	private static final int iNone = 0;
	/**
	 * These are bit flags combined with |. Each needs its own bit for the & tests at the end of
	 * handleStream. iIsError only marks a status line as an error.
	 */
	private static final int iIsError = 1;
	private static final int iShowInStatus = 2;
	private static final int iShowInConsole = 4;
	private static final int iShowMainConsole = 8;
	
	/**
	 * Split on newlines
	 */
	private static String splitPattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$

	/**
	 * Default streamer instance
	 */
	private static ConsoleStreamer streamToConsole;
	
	/**
	 * Contains the listeners
	 */
	protected ListenerList listenerList = new ListenerList();

	/**
	 * Manager class for the debug console
	 */
	private ConsoleDisplayMgr consoleMgr = null;


	/**
	 * Title prefix for the console
	 */
	private String title;

	/**
	 * Sync object to prevent multiple threads producing multiple 
	 * error dialogs
	 */
	private Object errorSync = new Object();

	/**
	 * UIJob to report errors via dialog
	 */
	private UIJob errorJob = null;
	
	/**
	 * Our collected errors as a status
	 */
	private MultiStatus errorStatus = null;
	
	/**
	 * And a list used to check for duplicate previous
	 * messages so we do not report the same thing 
	 * multiple times.
	 */
	private List<String> errorList = null;
	
	/**
	 * Report asynchronous errors?
	 */
	private boolean reportErrors = true;

	/**
	 * Show all console info in main console?
	 */
	private boolean streamAll = false;
	
	/**
	 * Show extended status messages?
	 */
	private boolean showExtended = false;

	/**
	 * Show progress messages in the console
	 */
	private boolean showProgressInLog = false;
	
	/**
	 * Display console pane
	 */
	private boolean displayConsole = false;

	/**
	 * Monitor for 'stderr' stream
	 */
	private ErrorStreamMonitor stderrMon = null;

	/**
	 * ... or a server for TCP/IP streams 
	 */
	private StubMsgServer stubMsgServer = null;
	
	/**
	 * Handler for progress messages
	 */
	private DebugProgressHandler progressHandler = null;

	/**
	 * Returns the most recently constructed streamer, because init overwrites it. It is null
	 * before any streamer exists.
	 */
	public static ConsoleStreamer getDefault() {
		return streamToConsole;
	}
	
	/**
	 * Construct from error monitor
	 * @param title
	 * @param stderrMon
	 */
	public ConsoleStreamer(String title, ErrorStreamMonitor stderrMon) {
		// init runs before the source listener is added, so errorJob and the preference values
		// exist before the first message can arrive.
		init(title);
		this.stderrMon = stderrMon;
		this.stderrMon.addListener(this);

		this.stubMsgServer = null;
	}

	/**
	 * Construct from server
	 * @param title
	 * @param server
	 */
	public ConsoleStreamer(String title, StubMsgServer server) {
		init(title);
		this.stubMsgServer = server;
		this.stubMsgServer.addListener(this);

		this.stderrMon = null;
	}
	
	/**
	 * Add a listener for received console messages
	 */
	public synchronized void addListener(IConsoleListener listener) {
		listenerList.add(listener);
	}

	private void addStoreListeners() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.addPropertyChangeListener(this);	

	}

	/**
	 * Add message to our status message list if status reporting enabled 
	 * @param message
	 */
	private void addToStatus(String source, String message) {
		// When reporting is off, lines are dropped rather than kept for later.
		if (reportErrors ) {
			
			String pluginId = Activator.getDefault().getPluginID();
			String statusMessage[] = splitMessage(message);
			
			// errorSync is shared with errorJob, which takes errorStatus and errorList and clears
			// them. Anything added after that starts a fresh batch.
			synchronized (errorSync) {
				for (int i = 0; i < statusMessage.length; i++) {
					// The first line becomes the MultiStatus message. Since errorList starts
					// empty, that line is also added as the first child.
					if (errorStatus == null) {
						errorStatus = new MultiStatus(pluginId, 
								MultiStatus.OK,
								statusMessage[i], // TEMP: must to have at least one
								null);
						errorList = new ArrayList<String>();
					}
					// Has was this message been seen already?
					if (!errorList.contains(statusMessage[i])) {
						Status status = new Status(MultiStatus.ERROR,
								pluginId,
								MultiStatus.OK,
								statusMessage[i],
								null);
						errorStatus.add(status);
						errorList.add(statusMessage[i]);
					}
				}
			}
		}
	}

	public void bufferReceived(byte[] bytes, int bufferLength) {
		// Decodes with the platform default charset.
		String sMessage = new String(bytes, 0, bufferLength);
		handleStream(sMessage);
		
	}

	public void dispose() {
		
		if (progressHandler != null) {
			progressHandler.dispose();
			progressHandler = null;
		}
		// Each source is detached from this streamer before it is killed.
		if (stubMsgServer != null) {
			stubMsgServer.removeListener(this);
			stubMsgServer.kill();
			stubMsgServer = null;
		}
		if (stderrMon != null) {
			stderrMon.removeListener(this);
			stderrMon.kill();
			stderrMon = null;
		}
		removeStoreListeners();
	}
	
	/**
	 * Pass a received message on to the listeners
	 */
	protected void fireMessageReceived(String msg) {
		getNotifier().notifyMessageReceived(msg);
	}

	/**
	 * @return the reportErrors
	 */
	public boolean getErrorReporting() {
		return reportErrors;
	}

	/**
	 * A new notifier is made per call because ConsoleNotifier keeps the current listener and
	 * message in fields. A shared one would mix up concurrent calls.
	 */
	protected ConsoleNotifier getNotifier() {
		return new ConsoleNotifier();
	}

	/**
	 * Returns the index of ':' or '.' only when it sits at 2 or 4, after a two- or four-character
	 * prefix, and -1 otherwise. "Ei: text" gives 2. ':' wins over '.' when both qualify.
	 */
	private int getSeperatorPos( String line ) {
		
		int iPos = line.indexOf( ':' );
		if ( iPos != 2 && iPos != 4 ) {
			iPos = line.indexOf( '.' );
		}

		if ( iPos == 2 || iPos == 4 ) {
			return iPos;
		}
		
		return -1;
	}
	
	/**
	 * handle an extended message (i.e. CRT specific)
	 * @param msg
	 */
	private String handleExtended(char type, String sMessage) {

		// type is the line's second character. Unknown letters fall back to the iNORMAL label.
		final int iPos;
		
		switch (type) {
		case 'c' :
			iPos = iNORMAL;
			break;
		case 'l':
			iPos = iLOCKED;
			break;
		case 's' :
			iPos = iSLEEPING;
			break;
		case 'r' :
			iPos = iRESET;
			break;
		case 'w' :
			iPos = iSTALLED;
			break;
		case 'e' :
			iPos = iPOLLING_ERROR;
			break;
		default :
			iPos = iNORMAL ;
			break;
		}
		return extendedStatus[iPos] + sMessage;
	}
	
	/**
	 * Listeners get the raw chunk before any filtering, so MICommandData still sees the completion
	 * line that is hidden from the console below.
	 */
	public void handleStream(String msg) {
		// Send out to listeners first
		fireMessageReceived(msg);

		boolean warningsAsNotes = warningsAsNotes();

		consoleMgr = ConsoleDisplayMgr.getDefault();
		if (consoleMgr == null) {
			consoleMgr = new ConsoleDisplayMgr(title);
		}
				
		// may be several lines
		String[] lines = msg.split(splitPattern);

		for (int i = 0; i < lines.length; i++) {
			// Some messages start and end with whitespace - generally messing things up 
			String sLine = lines[i].trim();
			if (sLine == null || sLine.equals( EMPTY_STRING ) ) { 
				continue;
			}
			
			int iMessageType = ConsoleDisplayMgr.iMSG_NORMAL;
			int iAppendTo = iNone;

			// The cases below use |= to keep this bit. The completion case clears it, so that line
			// stays hidden even with streamAll.
			if (streamAll) {
				// Stream everything!
				iAppendTo = iShowInConsole;
			}
			int iPos = getSeperatorPos( sLine );
			// With no separator, iPos is -1 and iStart is 0. The whole line is then the message
			// and the switch is skipped.
			int iStart = iPos+1;

			char separater = ' '; 
			if ( iPos > 0 ) {
				separater = sLine.charAt( iPos );
			}
			String sMessage = sLine.substring( iStart ).trim();

			if ( separater == ':' || separater == '.' ) {
				// Only the first two characters select the handling. Characters 2 and 3 of a
				// four-character prefix are not examined.
				char type = sLine.charAt(1);
				switch( sLine.charAt(0) ) {
					case 'C' :
					case 'N' :
						// This is true when sMessage is any part of sCOMPLETED, for example
						// "monitor command completed." after the "Ni:" prefix.
						if ( MICommandData.sCOMPLETED.contains( sMessage ) ) { // Filter out of console
							iAppendTo = iNone;
						}
						else {
							iAppendTo |= iShowInConsole;
							iMessageType = ConsoleDisplayMgr.iMSG_INFORMATION; // Highlight info notes received before a startup
						}
						break;
					case 'E' :
						// Errors go to console and status
						iAppendTo |= iShowInConsole | iShowInStatus | iIsError;
						iMessageType = ConsoleDisplayMgr.iMSG_ERROR;
						sMessage = sLine.substring( iStart ).trim();
						// The source is the prefix minus its last character. "Ei: x" gives "E",
						// and a four-character prefix gives three characters.
						addToStatus(sLine.substring(0, iStart-2), mapMessage(sMessage));
						break;
						
					case 'W' : 
						// Log all warnings
						Activator.getDefault().trace(sMessage);
						if (warningsAsNotes) {
							iAppendTo |= iShowInConsole;
							iMessageType = ConsoleDisplayMgr.iMSG_INFORMATION;
						}
						else {
							iMessageType = ConsoleDisplayMgr.iMSG_WARNING;
							// Plain assignment drops earlier bits, but the console bit is set
							// again next, so these warnings always reach both console and status.
							iAppendTo = iShowInStatus;
							iAppendTo |= iShowInConsole;
						}
						break;
					case 'S' :
						// The line's own text is discarded. Only "S+" gets a fixed message and
						// raises the main console, and every 'S' line goes to status as an error.
						sMessage = null;
						if ( type == '+' ) {
							iAppendTo |= iShowMainConsole;
							sMessage = Messages.getString("ConsoleStreamer.1"); //$NON-NLS-1$
						}
						iAppendTo |= iShowInStatus | iIsError;
						break;
						
					case 'L' : // logs show in console
						iAppendTo |= iShowInConsole;
						break;

					case 'X' : // Extended messages
						// Without showExtended, these lines reach the console only through
						// streamAll, and then undecorated.
						if ( showExtended ) {
							iAppendTo |= iShowInStatus;
							sMessage = handleExtended( type, sMessage );
						}
						break;
					case 'P':
						if ( showProgressInLog ) {
							iAppendTo |= iShowInConsole;
						}
						break;
					default :
						break;
				} // switch
			} // colon or dot

			if ( ( iAppendTo & iShowInConsole ) != iNone ) {
				consoleMgr.println( iMessageType, sMessage );
			}
			if ( ( iAppendTo & iShowInStatus ) != iNone ) {
				Reporter.statusMessage( sMessage, (iAppendTo & iIsError) == iIsError );
			}
			if ((iAppendTo & iShowMainConsole) != iNone) {
				showMainConsole();
			}
		}
		
		// The job is scheduled after every chunk, so errors from several lines share one dialog
		// shown no sooner than 250 ms later. It also runs when nothing was collected.
		reportErrors(); 

	}

	/**
	 * Init settings from prefs
	 */
	private void initFromPrefs() {
		// This is called on every preference change whatever the key, so it also overrides a value
		// set through setErrorReporting.
		streamAll = CRTDebugUtils.getStreamAll();
		showExtended = CRTDebugUtils.getShowExtended();
		displayConsole = CRTDebugUtils.getDisplayConsole();
		showProgressInLog = CRTDebugUtils.getShowProgressInLog();
		reportErrors = CRTDebugUtils.getDisplayAsyncErrors();
	}

	/**
	 * Initialize the streamer with the prefs page
	 * 
	 * @param title
	 */
	private void init(String title) {
		this.title = title;
		streamToConsole = this;
		
		// Cleanup or reset
		Reporter.statusMessage( EMPTY_STRING, true );

		initFromPrefs();
		addStoreListeners();
		progressHandler = new DebugProgressHandler(this);
		
		// Error dialog job
		errorJob = new UIJob("Error reporter") { //$NON-NLS-1$
    		public IStatus runInUIThread(IProgressMonitor monitor) { 
    			try {
    				// The flag is read when the job runs, so a preference change applies from the
    				// next run.
    				if (displayConsole) { // runtime pref
    					Utils.displayConsoleView();
    				}
    				MultiStatus status;
    				// The batch is taken and reset under the lock, and the dialog is shown outside
    				// it, so addToStatus is not blocked while the dialog is open.
    				synchronized(errorSync) {
    					status = errorStatus;
    					errorStatus = null;
    					errorList = null;
					}
    				if (status != null) {
    					Reporter.errorDialog(Messages.getString("ConsoleStreamer.3"), //$NON-NLS-1$
    							Messages.getString("ConsoleStreamer.4"), //$NON-NLS-1$
    							status);
    				}
    			}
    			catch (Exception e) {
    				Activator.getDefault().reportException(e);
    			}
    			return Status.OK_STATUS;
    		}
		};
		errorJob.setSystem(true);
}

	/**
	 * Handle error and warning message mapping if needed
	 * 
	 * @param msg
	 * @return resolved message
	 */
	private String mapMessage(String msg) {	
		// The marker only matches after the first character (idPos > 0). The trimmed text after it
		// becomes the format argument, so "x Eg(-1). 42" formats with "42".
		final String licenseError = "Eg(-1)."; //$NON-NLS-1$
		
		final int idPos = msg.indexOf(licenseError);
		if (idPos > 0) {
			int iStart = idPos + licenseError.length();
			String szMessageId = msg.substring(iStart).trim();
			msg = String.format(Messages.getString("ConsoleStreamer.2"), szMessageId); //$NON-NLS-1$
		}

		return msg;
	}

	public void propertyChange(PropertyChangeEvent event) {
		initFromPrefs(); // Sync settings
	}

	/**
	 * Remove a console message listener
	 */
	public synchronized void removeListener(IConsoleListener listener) {
		listenerList.remove(listener);
	}
		
	private void removeStoreListeners() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.removePropertyChangeListener(this);		
	}
	
	private void reportErrors() {
		errorJob.schedule(250);
	}
	
	/**
	 * @param reportAsynch the reportErrors to set
	 */
	public void setErrorReporting(boolean reportAsynch) {
		this.reportErrors = reportAsynch;
	}

	/**
	 * Show the main console view
	 */
	private void showMainConsole() {
		ConsoleDisplayMgr.displayConsoleView(null);
	}
	
	/**
	 * Split the error message into multiple if necessary
	 * @param message
	 * @return
	 */
	private String[] splitMessage(String message) {
		// Splits "open failed: Ab(12). no file" into "open failed" and "no file", the pattern's
		// two groups. The first group is greedy, so with several markers the split falls at the
		// last one. The code must be one or two digits, so "(-1)" never matches.
		final String splitParserMessage = "(.*): [A-Z][a-z]\\([0-9]{1,2}\\)\\.(.*)"; //$NON-NLS-1$
		
		Pattern pattern = Pattern.compile(splitParserMessage);
		Matcher matcher = pattern.matcher(message);
		
		boolean matchFound = matcher.matches();
		
		String[] split = null;
		if (matchFound) {
			split = new String[matcher.groupCount()];
			for (int i = 0; i < split.length; i++) {
				split[i] = matcher.group(i+1).trim();
			}
		}
		else {
			// No match found just report the original message
			split = new String[1];
			split[0] = message;
		}
		return split;
	}

	/*
	 * @see org.eclipse.debug.core.IStreamListener#streamAppended(java.lang.String, org.eclipse.debug.core.model.IStreamMonitor)
	 */
	public void streamAppended(String text, IStreamMonitor monitor) {
		handleStream( text );  
	}

	public boolean warningsAsNotes() {
		return CRTDebugUtils.getWarningAsNote();
	}

	/**
	 * Passes a received message safely to each listener in turn
	 */
	class ConsoleNotifier implements ISafeRunnable {

		/**
		 * SafeRunner.run passes no arguments, so the current listener and message travel through
		 * these fields.
		 */
		private IConsoleListener fListener;
		private String fMsg;

		public void handleException(Throwable exception) {
			DebugPlugin.log(exception);
		}

		public void notifyMessageReceived(String msg) {
			if (msg == null) {
				return;
			}
			fMsg = msg;
			// getListeners returns a copy, so adding or removing listeners during a pass does not
			// affect it.
			Object[] listeners = listenerList.getListeners();
			for (int i = 0; i < listeners.length; i++) {
				fListener = (IConsoleListener) listeners[i];
				// A listener that throws is logged by handleException, and the remaining listeners
				// still run.
				SafeRunner.run(this);
			}
			fListener = null;
			fMsg = null;
		}

		public void run() throws Exception {
			fListener.messageReceived(fMsg);
		}
	}
}
