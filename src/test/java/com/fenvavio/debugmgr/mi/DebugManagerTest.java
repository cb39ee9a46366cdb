/*
 * Checks how CRTDebugManager relays debug events and debug-context changes to its listeners, and
 * how it tracks the current launch, target and run state. It also checks how selected elements map
 * to launches, targets and gdb processes. Before each test the listener is registered, and only
 * then is a CRTCDebugTarget created on an empty Launch, so the target's own start events are
 * recorded. Afterwards the listener is removed and the target terminated. The command-factory test
 * passes getCommandFactory attribute lookups as lambdas that return, reject or throw.
 */
package com.fenvavio.debugmgr.mi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugmgr.Output;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.model.CRTCDIDebugModel;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.debug.internal.core.model.CDebugElement;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

/** Debug events and the debug context as CRTDebugManager follows them. */
class DebugManagerTest {
	private final List<String> told = new CopyOnWriteArrayList<String>();
	/**
	 * Records context events, plus those events whose DebugEvent source is a CRTCDebugTarget, as
	 * kind:detail, so unrelated elements cannot change the expected lists. The cast to DebugEvent
	 * is only reached for non-context kinds.
	 */
	private final ICRTDebugListener listener = (kind, detail, source) -> {
		if (kind == CRTDebugManager.iContextDebugEvent || ((DebugEvent) source).getSource() instanceof CRTCDebugTarget) {
			told.add(kind + ":" + detail);
		}
	};
	private CRTDebugManager manager;
	private Launch launch;
	private CRTCDebugTarget target;

	@BeforeEach
	void start() throws Exception {
		EclipseHost.startPlugin();
		manager = CRTDebugManager.getDefault();
		manager.addListener(listener);
		launch = new Launch(null);
		// Creating the target fires CREATE, RESUME and SUSPEND, which the first test checks.
		target = (CRTCDebugTarget) CRTCDIDebugModel.newDebugTarget(launch, null, null, "test", null, null, true, false, "main", true);
	}

	@AfterEach
	void end() throws Exception {
		manager.removeListener(listener);
		target.terminate();
	}

	@Test
	void eventsAndTheSelectionAreFollowed() {
		// The target's start yields CREATE, RESUME and SUSPEND in that order, leaving it
		// suspended.
		assertEquals(List.of("1:" + DebugEvent.CREATE, "1:" + DebugEvent.RESUME, "1:" + DebugEvent.SUSPEND), told);
		// Activating the target as the debug context adds a fourth entry and makes the target and
		// its launch the manager's current ones.
		DebugUITools.setDebugContext(target, DebugContextEvent.ACTIVATED);
		assertEquals(CRTDebugManager.iContextDebugEvent + ":" + CRTDebugManager.iContextActivated, told.get(3));
		assertSame(launch, manager.getCurrentLaunch());
		assertSame(target, manager.getDebugTarget());
		assertTrue(manager.isSuspended());
		assertFalse(manager.isRunning());

		IAction suspend = EclipseHost.suspendAction();
		// The suspend action is switched off by hand. A client-request resume leaves it off, while
		// suspending at a breakpoint and then resuming with STEP_INTO turns it on again.
		suspend.setEnabled(false);
		target.resume(DebugEvent.CLIENT_REQUEST);
		assertFalse(suspend.isEnabled());
		target.suspend(DebugEvent.BREAKPOINT);
		target.resume(DebugEvent.STEP_INTO);
		assertTrue(suspend.isEnabled());
		assertTrue(manager.isRunning());
	}

	@Test
	void aStateChangeOfTheContextIsToldAsChanged() {
		// A context event that carries the STATE flag is told as iContextChanged even though
		// ACTIVATED is also set.
		DebugUITools.setDebugContext(target, DebugContextEvent.STATE | DebugContextEvent.ACTIVATED);
		assertEquals(CRTDebugManager.iContextDebugEvent + ":" + CRTDebugManager.iContextChanged, told.get(told.size() - 1));
	}

	@Test
	void eachConfigurationGetsTheCommandFactoryItSelects() throws Exception {
		// A lookup that returns the default value gives a factory, while any other factory name
		// gives null. A CoreException from the lookup also gives null, after its message is
		// written to the output.
		assertNotNull(CRTDebugManager.getCommandFactory((name, defaultValue) -> defaultValue));
		assertNull(CRTDebugManager.getCommandFactory((name, defaultValue) -> "other.commandFactory"));
		try (Output output = new Output()) {
			assertNull(CRTDebugManager.getCommandFactory((name, defaultValue) -> {
				throw new CoreException(new Status(IStatus.ERROR, "test", "unreadable configuration"));
			}));
			assertTrue(output.text().contains("unreadable configuration"));
		}
	}

	@Test
	void eachKindOfElementLeadsToItsLaunchAndTarget() {
		// Creating each process with the launch adds it to that launch, which is how getGdbProcess
		// finds the GDBProcess later.
		GDBProcess gdb = new GDBProcess(launch, new MISession(new CommandFactory()).getSessionProcess(), "gdb", null);
		RuntimeProcess process = new RuntimeProcess(launch, new MISession(new CommandFactory()).getSessionProcess(), "server", null);
		CDebugElement element = new CDebugElement(target);
		// The target, the launch itself, both processes and a CDebugElement on the target must all
		// lead to the same launch.
		for (Object selection : new Object[] { target, launch, gdb, process, element }) {
			assertSame(launch, manager.getLaunch(selection));
		}
		// An object of any other kind, here a string, gives null.
		assertNull(manager.getLaunch("text"));
		for (Object selection : new Object[] { target, process, element }) {
			assertSame(target, manager.getDebugTarget(selection));
		}
		// A launch yields no target through getDebugTarget(Object).
		assertNull(manager.getDebugTarget(launch));
		assertSame(gdb, manager.getGdbProcess(launch));
	}
}
