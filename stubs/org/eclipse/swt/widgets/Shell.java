// Stand-in for SWT's Shell: the parent window a dialog is opened on.
package org.eclipse.swt.widgets;

public class Shell {
}
