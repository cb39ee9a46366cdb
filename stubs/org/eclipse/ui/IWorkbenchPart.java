// Stand-in for the Eclipse workbench's IWorkbenchPart: a view or editor.
package org.eclipse.ui;

public interface IWorkbenchPart {
}
