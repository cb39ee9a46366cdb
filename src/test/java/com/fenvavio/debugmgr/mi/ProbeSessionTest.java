/*
 * Runs one debug launch for the whole class and walks it through its life in the order set by
 * @Order. The probe's ports and SWV come up, monitor and probe commands are answered, gdb
 * evaluates expressions, and probe messages reach the UI. Then SWV packets are snooped, the web
 * server answers, and gdb's end tears everything down. The EclipseHost built once in launch holds
 * the manager, session and launch that all tests share, so later tests rely on the state earlier
 * ones left. JUnit gives no order between the two tests at order 6.
 */
package com.fenvavio.debugmgr.mi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugmgr.Output;
import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.debugmgr.swv.ISwvPacketListener;
import com.fenvavio.debugmgr.swv.SwvException;
import com.fenvavio.debugmgr.swv.SwvManager;
import com.fenvavio.debugmgr.swv.SwvPacket;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import host.EclipseHost;

/** A launch against the probe stand-in. */
@TestMethodOrder(OrderAnnotation.class)
class ProbeSessionTest {
	/**
	 * Static because the listener added at order 6 keeps filling it, and the last test reads it
	 * after clearing it.
	 */
	private static final List<String> snooped = new CopyOnWriteArrayList<String>();
	/**
	 * Holds the launch, its manager, gdb session and launch listener shared by every test.
	 */
	private static EclipseHost host;

	/**
	 * A packet with the ListPCSampleRates code that formats and parses nothing. Only the probe's
	 * NAK to it matters.
	 */
	static class ListPCSampleRates extends SwvPacket {
		ListPCSampleRates() {
			super(SwvPacket.ListPCSampleRates);
		}

		protected void formatPayload(StringBuilder sb, byte[] payload, int ix, int len) {
		}

		protected int handleReplyPayload(boolean isError, byte[] payload, int cmdIx, int len) {
			return 0;
		}
	}

	@BeforeAll
	static void launch() throws Exception {
		EclipseHost.startPlugin();
		CRTDebugManager.getDefault().getStubCommandHandler();
		host = new EclipseHost(true);
	}

	@AfterAll
	static void end() throws Exception {
		// Runs after all tests, so the server processes are killed even when a failure kept order
		// 7 from ending the launch.
		host.launchListener.killServerProcesses();
	}

	@Test
	@Order(1)
	void launchOpensTheProbesPortsAndStartsSwv() {
		// While the session runs, both ports are positive and SWV is on. Order 7 checks that they
		// become -1 and stopped.
		assertTrue(host.manager.getMsgPort() > 0);
		assertTrue(host.manager.getSwvPort() > 0);
		assertTrue(host.manager.isSwvRunning());
	}

	@Test
	@Order(2)
	void monitorCommandsAnswerThroughTheMessagePort() throws Exception {
		// With false, postCommand returns the probe's answer from the message port. An unknown
		// monitor command fails with a CoreException that carries the probe's text.
		MICommandData data = host.manager.postCommand("mon register_display UART0", false);
		assertEquals("UART0.LCR=0x00000003\n", data.getString());
		assertEquals(IStatus.OK, data.getStatus().getSeverity());
		CoreException e = assertThrows(CoreException.class, () -> host.manager.postCommand("mon erase_all", false));
		assertEquals("Unknown monitor command: erase_all", e.getStatus().getMessage());
	}

	@Test
	@Order(3)
	void probeCommandsReadAndWriteRegisters() {
		StubCommandHandler stub = host.manager.getStubCommandHandler();
		// The startup words are joined here for one comparison. getExtraCapabilities gives 'f',
		// matching the last word, Lf.
		assertEquals("CRT PRS 2.1 SWV Lf", String.join(" ", stub.stubStartup()));
		assertTrue(stub.canReadPeripherals());
		assertEquals('f', stub.getExtraCapabilities());
		assertTrue(stub.getInfolist().toString().contains("core clock=\"100000000\" name=\"Cortex-M3\""));
		assertEquals("pc=0x000001c4", stub.getCoreRegister("pc"));
		// null means the value was stored as written. The register name is matched regardless of
		// case, since R1 is written and r1 read.
		assertNull(stub.setCoreRegister("R1", "0x1234"));
		assertEquals("r1=0x00001234", stub.getCoreRegister("r1"));
		// When the stored value differs from the one written, that value is returned. FIOPIN shows
		// it: 0x00ffff00 is written, 0x0000ff00 is returned and read back. Unknown registers or
		// peripherals give "Invalid".
		assertEquals("0xf90f01ff", stub.setCoreRegister("xpsr", "0xffffffff"));
		assertEquals("Invalid", stub.setCoreRegister("r99", "1"));
		PeripheralPath fiopin = new PeripheralPath("GPIO0", "FIOPIN");
		assertEquals("0x0000ff00", stub.setPeripheralValue(fiopin, "0x00ffff00"));
		assertEquals("GPIO0.FIOPIN=0x0000ff00\n", stub.getPeripheralRegisters(fiopin));
		assertEquals("Invalid", stub.setPeripheralValue(new PeripheralPath("GPIO9", "X"), "1"));
		assertEquals("GPIO0=enabled\nUART0=disabled\n", stub.getPeripheralStates());
	}

	@Test
	@Order(4)
	void expressionsAreEvaluatedByGdb() throws Exception {
		// Answers come from gdb through the MI session: counter is an int at 0x10000000 holding
		// 42, and tick is an 8-byte double. An unknown symbol gives null from getCType but throws
		// MIException from evaluateExpression.
		MIExpression expression = new MIExpression(host.session);
		assertEquals("42", expression.evaluateExpression("counter"));
		assertEquals("(int *) 0x10000000", expression.getAddressOfExpression("counter"));
		assertEquals("8", expression.getSizeOfExpression("tick"));
		assertEquals("double", expression.getCType("tick"));
		assertNull(expression.getCType("nothing"));
		assertThrows(MIException.class, () -> expression.evaluateExpression("nothing"));
	}

	@Test
	@Order(5)
	void probeMessagesReachConsoleStatusDialogAndProgress() throws Exception {
		// One-element arrays let the anonymous monitor hand beginTask's total and the done call
		// back to the test.
		int[] total = new int[1];
		boolean[] done = new boolean[1];
		DebugProgressHandler.getDefault().setProgressMonitor(new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				total[0] = totalWork;
			}

			public void done() {
				done[0] = true;
			}
		});
		try (Output output = new Output()) {
			// Awaiting the .ext error line makes sure the load's messages have been handled before
			// done and the total of 8 are checked.
			host.manager.postCommand("load", false);
			assertTrue(output.await("    Section .ext at 0x60000000 is outside the chip's memory", 5000));
			assertTrue(done[0]);
			assertEquals(8, total[0]);
			// A section outside flash becomes a status entry. One outside the chip's memory
			// becomes a red console line and an indented dialog entry.
			assertTrue(output.text().contains("[status] Section .data at 0x10000000 is not in flash: it is lost at reset"));
			assertTrue(output.text().contains("[console red(255,0,0)] Section .ext at 0x60000000 is outside the chip's memory"));
		}
		// The plain load text also reaches the first console registered with the console manager.
		MessageConsole console = (MessageConsole) ConsolePlugin.getDefault().getConsoleManager().getConsoles()[0];
		assertTrue(console.getDocument().get().contains("Loading 3 sections\n"));
	}

	@Test
	@Order(6)
	void swvPacketsAreSnoopedAndANakRaisesTheProbesText() {
		// The listener sees each packet before it is posted and again when its reply arrives, even
		// when that reply is a NAK. post then throws SwvException with the packet name followed by
		// the probe's text.
		SwvManager.getDefault(host.launch).addListener((type, packet) -> snooped.add(type + " " + packet.getClass().getSimpleName()));
		SwvException e = assertThrows(SwvException.class, () -> new ListPCSampleRates().post());
		assertEquals("ListPCSampleRates: command 4 is not supported", e.getMessage());
		assertEquals(List.of(ISwvPacketListener.BEFORE_POST + " ListPCSampleRates", ISwvPacketListener.REPLY_RECEIVED + " ListPCSampleRates"), snooped);
	}

	@Test
	@Order(6)
	void theLaunchsWebServerAnswersThroughItsWorkers() throws Exception {
		// CRT_WEB_SERVER holds the launch's web server port. Integer.decode accepts it in decimal
		// or hex.
		try (Socket socket = new Socket("localhost", Integer.decode(System.getenv("CRT_WEB_SERVER")))) {
			socket.getOutputStream().write("GET /registers HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			// The worker answers /registers with a 404 HTML page and closes the connection, which
			// is what lets readAllBytes return.
			assertTrue(answer.startsWith("HTTP/1.0 404 Not Found\r\n"));
			assertTrue(answer.endsWith("<h1>Not Found</h1></body></html>\r\n"));
		}
	}

	@Test
	@Order(7)
	void gdbsEndTearsTheLaunchDown() throws Exception {
		// Clearing first leaves only the packets sent during teardown. Ending the launch posts
		// SwvTerminateConnection and receives its reply.
		snooped.clear();
		host.end();
		assertEquals(List.of(ISwvPacketListener.BEFORE_POST + " SwvTerminateConnection", ISwvPacketListener.REPLY_RECEIVED + " SwvTerminateConnection"), snooped);
		// Once torn down, the command handler is gone and postCommand returns null instead of
		// throwing. reportError still writes the exception's message to the output.
		assertNull(host.manager.getCommandHandler());
		assertTrue(!host.manager.isSwvRunning() && host.manager.getSwvPort() == -1);
		assertNull(host.manager.postCommand("mon capabilities", false));
		try (Output output = new Output()) {
			host.manager.reportError("mon capabilities", new Exception("probe gone"));
			assertTrue(output.text().contains("probe gone"));
		}
	}
}
