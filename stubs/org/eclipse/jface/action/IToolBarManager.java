// Stand-in for JFace's IToolBarManager: the items of a view's toolbar.
package org.eclipse.jface.action;

public interface IToolBarManager {
	IContributionItem[] getItems();
}
