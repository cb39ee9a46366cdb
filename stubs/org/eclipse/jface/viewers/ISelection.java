// Stand-in for JFace's ISelection.
package org.eclipse.jface.viewers;

public interface ISelection {
}
