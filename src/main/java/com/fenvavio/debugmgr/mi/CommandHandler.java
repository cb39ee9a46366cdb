package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.DebugLogging;
import com.fenvavio.utils.general.Reporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIInferior;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.RxThread;
import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.output.MIConsoleStreamOutput;
import org.eclipse.cdt.debug.mi.core.output.MILogStreamOutput;
import org.eclipse.cdt.debug.mi.core.output.MIOOBRecord;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;
import org.eclipse.cdt.debug.mi.core.output.MIResult;
import org.eclipse.cdt.debug.mi.core.output.MITargetStreamOutput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class will run and post process parsing of Debug commands sent to the
 * Debugger at the GDB/MI level.
 */
class CommandHandler {
	private static final String ERROR = Messages.getString("CommandHandler.0"); //$NON-NLS-1$
	private static final String CONTINUE = Messages.getString("CommandHandler.2"); //$NON-NLS-1$
	private static final String COMMAND_FAILED = Messages.getString("CommandHandler.3"); //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String sCOMMENT = "#"; //$NON-NLS-1$
	/**
	 * Splits on LF, CRLF, or the two-character text backslash-n that appears inside escaped MI
	 * stream strings.
	 */
	private static final String splitPattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$
	private static final String sERROR_SPLIT = ": "; //$NON-NLS-1$

	/**
	 * Set by init on every construction, so the newest handler wins; dispose clears it.
	 */
	private static CommandHandler instance=null;

	private final static int READY=0;
	private final static int TERMINATED=1;
	private final static int RUNNING=2;

	private DebugLogging debugLog=null;
	private String pluginID = null;
	private ConsoleStreamer consoleStreamer = null;

	private MISession miSession = null;
	private int timeout;
	private boolean isTracing = false;

	String previousMsg = null;

	/**
	 * Returns the handle to the CommandHandler
	 * @return The singleton instance to the CommandHandler.
	 */
	static public CommandHandler getDefault() {
		return instance;
	}

	public CommandHandler(MISession miSession,
						  String pluginId,
	                      int timeout,
						  String title,
						  StubMsgServer msgServer) {
		init(miSession, pluginId, timeout, title);
		setupConsole(msgServer, title);
	}

	/**
	 * Return the current state of the Debug session
	 * @return READY, TERMINATED or RUNNING
	 */
	private int debuggerStatus() {
		MIInferior miInferior = miSession.getMIInferior();

		// Terminated is checked first, so a terminated inferior never reports RUNNING.
		if (miInferior.isTerminated())
			return TERMINATED;
		if (miInferior.isRunning())
			return RUNNING;
		return READY;
	}

	/**
	 * Cleanup when disposing or change of Active Debug Session
	 */
	public void dispose() {
		debugLog=null;
		miSession = null;
		pluginID = null;
		// After dispose, getDefault returns null until another handler is constructed.
		instance=null;
		consoleStreamer.dispose();
		consoleStreamer = null;
	}

	/**
	 * Given an array of message from a GDB/MI Command, return the worst message, which
	 * is used to display in Message Window, as well as used for display by the calling
	 * function in an Error Dialog.
	 * @param messages
	 * @return The worst status message
	 */
	private String findWorstMessage(StatusMessage[] messages) {
		String msg = null;
		int severity = -1;

		int which = 0;

		// Severity starts at -1, so the first message with text wins even at OK. Ties keep the
		// earliest one.
		if (messages.length > 0) {
			for (int i = 0; i < messages.length; i++) {
				if (messages[i].msg == null)
					continue;
				if (messages[i].severity > severity) {
					severity = messages[i].severity;
					which = i;
				}
			}
			// If every msg is null, which stays 0 and the result is the empty string.
			msg = messages[which].msg;
			// Marked shown so parseMessagesToStatus does not add the headline again as a child
			// status.
			messages[which].shown = true;
		}

		if (msg == null)
			msg = EMPTY_STRING;
		return msg;
	}

	/**
	 * Return the plugin ID which invoked the Command Handler.
	 * @return
	 */
	private String getPluginID() {
		return Activator.getDefault().getPluginID();
	}

	/**
	 * Return the String returned by GDB/MI
	 * @param record
	 * @return The String return by GDB/MI
	 */
	private String getRecordString(MIOOBRecord record) {
		String text = record.toString();
		String prefix = EMPTY_STRING;
		/* Check the possible stream prefixes */
		if (record instanceof MILogStreamOutput) {
			prefix = "&"; //$NON-NLS-1$
		} else if (record instanceof MIConsoleStreamOutput) {
			prefix = "~"; //$NON-NLS-1$
		} else if (record instanceof MITargetStreamOutput) {
			prefix = "@"; //$NON-NLS-1$
		}
		// An unknown record type has an empty prefix, which always matches and removes nothing.
		if (text.startsWith(prefix)) {
			text = text.substring(prefix.length());
		}
		// Needs at least three characters. For example, "done" in quotes plus newline (7 chars)
		// gives substring(1,5), which is done.
		String retVal = text.substring(1, text.length()-2);
		/* drop the leading quote and the trailing quote and newline */
		return retVal.trim();
	}

	/**
	 * Transcribe the Expected String output of a GDB/MI Command
	 * @param data  MICommandData object containing GDB/MI Output data.
	 * @return StatusMessage array will be returned.
	 */
	private StatusMessage[] getStatusMessages(MICommandData data) {
		String commandOutput = data.getString();
		StatusMessage[] myData = new StatusMessage[0];

		if (commandOutput != null) {
			synchronized(commandOutput) {
				List<StatusMessage> msgList = new ArrayList<StatusMessage>();
				String[] messages = commandOutput.split(splitPattern);

				for (int i = 0; i < messages.length; i++) {
					String line = messages[i].trim();
					StatusMessage msg = new StatusMessage();
					msg.originalMsg = line;

					// Lines of two characters or fewer after trimming carry no tag and are
					// dropped.
					if (line == null || line.trim().length() <= 2)
						continue;

					char delimeter = 0;
					try {
						delimeter = line.charAt(2);
					}
					catch (Exception e) {
						Activator.getDefault().trace(e);
					}

					// A tagged line is a letter, a second character, then ':' or '.'. Untagged
					// lines and unknown letters are still added, with severity OK and null text.
					if (delimeter == ':' || delimeter == '.') {
						char leading = line.charAt(0);
						char char2ndLetter = line.charAt(1);

						switch (leading) {
							case 'N': // Notify

								msg.code = 2;
								msg.severity = IStatus.OK;
								msg.msg = null;

								break;

							case 'W': // Warning

								msg.code = 3;
								msg.severity = IStatus.WARNING;
								// substring(3) drops the three-character tag. For example, "W1:
								// low memory" gives "low memory".
								msg.msg = line.substring(3).trim();

								break;

							case 'E': // Error or Exit

								msg.code = 4;
								msg.severity = IStatus.ERROR;
								msg.msg = line.substring(3).trim();

								// For an exit line such as "Et: 1: lost target", the text after
								// the single ": " separator is kept ("lost target"). With more
								// separators the whole text stays.
								if (char2ndLetter == 't') { // Exit

									String[] msgSplit = msg.msg.split(sERROR_SPLIT);

									if (msgSplit.length == 2)
										msg.msg = msgSplit[1].trim();
								}

								break;

							case 'L':
							case 'P':

								msg.code = 1;
								msg.severity = IStatus.OK;
								msg.msg = null;

								break;
						}
					}

					msgList.add(msg);
				}

				return msgList.toArray(myData);
			}
		}

		return myData;
	}

	/**
	 * Initialize the Command Handler data
	 * @param miSession
	 * @param pluginId
	 * @param timeout
	 * @param title
	 */
	private void init(MISession miSession,
			   		  String pluginId,
			   		  int timeout,
			   		  String title) {
		instance = this;
		this.timeout = timeout;
		this.pluginID = pluginId;
		this.miSession = miSession;
		this.isTracing = Activator.getDefault().isTracing();

		debugLog=DebugLogging.getLog("DEBUGLOG");
	}

	/**
	 * Return if this command is a Stub Command or actually a
	 * GDB/MI command.
	 *
	 * @param command  Command to send to GDB
	 * @return boolean  True if this is just a Stub Registered command
	 */
	private boolean isStubCommand(String command) {
		// Matches on the prefix alone, so any command beginning with "mon" is treated as a stub
		// command.
		if (command.startsWith("mon")) //$NON-NLS-1$
			return true;
		return false;
	}

	/**
	 * Given the StatusMessages, Multi-Status and Severity Level, write out the status/error messages to the
	 * Status Window.
	 * @param severity
	 * @param multiStatus
	 * @param messages
	 * @return
	 */
	private int parseMessagesToStatus(int severity, MultiStatus multiStatus, StatusMessage[] messages) {
        for (int i = 0; i < messages.length; i++) {
            StatusMessage msg = messages[i];
            // Severity is a running maximum, so each child status gets the highest severity seen
            // so far, not its own.
            severity = Math.max(severity, msg.severity);

            String msg2 = removeConsecutiveDuplicates(msg.msg);

            // Skips the headline already shown, null text, and text equal to the previous message.
            if (!msg.shown && msg2 != null)
                multiStatus.add( new Status( severity, pluginID, msg.code, msg2, null ) );
        }

        return severity;
	}

	/**
	 * Given the Parsed messages, Multi-Status and Severity Level, write out the status/error messages to the
	 * Status Window.
	 * @param severity
	 * @param multiStatus
	 * @param session
	 * @param command
	 * @param parsedMsgs
	 * @return
	 */
	private MultiStatus parseOutputToStatus(int severity, MultiStatus multiStatus, MISession session, CLICommand command, StatusMessage[] parsedMsgs) {
		int code = 0;

        if (parsedMsgs.length > 0) {
        	severity = parseMessagesToStatus(severity, multiStatus, parsedMsgs);
        }

	    MIOutput myMI = command.getMIOutput();
		String command_op = command.getOperation();

		if (myMI != null) {
			MIResult[] res = myMI.getMIResultRecord().getMIResults();

			if (res.length > 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				for (int i = 0; i < res.length; i++) {
					// All result values are joined with no separator into one child status.
					String s = res[i].getMIValue().toString();
                    s = removeConsecutiveDuplicates(s);

                    if (s != null)
	                    write(os, s);
				}

				multiStatus.add( new Status( severity, pluginID, code, os.toString(), null ) );
			}

			MIOOBRecord[] oobs = myMI.getMIOOBRecords();
			if (oobs.length > 0) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				for (int i = 0; i < oobs.length; i++) {
					// Skip OOB records which echo the command itself

					String recordString = getRecordString(oobs[i]);
					// Drops out-of-band records that start with the operation text, since they
					// echo the command.
					if ( !recordString.startsWith(command_op) ) {
						String s = removeConsecutiveDuplicates(recordString);

	                    if (s != null)
		                    write(os, s);
					}
				}

				multiStatus.add( new Status( severity, pluginID, code, os.toString(), null ) );
			}
		}

		return multiStatus;
	}

	/**
	 * Generic function to post a debug command to the GDB/MI back-end.  This function will handle any MIException that might happen
	 * in the process of the transmission.  An MIException will cause the function to throw a CoreException.
	 *
	 * @param commandText
	 * @param displayToConsole
	 * @return MICommandData the command data
	 * @throws CoreException whenever MIException occurs or the debugger is not ready
	 */
	public MICommandData postCommand( String commandText, boolean displayToConsole) throws CoreException {
		return postCommand(commandText, displayToConsole, timeout);
	}

	public synchronized MICommandData postCommand(String commandText,
	                                              boolean displayToGDBConsole,
	                                              final int commandTimeoutInMS) throws CoreException {
	    // Null, blank and '#' comment commands return null without contacting the debugger.
	    MICommandData retval = null;

	    if (commandText == null || EMPTY_STRING.equals(commandText.trim())
		    || commandText.startsWith(sCOMMENT)) {
	        return retval;
	    }

	    if (isTracing) {
	        Activator.getDefault().trace(commandText);
	    }

	    if (debugLog.isLogging()) {
	        debugLog.write(String.format("PostCommand:'%s'", commandText));
	    }

	    MICommandData commandData = new MICommandData(commandText, commandTimeoutInMS);
	    MultiStatus multiStatus = commandData.newMultiStatus(pluginID, 0, EMPTY_STRING, null);
	    StatusMessage[] parsedMsgs;

	    // Called before any console state changes, so if it throws there is nothing to restore.
	    waitToPost();

	    boolean reportError = consoleStreamer.getErrorReporting();
	    consoleStreamer.setErrorReporting(false);

	    commandData.addListener(consoleStreamer);

	    int severity = 0;
	    CLICommand command = new CLICommand(commandText);
	    RxThread rxThread = miSession.getRxThread();
	    // Previous console and quiet settings are saved here and restored in finally.
	    boolean enableConsole = rxThread.isEnableConsole();
	    boolean isQuiet = command.isQuiet();

        rxThread.setEnableConsole(!displayToGDBConsole);
	    command.setQuiet(displayToGDBConsole);
	    try {
	        miSession.postCommand(command, commandTimeoutInMS);
	        // With a positive timeout, a missing MIInfo counts as a timeout and takes the
	        // MIException path. With zero or less it is accepted.
	        if (command.getMIInfo() == null && commandTimeoutInMS > 0) {
	            String msg = Messages.getString("CommandHandler.4") + commandText; //$NON-NLS-1$
	            throw new MIException(msg);
	        }
	        parsedMsgs = getStatusMessages(commandData);
	        if (parsedMsgs.length > 0) {
	            // The headline takes its severity from the first parsed message and its text from
	            // the worst one.
	            multiStatus = commandData.newMultiStatus(pluginID, parsedMsgs[0].severity,
	                                                     findWorstMessage(parsedMsgs), null);
	        }
	        // Severity is 0 here, so child severities come only from the parsed messages.
	        parseOutputToStatus(severity, multiStatus, miSession, command, parsedMsgs);
	        if (isStubCommand(commandText)) {
	            // Since we cannot truly take signals of the stub receiving the message, we
	            // will wait until the command complete string comes down
	            commandData.waitforCompletion();
	        }
	    }catch (MIException e) {
	        if (isTracing) {
	            Activator.getDefault()
		    	.trace("MIException:" + e.getMessage() + " from " + commandText);
	        }
	        if (debugLog.isLogging()) {
	            debugLog.write("MIException:" + e.getMessage() + " from " + commandText);
	        }
	        try {
	            // A short pause lets late output reach commandData before the messages are
	            // re-read.
	            Thread.sleep(250);
	        } catch (Exception ee) {
	        }
	        parsedMsgs = getStatusMessages(commandData);
	        String msg = findWorstMessage(parsedMsgs);
	        if (msg.equals(EMPTY_STRING))
	            msg = e.getMessage();
	        Exception miEx = new Exception(msg, e.getCause());
	        multiStatus = commandData.newMultiStatus(pluginID, IStatus.ERROR, msg, miEx);
	        parseOutputToStatus(IStatus.ERROR, multiStatus, miSession, command, parsedMsgs);
	        // This CoreException is not caught by the sibling catch below; it propagates to the
	        // caller.
	        throw new CoreException(multiStatus);
	    } catch (Exception e) {
	        // Any other failure is only reported, and commandData is still returned.
	        Activator.getDefault().reportException(e);
	    } finally {
	        rxThread.setEnableConsole(enableConsole);
	        command.setQuiet(isQuiet);
	        // Guards against dispose having cleared the streamer while the command ran.
	        if (consoleStreamer != null) {
	            consoleStreamer.setErrorReporting(reportError);
	            commandData.removeListener(consoleStreamer);
	        }
	    }
	    return commandData;
	}

	/**
	 * Suppress a message identical to the previous one.
	 *
	 * @param s
	 * @return The message, or null when it repeats the previous message
	 */
	private String removeConsecutiveDuplicates(String s) {
        if (s != null) {
            int lastSlashn = s.lastIndexOf("\\n"); //$NON-NLS-1$

            // Only a backslash-n after position 0 is cut. For example, "abc\n" (literal) becomes
            // "abc".
            if( lastSlashn > 0 )
                s = s.substring(0, lastSlashn);

            // previousMsg is shared across all commands, so a repeat of the last text from an
            // earlier command is also dropped.
            if (s.equals(previousMsg))
                return null;

            // A null argument passes through and leaves previousMsg unchanged.
            previousMsg = s;
        }
        return s;
	}

    /**
     * Posts the error dialog for the specified exception.
     * @param title The error to display
     * @param e Exception
     */
    public static int reportError(String title, Exception e) {
        CDebugCorePlugin.log(e);
        return Reporter.errorDialog(ERROR, ERROR, String.format(COMMAND_FAILED, title), e,
                					2);
    }

    /**
     * Posts the error dialog for the specified exception.
     * @param title The error to display
     * @param status Status object
     */
    public static int reportError(String title, IStatus status) {
        CDebugCorePlugin.log(status);
        return Reporter.errorDialog(ERROR, String.format(COMMAND_FAILED,
                							title), status,
                							2);
    }

    public static int reportWarning(String title, IStatus status) {
        int whatToDo=0;

        // When warnings are treated as notes, nothing is logged or shown and 0 is returned.
        if (!CRTDebugUtils.getWarningAsNote()) {
            CDebugCorePlugin.log(status);
            whatToDo = Reporter.errorDialog(CONTINUE, title, status,
                							3);
        }
        return whatToDo;
    }

	private void setupConsole(StubMsgServer msgServer, String title) {
		consoleStreamer=new ConsoleStreamer(title, msgServer);
	}

	/**
	 * Wait until the Command Handler is in a ready state.
	 *
	 * @return The state of the Command Handler
	 * @throws CoreException
	 */
	private int waitToPost() throws CoreException {

	    // intentional busy wait (hopefully short)
		int status=debuggerStatus();
		int iterations = 0;
		// Polls every 50 ms. The break fires when iterations reaches 11, after 12 sleeps (about
		// 600 ms); interrupts still count.
		while (status!=READY && status!=TERMINATED) {
			try {
				Thread.sleep(50);
				status=debuggerStatus();
			} catch (InterruptedException e) {
			}

			if (iterations++ > 10) {
			    break;
			}
		}

		if (iterations > 1 && isTracing) {
			Activator.getDefault().trace("waitToPost() iterations=" + iterations);
		}

		// A terminated session leaves the loop but still throws, so this method only ever returns
		// READY.
		if (status!=READY) {
			String errStr;
			if (status==TERMINATED)
				errStr = Messages.getString("CommandHandler.5"); //$NON-NLS-1$
			else
				errStr = Messages.getString("CommandHandler.6"); //$NON-NLS-1$
			throw new CoreException(new Status(IStatus.ERROR, getPluginID(), IStatus.ERROR, errStr ,null));
		}

		return status;
	}

	/**
	 * Write a string to a ByteArrayOutputSream
	 * @param os
	 * @param str
	 */
	private void write(ByteArrayOutputStream os, String str) {
		try {
			// Uses the platform default charset.
			os.write(str.getBytes());
		} catch (IOException e) {}
	}

	/**
	 * Class to contain information about the Status Message
	 *
	 */
	private class StatusMessage {
		/**
		 * code is 1 to 4 for tagged lines and 0 otherwise; severity uses IStatus values.
		 */
		int code = 0;
		int severity = 0;
		String msg = null;
		String originalMsg = null;
		boolean shown = false; // Shown in Message window already.
	}
}
