// Stand-in for CDT's MIException: a GDB/MI command failed or got no answer.
package org.eclipse.cdt.debug.mi.core;

public class MIException extends Exception {
	private static final long serialVersionUID = 1L;

	public MIException(String message) {
		super(message);
	}
}
