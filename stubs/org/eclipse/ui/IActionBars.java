// Stand-in for the Eclipse workbench's IActionBars: a view's toolbar and the status line.
package org.eclipse.ui;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;

public interface IActionBars {
	IToolBarManager getToolBarManager();

	IStatusLineManager getStatusLineManager();
}
