// Stand-in for the debug probe and GDB's back end (a device and its firmware): its own process, started as
//   java -cp target/classes probe.ProbeServer GDB_PORT MSG_PORT SWV_PORT [CHIP_FILE [SYMBOLS_FILE]]
// It prints a start-up line, listens for the MISession on GDB_PORT (one command a line, GDB/MI answers),
// connects to the IDE's message port and, when SWV_PORT > 0, to its SWV port. The chip file gives the
// registers, peripherals, memory map and info list; the symbols file the program's sections and variables.
package probe;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProbeServer {
	private static final String COMPLETED = "Ni: monitor command completed."; //$NON-NLS-1$

	/** A register: its value and the mask of the bits that can be written. */
	private static class Register {
		long value, mask;
	}

	private final String infolist;
	private final String capabilities;
	private final Map<String, Register> registers = new LinkedHashMap<String, Register>();
	private final Map<String, String> peripheralStates = new LinkedHashMap<String, String>();
	private final List<long[]> memory = new ArrayList<long[]>();
	private final List<String[]> sections = new ArrayList<String[]>();
	private final Map<String, String[]> variables = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> varObjects = new LinkedHashMap<String, String[]>();
	private final String swvInit, swvBaud;
	private PrintWriter messages;
	private int varCount = 0;
	private boolean swvInitialized = false;

	ProbeServer(String chipFile, String symbolsFile) throws Exception {
		infolist = Files.readString(Path.of(chipFile));
		Element chip = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(chipFile).getDocumentElement();
		capabilities = chip.getAttribute("capabilities"); //$NON-NLS-1$
		NodeList list = chip.getElementsByTagName("register"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			Element parent = (Element) element.getParentNode();
			String name = parent == chip ? element.getAttribute("name") : parent.getAttribute("name") + "." + element.getAttribute("name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Register register = new Register();
			register.value = Long.decode(element.getAttribute("value")); //$NON-NLS-1$
			register.mask = element.hasAttribute("mask") ? Long.decode(element.getAttribute("mask")) : 0xffffffffL; //$NON-NLS-1$ //$NON-NLS-2$
			registers.put(name, register);
		}
		list = chip.getElementsByTagName("peripheral"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			peripheralStates.put(element.getAttribute("name"), element.getAttribute("state")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		list = chip.getElementsByTagName("memory"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			memory.add(new long[] { Long.decode(element.getAttribute("start")), Long.decode(element.getAttribute("size")) }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Element swv = (Element) chip.getElementsByTagName("swv").item(0); //$NON-NLS-1$
		swvInit = String.format("%-11.11s", swv.getAttribute("trace")); //$NON-NLS-1$ //$NON-NLS-2$
		swvBaud = String.format("%5.5s", swv.getAttribute("baud")); //$NON-NLS-1$ //$NON-NLS-2$
		for (String line : Files.readAllLines(Path.of(symbolsFile))) {
			String[] words = line.trim().split("\\s+", 5); //$NON-NLS-1$
			if (words[0].equals("section")) { //$NON-NLS-1$
				sections.add(words);
			} else if (words[0].equals("variable")) { //$NON-NLS-1$
				variables.put(words[1], words);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int gdbPort = Integer.parseInt(args[0]);
		ProbeServer probe = new ProbeServer(args.length > 3 ? args[3] : "stubs/probe/chip.xml", //$NON-NLS-1$
				args.length > 4 ? args[4] : "stubs/probe/symbols.txt"); //$NON-NLS-1$
		ServerSocket gdbServer = new ServerSocket(gdbPort);
		probe.messages = new PrintWriter(new Socket("localhost", Integer.parseInt(args[1])).getOutputStream(), true, StandardCharsets.UTF_8); //$NON-NLS-1$
		int swvPort = Integer.parseInt(args[2]);
		if (swvPort > 0) {
			Socket swv = new Socket("localhost", swvPort); //$NON-NLS-1$
			daemon(() -> probe.serveSwv(swv));
		}
		// the IDE ends: so does the probe
		daemon(() -> {
			try {
				while (System.in.read() >= 0) {
				}
			} catch (IOException e) {
			}
			System.exit(0);
		});
		System.out.println("Probe ready: GDB port " + gdbPort + ", message port " + args[1] + ", SWV port " + swvPort); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		while (true) {
			Socket gdb = gdbServer.accept();
			daemon(() -> probe.serveGdb(gdb));
		}
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private void serveGdb(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				synchronized (this) {
					out.print(answer(line.trim()));
					out.flush();
				}
			}
		} catch (IOException e) {
			// GDB went away
		}
	}

	/** The GDB/MI lines that answer a command; monitor output goes to the message port. */
	String answer(String command) {
		if (command.startsWith("-var-")) { //$NON-NLS-1$
			return varCommand(command);
		}
		String echo = "&\"" + escape(command) + "\\n\"\n"; //$NON-NLS-1$ //$NON-NLS-2$
		if (command.startsWith("target remote ")) { //$NON-NLS-1$
			return echo + "~\"Remote debugging using " + command.substring(14) + "\\n\"\n^done\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (command.equals("load")) { //$NON-NLS-1$
			daemon(this::load);
			return echo + "^done\n"; //$NON-NLS-1$
		}
		if (!command.startsWith("mon ")) { //$NON-NLS-1$
			return echo + "^error,msg=\"Undefined command: \\\"" + escape(command) + "\\\".\"\n"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		String result = monitor(command.substring(4).trim());
		message(COMPLETED);
		pause(50); // the message port's lines reach the IDE before GDB's answer
		return echo + result;
	}

	private String monitor(String command) {
		if (command.equals("capabilities")) { //$NON-NLS-1$
			message(capabilities);
		} else if (command.equals("info,all")) { //$NON-NLS-1$
			message(infolist.trim());
		} else if (command.startsWith("register_display ")) { //$NON-NLS-1$
			String name = command.substring(17).replace("!", "").replace("/", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			StringBuilder found = new StringBuilder();
			for (Map.Entry<String, ?> entry : (name.equals("*") ? peripheralStates : name.equals("core-all") ? coreRegisters() : registers).entrySet()) { //$NON-NLS-1$ //$NON-NLS-2$
				String key = entry.getKey();
				if (name.equals("*") || name.equals("core-all") || key.equals(name) || key.startsWith(name + ".")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Object value = entry.getValue();
					found.append(key).append('=').append(value instanceof Register ? hex(((Register) value).value) : value).append('\n');
				}
			}
			message(found.length() > 0 ? found.toString().trim() : "Invalid register: " + name); //$NON-NLS-1$
		} else if (command.startsWith("register_modify ")) { //$NON-NLS-1$
			String[] assignment = command.substring(16).split("=", 2); //$NON-NLS-1$
			Register register = registers.get(assignment[0]);
			if (register == null || assignment.length < 2) {
				message("Invalid register: " + assignment[0]); //$NON-NLS-1$
			} else {
				try {
					long wanted = Long.decode(assignment[1]) & 0xffffffffL;
					register.value = (register.value & ~register.mask) | (wanted & register.mask);
					message(register.value == wanted ? assignment[0] + "=" + hex(register.value) //$NON-NLS-1$
							: "Warning: register " + assignment[0] + " written as " + hex(register.value)); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (NumberFormatException e) {
					message("Invalid value: " + assignment[1]); //$NON-NLS-1$
				}
			}
		} else {
			message("Ec: Unknown monitor command: " + command); //$NON-NLS-1$
			return "^error,msg=\"Protocol error with Rcmd\"\n"; //$NON-NLS-1$
		}
		return "^done\n"; //$NON-NLS-1$
	}

	private Map<String, Register> coreRegisters() {
		Map<String, Register> core = new LinkedHashMap<String, Register>(registers);
		core.keySet().removeIf(name -> name.contains(".")); //$NON-NLS-1$
		return core;
	}

	/** Programs the program's sections into the chip's memory, telling progress, warnings and errors. */
	private void load() {
		pause(200); // a download runs on after GDB's answer
		long blocks = 0;
		for (String[] section : sections) {
			blocks += (Long.decode(section[3]) + 1023) / 1024;
		}
		message("Nl: Loading " + sections.size() + " sections"); //$NON-NLS-1$ //$NON-NLS-2$
		message("Ps: " + blocks + " Programming " + sections.size() + " sections"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long done = 0;
		for (String[] section : sections) {
			long address = Long.decode(section[2]);
			long[] region = null;
			for (long[] candidate : memory) {
				if (address >= candidate[0] && address < candidate[0] + candidate[1]) {
					region = candidate;
				}
			}
			if (region == null) {
				message("Em: Section " + section[1] + " at " + hex(address) + " is outside the chip's memory"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (region != memory.get(0)) {
				message("Wm: Section " + section[1] + " at " + hex(address) + " is not in flash: it is lost at reset"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			done += (Long.decode(section[3]) + 1023) / 1024;
			message("Pp: " + done); //$NON-NLS-1$
		}
		message("Pe: Programmed"); //$NON-NLS-1$
	}

	/** -var-create, -var-evaluate-expression and -var-delete of x, &x and sizeof(x). */
	private String varCommand(String command) {
		String[] words = command.split("\\s+"); //$NON-NLS-1$
		if (words[0].equals("-var-create") && words.length > 3) { //$NON-NLS-1$
			// The expression is whatever follows the frame " * "; GDB also accepts "@" or a frame
			// address there, which this does not look for.
			String expression = command.substring(command.indexOf(" * ") + 3).trim(); //$NON-NLS-1$
			String[] value = evaluate(expression);
			if (value == null) {
				return "^error,msg=\"-var-create: unable to create variable object\"\n"; //$NON-NLS-1$
			}
			String name = "var" + (++varCount); //$NON-NLS-1$
			varObjects.put(name, value);
			// numchild is always 0 here; GDB counts the members of a struct or array.
			return String.format("^done,name=\"%s\",numchild=\"0\",value=\"%s\",type=\"%s\"\n", name, escape(value[0]), value[1]); //$NON-NLS-1$
		}
		String[] value = words.length > 1 ? varObjects.get(words[1]) : null;
		if (value == null) {
			return "^error,msg=\"Variable object not found\"\n"; //$NON-NLS-1$
		}
		if (words[0].equals("-var-delete")) { //$NON-NLS-1$
			varObjects.remove(words[1]);
			return "^done,ndeleted=\"1\"\n"; //$NON-NLS-1$
		}
		return "^done,value=\"" + escape(value[0]) + "\"\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return value and type of x, &x or sizeof(x), or null for an unknown symbol */
	private String[] evaluate(String expression) {
		boolean address = expression.startsWith("&"); //$NON-NLS-1$
		boolean size = expression.startsWith("sizeof(") && expression.endsWith(")"); //$NON-NLS-1$ //$NON-NLS-2$
		// Unlike GDB, which evaluates any C expression, only x, &x and sizeof(x) of a known
		// variable name are looked up; anything else gives null and an error.
		String[] variable = variables.get(address ? expression.substring(1) : size ? expression.substring(7, expression.length() - 1) : expression);
		if (variable == null) {
			return null;
		}
		if (address) {
			return new String[] { "(" + variable[2] + " *) " + variable[3], variable[2] + " *" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (size) {
			String type = variable[2];
			// Size comes from the type name alone, so uint64_t or long long give 4 here where GDB
			// gives 8.
			int bytes = type.equals("double") ? 8 : type.contains("16") ? 2 : type.contains("8") || type.equals("char") ? 1 : 4; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return new String[] { String.valueOf(bytes), "unsigned int" }; //$NON-NLS-1$
		}
		return new String[] { variable[4], variable[2] };
	}

	/** SWV packets: 1 byte command, 1 byte sequence, 2 bytes little-endian payload length, payload. */
	private void serveSwv(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
			byte[] header = new byte[4];
			while (true) {
				in.readFully(header);
				in.readFully(new byte[(header[2] & 0xff) | (header[3] & 0xff) << 8]);
				byte[] payload;
				int command = header[0];
				if (command == 1) {
					payload = (swvInit + swvBaud).getBytes(StandardCharsets.US_ASCII);
					swvInitialized = true;
				} else if (command == 15 && swvInitialized) {
					payload = new byte[0];
					swvInitialized = false;
				} else {
					command = 0;
					String reason = header[0] == 15 ? "SWV is not initialized" : "command " + header[0] + " is not supported"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					payload = ("SWV Error: " + reason + "\0").getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$ //$NON-NLS-2$
				}
				byte[] reply = new byte[4 + payload.length];
				reply[0] = (byte) command;
				reply[1] = header[1];
				reply[2] = (byte) payload.length;
				reply[3] = (byte) (payload.length >> 8);
				System.arraycopy(payload, 0, reply, 4, payload.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the IDE closed the SWV connection
		}
	}

	private void message(String text) {
		messages.println(text);
	}

	private static String hex(long value) {
		return String.format("0x%08x", value); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
