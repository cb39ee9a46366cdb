/*
 * Drives a debug stub through monitor commands sent via a CommandHandler. It probes the stub's
 * capabilities, reads and writes core and peripheral registers, and fetches a target description
 * that it parses into an InfolistDB. stubStartup has to run first, because it stores the parsed
 * capability fields and sets the flag that the register and infolist methods check; those methods
 * return null until the flag is set. Commands are built by substituting ${register} and ${value}
 * into string templates, then sent through runMIcmd and postMIcmd, which report error or warning
 * statuses and return the response text or null. The parsed infolist is cached after the first
 * successful fetch.
 */
package com.fenvavio.debugmgr.mi;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.ByteArrayInputStream;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class StubCommandHandler {
	
	// Common strings
	private static final String EMPTY_STRING = "";
	
	// Security stub commands
	private static final String sCapabilities   = "mon capabilities";
	/**
	 * A capabilities response is accepted only if one of its lines starts with this prefix;
	 * otherwise parseCapabilities yields an empty array and the target is not treated as a stub.
	 */
	private static final String sCapabilitesResponse = "CRT";
	private static final String sTargetInfo     = "mon info,all";

	
	/**
	 * The core and peripheral read templates send the same command; ${register} takes a core
	 * register group name, a peripheral path or the "*" wildcard.
	 */
	private static final String sGetCoreRegisters  = "mon register_display ${register}";

	// Do we need to wait for target to stop before register updates
	private static final String sSetCoreRegisters  = "mon register_modify ${register}=${value}";

	// Peripheral commands
	private static final String sGetPeripheralRegisters = "mon register_display ${register}";
	private static final String sSetPeripheralRegisters = "mon register_modify ${register}=${value}";

	// Patterns
	private static final String sNewlinePattern        = "\n|\r\n|(\\\\n)";
	// Replacement strings
	private static final String sREGISTER         = "register";
	private static final String sVALUE            = "value";
    /**
     * sSTATE is sent as the path by getPeripheralStates; sFORCE_READ is appended to the read
     * command when forceReadAll is requested.
     */
    private static final String sSTATE            = "*";
    private static final String sFORCE_READ       = "!";

    // Chip capabilities
    private static final String sCapPattern      = "/"; 	// Capability pattern
    private static final String sWhitespacePattern = "\\s";

    private static final String sWARNING = "Warning";
    private static final String sERROR = "Invalid";

	/**
	 * Each entry is substituted into the register_display template in turn, and getCoreRegisters
	 * concatenates the outputs in array order.
	 */
	private String[] sAllCoreRegisters = { "core-all" }; //Q: what is the correct command for the stub?

	// End strings
	
	private CommandHandler commandHandler = null;
	/**
	 * The whole capabilities response split on '/', set by stubStartup; field 1 holds chip flags
	 * and field 4 may carry an 'L' extra-capability code.
	 */
	private String[] capabilities = null;
	/**
	 * Set to true only by parseChipCap when the chip field contains 'P'; nothing resets it to
	 * false.
	 */
	private boolean peripheralsKnown = false;
	private InfolistDB infolistDB = null;
	/**
	 * True only after stubStartup received a non-error response whose parse produced at least one
	 * field.
	 */
	private boolean isStub = false;
	
	StubCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}
	
    public boolean canReadPeripherals() {
       return peripheralsKnown;
    }
    
    public String[] getAllCapabilities() {
        return this.capabilities;
    }
	
	/**
	 * Reads the full core register dump and returns the first line that contains the name followed
	 * by '=' anywhere in it, or an empty string when no line matches.
	 */
	public String getCoreRegister(String sRegister) {
		if (isStubTarget() == false) return null;
		
		
		String sRes = EMPTY_STRING;
		
		// getCoreRegisters returns an empty string rather than null when its commands fail, so
		// this split is always safe to run here.
		String[] regStrings = getCoreRegisters().split(sNewlinePattern);
		
		for (int i = 0; i < regStrings.length; ++i) {
			if (regStrings[i] != null) {
				if (regStrings[i].indexOf(sRegister + "=") >= 0) {
					sRes = regStrings[i];
					break;
				}
			}
		}
		
		return sRes;
	}
	
	public String getCoreRegisters() {
		if (isStubTarget() == false) return null;
		
		
		String sRes = EMPTY_STRING;
		String sCmd;
		
		for (int i = 0; i < sAllCoreRegisters.length ; ++i) {
			sCmd = Utils.replaceVariables(sGetCoreRegisters,new KeyValuePair[] { new KeyValuePair(sREGISTER, sAllCoreRegisters[i]) }, false);
			// A null response is skipped, so a failed group adds nothing and the result can be an
			// empty string.
			if (runMIcmd(sCmd) != null) sRes += runMIcmd(sCmd);
		}
		
		return sRes;
	}
	
    /**
     * Returns any extra capabilities supported by this device
     * @return 'r' for none (which will typically default to "all" capabilities)
     */
    public char getExtraCapabilities() {
        // Stays 'r' unless there are at least five fields and field 4 starts with 'L'; for
        // example, the fields CRT, P, x, y, Lw give 'w'.
        char cap = 'r';
        
        if (capabilities != null) {
            if (capabilities.length>4) {
                if (capabilities[4].charAt(0)=='L') {
                    cap = capabilities[4].charAt(1);
                }
            }
        }
        
        return cap;
    }
	
    
	/**
	 * Fetches lazily and caches only on success, so after a failed fetch every later call sends
	 * the info command again. When nothing can be built, the raw string (possibly null) is logged.
	 */
	public InfolistDB getInfolist() {
	    if (infolistDB == null) {
    	    String infolist = getInfolistString();
    
    		if (infolist != null) {
    	        // Text outside the outermost '<' and '>' is removed first, so the stream passed to
    	        // InfolistDB starts and ends on markup.
    	        infolist = tidyXML(infolist);
    			ByteArrayInputStream in = new ByteArrayInputStream(infolist.getBytes());
    			
    			if (in != null) {
    				infolistDB = new InfolistDB();
    				infolistDB.createFromStream(in, "Target details");
    			}
    		}
    		
            if (infolistDB == null) {
                Reporter.log(Activator.getDefault().getPluginID(), infolist, null);
            }
    		
	    }
		return infolistDB;
	}
	/**
	 * Tries the stub first and falls back to the InfolistDB of the TargetConfig found for path;
	 * whichever source succeeds is cached for both overloads.
	 */
	public InfolistDB getInfolist(String path) {
	    if (infolistDB == null) {
	        getInfolist();
	        
	        if (infolistDB == null) {
	            TargetConfig targetConfig = TargetConfig.findTargetConfig(path);
	            if (targetConfig != null) {
	                infolistDB = targetConfig.getInfolistDB();
	            }
	        }
	    }
	    
	    return infolistDB;
    }
	
	
	private String getInfolistString() {
	    if (isStubTarget() == false) return null;
	    
	    return runMIcmd(sTargetInfo);
    }
	
	public String getPeripheralRegisters(PeripheralPath peripheralPath) {
	    // Defaults to a device path without the slash and no forced read.
	    return getPeripheralRegisters(peripheralPath, false, false);
	}
	public String getPeripheralRegisters(PeripheralPath peripheralPath,
                                         boolean keepSlashInDevicePath,
                                         boolean forceReadAll) {
		return getPeripheralRegisters(peripheralPath.toPath(keepSlashInDevicePath), forceReadAll);
	}
	

    /**
     * Unlike the core register methods, this does not check isStubTarget. For example, path X with
     * forceReadAll gives "mon register_display X!".
     */
    private String getPeripheralRegisters(String sPath, boolean forceReadAll) {
        String cmd = Utils.replaceVariables(sGetPeripheralRegisters,
                                            new KeyValuePair[] { new KeyValuePair(sREGISTER, sPath) }, false);
        if (forceReadAll) {
            cmd = cmd.concat(sFORCE_READ);
        }
        String res = runMIcmd(cmd);
        
        return res;
    }
	
    public String getPeripheralStates() {
        // Sends "mon register_display *" to request the state of every peripheral.
        return getPeripheralRegisters(sSTATE, false);
    }
    
    public boolean isStubTarget() {
        return isStub;
    }
    
    /**
     * If any trimmed line starts with "CRT", the whole trimmed response, not just that line, is
     * split on '/', so later lines end up inside the last field. Only field 1 is examined, by
     * parseChipCap; for example, "CRT/P/..." yields CRT, P, ... and marks peripherals readable.
     */
    private String[] parseCapabilities(String sCaps) {
        String[] caps = new String[0];
        
        String lines[] = sCaps.trim().split("\\n");
        for (int i=0;i<lines.length;i++) {
            if (lines[i].startsWith(sCapabilitesResponse)) {
                caps = sCaps.trim().split(sCapPattern);
                
                for (int j=0;j<caps.length;j++) {
                    switch(j) {
                        case 1: parseChipCap(caps[j]);
                                break;
                    }
                }
            }
        }
        
        Activator.getDefault().trace(caps);
        
        return caps;
    }
    
    /**
     * Scans the field one character at a time; only 'P' is acted on and any other letter is
     * ignored.
     */
    private void parseChipCap(String cap) {
        for (int ii=0;ii<cap.length();ii++) {
            char c = cap.charAt(ii);
            switch (c) {
                case 'P':   peripheralsKnown = true;
                            break;
            }
        }
    }

	
	/**
	 * A blank command returns null without being sent. An error status is shown in a dialog and
	 * logged even when bQuiet is set, while warnings are shown only when it is not. A
	 * CoreException leaves res null.
	 */
	private MICommandData postMIcmd(String sCmd, boolean bQuiet) {
		// Do nothing if string is empty
		if (sCmd.trim().equals(EMPTY_STRING)) return null;
				
		MICommandData res = null;
		MultiStatus status = null;
		
		try {
			res = commandHandler.postCommand(sCmd, bQuiet);
			status = res.getStatus();
		} catch (CoreException e) {
			status = null;
		}
		
		if (status != null) {		
			if (status.getSeverity() == IStatus.ERROR) {
				Reporter.errorDialog(Messages.getString("StubCommandHandler.0"), Messages.getString("StubCommandHandler.1") + sCmd, status);
				CDebugCorePlugin.log(status);
			}
			
			if (status.getSeverity() == IStatus.WARNING && !bQuiet) {
				Reporter.errorDialog(Messages.getString("StubCommandHandler.2"), Messages.getString("StubCommandHandler.3") + sCmd, status);
			}
		}
	
		return res;
	}

	/**
	 * Sends quietly, with no status dialogs, and lets CoreException reach the caller; returns null
	 * when there is no command handler.
	 */
	private MICommandData postMIcmdRaw(String sCmd) throws CoreException {
		MICommandData res = null;
		
		if (commandHandler != null) {
		    res = commandHandler.postCommand(sCmd, true);
		    
		    if (res == null) {
	            if (Utils.reportDiagnostics()) {
	                Reporter.reportError("postMIcmdRaw",String.format("Null data returned from %s",sCmd));
	            }
		    }
		}
		
		return res;
	}

    /**
     * Always posts quietly. An empty response is still returned, but is traced and, with
     * diagnostics on, reported; null comes back when no data arrived.
     */
    private String runMIcmd(String sCmd) {
        String response = null;
        String dumpProblem = null;
        
        MICommandData data = postMIcmd(sCmd,true);
        
        if (data != null) {
            response = data.getString();
            if (response.equals(EMPTY_STRING)) {
                dumpProblem = String.format("Empty string returned from %s",sCmd);
                if (Utils.reportDiagnostics()) {
                    Reporter.reportError("runMIcmd",dumpProblem);
                }
                
                Activator.getDefault().trace(dumpProblem);
            }

        } else {
            if (Utils.reportDiagnostics()) {
                Reporter.reportError("runMIcmd",String.format("Null data returned from %s",sCmd));
            }
        }
        
        return response;
    }

	/**
	 * Lowercases the register name. Returns null for success, the token at index 5 of a whitespace
	 * split when the response contains "Warning", or "Invalid" when it contains "Invalid"; the
	 * Invalid check runs second, so it wins when both words appear.
	 */
	public String setCoreRegister(String sRegister, String sValue) {
		if (isStubTarget() == false) return null;
		
		
		// Default return value is null (e.g. success)
		String sRes = null;
		
		String sCmd = Utils.replaceVariables(sSetCoreRegisters,new KeyValuePair[] { new KeyValuePair(sREGISTER, sRegister.toLowerCase()), new KeyValuePair(sVALUE, sValue) }, false);
		String sRegRes = runMIcmd(sCmd);
		
		// Every response, including null or an empty string, is passed to the status line before
		// it is interpreted.
		Reporter.statusMessage(sRegRes, true);
			
		// If any error or warning query texts are returned, return them
		if (sRegRes != null && !sRegRes.equals(EMPTY_STRING)) {
				
			if (sRegRes.contains(sWARNING))	{
				// The split is on single whitespace characters, so runs of spaces create empty
				// tokens that count toward index 5.
				sRes = sRegRes.split(sWhitespacePattern)[5];
			}
			
			if (sRegRes.contains(sERROR)) {
				sRes = "Invalid";
			}
		}
		
		return sRes;
	}
	
   /**
    * Follows setCoreRegister, but keeps the path's case, matches Warning or Invalid only at the
    * start of the response, and traces runtime exceptions from the command instead of throwing
    * them.
    */
   public String setPeripheralValue(PeripheralPath peripheralPath, String sValue) {
        if (isStubTarget() == false) return null;
        
        String sPath = peripheralPath.toPath();
        
        // Default return value is null (e.g. success)
        String sRes = null;
        
        String sCmd = Utils.replaceVariables(sSetPeripheralRegisters,new KeyValuePair[] { new KeyValuePair(sREGISTER, sPath), new KeyValuePair(sVALUE, sValue) }, false);
            
        String sRegRes = null;
        try {
            sRegRes = runMIcmd(sCmd);
        } catch (Exception ex) {
            Activator.getDefault().trace(ex);
        }
        Reporter.statusMessage(sRegRes, true);
            
        // If any error or warning query texts are returned, return them
        if (sRegRes != null && !sRegRes.equals(EMPTY_STRING)) {
        
            if (sRegRes.startsWith(sWARNING))   {
                sRes = sRegRes.split(sWhitespacePattern)[5];
            }
            
            if (sRegRes.startsWith(sERROR)) {
                sRes = "Invalid";
            }
        }
        
        return sRes;
    }
		
	/**
	 * Must run before the other methods. It uses the raw post so no dialogs appear. On an error
	 * status, a null result or a CoreException, capabilities and isStub keep their earlier values,
	 * so the method returns whatever an earlier call stored, or null.
	 */
	public String[] stubStartup() {
		
        try {
            MICommandData data = postMIcmdRaw(sCapabilities);
            
            MultiStatus status = null;
            if (data != null) {
                status = data.getStatus();
            }
            
            if (status != null) {
                if (status.getSeverity() != IStatus.ERROR) {
                    // At this point the capabilities command has returned
                    // a none error response
                    String response = data.getString();
                    capabilities = parseCapabilities(response);
                    
                    // If the result isn't array wise correct OR
                    // we have an empty result or 
                    // we have a null result
                    // we can conclude the CRT stub is NOT RUNNING
                    isStub = (capabilities != null && capabilities.length>0);
                    
                    // No need to report if NOT diagnosing
                    if (!isStub && Utils.reportDiagnostics()) {
                        Reporter.reportError("stubStartup",String.format("Unrecognised response from %s: %s",sCapabilities,response));
                    }
                } else {
                    if (Utils.reportDiagnostics()) {
                        Reporter.errorDialog("stubStartup",String.format("Error returned from %s",sCapabilities),status);
                    }
                }
            } else {
                if (Utils.reportDiagnostics()) {
                    Reporter.reportError("stubStartup",String.format("Null returned from %s",sCapabilities));
                }
            }
		
        } catch (CoreException e) {
            if (Utils.reportDiagnostics()) {
                Reporter.reportException("stubStartup",e);
            }
        }
		
		return capabilities;
	}
    
    /**
     * Fix problems that may exist in the XML from the LPC-Link2
     * @param inXML
     * @return String
     */
    public String tidyXML(String inXML) {
        String data = inXML;
        
        int index = data.indexOf('<');
        
        if (index > 0) {
            String prolog = data.substring(0,index).trim();
            if (!prolog.isEmpty()) {
                if (Activator.getDefault().isTracing()) {
                    Activator.getDefault().reportError(String.format(
                            "Prolog found in XML:\n" +
                            "'%s'\n"+
                            "Please send .metadata/.log to " +
                            "support@vendor.example\n" +
                            "[isTracing=true]",prolog));
                }
                // The substring is taken from the untrimmed data, so any whitespace before '<' is
                // dropped along with the prolog.
                data = data.substring(index);
            }
        }
        
        index = data.lastIndexOf('>');
        int length = data.length();
        if (index < length) {
            String epilog = data.substring(index+1,length).trim();
            if (!epilog.isEmpty()) {
                if (Activator.getDefault().isTracing()) {
                    Activator.getDefault().reportError(String.format(
                            "Epilog found in XML:\n" +
                            "'%s'\n"+
                            "Please send .metadata/.log to " +
                            "support@vendor.example\n" +
                            "[isTracing=true]",epilog));
                }
                data = data.substring(0,index+1);
            }
        }

        return data;
    }
}
