// Stand-in for CDT's MIVarCreate: -var-create of a variable object for an expression.
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIVarCreateInfo;

public class MIVarCreate extends Command {
	public MIVarCreate(String expression) {
		super("-var-create - * " + expression); //$NON-NLS-1$
	}

	/**
	 * No MIException on ^error here, unlike CDT.
	 */
	public MIVarCreateInfo getMIVarCreateInfo() {
		return new MIVarCreateInfo(getMIOutput());
	}
}
