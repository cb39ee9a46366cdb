// Stand-in for CDT's MIInferior: the state of the program GDB debugs.
package org.eclipse.cdt.debug.mi.core;

public class MIInferior {
	private enum State { SUSPENDED, RUNNING, TERMINATED }

	private volatile State state = State.SUSPENDED;

	public boolean isRunning() {
		return state == State.RUNNING;
	}

	public boolean isTerminated() {
		return state == State.TERMINATED;
	}

	public void setRunning() {
		state = State.RUNNING;
	}

	public void setTerminated() {
		state = State.TERMINATED;
	}
}
