// Stand-in for the Eclipse workspace (ResourcesPlugin): runs workspace operations one at a time.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class ResourcesPlugin {
	private static final IWorkspace workspace = new IWorkspace() {
		public synchronized void run(IWorkspaceRunnable runnable, IProgressMonitor monitor) throws CoreException {
			runnable.run(monitor == null ? new NullProgressMonitor() : monitor);
		}
	};

	public static IWorkspace getWorkspace() {
		return workspace;
	}
}
