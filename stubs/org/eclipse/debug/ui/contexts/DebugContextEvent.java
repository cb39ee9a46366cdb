// Stand-in for the Eclipse debug UI's DebugContextEvent: the new Debug view selection and its flags.
package org.eclipse.debug.ui.contexts;

import java.util.EventObject;

import org.eclipse.jface.viewers.ISelection;

public class DebugContextEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int ACTIVATED = 0x01;
	public static final int STATE = 0x10;

	private final ISelection context;
	private final int flags;

	public DebugContextEvent(Object source, ISelection context, int flags) {
		super(source);
		this.context = context;
		this.flags = flags;
	}

	public ISelection getContext() {
		return context;
	}

	public int getFlags() {
		return flags;
	}
}
