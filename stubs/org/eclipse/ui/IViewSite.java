// Stand-in for the Eclipse workbench's IViewSite: where a view's toolbar and status line are.
package org.eclipse.ui;

public interface IViewSite {
	IActionBars getActionBars();
}
