package com.fenvavio.utils.general;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * General helpers
 */
public class Utils {

	private static final String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView"; //$NON-NLS-1$
	private static final String DIAGNOSTICS = "com.fenvavio.diagnostics"; //$NON-NLS-1$

	/**
	 * Show the Console view
	 * @return true when it is shown
	 */
	public static boolean displayConsoleView() {
		final boolean[] shown = new boolean[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					shown[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(CONSOLE_VIEW_ID) != null;
				} catch (Exception e) {
					shown[0] = false;
				}
			}
		});
		return shown[0];
	}

	/**
	 * Replace each ${key} of the text with its value
	 * @param text
	 * @param variables
	 * @param removeUnknown also remove the ${...} that no variable names
	 * @return the text with its variables replaced
	 */
	public static String replaceVariables(String text, KeyValuePair[] variables, boolean removeUnknown) {
		String result = text;
		for (int i = 0; i < variables.length; i++) {
			result = result.replace("${" + variables[i].getKey() + "}", variables[i].getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (removeUnknown) {
			result = result.replaceAll("\\$\\{[^}]*\\}", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * Diagnostics are reported when -Dcom.fenvavio.diagnostics=true is set
	 */
	public static boolean reportDiagnostics() {
		return Boolean.getBoolean(DIAGNOSTICS);
	}
}
