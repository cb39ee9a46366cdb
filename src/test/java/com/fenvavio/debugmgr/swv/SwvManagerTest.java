/*
 * Plays the probe's side of the SWV socket to test how SwvManager posts packets and reads replies.
 * The cases are replies that share one read, wrong sequence numbers, NAKs, silence and interrupts.
 * connect starts a manager, connects to its port, and runs a daemon thread. The thread reads each
 * 4-byte header and its payload and writes back whatever the given function returns. Each test's
 * manager is killed afterwards, and the echo-client and test-mode cases need no played probe.
 */
package com.fenvavio.debugmgr.swv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugmgr.swv.packets.SwvTerminateConnection;
import com.fenvavio.debugmgr.swv.test.SwvClientTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.debug.core.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** SwvManager's packets against a probe played by the test. */
class SwvManagerTest {
	/**
	 * Set either by connect or by the test itself, so kill reaches the manager whichever way it
	 * was made.
	 */
	private SwvManager manager;

	@AfterEach
	void kill() {
		if (manager != null) {
			manager.kill();
		}
	}

	/** A probe that answers each packet's header with what the function gives (null: nothing). */
	private SwvManager connect(Function<byte[], byte[]> probe) throws Exception {
		EclipseHost.startPlugin();
		manager = new SwvManager(new Launch(null), false);
		Socket socket = new Socket("localhost", manager.getPort());
		Thread thread = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
				byte[] header = new byte[4];
				while (true) {
					in.readFully(header);
					// The third header byte is the payload length, and reading the payload keeps
					// the stream aligned on the next header.
					in.readFully(new byte[header[2]]);
					// A copy is passed so the function cannot change the buffer reused for the
					// next header.
					byte[] reply = probe.apply(header.clone());
					if (reply != null) {
						out.write(reply);
					}
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, a thread blocked on a read cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return manager;
	}

	/**
	 * Uses the same framing as a packet: command, sequence, length, a fourth byte left zero, then
	 * the ASCII payload. For example, reply(15, 3, "ok") gives 15, 3, 2, 0, 'o', 'k'.
	 */
	private static byte[] reply(int command, int sequence, String payload) {
		byte[] bytes = payload.getBytes(StandardCharsets.US_ASCII);
		byte[] reply = new byte[4 + bytes.length];
		reply[0] = (byte) command;
		reply[1] = (byte) sequence;
		reply[2] = (byte) bytes.length;
		System.arraycopy(bytes, 0, reply, 4, bytes.length);
		return reply;
	}

	@Test
	void repliesSharingABufferAreSplitAndAnUnknownSequenceIsSkipped() throws Exception {
		// All three replies come in one write. The first has the next sequence, the second has the
		// right sequence with its top bit set, and only the third matches. The manager must split
		// them by length and skip the other two.
		connect(header -> {
			ByteArrayOutputStream replies = new ByteArrayOutputStream();
			replies.writeBytes(reply(15, header[1] + 1, "x"));
			replies.writeBytes(reply(15, header[1] | 0x80, "y"));
			replies.writeBytes(reply(15, header[1], "ok"));
			return replies.toByteArray();
		});
		SwvTerminateConnection packet = new SwvTerminateConnection();
		// postPacket returns false on success, while the NAK and timeout tests show true on an
		// error.
		assertFalse(manager.postPacket(packet));
		assertTrue(packet.completed());
		assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), packet.getReplyPayload());
		// createCopy(buffer, 1, 2) takes 2 bytes from index 1.
		assertArrayEquals(new byte[] { 2, 3 }, packet.createCopy(new byte[] { 1, 2, 3, 4 }, 1, 2));
	}

	@Test
	void anInterruptedPostEndsInAnErrorAndKeepsTheInterrupt() throws Exception {
		EclipseHost.startPlugin();
		manager = new SwvManager(new Launch(null), false);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			// With the interrupt already set, the post fails at once and the flag is left set for
			// the caller. interrupted() checks the flag and also clears it before the next part.
			Thread.currentThread().interrupt();
			assertThrows(SwvException.class, () -> manager.postPacket(new SwvTerminateConnection()));
			assertTrue(Thread.interrupted());
		});
		manager.kill();
		connect(header -> null);
		assertTimeoutPreemptively(Duration.ofSeconds(3), () -> {
			// Here the interrupt arrives 300 ms into a post whose reply never comes. The post must
			// still end with an error (true) inside the 3 s limit, with the flag kept.
			CompletableFuture.runAsync(Thread.currentThread()::interrupt, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
			assertTrue(manager.postPacket(new SwvTerminateConnection()));
			assertTrue(Thread.interrupted());
		});
	}

	@Test
	void theEchoClientClosesItsSocketWhenThePeerDoesAndRunsNothingWithoutOne() throws Exception {
		EclipseHost.startPlugin();
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		// Collects exceptions from every thread, so a failure in a thread the client runs would be
		// caught by the assertion at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			ServerSocket peer = new ServerSocket(0);
			// The client connects to the peer. Once the peer shuts its output, the client closes
			// its socket, and the peer reads end of stream.
			new SwvClientTest(peer.getLocalPort()).run();
			try (peer; Socket echo = peer.accept()) {
				echo.setSoTimeout(5000);
				echo.shutdownOutput();
				assertEquals(-1, echo.getInputStream().read());
			}
			// The try closed the peer, so this run finds no listener and must end without an
			// uncaught exception.
			new SwvClientTest(peer.getLocalPort()).run();
			// Gives any thread from the second run time to fail before the handler is removed.
			Thread.sleep(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals(List.of(), uncaught);
	}

	@Test
	void aNakCarriesTheProbesText() throws Exception {
		// The NAK payload is "SWV Error: " plus the text plus a NUL. The resulting error is the
		// packet name and the text between them, "SwvTerminateConnection: no trace clock".
		connect(header -> reply(SwvPacket.NAK, header[1], "SWV Error: no trace clock\0"));
		SwvTerminateConnection packet = new SwvTerminateConnection();
		assertTrue(manager.postPacket(packet));
		assertEquals("SwvTerminateConnection: no trace clock", packet.getError());
	}

	@Test
	void aReplyThatNeverComesEndsInAnError() throws Exception {
		connect(header -> null);
		SwvTerminateConnection packet = new SwvTerminateConnection();
		assertTrue(manager.postPacket(packet));
		// With no reply at all, the error is message SwvManager.2 formatted with 5000.
		assertEquals("SwvTerminateConnection: " + String.format(Messages.getString("SwvManager.2"), 5000), packet.getError());
	}

	@Test
	void testModesEchoClientAnswersAndTheSequenceWrapsAt0x80() throws Exception {
		EclipseHost.startPlugin();
		// With true the manager answers through its echo client, so no played probe is needed.
		// Posting 0x80 + 1 = 129 packets numbers them 0 to 0x7f and then wraps, so the last gets
		// 0.
		manager = new SwvManager(new Launch(null), true);
		SwvTerminateConnection packet = null;
		for (int i = 0; i <= 0x80; i++) {
			packet = new SwvTerminateConnection();
			assertFalse(manager.postPacket(packet));
		}
		assertEquals(0, packet.getSequence());
	}
}
