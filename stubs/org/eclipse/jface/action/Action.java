// Stand-in for JFace's Action: an action with an id and an enabled state.
package org.eclipse.jface.action;

public class Action implements IAction {
	private final String id;
	private boolean enabled = true;

	public Action(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
