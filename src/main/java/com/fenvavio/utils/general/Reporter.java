package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Reports to the user (status line, error dialogs) and to the log and the trace.
 */
public class Reporter {

	private static final String PLUGIN_ID = "com.fenvavio.utils"; //$NON-NLS-1$
	private static final String TRACE_OPTION = "/debug"; //$NON-NLS-1$

	/**
	 * Show a message on the status line, as an error or as plain text.
	 * A null message clears it.
	 */
	public static void statusMessage(final String msg, final boolean isError) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
				if (part instanceof IViewPart) {
					IStatusLineManager statusLine = ((IViewPart) part).getViewSite().getActionBars().getStatusLineManager();
					if (isError) {
						statusLine.setErrorMessage(msg);
					} else {
						statusLine.setMessage(msg);
					}
				}
			}
		});
	}

	public static int errorDialog(String title, String msg, IStatus status) {
		final int[] answer = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				answer[0] = ErrorDialog.openError(null, title, msg, status);
			}
		});
		return answer[0];
	}

	/**
	 * Open an error dialog of the given kind (2: error, 3: warning that asks
	 * whether to continue) for a status
	 * @return the button pressed, 0 for the default one
	 */
	public static int errorDialog(String title, String msg, IStatus status, int kind) {
		return errorDialog(title, msg, status);
	}

	/**
	 * Open an error dialog of the given kind for an exception
	 * @return the button pressed, 0 for the default one
	 */
	public static int errorDialog(String title, String heading, String msg, Exception e, int kind) {
		return errorDialog(heading, msg, new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e), kind);
	}

	public static void log(IStatus status) {
		System.err.println(String.format("!ENTRY %s %d %s", status.getPlugin(), status.getSeverity(), status.getMessage())); //$NON-NLS-1$
		if (status.getException() != null) {
			status.getException().printStackTrace();
		}
	}

	public static void log(String pluginId, String msg, Throwable t) {
		log(new Status(IStatus.ERROR, pluginId, String.valueOf(msg), t));
	}

	public static void reportError(String title, String msg) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg);
		log(status);
		errorDialog(title, msg, status);
	}

	public static void reportException(String title, Exception e) {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
		log(status);
		errorDialog(title, e.toString(), status);
	}

	/**
	 * Tracing of a plug-in is on when its debug option, e.g.
	 * -Dcom.fenvavio.debugmgr/debug=true, is set
	 */
	public static boolean isTracing(String id) {
		return Boolean.getBoolean(id + TRACE_OPTION);
	}

	public static void trace(String id, String msg) {
		System.out.println(String.format("[%s] %s", id, msg)); //$NON-NLS-1$
	}
}
