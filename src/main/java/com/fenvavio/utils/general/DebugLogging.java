package com.fenvavio.utils.general;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A named debug log. It logs when the environment variable of its name holds
 * the path of the file to append to, e.g. DEBUGLOG=/tmp/debug.log
 */
public class DebugLogging {

	private static final Map<String, DebugLogging> logs = new HashMap<String, DebugLogging>();

	private final String path;

	private DebugLogging(String path) {
		this.path = path;
	}

	public static synchronized DebugLogging getLog(String name) {
		DebugLogging log = logs.get(name);
		if (log == null) {
			log = new DebugLogging(System.getenv(name));
			logs.put(name, log);
		}
		return log;
	}

	public boolean isLogging() {
		return path != null;
	}

	public synchronized void write(String text) {
		if (path != null) {
			try (PrintWriter writer = new PrintWriter(new FileWriter(path, true))) {
				writer.println(text);
			} catch (IOException e) {
				Reporter.log("com.fenvavio.utils", path, e); //$NON-NLS-1$
			}
		}
	}
}
