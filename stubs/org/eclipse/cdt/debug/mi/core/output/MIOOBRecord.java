// Stand-in for CDT's MIOOBRecord: a GDB/MI stream record, its C string kept as GDB sent it.
package org.eclipse.cdt.debug.mi.core.output;

public abstract class MIOOBRecord {
	private final char prefix;
	private final String cstring;

	protected MIOOBRecord(char prefix, String cstring) {
		this.prefix = prefix;
		this.cstring = cstring;
	}

	public String toString() {
		return prefix + "\"" + cstring + "\"\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
