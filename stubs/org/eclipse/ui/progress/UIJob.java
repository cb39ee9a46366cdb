// Stand-in for the Eclipse workbench's UIJob: a real Job whose work runs in the Display's UI thread.
package org.eclipse.ui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public abstract class UIJob extends Job {

	public UIJob(String name) {
		super(name);
	}

	public abstract IStatus runInUIThread(IProgressMonitor monitor);

	protected IStatus run(IProgressMonitor monitor) {
		IStatus[] result = new IStatus[1];
		Display.getDefault().syncExec(() -> result[0] = runInUIThread(monitor));
		return result[0];
	}
}
