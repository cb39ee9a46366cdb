// Stand-in for CDT's MIInfo: the information GDB's answer carries, its results by name.
package org.eclipse.cdt.debug.mi.core.output;

public class MIInfo {
	private final MIOutput output;

	public MIInfo(MIOutput output) {
		this.output = output;
	}

	protected String getResult(String variable) {
		for (MIResult result : output.getMIResultRecord().getMIResults()) {
			if (result.getVariable().equals(variable)) {
				return result.getMIValue().toString();
			}
		}
		return null;
	}
}
