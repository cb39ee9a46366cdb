package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Turns the probe's progress lines into progress monitor calls:
 * "Ps: TOTAL TASK" begins a task of TOTAL units, "Pp: DONE" reports
 * DONE units done so far, "Pe: ..." ends the task.
 */
public class DownloadProgressHandler {

	private IProgressMonitor monitor = null;
	private int done = 0;

	public synchronized void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public synchronized void handleMessage(String message) {
		String line = message.trim();
		if (monitor == null || line.length() < 3 || line.charAt(0) != 'P' || line.charAt(2) != ':') {
			return;
		}
		String text = line.substring(3).trim();
		try {
			switch (line.charAt(1)) {
			case 's':
				String[] words = text.split("\\s+", 2); //$NON-NLS-1$
				done = 0;
				monitor.beginTask(words.length > 1 ? words[1] : "", Integer.parseInt(words[0])); //$NON-NLS-1$
				break;
			case 'p':
				int now = Integer.parseInt(text);
				monitor.worked(now - done);
				done = now;
				break;
			case 'e':
				monitor.done();
				break;
			default:
				break;
			}
		} catch (NumberFormatException e) {
			Reporter.log("com.fenvavio.utils", "Bad progress message: " + line, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public synchronized void dispose() {
		monitor = null;
	}
}
