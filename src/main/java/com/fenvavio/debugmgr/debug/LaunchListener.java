/*
 * Terminates tracked server processes when a C debug target ends, and lets a caller block until a
 * process writes its first output. The constructor registers the instance with the debug plugin,
 * so handleDebugEvents receives every debug event set. waitForStartupMsg subscribes to the
 * process's output and error streams, and streamAppended sets the shared woken flag and notifies
 * under the lock on waitObject.
 */
package com.fenvavio.debugmgr.debug;

import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

public class LaunchListener implements IDebugEventSetListener, IStreamListener {

	/**
	 * Created on the first add and reset to null after all servers are killed, so null means none
	 * are tracked.
	 */
	private ArrayList<IProcess> serverProcesses = null;
	private final static long milliSeconds = 1000; // number of milliseconds in a second
	/**
	 * Monitor shared by waitForStartupMsg and streamAppended; it is the process being waited for,
	 * and woken records whether any stream text arrived.
	 */
	private Object waitObject;
	private boolean woken;

	public LaunchListener(ILaunch launch) {
		createDebugEventHandler();
	}

	public void addServerProcess(IProcess serverProcess) {
		if (serverProcesses == null) {
			serverProcesses = new ArrayList<IProcess>();
		}
		serverProcesses.add(serverProcess);
	}

	private void createDebugEventHandler() {
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/*
	 * Handle debug events
	 * @see
	 * org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.eclipse.debug.core.DebugEvent[])
	 */
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (int i = 0; i < events.length; i++) {
			Object obj = events[i].getSource();
			switch (events[i].getKind()) {
			// A debug target ending kills the servers; a GDB process ending clears the status
			// message; other event kinds are ignored.
			case DebugEvent.TERMINATE:
				if (obj instanceof CDebugTarget) {
					killServerProcesses();
				}
				if (obj instanceof GDBProcess) {
					Reporter.statusMessage(null, true);
				}
				break;
			default:
			}
		}
	}

	private void killServerProcess(IProcess serverProcess)  {

		// Processes that are already terminated or cannot be terminated are left in the list.
		if (!serverProcess.isTerminated() && serverProcess.canTerminate()) {

			// Terminate the server
			try {
				String label = serverProcess.getLabel();
				Activator.getDefault().trace("Terminating:" + label); //$NON-NLS-1$
				serverProcess.terminate();
			} catch (Exception e) {
				// A failed terminate is only reported; the process is still removed from the list
				// below.
				Activator.getDefault().reportException(e);
			}

			// Remove this server, it has been terminated so no point keeping it in this list
			removeServerProcess(serverProcess);
		}
	}

	public void killServerProcesses() {
		if (serverProcesses == null) {
			return;
		}

		// Iterate over a copy, killServerProcess removes entries from the list
		for (IProcess serverProcess : new ArrayList<IProcess>(serverProcesses)) {
			killServerProcess(serverProcess);
		}
		// After this, a later addServerProcess starts a fresh list.
		serverProcesses = null;
	}

	public void removeServerProcess(IProcess serverProcess) {
		if (serverProcesses != null) {
			serverProcesses.remove(serverProcess);
		}
	}

	@Override
	public void streamAppended(String text, IStreamMonitor monitor) {
		synchronized (waitObject) {
			woken = true;
			waitObject.notifyAll();
			Activator.getDefault().trace(monitor.getClass().getSimpleName() + "Received:" + text); //$NON-NLS-1$
		}
	}

	/**
	 * timeout is in seconds, so 5 gives wait(5000) ms; a timeout of 0 becomes wait(0), which waits
	 * until notified.
	 */
	public void waitForStartupMsg(IProcess waitForProcess, long timeout) throws Exception {
		woken = false;
		IStreamsProxy streamsProxy = waitForProcess.getStreamsProxy();
		waitObject = waitForProcess;
		try {
			streamsProxy.getErrorStreamMonitor().addListener(this);
			streamsProxy.getOutputStreamMonitor().addListener(this);
			synchronized (waitObject) {
				try {
					// Text appended between adding the listeners and taking the lock has already
					// set woken, so no wait happens; an already terminated process is treated as
					// woken and returns without error.
					if (!woken && !waitForProcess.isTerminated()) {
						waitObject.wait(timeout * milliSeconds);
					} else {
						woken = true;
					}
				} catch (InterruptedException e) {
					Activator.getDefault().trace("Timeout:" + waitForProcess.getLabel()); //$NON-NLS-1$
					throw e;
				}
			}
			if (woken == false) {
				throw new TimeoutException(Messages.getString("LaunchListener.0") + waitForProcess.getLabel()); //$NON-NLS-1$
			}
		} finally {
			// Listeners are detached whether the wait succeeds, times out or is interrupted.
			streamsProxy.getErrorStreamMonitor().removeListener(this);
			streamsProxy.getOutputStreamMonitor().removeListener(this);
		}
	}
}
