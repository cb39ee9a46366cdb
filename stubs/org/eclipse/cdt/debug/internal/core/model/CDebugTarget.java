// Stand-in for CDT's CDebugTarget: a C/C++ debug target with its own memory-block retrieval.
// start() initializes it and fires CREATE; resume, suspend and terminate change its state and fire
// RESUME, SUSPEND and TERMINATE; terminate cleans up first.
package org.eclipse.cdt.debug.internal.core.model;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.cdt.debug.internal.core.CMemoryBlockRetrievalExtension;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IProcess;

/**
 * Run state lives only in two flags and events go through DebugPlugin, so resume, suspend and
 * terminate reach no CDI target or process, unlike CDT.
 */
public class CDebugTarget extends CDebugElement implements IDebugTarget {
	private final ILaunch fLaunch;
	private final String fName;
	private CMemoryBlockRetrievalExtension fMemoryBlockRetrieval;
	private volatile boolean fSuspended;
	private volatile boolean fTerminated;

	/**
	 * Only launch and name are kept; allowsTerminate, allowsDisconnect and the other arguments are
	 * ignored.
	 */
	public CDebugTarget(ILaunch launch, IProject project, ICDITarget cdiTarget, String name, IProcess debuggeeProcess,
			IBinaryParser.IBinaryObject file, boolean allowsTerminate, boolean allowsDisconnect) {
		super(null);
		fLaunch = launch;
		fName = name;
		setMemoryBlockRetrieval(new CMemoryBlockRetrievalExtension(this));
	}

	private void setMemoryBlockRetrieval(CMemoryBlockRetrievalExtension memoryBlockRetrieval) {
		fMemoryBlockRetrieval = memoryBlockRetrieval;
	}

	protected void initialize() {
		fLaunch.addDebugTarget(this);
	}

	protected void cleanup() {
		fSuspended = false;
	}

	public void start(String stopSymbol, boolean resume) throws DebugException {
		initialize();
		fireEvent(DebugEvent.CREATE, DebugEvent.UNSPECIFIED);
		if (resume) {
			resume();
		}
		// The target suspends at once, with no breakpoint set at the symbol and no run to it.
		if (stopSymbol != null) {
			suspend(DebugEvent.BREAKPOINT);
		}
	}

	public void resume() throws DebugException {
		resume(DebugEvent.CLIENT_REQUEST);
	}

	/** The target runs again; a step gives its kind as the detail (STEP_INTO, STEP_OVER, STEP_RETURN). */
	public void resume(int detail) {
		fSuspended = false;
		fireEvent(DebugEvent.RESUME, detail);
	}

	public void suspend(int detail) {
		fSuspended = true;
		fireEvent(DebugEvent.SUSPEND, detail);
	}

	public boolean canTerminate() {
		return !fTerminated;
	}

	public void terminate() throws DebugException {
		if (!fTerminated) {
			fTerminated = true;
			cleanup();
			fireEvent(DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
		}
	}

	public boolean isTerminated() {
		return fTerminated;
	}

	public boolean isSuspended() {
		return fSuspended;
	}

	public boolean isDisconnected() {
		return false;
	}

	public IGlobalVariableDescriptor[] getGlobals() throws DebugException {
		return new IGlobalVariableDescriptor[0];
	}

	public IDebugTarget getDebugTarget() {
		return this;
	}

	public ILaunch getLaunch() {
		return fLaunch;
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (IMemoryBlockRetrieval.class.isAssignableFrom(adapter) && adapter.isInstance(fMemoryBlockRetrieval)) {
			return fMemoryBlockRetrieval;
		}
		return super.getAdapter(adapter);
	}

	protected void fireEvent(int kind, int detail) {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, kind, detail) });
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + fName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
