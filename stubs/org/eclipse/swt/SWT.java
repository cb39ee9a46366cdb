// Stand-in for SWT (Eclipse's widget toolkit): the system colour ids that the plug-in asks the Display for.
package org.eclipse.swt;

public class SWT {
	/**
	 * These ids differ from SWT's own (black 2, red 3, dark green 6).
	 */
	public static final int COLOR_BLACK = 0;
	public static final int COLOR_RED = 1;
	public static final int COLOR_DARK_GREEN = 2;
}
