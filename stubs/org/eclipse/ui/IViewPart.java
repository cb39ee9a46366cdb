// Stand-in for the Eclipse workbench's IViewPart: a view, with the site it lives in.
package org.eclipse.ui;

public interface IViewPart extends IWorkbenchPart {
	IViewSite getViewSite();
}
