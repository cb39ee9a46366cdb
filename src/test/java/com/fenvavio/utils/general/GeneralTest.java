/*
 * Checks Utils.replaceVariables, which substitutes ${name} keys from key-value pairs, and
 * DownloadProgressHandler, which turns probe progress lines into calls on a progress monitor.
 */
package com.fenvavio.utils.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class GeneralTest {

	@Test
	void replaceVariablesReplacesEachKeyAndKeepsOrRemovesTheUnknown() {
		KeyValuePair[] variables = { new KeyValuePair("register", "r0"), new KeyValuePair("value", "1") };
		// Every occurrence of a known key is replaced. With false an unknown ${other} stays as
		// written, while with true it is removed and the space before it is kept.
		assertEquals("mon register_modify r0=1 ${other}", Utils.replaceVariables("mon register_modify ${register}=${value} ${other}", variables, false));
		assertEquals("r0 r0 ", Utils.replaceVariables("${register} ${register} ${other}", variables, true));
	}

	@Test
	void progressLinesDriveTheMonitor() {
		StringBuilder calls = new StringBuilder();
		DownloadProgressHandler handler = new DownloadProgressHandler();
		// This line comes before any monitor is set, so it must make no calls.
		handler.handleMessage("Ps: 10 Writing flash");
		handler.setProgressMonitor(new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				calls.append("begin ").append(name).append(' ').append(totalWork).append(';');
			}

			public void worked(int work) {
				calls.append("worked ").append(work).append(';');
			}

			public void done() {
				calls.append("done;");
			}
		});
		// Ps begins a 10-unit task named by the rest of the line. Pp gives absolute progress, so 4
		// and then 10 report worked 4 and worked 6. A non-P line, a non-number and a bare P are
		// ignored, and Pe ends the task.
		for (String line : new String[] { "Ps: 10 Writing flash", "Pp: 4", "Pp: 10", "Nc: not progress", "Pp: x", "P", "Pe: ok" }) {
			handler.handleMessage(line);
		}
		handler.dispose();
		// After dispose, lines no longer reach the monitor.
		handler.handleMessage("Ps: 1 after dispose");
		assertEquals("begin Writing flash 10;worked 4;worked 6;done;", calls.toString());
	}
}
