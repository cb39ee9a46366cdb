package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugmgr.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Debug preferences, kept in the plug-in's preference store, and launch details
 */
public class CRTDebugUtils {

	public static final String DEBUGGER_TIMEOUT = "debuggerTimeout"; //$NON-NLS-1$
	public static final String STREAM_ALL = "streamAll"; //$NON-NLS-1$
	public static final String SHOW_EXTENDED = "showExtended"; //$NON-NLS-1$
	public static final String DISPLAY_CONSOLE = "displayConsole"; //$NON-NLS-1$
	public static final String SHOW_PROGRESS_IN_LOG = "showProgressInLog"; //$NON-NLS-1$
	public static final String DISPLAY_ASYNC_ERRORS = "displayAsyncErrors"; //$NON-NLS-1$
	public static final String WARNING_AS_NOTE = "warningAsNote"; //$NON-NLS-1$
	public static final String STUB_SERVER_PORT = "stubServerPort"; //$NON-NLS-1$

	private static final String PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	private static IPreferenceStore getPreferenceStore() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(DISPLAY_ASYNC_ERRORS, true);
		return store;
	}

	/** @return the debugger's timeout in seconds, as set in the launch dialog */
	public static String getDebuggerTimeout() {
		return getPreferenceStore().getString(DEBUGGER_TIMEOUT);
	}

	public static boolean getStreamAll() {
		return getPreferenceStore().getBoolean(STREAM_ALL);
	}

	public static boolean getShowExtended() {
		return getPreferenceStore().getBoolean(SHOW_EXTENDED);
	}

	public static boolean getDisplayConsole() {
		return getPreferenceStore().getBoolean(DISPLAY_CONSOLE);
	}

	public static boolean getShowProgressInLog() {
		return getPreferenceStore().getBoolean(SHOW_PROGRESS_IN_LOG);
	}

	public static boolean getDisplayAsyncErrors() {
		return getPreferenceStore().getBoolean(DISPLAY_ASYNC_ERRORS);
	}

	public static boolean getWarningAsNote() {
		return getPreferenceStore().getBoolean(WARNING_AS_NOTE);
	}

	/** @return the probe's server port, from which its message and SWV ports follow, or 0 for any */
	public static int getStubServerPort() {
		return getPreferenceStore().getInt(STUB_SERVER_PORT);
	}

	/** @return the name of the program a launch debugs */
	public static String getProgramName(ILaunch launch) {
		try {
			return launch.getLaunchConfiguration().getAttribute(PROGRAM_NAME, EMPTY_STRING);
		} catch (CoreException e) {
			return EMPTY_STRING;
		}
	}
}
