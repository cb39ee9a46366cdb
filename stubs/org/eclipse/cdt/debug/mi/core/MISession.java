// Stand-in for CDT's MISession, the GDB/MI session: instead of running GDB it talks to the probe
// stand-in over TCP, one command a line, as GDB would talk to its target. It starts unconnected; the
// CLI command "target remote HOST:PORT" connects it. The probe answers GDB/MI lines: stream records
// (~ console, & log, @ target) and then one result record, ^done[,results] or ^error,msg="...".
package org.eclipse.cdt.debug.mi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.output.MIConsoleStreamOutput;
import org.eclipse.cdt.debug.mi.core.output.MILogStreamOutput;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;
import org.eclipse.cdt.debug.mi.core.output.MIResult;
import org.eclipse.cdt.debug.mi.core.output.MIResultRecord;
import org.eclipse.cdt.debug.mi.core.output.MITargetStreamOutput;
import org.eclipse.cdt.debug.mi.core.output.MIValue;

public class MISession {
	private static final long DEFAULT_TIMEOUT = 10000;
	private static final Pattern TARGET_REMOTE = Pattern.compile("target remote ([^:\\s]+):(\\d+)"); //$NON-NLS-1$
	private static final Pattern RESULT = Pattern.compile("([\\w-]+)=\"((?:[^\"\\\\]|\\\\.)*)\""); //$NON-NLS-1$

	private final CommandFactory commandFactory;
	private final MIInferior inferior = new MIInferior();
	private final RxThread rxThread = new RxThread();
	private final CountDownLatch ended = new CountDownLatch(1);
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	/** The debugger's process as the launch sees it: it ends when the session is terminated. */
	private final Process sessionProcess = new Process() {
		public OutputStream getOutputStream() {
			return OutputStream.nullOutputStream();
		}

		public InputStream getInputStream() {
			return InputStream.nullInputStream();
		}

		public InputStream getErrorStream() {
			return InputStream.nullInputStream();
		}

		public int waitFor() throws InterruptedException {
			ended.await();
			return 0;
		}

		public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
			return ended.await(timeout, unit);
		}

		public int exitValue() {
			if (ended.getCount() > 0) {
				throw new IllegalThreadStateException();
			}
			return 0;
		}

		public void destroy() {
			terminate();
		}
	};

	public MISession(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
	}

	public CommandFactory getCommandFactory() {
		return commandFactory;
	}

	public MIInferior getMIInferior() {
		return inferior;
	}

	public RxThread getRxThread() {
		return rxThread;
	}

	public Process getSessionProcess() {
		return sessionProcess;
	}

	public void postCommand(Command command) throws MIException {
		postCommand(command, DEFAULT_TIMEOUT);
	}

	/** Sends the command and reads GDB's answer; none within the timeout leaves the command without output. */
	public synchronized void postCommand(Command command, long timeout) throws MIException {
		String line = command.getOperation();
		try {
			if (socket == null) {
				Matcher matcher = TARGET_REMOTE.matcher(line);
				if (!matcher.matches()) {
					throw new MIException("The target is not connected: " + line); //$NON-NLS-1$
				}
				socket = new Socket(matcher.group(1), Integer.parseInt(matcher.group(2)));
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			}
			out.println(line);
			socket.setSoTimeout((int) Math.max(0, timeout));
			MIOutput output = new MIOutput();
			String answer;
			while ((answer = in.readLine()) != null && !answer.startsWith("^")) { //$NON-NLS-1$
				String cstring = answer.length() > 2 ? answer.substring(2, answer.length() - 1) : ""; //$NON-NLS-1$
				if (answer.startsWith("~")) { //$NON-NLS-1$
					output.addMIOOBRecord(new MIConsoleStreamOutput(cstring));
					if (rxThread.isEnableConsole()) {
						System.out.println("[gdb] " + unescape(cstring).trim()); //$NON-NLS-1$
					}
				} else if (answer.startsWith("&")) { //$NON-NLS-1$
					output.addMIOOBRecord(new MILogStreamOutput(cstring));
				} else if (answer.startsWith("@")) { //$NON-NLS-1$
					output.addMIOOBRecord(new MITargetStreamOutput(cstring));
				}
			}
			if (answer == null) {
				throw new MIException("The debugger connection closed during: " + line); //$NON-NLS-1$
			}
			int comma = answer.indexOf(',');
			String resultClass = answer.substring(1, comma < 0 ? answer.length() : comma);
			List<MIResult> results = new ArrayList<MIResult>();
			Matcher matcher = RESULT.matcher(comma < 0 ? "" : answer.substring(comma)); //$NON-NLS-1$
			while (matcher.find()) {
				results.add(new MIResult(matcher.group(1), new MIValue(unescape(matcher.group(2)))));
			}
			output.setMIResultRecord(new MIResultRecord(resultClass, results.toArray(new MIResult[0])));
			command.setMIOutput(output);
			if (MIResultRecord.ERROR.equals(resultClass)) {
				throw new MIException(results.isEmpty() ? line : results.get(0).getMIValue().toString());
			}
		} catch (SocketTimeoutException e) {
			// no answer in time: the command stays without output
		} catch (IOException e) {
			throw new MIException(e.getMessage());
		}
	}

	private static String unescape(String cstring) {
		return cstring.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	public void terminate() {
		inferior.setTerminated();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		ended.countDown();
	}
}
