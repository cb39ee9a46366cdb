// Stand-in for CDT's MIValue: the value of a GDB/MI result.
package org.eclipse.cdt.debug.mi.core.output;

public class MIValue {
	private final String value;

	public MIValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
