// Stand-in for the Eclipse debug platform's RuntimeProcess: an IProcess over a java.lang.Process.
// Its output and error streams are read by monitors that tell their IStreamListeners; CREATE is fired
// when it is made and TERMINATE when the process ends.
package org.eclipse.debug.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;

public class RuntimeProcess implements IProcess, IStreamsProxy {
	private final ILaunch launch;
	private final Process process;
	private final String label;
	private final StreamMonitor outputMonitor;
	private final StreamMonitor errorMonitor;
	private volatile boolean terminated;

	/**
	 * The attributes map is ignored in this stub; the Eclipse RuntimeProcess keeps it for
	 * getAttribute.
	 */
	public RuntimeProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		this.launch = launch;
		this.process = process;
		this.label = label;
		outputMonitor = new StreamMonitor(process.getInputStream(), "OutputStreamMonitor"); //$NON-NLS-1$
		errorMonitor = new StreamMonitor(process.getErrorStream(), "ErrorStreamMonitor"); //$NON-NLS-1$
		launch.addProcess(this);
		fire(DebugEvent.CREATE);
		Thread watcher = new Thread(() -> {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			terminated = true;
			fire(DebugEvent.TERMINATE);
		}, label + " watcher"); //$NON-NLS-1$
		watcher.setDaemon(true);
		watcher.start();
	}

	private void fire(int kind) {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, kind, DebugEvent.UNSPECIFIED) });
	}

	public ILaunch getLaunch() {
		return launch;
	}

	public String getLabel() {
		return label;
	}

	public IStreamsProxy getStreamsProxy() {
		return this;
	}

	public IStreamMonitor getErrorStreamMonitor() {
		return errorMonitor;
	}

	public IStreamMonitor getOutputStreamMonitor() {
		return outputMonitor;
	}

	public boolean canTerminate() {
		return !terminated;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * This stub does not check canTerminate and reports no failure; the Eclipse class throws a
	 * DebugException when the process is still alive after its wait.
	 */
	public void terminate() {
		process.destroy();
		try {
			process.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + label + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static class StreamMonitor implements IStreamMonitor {
		private final ListenerList<IStreamListener> listeners = new ListenerList<IStreamListener>();
		private final String name;
		private final StringBuffer contents = new StringBuffer();

		StreamMonitor(InputStream stream, String name) {
			this.name = name;
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = stream.read(buffer)) > 0;) {
						// Bytes are always decoded as UTF-8 here; the Eclipse monitor uses the
						// launch's configured encoding.
						String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
						contents.append(text);
						for (IStreamListener listener : listeners) {
							listener.streamAppended(text, this);
						}
					}
				} catch (IOException e) {
				}
			}, name);
			reader.setDaemon(true);
			reader.start();
		}

		public void addListener(IStreamListener listener) {
			listeners.add(listener);
		}

		public String getContents() {
			return contents.toString();
		}

		public void removeListener(IStreamListener listener) {
			listeners.remove(listener);
		}

		public String toString() {
			return name;
		}
	}
}
