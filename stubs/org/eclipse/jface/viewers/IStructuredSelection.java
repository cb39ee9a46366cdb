// Stand-in for JFace's IStructuredSelection: a selection of elements of a viewer.
package org.eclipse.jface.viewers;

public interface IStructuredSelection extends ISelection {
	Object getFirstElement();
}
