// Stand-in for CDT's MIResult: one variable=value of a GDB/MI result record.
package org.eclipse.cdt.debug.mi.core.output;

public class MIResult {
	private final String variable;
	private final MIValue value;

	public MIResult(String variable, MIValue value) {
		this.variable = variable;
		this.value = value;
	}

	public String getVariable() {
		return variable;
	}

	public MIValue getMIValue() {
		return value;
	}
}
