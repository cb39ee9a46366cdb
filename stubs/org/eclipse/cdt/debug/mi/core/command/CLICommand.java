// Stand-in for CDT's CLICommand: a GDB command line as a user types it.
package org.eclipse.cdt.debug.mi.core.command;

public class CLICommand extends Command {
	public CLICommand(String operation) {
		super(operation);
	}
}
