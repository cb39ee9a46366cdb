// Stand-in for CDT's MITargetStreamOutput: a '@' record, the target program's output.
package org.eclipse.cdt.debug.mi.core.output;

public class MITargetStreamOutput extends MIOOBRecord {
	public MITargetStreamOutput(String cstring) {
		super('@', cstring);
	}
}
