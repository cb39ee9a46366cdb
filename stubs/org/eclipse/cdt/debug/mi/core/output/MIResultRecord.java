// Stand-in for CDT's MIResultRecord: the ^done or ^error line that ends GDB's answer, with its results.
package org.eclipse.cdt.debug.mi.core.output;

public class MIResultRecord {
	public static final String ERROR = "error"; //$NON-NLS-1$
	private final String resultClass;
	private final MIResult[] results;

	public MIResultRecord(String resultClass, MIResult[] results) {
		this.resultClass = resultClass;
		this.results = results;
	}

	public String getResultClass() {
		return resultClass;
	}

	public MIResult[] getMIResults() {
		return results;
	}
}
