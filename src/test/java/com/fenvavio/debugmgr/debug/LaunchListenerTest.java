/*
 * Each test starts the host and makes a fresh launch and listener. Each server is a real shell
 * process wrapped in a RuntimeProcess of that launch. The tests check startup waiting, the timeout
 * message, and that killServerProcesses ends only the servers still registered and reports a
 * failed terminate.
 */
package com.fenvavio.debugmgr.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugmgr.Output;
import com.fenvavio.debugmgr.model.CRTCDIDebugModel;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** Server processes of a launch, awaited at start and killed with the debug target. */
class LaunchListenerTest {
	private Launch launch;
	private LaunchListener listener;

	@BeforeEach
	void start() throws Exception {
		EclipseHost.startPlugin();
		launch = new Launch(null);
		listener = new LaunchListener(launch);
	}

	private RuntimeProcess server(String script, String label) throws Exception {
		// Running the script through sh -c lets a test script print and sleep in sequence.
		return new RuntimeProcess(launch, new ProcessBuilder("sh", "-c", script).start(), label, null);
	}

	@Test
	void aServerIsAwaitedAndKilledWithTheDebugTarget() throws Exception {
		// The script prints after half a second, and exec then replaces the shell with the long
		// sleep, so the process stays alive and terminating it ends the sleep itself.
		RuntimeProcess server = server("sleep 0.5; echo ready; exec sleep 30", "server");
		listener.addServerProcess(server);
		listener.waitForStartupMsg(server, 10);
		assertFalse(server.isTerminated());
		// Terminating the debug target is expected to end the registered server, which is polled
		// for up to 5000 ms.
		CRTCDebugTarget target = (CRTCDebugTarget) CRTCDIDebugModel.newDebugTarget(launch, null, null, "test", null, null, true, false, null, false);
		target.terminate();
		assertTrue(EclipseHost.waitFor(server::isTerminated, 5000));
	}

	@Test
	void aServerThatSaysNothingTimesOut() throws Exception {
		RuntimeProcess silent = server("exec sleep 30", "silent");
		// The expected message is the LaunchListener.0 string followed directly by the process
		// label.
		TimeoutException e = assertThrows(TimeoutException.class, () -> listener.waitForStartupMsg(silent, 1));
		assertEquals(Messages.getString("LaunchListener.0") + "silent", e.getMessage());
		silent.terminate();
		// Once the process has ended, the same call must return without throwing, even with the
		// short limit.
		listener.waitForStartupMsg(silent, 1); // an ended server is not waited for
	}

	@Test
	void aServerThatSpeaksAsSoonAsItIsHeardIsNotWaitedFor() throws Exception {
		// The overridden monitor calls back during addListener, so the output arrives before any
		// wait could start; the listener must still notice it.
		RuntimeProcess eager = new RuntimeProcess(launch, new ProcessBuilder("sleep", "30").start(), "eager", null) {
			public IStreamMonitor getErrorStreamMonitor() {
				return new IStreamMonitor() {
					public void addListener(IStreamListener streamListener) {
						streamListener.streamAppended("ready", this);
					}

					public String getContents() {
						return "ready";
					}

					public void removeListener(IStreamListener streamListener) {
					}
				};
			}
		};
		// If waitForStartupMsg missed the early output and waited out its limit, this would fail
		// after 5 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> listener.waitForStartupMsg(eager, 10));
		eager.terminate();
	}

	@Test
	void killServerProcessesKillsTheRunningOnes() throws Exception {
		RuntimeProcess first = server("exec sleep 30", "first");
		RuntimeProcess second = server("exec sleep 30", "second");
		RuntimeProcess removed = server("exec sleep 30", "removed");
		listener.addServerProcess(first);
		listener.addServerProcess(second);
		listener.addServerProcess(removed);
		// A server that has been removed must survive killServerProcesses; the test ends it itself
		// afterwards.
		listener.removeServerProcess(removed);
		listener.killServerProcesses();
		assertTrue(EclipseHost.waitFor(() -> first.isTerminated() && second.isTerminated(), 5000));
		assertFalse(removed.isTerminated());
		removed.terminate();
	}

	@Test
	void aServerThatCannotBeKilledIsReported() throws Exception {
		Process process = new ProcessBuilder("sleep", "30").start();
		listener.addServerProcess(new RuntimeProcess(launch, process, "stubborn", null) {
			public void terminate() {
				// This makes terminate fail, so killServerProcesses must handle the exception and
				// print its message.
				throw new IllegalStateException("stubborn cannot be stopped");
			}
		});
		// The try block puts System.out back even when the assertion fails.
		try (Output output = new Output()) {
			listener.killServerProcesses();
			assertTrue(output.text().contains("stubborn cannot be stopped"));
		}
		// The overridden terminate cannot stop the real process, so it is destroyed directly.
		process.destroy();
	}
}
