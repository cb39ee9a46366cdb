// Stand-in for CDT's MI Command: the line sent to GDB and the output that answers it.
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIInfo;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

public class Command {
	private final String operation;
	private volatile MIOutput output;
	private boolean quiet;

	protected Command(String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}

	public MIOutput getMIOutput() {
		return output;
	}

	public void setMIOutput(MIOutput output) {
		this.output = output;
	}

	/**
	 * Never throws on ^error. CDT's throws MIException.
	 */
	public MIInfo getMIInfo() {
		return output == null ? null : new MIInfo(output);
	}

	public boolean isQuiet() {
		return quiet;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}
}
