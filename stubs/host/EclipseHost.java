// Stand-in for the Eclipse IDE and the launch delegate that load this plug-in: it sets up the extension
// registry from plugin.xml, creates and starts the manifest's Bundle-Activator, and then drives a debug
// session against the probe stand-in (probe.ProbeServer) the way the IDE's other plug-ins would.
package host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EclipseHost {
	private static AbstractUIPlugin plugin;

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
			public Object createExecutableExtension(RegistryContributor contributor, String className, String name) throws CoreException {
				try {
					return Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new CoreException(Status.error(className, e));
				}
			}
		}, token, null);
		contribute(registry, token, symbolicName, "plugin.xml"); //$NON-NLS-1$
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		Bundle bundle = proxy(Bundle.class, "getSymbolicName", symbolicName); //$NON-NLS-1$
		BundleContext context = proxy(BundleContext.class, "getBundle", bundle); //$NON-NLS-1$
		AbstractUIPlugin activator = (AbstractUIPlugin) Class.forName(manifest.getValue("Bundle-Activator")) //$NON-NLS-1$
				.getDeclaredConstructor().newInstance();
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
