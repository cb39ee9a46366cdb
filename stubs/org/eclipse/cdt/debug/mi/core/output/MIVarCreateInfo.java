// Stand-in for CDT's MIVarCreateInfo: the variable object -var-create made.
package org.eclipse.cdt.debug.mi.core.output;

public class MIVarCreateInfo extends MIInfo {
	public MIVarCreateInfo(MIOutput output) {
		super(output);
	}

	public MIVar getMIVar() {
		return new MIVar(getResult("name"), getResult("type")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
