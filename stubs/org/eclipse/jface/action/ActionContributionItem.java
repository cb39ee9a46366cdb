// Stand-in for JFace's ActionContributionItem: a toolbar item that holds an action.
package org.eclipse.jface.action;

public class ActionContributionItem implements IContributionItem {
	private final IAction action;

	public ActionContributionItem(IAction action) {
		this.action = action;
	}

	public IAction getAction() {
		return action;
	}

	public String getId() {
		return action.getId();
	}
}
