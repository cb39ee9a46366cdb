// Stand-in for CDT's MILogStreamOutput: a '&' record, GDB's log (its echo of CLI commands).
package org.eclipse.cdt.debug.mi.core.output;

public class MILogStreamOutput extends MIOOBRecord {
	public MILogStreamOutput(String cstring) {
		super('&', cstring);
	}
}
