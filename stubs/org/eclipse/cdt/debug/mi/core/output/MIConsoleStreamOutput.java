// Stand-in for CDT's MIConsoleStreamOutput: a '~' record, console text.
package org.eclipse.cdt.debug.mi.core.output;

public class MIConsoleStreamOutput extends MIOOBRecord {
	public MIConsoleStreamOutput(String cstring) {
		super('~', cstring);
	}
}
