// Stand-in for CDT's MIVar: a GDB variable object, its name and C type.
package org.eclipse.cdt.debug.mi.core.output;

public class MIVar {
	private final String name;
	private final String type;

	public MIVar(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getVarName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
