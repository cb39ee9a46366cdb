// Stand-in for CDT's CDebugElement: an element (thread, frame, ...) of a C/C++ debug target.
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public class CDebugElement {
	private final CDebugTarget fDebugTarget;

	public CDebugElement(CDebugTarget target) {
		fDebugTarget = target;
	}

	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public ILaunch getLaunch() {
		return getDebugTarget().getLaunch();
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		return adapter.isInstance(this) ? this : null;
	}
}
