// Stand-in for the Eclipse debug platform's Launch.
package org.eclipse.debug.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public class Launch implements ILaunch {
	private final ILaunchConfiguration configuration;
	private final List<IProcess> processes = new CopyOnWriteArrayList<IProcess>();
	private final List<IDebugTarget> targets = new CopyOnWriteArrayList<IDebugTarget>();

	public Launch(ILaunchConfiguration configuration) {
		this.configuration = configuration;
	}

	public Object[] getChildren() {
		List<Object> children = new java.util.ArrayList<Object>(processes);
		children.addAll(targets);
		return children.toArray();
	}

	public IDebugTarget getDebugTarget() {
		return targets.isEmpty() ? null : targets.get(0);
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return configuration;
	}

	/**
	 * Unlike the Eclipse Launch, which skips null and already added processes and tells the launch
	 * manager, this stub adds whatever it is given.
	 */
	public void addProcess(IProcess process) {
		processes.add(process);
	}

	public void addDebugTarget(IDebugTarget target) {
		targets.add(target);
	}
}
