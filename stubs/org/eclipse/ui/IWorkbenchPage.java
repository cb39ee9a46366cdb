// Stand-in for the Eclipse workbench's IWorkbenchPage: the views of the window.
package org.eclipse.ui;

public interface IWorkbenchPage {
	IViewReference[] getViewReferences();

	IWorkbenchPart getActivePart();

	IViewPart showView(String viewId);
}
