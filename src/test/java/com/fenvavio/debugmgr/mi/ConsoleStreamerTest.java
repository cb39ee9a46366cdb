/*
 * Feeds a ConsoleStreamer probe message lines and checks, through an Output capture, which lines
 * reach the console, the status line or an error dialog, and in which colour. Each test builds a
 * fresh streamer over a new StubMsgServer and disposes it afterwards. The two display preferences
 * are reset after every test. The last test runs its own started server to check that disposing
 * closes both the listening port and an accepted connection.
 */
package com.fenvavio.debugmgr.mi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.debugmgr.Output;

import java.io.IOException;
import java.net.Socket;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** What ConsoleStreamer does with each kind of probe line, and the preferences that switch it. */
class ConsoleStreamerTest {
	private ConsoleStreamer streamer;
	private IPreferenceStore store;

	@BeforeEach
	void create() throws Exception {
		EclipseHost.startPlugin();
		store = Activator.getDefault().getPreferenceStore();
		streamer = new ConsoleStreamer("Streamer test", new StubMsgServer(0));
	}

	@AfterEach
	void dispose() {
		streamer.dispose();
		// The preferences live in the plug-in's shared store, so they must be reset here or the
		// second test's settings would change what the other tests see.
		store.setValue(CRTDebugUtils.SHOW_EXTENDED, false);
		store.setValue(CRTDebugUtils.WARNING_AS_NOTE, false);
	}

	@Test
	void eachLetterGoesWhereItBelongs() throws Exception {
		// Constructing a streamer makes it the one getDefault returns.
		assertSame(streamer, ConsoleStreamer.getDefault());
		try (Output output = new Output()) {
			// The N, W and L lines must be shown. The P and X lines, the Ni completion line and
			// unprefixed text must be dropped. The last line checks that a dot in place of the
			// colon still yields the rest of the line, inner colon included.
			streamer.handleStream("Nc: a note\nWc: a warning\nLc: a log line\nPp: 3\nXs: ignored\nNi: monitor command completed.\nplain text\nLc. a dotted line: with a colon\n");
			// Waiting for the warning's status entry gives the output time to arrive before the
			// text is read. A warning goes both to the status line and to the console in dark
			// green.
			assertTrue(output.await("[status] a warning", 2000));
			String text = output.text();
			assertTrue(text.contains("[console black(0,0,0)] a note"));
			assertTrue(text.contains("[console dark green(0,128,0)] a warning"));
			assertTrue(text.contains("a log line") && text.contains("] a dotted line: with a colon"));
			// Pp: 3 must vanish entirely, neither raw nor as its bare number. X lines stay hidden
			// unless SHOW_EXTENDED is set, as the next test shows.
			assertFalse(text.contains("Pp: 3") || text.contains("] 3\n") || text.contains("ignored") || text.contains("command completed")
					|| text.contains("plain text"));
		}
	}

	@Test
	void preferencesShowExtendedStatusAndTurnWarningsIntoNotes() throws Exception {
		// With SHOW_EXTENDED an Xs line becomes a "Target sleeping" status. With WARNING_AS_NOTE a
		// Wc line is printed in a note's black and is kept off the status line.
		store.setValue(CRTDebugUtils.SHOW_EXTENDED, true);
		store.setValue(CRTDebugUtils.WARNING_AS_NOTE, true);
		try (Output output = new Output()) {
			streamer.handleStream("Xs: core 0\nWc: just a note\n");
			assertTrue(output.await("[status] Target sleeping: core 0", 2000));
			assertTrue(output.text().contains("[console black(0,0,0)] just a note"));
			assertFalse(output.text().contains("[status] just a note"));
		}
	}

	@Test
	void errorsAreReportedOnceInOneDialogWithLicenceMessagesMapped() throws Exception {
		try (Output output = new Output()) {
			// The two identical Ea lines must be collected into a single dialog entry. The Eg
			// licence line is replaced by message ConsoleStreamer.2 with its trailing 17 filled
			// in, indented four spaces like the other entries.
			streamer.handleStream("Ea: flash locked\nEa: flash locked\nEg: Licence check: Eg(-1). 17\n");
			assertTrue(output.await("[dialog]", 3000));
			// The pause lets a second dialog show up, if one were raised, before the counts are
			// taken.
			Thread.sleep(500);
			assertEquals(1, output.count("[dialog]"));
			assertEquals(1, output.count("    flash locked"));
			assertTrue(output.text().contains("    " + String.format(Messages.getString("ConsoleStreamer.2"), "17")));
		}
	}

	@Test
	void disposeClosesTheMessagePortAndTheProbesConnection() throws Exception {
		StubMsgServer server = new StubMsgServer(0);
		// The server is started before the socket connects to its port.
		server.run();
		ConsoleStreamer probeStreamer = new ConsoleStreamer("Streamer test", server);
		int port = server.getPort();
		try (Output output = new Output(); Socket probe = new Socket("localhost", port)) {
			probe.getOutputStream().write("Nc: probe connected\n".getBytes());
			assertTrue(output.await("probe connected", 2000));
			// The timeout bounds the read, so a connection left open fails the test instead of
			// hanging it.
			probe.setSoTimeout(5000);
			probeStreamer.dispose();
			// -1 means the streamer closed the accepted connection on dispose.
			assertEquals(-1, probe.getInputStream().read());
		}
		// A refused connection shows that the listening port was closed too.
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}
}
