// Stand-in for the Eclipse debug platform's DebugEvent: what happened (kind, detail) to which element.
package org.eclipse.debug.core;

import java.util.EventObject;

public class DebugEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int RESUME = 0x0001;
	public static final int SUSPEND = 0x0002;
	public static final int CREATE = 0x0004;
	public static final int TERMINATE = 0x0008;

	public static final int UNSPECIFIED = 0;
	public static final int STEP_INTO = 0x0001;
	public static final int STEP_OVER = 0x0002;
	public static final int STEP_RETURN = 0x0004;
	public static final int BREAKPOINT = 0x0010;
	public static final int CLIENT_REQUEST = 0x0020;

	private final int kind;
	private final int detail;

	/**
	 * Only this three-argument constructor exists here; the Eclipse DebugEvent also has
	 * DebugEvent(source, kind), which sets the detail to UNSPECIFIED.
	 */
	public DebugEvent(Object source, int kind, int detail) {
		super(source);
		this.kind = kind;
		this.detail = detail;
	}

	public int getKind() {
		return kind;
	}

	public int getDetail() {
		return detail;
	}

	public String toString() {
		return String.format("DebugEvent[kind=%x detail=%x source=%s]", kind, detail, getSource()); //$NON-NLS-1$
	}
}
