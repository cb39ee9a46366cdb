// Stand-in for SWT's Display: one UI thread that runs what asyncExec and syncExec hand it, in order.
package org.eclipse.swt.widgets;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Its own daemon thread acts as the UI thread, whereas in SWT the UI thread is the one that
 * creates the Display.
 */
public class Display {
	private static Display fDefault;
	private final LinkedBlockingQueue<Runnable> fQueue = new LinkedBlockingQueue<Runnable>();
	private final Thread fThread;

	private Display() {
		fThread = new Thread(() -> {
			while (true) {
				try {
					fQueue.take().run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, "UI thread"); //$NON-NLS-1$
		fThread.setDaemon(true);
		fThread.start();
	}

	public static synchronized Display getDefault() {
		if (fDefault == null) {
			fDefault = new Display();
		}
		return fDefault;
	}

	public static Display findDisplay(Thread thread) {
		Display display = fDefault;
		return display != null && display.fThread == thread ? display : null;
	}

	public static Display getCurrent() {
		return findDisplay(Thread.currentThread());
	}

	public void asyncExec(Runnable runnable) {
		fQueue.add(runnable);
	}

	public void syncExec(Runnable runnable) {
		if (Thread.currentThread() == fThread) {
			runnable.run();
			return;
		}
		FutureTask<Object> task = new FutureTask<Object>(runnable, null);
		fQueue.add(task);
		try {
			task.get();
		} catch (Exception e) {
			// A failure comes back as RuntimeException, where SWT throws SWTException.
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}

	public Color getSystemColor(int id) {
		switch (id) {
		case SWT.COLOR_RED:
			return new Color("red", 255, 0, 0); //$NON-NLS-1$
		case SWT.COLOR_DARK_GREEN:
			return new Color("dark green", 0, 128, 0); //$NON-NLS-1$
		default:
			return new Color("black", 0, 0, 0); //$NON-NLS-1$
		}
	}
}
