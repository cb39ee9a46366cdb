// Stand-in for JFace's IStatusLineManager: the workbench status line.
package org.eclipse.jface.action;

public interface IStatusLineManager {
	void setMessage(String message);

	void setErrorMessage(String message);
}
