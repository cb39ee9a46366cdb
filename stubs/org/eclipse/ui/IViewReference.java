// Stand-in for the Eclipse workbench's IViewReference: a page's handle on one of its views.
package org.eclipse.ui;

public interface IViewReference {
	IViewPart getView(boolean restore);
}
