// Stand-in for the Eclipse workspace's IWorkspace.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspace {
	void run(IWorkspaceRunnable runnable, IProgressMonitor monitor) throws CoreException;
}
