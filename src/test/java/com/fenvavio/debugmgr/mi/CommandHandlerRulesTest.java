/*
 * A fake GDB on a free local port records each line it receives. For a line that has a probeLines
 * entry, it first writes the mapped text to the probe message port. It then answers with the
 * gdbAnswers entry, or "^done" when there is none. Each test fills the maps before posting
 * commands, so the handler sees the probe's report, then GDB's answer. The session is terminated
 * and the socket closed after every test.
 */
package com.fenvavio.debugmgr.mi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugmgr.mihelpers.MIExpression;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** CommandHandler, StubCommandHandler and MIExpression against a GDB that answers ^done or what the test gives, and a message port fed by the test. */
class CommandHandlerRulesTest {
	private final Map<String, String> probeLines = new HashMap<String, String>();
	private final Map<String, String> gdbAnswers = new HashMap<String, String>();
	/**
	 * The fake GDB thread appends to this list while the test reads it, so a copy-on-write list is
	 * used.
	 */
	private final List<String> gdbReceived = new CopyOnWriteArrayList<String>();
	private ServerSocket gdb;
	private MISession session;
	private CommandHandler handler;

	@BeforeEach
	void connect() throws Exception {
		EclipseHost.startPlugin();
		// Port 0 lets the server take any free port, and getPort gives the port it actually bound.
		StubMsgServer msgServer = new StubMsgServer(0);
		msgServer.run();
		// The test itself plays the probe, connecting to the message server and writing to it.
		Socket msgPort = new Socket("localhost", msgServer.getPort());
		// Autoflush sends each println at once, before GDB's answer is written.
		PrintWriter messages = new PrintWriter(msgPort.getOutputStream(), true);
		gdb = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try (Socket socket = gdb.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				for (String line; (line = in.readLine()) != null;) {
					gdbReceived.add(line);
					if (probeLines.containsKey(line)) {
						messages.println(probeLines.get(line));
						// The pause gives the message server time to deliver the probe's lines
						// before the "^done" reaches the session.
						Thread.sleep(100);
					}
					out.println(gdbAnswers.getOrDefault(line, "^done"));
				}
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		session = new MISession(new CommandFactory());
		handler = new CommandHandler(session, "com.fenvavio.debugmgr", 1000, "Rules", msgServer);
		// The connect command is recorded and answered "^done" like any other line.
		handler.postCommand("target remote localhost:" + gdb.getLocalPort(), true);
	}

	@AfterEach
	void close() throws Exception {
		session.terminate();
		gdb.close();
	}

	@Test
	void probeLinesBecomeAStatusHeadedByTheWorstMessage() throws Exception {
		// The prefixes give N note, W warning, E error and L log. The error "no power" heads the
		// status, and its one child is the warning. The command's text keeps the N, W and E lines
		// but not the L line or the completion line.
		probeLines.put("mon check", "Nc: checking\nWc: slow clock\nEc: no power\nLc: logged\nNi: monitor command completed.");
		MICommandData data = handler.postCommand("mon check", true);
		IStatus status = data.getStatus();
		assertEquals("no power", status.getMessage());
		assertEquals(1, status.getChildren().length);
		assertEquals("slow clock", status.getChildren()[0].getMessage());
		assertEquals(IStatus.WARNING, status.getChildren()[0].getSeverity());
		assertEquals("Nc: checking\nWc: slow clock\nEc: no power\n", data.getString());
		probeLines.put("mon exit", "Et: target exited: code 3\nNi: monitor command completed.");
		// The "Et:" line's status message is expected to be "code 3", not the whole text after the
		// prefix.
		assertEquals("code 3", handler.postCommand("mon exit", true).getStatus().getMessage());
	}

	@Test
	void aMonitorCommandThatNeverCompletesTimesOut() {
		// No probe text is mapped for this command, so the completion line never comes and the 300
		// limit runs out; the message is MICommandData.0 followed by the command.
		CoreException e = assertThrows(CoreException.class, () -> handler.postCommand("mon hang", true, 300));
		assertEquals(Messages.getString("MICommandData.0") + "mon hang", e.getStatus().getMessage());
	}

	@Test
	void anInterruptedWaitForCompletionEndsAndKeepsTheInterrupt() {
		MICommandData data = new MICommandData("mon hang", 10000);
		// Because the interrupt is set before the wait starts, the wait throws at once.
		// Thread.interrupted then checks that the flag was restored, and also clears it for later
		// tests.
		Thread.currentThread().interrupt();
		assertThrows(MIException.class, data::waitforCompletion);
		assertTrue(Thread.interrupted());
	}

	@Test
	void aVariableObjectIsDeletedWhenItsEvaluationFails() {
		gdbAnswers.put("-var-create - * counter", "^done,name=\"var1\",numchild=\"0\",value=\"1\",type=\"int\"");
		gdbAnswers.put("-var-evaluate-expression var1", "^error,msg=\"Cannot access memory\"");
		// GDB creates var1 but refuses to evaluate it, and the test expects a -var-delete for var1
		// to have been sent anyway.
		assertThrows(MIException.class, () -> new MIExpression(session).evaluateExpression("counter"));
		assertTrue(gdbReceived.contains("-var-delete var1"));
	}

	@Test
	void commandsWaitForARunningTargetAndAreRefusedOnceItEnds() {
		// A command posted while the inferior is running is refused with CommandHandler.6; after
		// it has terminated, CommandHandler.5 is given instead.
		session.getMIInferior().setRunning();
		CoreException running = assertThrows(CoreException.class, () -> handler.postCommand("info", true));
		assertEquals(Messages.getString("CommandHandler.6"), running.getStatus().getMessage());
		session.getMIInferior().setTerminated();
		CoreException terminated = assertThrows(CoreException.class, () -> handler.postCommand("info", true));
		assertEquals(Messages.getString("CommandHandler.5"), terminated.getStatus().getMessage());
	}

	@Test
	void capabilitiesTellPeripheralsAndTheExtraCapability() {
		StubCommandHandler stub = new StubCommandHandler(handler);
		probeLines.put("mon capabilities", "CRT/R/1\nNi: monitor command completed.");
		// "CRT/R/1" is expected to give three startup entries, no peripheral reading and extra
		// capability 'r'. Later, "CRT/XP/1/2/Lk" enables peripherals with 'k', and a reply without
		// the expected form gives none and no stub target.
		assertEquals(3, stub.stubStartup().length);
		assertFalse(stub.canReadPeripherals());
		assertEquals('r', stub.getExtraCapabilities());
		assertTrue(stub.isStubTarget());
		probeLines.put("mon capabilities", "CRT/XP/1/2/Lk\nNi: monitor command completed.");
		stub.stubStartup();
		assertTrue(stub.canReadPeripherals());
		assertEquals('k', stub.getExtraCapabilities());
		probeLines.put("mon capabilities", "unknown\nNi: monitor command completed.");
		assertEquals(0, stub.stubStartup().length);
		assertFalse(stub.isStubTarget());
	}

	@Test
	void withoutTheProbeTheInfoListComesFromTheTargetFile() {
		// The path is relative to the working directory; a file that can't be read gives null
		// rather than an exception.
		assertTrue(new StubCommandHandler(handler).getInfolist("stubs/probe/chip.xml").toString().contains("name=\"Cortex-M3\""));
		assertNull(new StubCommandHandler(handler).getInfolist("no/such/target.xml"));
	}

	@Test
	void tidyXmlDropsTextAroundTheXml() {
		StubCommandHandler stub = new StubCommandHandler(handler);
		// Probe lines before and after the XML are dropped, and XML with nothing around it comes
		// back unchanged.
		assertEquals("<a><b/></a>", stub.tidyXML("Nc: info\n<a><b/></a>\nNc: end"));
		assertEquals("<a/>", stub.tidyXML("<a/>"));
	}
}
