// Stand-in for JFace's IContributionItem: an item of a toolbar, known by its id.
package org.eclipse.jface.action;

public interface IContributionItem {
	String getId();
}
