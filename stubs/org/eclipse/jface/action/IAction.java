// Stand-in for JFace's IAction: a toolbar action that can be enabled and disabled.
package org.eclipse.jface.action;

public interface IAction {
	String getId();

	boolean isEnabled();

	void setEnabled(boolean enabled);
}
