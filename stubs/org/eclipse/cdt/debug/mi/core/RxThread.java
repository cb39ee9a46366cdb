// Stand-in for CDT's RxThread, the reader of GDB's output: whether GDB's console text goes to the console.
package org.eclipse.cdt.debug.mi.core;

public class RxThread {
	private volatile boolean enableConsole = true;

	public boolean isEnableConsole() {
		return enableConsole;
	}

	public void setEnableConsole(boolean enable) {
		enableConsole = enable;
	}
}
