// Stand-in for JFace's ErrorDialog: prints title, message and status instead of opening a window,
// and answers the default button (OK = 0).
package org.eclipse.jface.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

public class ErrorDialog {
	public static int openError(Shell parent, String title, String message, IStatus status) {
		StringBuilder text = new StringBuilder("[dialog] ").append(title).append(": ").append(message); //$NON-NLS-1$ //$NON-NLS-2$
		if (status != null) {
			append(text, status, "  "); //$NON-NLS-1$
		}
		System.out.println(text);
		return 0;
	}

	private static void append(StringBuilder text, IStatus status, String indent) {
		if (status.getMessage() != null && !status.getMessage().isEmpty()) {
			text.append('\n').append(indent).append(status.getMessage());
		}
		for (IStatus child : status.getChildren()) {
			append(text, child, indent + "  "); //$NON-NLS-1$
		}
	}
}
