// Stand-in for CDT's MIVarDelete: -var-delete of a variable object.
package org.eclipse.cdt.debug.mi.core.command;

public class MIVarDelete extends Command {
	public MIVarDelete(String varName) {
		super("-var-delete " + varName); //$NON-NLS-1$
	}
}
