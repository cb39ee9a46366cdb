package com.fenvavio.debugmgr.mi;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugcommon.utils.StubManager;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.debugmgr.debug.ICRTDebugListener;
import com.fenvavio.debugmgr.webserver.WebServer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.cdt.debug.internal.core.model.CDebugElement;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextManager;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Handles actual and context debugging events.
 */
public class CRTDebugManager implements IPropertyChangeListener, IDebugContextListener, IDebugEventSetListener, IStartup {
	public static final long serialVersionUID = -1;
	/** Standard debug event type. */
	public static final int iStandardDebugEvent = 1;
	/** Context debug event type. */
	public static final int iContextDebugEvent = 2;

	/**
	 * Indexed by the event type: 0 Unknown, 1 Standard, 2 Context. Event types must stay within
	 * 0..2 for the trace in displayFireDebugEvent.
	 */
	private static final String[] sDebugTypeNames = { "Unknown", "Standard", "Context" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** context changed */
	public static final int iContextChanged = 0;
	/** context activated */
	public static final int iContextActivated = 1;

	/** this plugin's ID */
	public static final String pluginID = Activator.getDefault().getPluginID();

	/** Singleton pattern: CRTDebugManager instance. */
	private static CRTDebugManager instance = null;

	private static final int iMilliSeconds = 1000; // 1 second
	/**
	 * 5 * 1000 = 5000 ms.
	 */
	private static final int iDefaultTimeout = (5 * iMilliSeconds); // 5 seconds

	private static final String SUSPEND_ACTION_ID = "org.eclipse.debug.ui.debugview.toolbar.suspend"; //$NON-NLS-1$

	private StubManager stubManager;

	private boolean createdListeners = false; // guard for createListeners()
	private ListenerList listenerList = new ListenerList();
	private ILaunch currentLaunch;
	private StubCommandHandler stubCommandHandler = null;
	private CommandHandler commandHandler = null;

	private ArrayList<GDBProcess> debugSessions = new ArrayList<GDBProcess>();

	private IAction suspendAction;

	/**
	 * @return CommandFactory for MI version being used.
	 */
	public static CommandFactory getCommandFactory(ILaunchConfiguration configuration) {
		// Returns null if the factory id cannot be read; the exception is reported, not thrown.
		CommandFactory commandFactory = null;
		try {
			String factoryId = MIPlugin.getCommandFactory(configuration);
			commandFactory = MIPlugin.getDefault().getCommandFactoryManager().getCommandFactory(factoryId);

		} catch (CoreException e) {
			Activator.getDefault().reportException(e);
		}
		return commandFactory;
	}

	/** @return CRTDebugManager a singleton. */
	public static CRTDebugManager getDefault() {
		// Creating the instance also runs earlyStartup, so the first caller gets a manager whose
		// listeners are already registered.
		if (instance == null) {
			instance = new CRTDebugManager();
			instance.earlyStartup();
		}
		return instance;
	}

	/**
	 * CRTDebugManager entry point.
	 */
	private CRTDebugManager() {
		Activator.getDefault().trace("CRTDebugManager"); //$NON-NLS-1$
	}

	/**
	 * Contribute the listener to CRTDebugManager.
	 */
	public synchronized void addListener(ICRTDebugListener listener) {
		listenerList.add(listener);
	}

	/**
	 * With no stub manager there is nothing to cancel, and the result is true.
	 */
	public boolean cancelLaunch(ILaunch fLaunch) {
		if (stubManager != null)
			return stubManager.cancelLaunch(fLaunch);

		return true;
	}

	/**
	 * complete launch request
	 */
	public void completeLaunch(ILaunch fLaunch) {
		if (stubManager != null)
			stubManager.completeLaunch(fLaunch);

		/*
		 * Start the web server if its port number is set as an environment
		 * variable. This is done in a "fail safe" way: any failure is ignored.
		 */

		try {
			// The web server starts only when this environment variable is set.
			String serverPort = System.getenv("CRT_WEB_SERVER");
			if (serverPort != null) {
				int portNumber = 0;
				try {
					// Integer.decode reads "8080" and "0x1F90" as 8080 and "010" as 8. A value
					// that fails to parse leaves 0, and the server is still started with port 0.
					portNumber = Integer.decode(serverPort);
				} catch (NumberFormatException e) { // this service is not supported: just ignore it
				}
				WebServer ws = new WebServer();
				ws.start(fLaunch, portNumber);
			}
		} catch (Exception e) { // this service is not supported: just ignore it
		}
	}

	/** Context activated event handler. */
	public void contextActivated(ISelection selection, IWorkbenchPart part) {
		handleDebugContextSelection(selection, iContextActivated);
	}

	/**
	 * Install a debug event handler for CRTDebugManager.
	 */
	private void createDebugEventHandler() {
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/** Create all support listeners */
	public void createListeners() {
		// Per-instance guard against registering the same listeners twice when earlyStartup runs
		// again.
		if (!createdListeners) { // create only once.
			createDebugEventHandler();
			getDebugContextManager().addDebugContextListener(this);
			createdListeners = true;
			Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		}
	}

	/** Activated debug context event handler. */
	public void debugContextChanged(DebugContextEvent event) {
		displayDebugContextEvent(event);
		handleDebugContextSelection(event.getContext(), event.getFlags());
	}

	/**
	 * @param event
	 *            DebugContextEvent
	 */
	private void displayDebugContextEvent(DebugContextEvent event) {
		if (isTracing()) {
			Activator.getDefault().trace(String.format("DebugContextEvent: %x %s", event.getFlags(), event.toString())); //$NON-NLS-1$
		}
	}

	/**
	 * @param event
	 *            DebugEvent
	 */
	private void displayDebugEvent(DebugEvent event, Object o) {
		if (isTracing()) {
			Activator.getDefault().trace(
					String.format("> %s: data=%s", event.toString(), o == null ? "null" : o.getClass().getSimpleName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @param eventType
	 *            - plain debug event or context-related debug event.
	 * @param debugEvent
	 *            - specific event.
	 * @param debugObject
	 *            - debug something.
	 */
	private void displayFireDebugEvent(int eventType, int debugEvent, Object debugObject) {
		if (isTracing()) {
			// Stays null for unrecognised combinations, and String.format prints it as "null".
			String sDebugEvent = null;
			if (eventType == iStandardDebugEvent) {
				if (debugObject instanceof DebugEvent) {
					sDebugEvent = ((DebugEvent) (debugObject)).toString();
				}
			} else if (eventType == iContextDebugEvent) {
				switch (debugEvent) {
				case iContextChanged:
					sDebugEvent = "changed"; //$NON-NLS-1$
					break;
				case iContextActivated:
					sDebugEvent = "activated"; //$NON-NLS-1$
					break;
				default:
					break;
				}
			}
			Activator.getDefault().trace(
					String.format("fireDebugEvent: (%s):%d(%s)=%s", //$NON-NLS-1$
							sDebugTypeNames[eventType],
							debugEvent,
							sDebugEvent,
							debugObject == null ? "null" : (debugObject.getClass()).getName())); //$NON-NLS-1$
		}
	}

	/**
	 * Dispose CRTDebugManager. Release resources. Defuse listeners.
	 */
	public void dispose() {
		removeDebugEventHandler();
		getDebugContextManager().removeDebugContextListener(this);
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		// After dispose the next getDefault builds a new instance and registers its listeners
		// again.
		instance = null;
	}

	/**
	 * Do early setup duties. CreateListeners uses preferences.
	 *
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		Activator.getDefault().trace("CRTDebugManager:earlyStartup"); //$NON-NLS-1$
		createListeners();
	}

	private IAction findSuspendAction() {
		IAction action = null;
		try {
			// Any null window or page along this chain, or any other failure, ends in the catch
			// below and leaves the result null.
			IViewReference[] refs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
			for (int i = 0; i < refs.length; i++) {
				IViewPart view = refs[i].getView(false);
				if (view != null) {
					IViewSite site = view.getViewSite();
					if (site != null) {
						IContributionItem items[] = site.getActionBars().getToolBarManager().getItems();
						for (int j = 0; j < items.length; j++) {
							// An item needs both the suspend id and an ActionContributionItem; the
							// first match found in view order wins.
							if (SUSPEND_ACTION_ID.equals(items[j].getId()) && (items[j] instanceof ActionContributionItem)) {
								action = ((ActionContributionItem) items[j]).getAction();
								break;
							}
						}
						// Leaves the outer view loop as soon as the inner loop has found the
						// action.
						if (action != null)
							break;
					}
				}
			}
		} catch (Exception e) {
			Activator.getDefault().trace(e);
		}
		return action;
	}

	/**
	 * Fires a debug event to registered listeners.
	 *
	 * @param eventType
	 *            - plain debug event or context-related debug event.
	 * @param debugEvent
	 *            - specific event.
	 * @param debugObject
	 *            - debug something.
	 */
	private void fireDebugEvent(int eventType, int debugEvent, Object debugObject) {
		getNotifier().notifyDebugEvent(eventType, debugEvent, debugObject);
	}

	public CommandHandler getCommandHandler() {
		return this.commandHandler;
	}

	/** @return ILaunch current launch associated with program being debugged. */
	public ILaunch getCurrentLaunch() {
		return currentLaunch;
	}

	/**
	 * @return DebugContextManager
	 */
	public IDebugContextManager getDebugContextManager() {
		return (DebugUITools.getDebugContextManager());
	}

	/**
	 * Access the current IDebugTarget
	 */
	public IDebugTarget getDebugTarget() {
		return getDebugTarget(DebugUITools.getDebugContext());
	}

	/**
	 * Access the IDebugTarget of a selection or the CDT equivalents
	 */
	public IDebugTarget getDebugTarget(Object selection) {
		IDebugTarget debugTarget = null;
		if (selection != null) {
			// IDebugTarget is tested first, so a selection that is both a target and a CDT element
			// is returned as it is.
			if (selection instanceof IDebugTarget) {
				debugTarget = (IDebugTarget) selection;
			} else if (selection instanceof CDebugElement) {
				debugTarget = ((CDebugElement) selection).getDebugTarget();
			} else if (selection instanceof RuntimeProcess) {
				debugTarget = ((RuntimeProcess) selection).getLaunch().getDebugTarget();
			}
		}

		return debugTarget;
	}

	/**
	 * Returns the first GDBProcess among the launch's children, or null when there is none.
	 */
	public GDBProcess getGdbProcess(ILaunch launch) {
		GDBProcess gdbProcess = null;
		Object[] objs = launch.getChildren();
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof GDBProcess) {
				gdbProcess = (GDBProcess) objs[i];
				break;
			}
		}
		return gdbProcess;
	}

	/**
	 * Access the program associated with a launch, debug element, debug target
	 * or debug stubManager.
	 *
	 * @param selection
	 *            associated with a launch, debug element, debug target or debug
	 *            stubManager.
	 * @return ILaunch found
	 */
	public ILaunch getLaunch(Object selection) {
		ILaunch launch = null;

		if (selection instanceof CDebugTarget) {
			launch = ((CDebugTarget) selection).getLaunch();
		} else if (selection instanceof ILaunch) {
			launch = (ILaunch) selection;
		} else if (selection instanceof GDBProcess) {
			launch = ((GDBProcess) selection).getLaunch();
		} else if (selection instanceof RuntimeProcess) {
			launch = ((RuntimeProcess) selection).getLaunch();
		} else if (selection instanceof CDebugElement) {
			launch = ((CDebugElement) selection).getLaunch();
		} else if (selection != null) {
			// Unknown element types are traced and give null, so recording them clears the current
			// launch.
			Activator.getDefault().trace(Messages.getString("CRTDebugManager.1") + selection.getClass().getName()); //$NON-NLS-1$
		}
		return launch;
	}

	/**
	 * @return msgPort assigned to a message debugto a launch.
	 */
	public int getMsgPort() {
		// -1 means no stub manager exists yet.
		if (stubManager != null)
			return stubManager.getMsgPort();

		return -1;
	}

	/**
	 * Access a notifier for CRTDebugEvents.
	 *
	 * @return CRTDebugEventNotifier
	 */
	private CRTDebugEventNotifier getNotifier() {
		// A new notifier per event keeps the listener and event fields of one notification apart
		// from any other that overlaps it.
		return (new CRTDebugEventNotifier());
	}

	/**
	 * @return stubCommandHandler to process commands addressed to the stubs.
	 */
	public StubCommandHandler getStubCommandHandler() {
		if (stubCommandHandler == null) {
			// Built lazily around whatever command handler exists at that time; startLaunch and
			// GDB termination reset it so it never outlives that handler.
			stubCommandHandler = new StubCommandHandler(commandHandler);
		}
		return stubCommandHandler;
	}

	private void getSuspendAction() {
		// A null display means this is not the UI thread, so the view lookup runs through syncExec
		// on the UI thread and this call blocks until it has finished.
		if (Display.findDisplay(Thread.currentThread()) == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					suspendAction = findSuspendAction();
				}
			});
		} else {
			suspendAction = findSuspendAction();
		}
	}

	/**
	 * @return swvPort assigned to a SWV debug to a launch.
	 */
	public int getSwvPort() {
		// -1 means no stub manager exists yet.
		if (stubManager != null)
			return stubManager.getSwvPort();

		return -1;
	}

	/** Get timeout value - see launch dialog */
	private int getTimeout() {
		String timeLimit = CRTDebugUtils.getDebuggerTimeout();

		int timeout = iDefaultTimeout;
		try {
			// The setting is in seconds: "10" gives 10000 ms, and Integer.decode also accepts
			// "0xA" (10000 ms). A missing or unparsable value keeps the 5000 ms default.
			int value = (Integer.decode(timeLimit)).intValue();
			timeout = value * iMilliSeconds;
		} catch (Exception e) {
		}
		return timeout;
	}

	/**
	 * Handle changes in the current debug selection. Record the context and
	 * fire the event.
	 *
	 * @param selection
	 *            - currently selected program's debug element or target: may be
	 *            null.
	 * @param flags
	 *            - delta event type.
	 */
	private void handleDebugContextSelection(ISelection selection, int flags) {
		int event = iContextActivated;
		// The flags are bit flags: any event with the STATE bit counts as changed, even when other
		// bits are set too.
		if ((flags & DebugContextEvent.STATE) == DebugContextEvent.STATE) {
			event = iContextChanged;
		}

		if (selection instanceof IStructuredSelection) {
			// Only the first element counts. An empty selection yields null, which clears the
			// current launch and fires with a null object.
			Object selectionObject = ((IStructuredSelection) selection).getFirstElement();
			recordContext(selectionObject);
			fireDebugEvent(iContextDebugEvent, event, selectionObject);
		} else {
			// Non-structured selections leave the current launch as it is and notify no listener.
			Activator.getDefault().reportError(Messages.getString("CRTDebugManager.2") + selection.getClass().getName()); //$NON-NLS-1$
		}
	}

	/**
	 * Handle various standard debug events.
	 *
	 * @param events
	 *            array of DebugEvent
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for (int i = 0; i < events.length; i++) {
			Object source = events[i].getSource();
			displayDebugEvent(events[i], source);
			int kind = events[i].getKind();
			switch (kind) {
			case DebugEvent.CREATE:
				if (source instanceof GDBProcess) {
					handleGDBCreateEvent(events[i], (GDBProcess) source);
				}
				break;
			case DebugEvent.TERMINATE:
				if (source instanceof GDBProcess) {
					handleGDBTerminateEvent(events[i], (GDBProcess) source);
				} else if (source instanceof IDebugTarget) {
					handleDebugTargetTerminateEvent(events[i], (IDebugTarget) source);
				}
				break;
			case DebugEvent.SUSPEND:
				handleSuspendEvent(events[i]);
				break;
			case DebugEvent.RESUME:
				handleResumeEvent(events[i]);
				break;
			}
			// Listeners are notified for every kind, after the handling above, so they already see
			// the updated state, for example a disposed command handler after a GDB terminate.
			fireDebugEvent(iStandardDebugEvent, events[i].getKind(), events[i]);
		}
	}

	/** handleDebugEvents handlers */
	private void handleDebugTargetTerminateEvent(DebugEvent debugEvent, IDebugTarget debugTarget) {
	}

	private void handleGDBCreateEvent(DebugEvent debugEvent, GDBProcess gdbProcess) {
		// Keeps one entry per GDB process, even if CREATE arrives more than once.
		if (!debugSessions.contains(gdbProcess)) {
			debugSessions.add(gdbProcess);
		}
	}

	private void handleGDBTerminateEvent(DebugEvent debugEvent, GDBProcess gdbProcess) {
		// Only processes recorded at CREATE are torn down; a TERMINATE for any other process
		// changes nothing.
		if (debugSessions.contains(gdbProcess)) {
			// The stub handler wraps the command handler disposed below, so it is dropped first
			// and rebuilt on demand.
			stubCommandHandler = null;
			if (commandHandler != null)
				commandHandler.dispose();
			commandHandler = null;
			suspendAction = null;
			ILaunch launch = getLaunch(gdbProcess);
			cancelLaunch(launch);
			// The current launch is cleared only if it is the one that terminated; another
			// selected launch stays current.
			if (currentLaunch != null) {
				if (currentLaunch.equals(launch)) {
					currentLaunch = null;
				}
			}
			Activator.getDefault().trace("Terminated:" + CRTDebugUtils.getProgramName(launch)); //$NON-NLS-1$
			debugSessions.remove(gdbProcess);
		}
	}

	private void handleResumeEvent(DebugEvent debugEvent) {
		// Only step resumes re-enable the suspend action; other resume details leave it unchanged.
		if (suspendAction != null) {
			switch (debugEvent.getDetail()) {
			case DebugEvent.STEP_INTO:
			case DebugEvent.STEP_OVER:
			case DebugEvent.STEP_RETURN:
				suspendAction.setEnabled(true);
				break;
			}
		}
	}

	private void handleSuspendEvent(DebugEvent debugEvent) {
		// The action is looked up on the first suspend and cached until a GDB process terminates.
		if (null == suspendAction) {
			getSuspendAction();
			if (null == suspendAction) {
				Activator.getDefault().trace(Messages.getString("CRTDebugManager.4")); //$NON-NLS-1$
			} else {
				Activator.getDefault().trace(Messages.getString("CRTDebugManager.5")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return true - current program is currently running.
	 */
	public boolean isRunning() {
		ILaunch launch = getCurrentLaunch();
		if (launch != null) {
			IDebugTarget debugTarget = launch.getDebugTarget();
			if (debugTarget != null) {
				// Running means the target exists and is neither suspended, terminated nor
				// disconnected.
				if (!debugTarget.isSuspended() && !debugTarget.isTerminated() && !debugTarget.isDisconnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true - current target is suspended.
	 */
	public boolean isSuspended() {
		ILaunch launch = getCurrentLaunch();
		if (launch != null) {
			IDebugTarget debugTarget = launch.getDebugTarget();
			if (debugTarget != null) {
				return (debugTarget.isSuspended());
			}
		}
		return false;
	}

	/**
	 * @return true = SWV debugging is running
	 */
	public boolean isSwvRunning() {
		if (stubManager != null)
			return stubManager.isSwvRunning();

		return false;
	}

	/** @return true = tracing is enabled for this plugin */
	private boolean isTracing() {
		return (Activator.getDefault().isTracing());
	}

	/**
	 * Returns null whenever there is no command handler, that is before startLaunch or after the
	 * GDB process terminated.
	 */
	public MICommandData postCommand(String data, boolean ignoreError) throws CoreException {
		MICommandData commandData = null;
		if (commandHandler != null)
			commandData = commandHandler.postCommand(data, ignoreError);

		return commandData;
	}

	public MICommandData postCommand(String data, boolean ignoreError, int timeOut) throws CoreException {
		MICommandData commandData = null;
		if (commandHandler != null)
			commandData = commandHandler.postCommand(data, ignoreError, timeOut);

		return commandData;
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * set current launch associated with an element
	 *
	 * @param obj
	 *            Object associated with a launch
	 */
	private void recordContext(Object obj) {
		setCurrentLaunch(getLaunch(obj));
	}

	/**
	 * Uninstall the debug event handler.
	 */
	private void removeDebugEventHandler() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	/**
	 * Remove the listener from CRTDebugManager (no action if not in list).
	 */
	public synchronized void removeListener(ICRTDebugListener listener) {
		listenerList.remove(listener);
	}

	private String renderLogLabel(String pName) {
		String format = "%s [%s] (%s)"; //$NON-NLS-1$

		Date now = new Date(System.currentTimeMillis());
		String date = DateFormat.getInstance().format(now);

		return String.format(format, Messages.getString("CRTDebugManager.3"), pName, date); //$NON-NLS-1$
	}

	/**
	 * Report an error. Wrap the error in a status and send the result to the
	 * platform error reporting.
	 *
	 * @param msg
	 * @param exc
	 */
	public int reportError(String msg, Exception exc) {
		return CommandHandler.reportError(msg, exc);
	}

	/**
	 * Report a status. Combine the msg with the status within a multistatus and
	 * send the result to the platform error reporting.
	 *
	 * @param msg
	 * @param status
	 */
	public int reportError(String msg, IStatus status) {
		return CommandHandler.reportError(msg, status);
	}

	/**
	 * Report a warning. Combine the msg with the warnings in a status and send
	 * the result to the platform error reporting.
	 *
	 * @param msg
	 * @param errors
	 */
	public int reportWarning(String msg, IStatus errors) {
		return CommandHandler.reportWarning(msg, errors);
	}

	/**
	 * Record the current launch.
	 *
	 * @param currentLaunch
	 *            - set 'current' launch to this launch.
	 */
	private void setCurrentLaunch(ILaunch currentLaunch) {
		this.currentLaunch = currentLaunch;
	}

	/**
	 * start launch request
	 */
	public boolean startLaunch(MISession miSession, ILaunch fLaunch, boolean swvEnabled) throws Exception {
		String pName = CRTDebugUtils.getProgramName(fLaunch);
		Activator.getDefault().trace("Creating commandHandler for " + pName);
		stubManager = new StubManager(fLaunch, swvEnabled);
		// The timeout is read once per launch, so a changed setting applies from the next launch
		// on.
		commandHandler = new CommandHandler(miSession, pluginID, getTimeout(), renderLogLabel(pName), stubManager.getStubMsgServer());
		stubCommandHandler = null;
		return true;
	}

	/**
	 * Listener for CRTDebugEvents - implements ISafeRunnable.
	 */
	class CRTDebugEventNotifier implements ISafeRunnable {
		/**
		 * @see org.eclipse.core.runtime.ISafeRunnable#handleException(Throwable)
		 */
		public void handleException(Throwable throwable) {
			DebugPlugin.log(throwable);
		}

		// Notifier data
		private ICRTDebugListener listener;
		private Object debugObject;
		private int debugEvent;
		private int eventType;

		/**
		 * Notify listeners.
		 *
		 * @param eventType
		 *            - plain debug event or context-related debug event.
		 * @param debugEvent
		 *            - specific event.
		 * @param debugObject
		 *            - debug something.
		 */

		public void notifyDebugEvent(int eventType, int debugEvent, Object debugObject) {
			// Initialize params
			this.debugEvent = debugEvent;
			this.debugObject = debugObject;
			this.eventType = eventType;

			// Run through each listener
			Object[] listeners = listenerList.getListeners();
			// The loop works on the array taken here, so listeners added or removed during the
			// notification only take effect from the next event.
			for (int i = 0; i < listeners.length; i++) {
				listener = (ICRTDebugListener) listeners[i];
				// SafeRunner passes anything a listener throws to handleException, so one failing
				// listener is logged and the loop still reaches the rest.
				SafeRunner.run(this);
			}

			// Release objects so GC can recover
			listener = null;
			this.debugObject = null;
			this.debugEvent = 0;
		}

		/**
		 * MUST be implemented for an ISafeRunnable.
		 *
		 * @see org.eclipse.core.runtime.ISafeRunnable#run()
		 */
		public void run() throws Exception {
			listener.debugEventOccured(eventType, debugEvent, debugObject);
		}
	}

}
