// Stand-in for the Eclipse workbench's IWorkbenchWindow.
package org.eclipse.ui;

public interface IWorkbenchWindow {
	IWorkbenchPage getActivePage();
}
