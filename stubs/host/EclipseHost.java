// Stand-in for the Eclipse IDE and the launch delegate that load this plug-in: it sets up the extension
// registry from plugin.xml, creates and starts the manifest's Bundle-Activator, and then drives a debug
// session against the probe stand-in (probe.ProbeServer) the way the IDE's other plug-ins would.
package host;

import com.fenvavio.debugmgr.debug.LaunchListener;
import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;
import com.fenvavio.debugmgr.mi.CRTDebugManager;
import com.fenvavio.debugmgr.mi.DebugProgressHandler;
import com.fenvavio.debugmgr.mi.PeripheralPath;
import com.fenvavio.debugmgr.mi.StubCommandHandler;
import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.debugmgr.model.CRTCDIDebugModel;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;
import com.fenvavio.debugmgr.swv.ISwvPacketListener;
import com.fenvavio.debugmgr.swv.SwvException;
import com.fenvavio.debugmgr.swv.SwvManager;
import com.fenvavio.debugmgr.swv.SwvPacket;
import com.fenvavio.debugmgr.swv.packets.SwvInitializationRequest;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EclipseHost {
	public static final String PROGRAM = "blinky.axf"; //$NON-NLS-1$
	private static AbstractUIPlugin plugin;

	public final CRTDebugManager manager;
	public final Launch launch;
	public final MISession session;
	public final GDBProcess gdb;
	public final RuntimeProcess probe;
	public final LaunchListener launchListener;

	/** What the launch delegate does: GDB and the launch's servers, the probe started and awaited, connected. */
	public EclipseHost(boolean swvEnabled) throws Exception {
		startPlugin();
		manager = CRTDebugManager.getDefault();
		Map<String, String> attributes = Map.of("org.eclipse.cdt.launch.PROGRAM_NAME", PROGRAM); //$NON-NLS-1$
		// The launch here is built from a bare attribute lookup over the map, with no mode or
		// source locator, unlike Eclipse's Launch, which takes a launch configuration, a mode and
		// a source locator.
		launch = new Launch((name, defaultValue) -> attributes.getOrDefault(name, defaultValue));
		session = new MISession(CRTDebugManager.getCommandFactory(launch.getLaunchConfiguration()));
		gdb = new GDBProcess(launch, session.getSessionProcess(), "gdb", null); //$NON-NLS-1$
		manager.startLaunch(session, launch, swvEnabled);
		if (swvEnabled) {
			SwvManager.getDefault(launch).addListener((type, packet) -> {
				byte[] reply = packet.getReplyPayload();
				System.out.println("[swv] " + (type == ISwvPacketListener.BEFORE_POST ? "posted " : "reply to ") + packet.getClass().getSimpleName() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (type == ISwvPacketListener.REPLY_RECEIVED && packet instanceof SwvInitializationRequest && reply != null
								? ": init \"" + new String(reply, 0, 11) + "\", baud \"" + new String(reply, 11, 5) + "\"" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			});
		}
		int gdbPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			gdbPort = socket.getLocalPort();
		}
		String java = ProcessHandle.current().info().command().orElse("java"); //$NON-NLS-1$
		probe = new RuntimeProcess(launch, new ProcessBuilder(java, "-cp", "target/classes", "probe.ProbeServer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String.valueOf(gdbPort), String.valueOf(manager.getMsgPort()), String.valueOf(swvEnabled ? manager.getSwvPort() : 0)).start(),
				"probe", null); //$NON-NLS-1$
		launchListener = new LaunchListener(launch);
		launchListener.addServerProcess(probe);
		launchListener.waitForStartupMsg(probe, 20);
		manager.postCommand("target remote localhost:" + gdbPort, false); //$NON-NLS-1$
		manager.completeLaunch(launch);
	}

	/** GDB ends, which tears the launch down; then the probe is stopped. */
	public void end() throws Exception {
		session.terminate();
		waitFor(() -> manager.getCommandHandler() == null && !manager.isSwvRunning(), 10000);
		launchListener.killServerProcesses();
	}

	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** The Debug view's Suspend action, as the Debug view holds it. */
	public static IAction suspendAction() {
		for (IContributionItem item : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences()[0].getView(false)
				.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item.getId().endsWith(".suspend")) { //$NON-NLS-1$
				return ((ActionContributionItem) item).getAction();
			}
		}
		return null;
	}

	/** A debug target as the launch delegate makes it: stopped at main after it starts. */
	public CRTCDebugTarget newDebugTarget() throws Exception {
		return (CRTCDebugTarget) CRTCDIDebugModel.newDebugTarget(launch, null, null, PROGRAM, null, null, true, false, "main", true); //$NON-NLS-1$
	}

	public static void main(String[] args) throws Exception {
		EclipseHost host = new EclipseHost(true);
		CRTDebugManager manager = host.manager;
		System.out.println("== Launch: message port " + manager.getMsgPort() + ", SWV port " + manager.getSwvPort() //$NON-NLS-1$ //$NON-NLS-2$
				+ ", SWV running " + manager.isSwvRunning()); //$NON-NLS-1$

		System.out.println("== Debug target, events and context"); //$NON-NLS-1$
		manager.addListener((kind, detail, source) -> System.out.println("[listener] " + (kind == CRTDebugManager.iStandardDebugEvent //$NON-NLS-1$
				? "debug event " + source : "context " + (detail == CRTDebugManager.iContextChanged ? "changed: " : "activated: ") + source))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		CRTCDebugTarget target = host.newDebugTarget();
		target.setTerminateHandler(new ITerminate() {
			public boolean canTerminate() {
				return true;
			}

			public boolean isTerminated() {
				return false;
			}

			public void terminate() {
				System.out.println("[host] the target's terminate handler runs"); //$NON-NLS-1$
			}
		});
		DebugUITools.setDebugContext(target, DebugContextEvent.ACTIVATED);
		System.out.println("current launch is the target's: " + (manager.getCurrentLaunch() == host.launch) + ", debug target: " //$NON-NLS-1$ //$NON-NLS-2$
				+ manager.getDebugTarget() + ", GDB process: " + manager.getGdbProcess(host.launch)); //$NON-NLS-1$
		System.out.println("suspended: " + manager.isSuspended() + ", running: " + manager.isRunning()); //$NON-NLS-1$ //$NON-NLS-2$
		IAction suspend = suspendAction();
		suspend.setEnabled(false); // the Debug view disables Suspend while the target is suspended
		target.resume(DebugEvent.STEP_OVER);
		System.out.println("after a step: running " + manager.isRunning() + ", Suspend enabled " + suspend.isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
		target.suspend(DebugEvent.BREAKPOINT);
		DebugUITools.setDebugContext(target, DebugContextEvent.STATE);

		System.out.println("== Memory blocks"); //$NON-NLS-1$
		ICRTMemoryBlockExtensionAddition map = (ICRTMemoryBlockExtensionAddition) target.getAdapter(ICRTMemoryBlockExtensionAddition.class);
		System.out.println("memory map on the target: " + map.getClass().getSimpleName() + ", 0x40000000 is a peripheral address: " //$NON-NLS-1$ //$NON-NLS-2$
				+ map.isPeripheralAddress(BigInteger.valueOf(0x40000000)));
		IMemoryBlockRetrievalExtension retrieval = (IMemoryBlockRetrievalExtension) target.getAdapter(IMemoryBlockRetrieval.class);
		for (String address : new String[] { "0x10000100", "0x30000000" }) { //$NON-NLS-1$ //$NON-NLS-2$
			IMemoryBlockExtension block = retrieval.getExtendedMemoryBlock(address, target);
			BigInteger end = block.getMemoryBlockEndAddress();
			System.out.println(block.getClass().getSimpleName() + " at " + address + ": start 0x" + block.getMemoryBlockStartAddress().toString(16) //$NON-NLS-1$ //$NON-NLS-2$
					+ ", end " + (end == null ? "unknown" : "0x" + end.toString(16))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		System.out.println("== Probe commands"); //$NON-NLS-1$
		StubCommandHandler stub = manager.getStubCommandHandler();
		System.out.println("capabilities: " + Arrays.toString(stub.stubStartup()) + ", peripherals known: " + stub.canReadPeripherals() //$NON-NLS-1$ //$NON-NLS-2$
				+ ", extra capability: " + stub.getExtraCapabilities()); //$NON-NLS-1$
		System.out.println("info list: " + stub.getInfolist()); //$NON-NLS-1$
		System.out.println("core pc: " + stub.getCoreRegister("pc")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("write R0=0x1234: " + stub.setCoreRegister("R0", "0x1234") + ", read back: " + stub.getCoreRegister("r0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		System.out.println("write xpsr=0xffffffff: " + stub.setCoreRegister("xpsr", "0xffffffff")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		System.out.println("write r99=1: " + stub.setCoreRegister("r99", "1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PeripheralPath fiodir = new PeripheralPath("GPIO0", "FIODIR"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("peripheral " + fiodir + ": " + stub.getPeripheralRegisters(fiodir).trim() + ", write 0xff: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ stub.setPeripheralValue(fiodir, "0xff") + ", read back: " + stub.getPeripheralRegisters(fiodir).trim()); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("peripheral states: " + stub.getPeripheralStates().trim().replace('\n', ' ')); //$NON-NLS-1$

		System.out.println("== Expressions"); //$NON-NLS-1$
		MIExpression expression = new MIExpression(host.session);
		System.out.println("ledMask = " + expression.evaluateExpression("ledMask") + ", &ledMask = " + expression.getAddressOfExpression("ledMask") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ", sizeof = " + expression.getSizeOfExpression("ledMask") + ", type = " + expression.getCType("ledMask")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		System.out.println("== Debugger commands"); //$NON-NLS-1$
		IStatus status = manager.postCommand("mon register_display UART0", false).getStatus(); //$NON-NLS-1$
		System.out.println("mon register_display UART0: severity " + status.getSeverity() + ", " + status.getChildren().length + " statuses"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			manager.postCommand("mon erase_all", false); //$NON-NLS-1$
		} catch (CoreException e) {
			System.out.println("mon erase_all: " + e.getStatus().getMessage()); //$NON-NLS-1$
			manager.reportWarning("mon erase_all", e.getStatus()); //$NON-NLS-1$
		}

		System.out.println("== Probe console"); //$NON-NLS-1$
		boolean[] done = new boolean[1];
		DebugProgressHandler.getDefault().setProgressMonitor(new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				System.out.println("[progress] " + name + ": 0/" + totalWork); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void worked(int work) {
				System.out.println("[progress] +" + work); //$NON-NLS-1$
			}

			public void done() {
				System.out.println("[progress] done"); //$NON-NLS-1$
				done[0] = true;
			}
		});
		manager.postCommand("load", false); //$NON-NLS-1$
		waitFor(() -> done[0], 5000);
		Thread.sleep(1000); // the error dialog job
		MessageConsole console = (MessageConsole) ConsolePlugin.getDefault().getConsoleManager().getConsoles()[0];
		System.out.println("console \"" + console.getName() + "\":\n" + console.getDocument().get()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		System.out.println("== SWV"); //$NON-NLS-1$
		class ListPCSampleRates extends SwvPacket {
			ListPCSampleRates() {
				super(SwvPacket.ListPCSampleRates);
			}

			protected void formatPayload(StringBuilder sb, byte[] payload, int ix, int len) {
			}

			protected int handleReplyPayload(boolean isError, byte[] payload, int cmdIx, int len) {
				return 0;
			}
		}
		try {
			new ListPCSampleRates().post();
		} catch (SwvException e) {
			System.out.println("ListPCSampleRates: SwvException " + e.getMessage()); //$NON-NLS-1$
		}

		System.out.println("== Web server"); //$NON-NLS-1$
		String webPort = System.getenv("CRT_WEB_SERVER"); //$NON-NLS-1$
		for (String request : webPort == null ? new String[0] : new String[] { "GET /registers", "HEAD /registers", "POST /registers" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try (Socket socket = new Socket("localhost", Integer.decode(webPort))) { //$NON-NLS-1$
				socket.getOutputStream().write((request + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
				String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
				System.out.println(request + " -> " + answer.lines().findFirst().orElse("") + ", " + answer.length() + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		System.out.println(webPort == null ? "CRT_WEB_SERVER is not set: no web server" : "web server on port " + webPort); //$NON-NLS-1$ //$NON-NLS-2$

		System.out.println("== End"); //$NON-NLS-1$
		host.session.terminate();
		waitFor(() -> manager.getCommandHandler() == null && !manager.isSwvRunning(), 10000);
		System.out.println("GDB ended: launch torn down " + (manager.getCommandHandler() == null) + ", SWV running " + manager.isSwvRunning()); //$NON-NLS-1$ //$NON-NLS-2$
		target.terminate();
		waitFor(host.probe::isTerminated, 5000);
		System.out.println("target terminated: probe ended " + host.probe.isTerminated()); //$NON-NLS-1$
		RuntimeProcess silent = new RuntimeProcess(host.launch, new ProcessBuilder("sleep", "30").start(), "silent server", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			host.launchListener.waitForStartupMsg(silent, 1);
		} catch (TimeoutException e) {
			System.out.println("waiting for a server that prints nothing: " + e.getMessage()); //$NON-NLS-1$
		}
		silent.terminate();
		System.exit(0);
	}

	/** Starts the plug-in as the IDE does: registry from plugin.xml, then the manifest's activator. */
	public static synchronized AbstractUIPlugin startPlugin() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		Attributes manifest;
		try (InputStream in = new FileInputStream("META-INF/MANIFEST.MF")) { //$NON-NLS-1$
			manifest = new Manifest(in).getMainAttributes();
		}
		String symbolicName = manifest.getValue("Bundle-SymbolicName").split(";")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null) {
			// The class is loaded by name through this class's loader and built with its
			// no-argument constructor, ignoring the contributor, unlike the IDE, which loads it
			// through the contributing bundle; a failure becomes a CoreException.
			public Object createExecutableExtension(RegistryContributor contributor, String className, String name) throws CoreException {
				try {
					return Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new CoreException(Status.error(className, e));
				}
			}
		}, token, null);
		contribute(registry, token, symbolicName, "plugin.xml"); //$NON-NLS-1$
		contribute(registry, token, "host.example", "stubs/host/plugin.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		// Unlike an OSGi framework, this bundle answers only getSymbolicName and this context only
		// getBundle, besides toString, hashCode and equals; any other call the activator makes
		// throws UnsupportedOperationException.
		Bundle bundle = proxy(Bundle.class, "getSymbolicName", symbolicName); //$NON-NLS-1$
		BundleContext context = proxy(BundleContext.class, "getBundle", bundle); //$NON-NLS-1$
		AbstractUIPlugin activator = (AbstractUIPlugin) Class.forName(manifest.getValue("Bundle-Activator")) //$NON-NLS-1$
				.getDeclaredConstructor().newInstance();
		// The activator is made by reflection and started directly, with no framework to resolve
		// the bundle or start it in order with the bundles it depends on.
		activator.start(context);
		plugin = activator;
		return plugin;
	}

	private static void contribute(IExtensionRegistry registry, Object token, String id, String pluginXml) throws Exception {
		try (InputStream in = new FileInputStream(pluginXml)) {
			registry.addContribution(in, new RegistryContributor(id, id, null, null), false, pluginXml, null, token);
		}
	}

	/** An OSGi interface of which the host answers one method. */
	private static <T> T proxy(Class<T> type, String method, Object answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, called, args) -> {
			switch (called.getName()) {
			case "toString": //$NON-NLS-1$
				return type.getSimpleName() + "[" + answer + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(self);
			case "equals": //$NON-NLS-1$
				return self == args[0];
			default:
				if (called.getName().equals(method)) {
					return answer;
				}
				throw new UnsupportedOperationException(called.getName());
			}
		}));
	}
}
