// Stand-in for the Eclipse workbench's AbstractUIPlugin: the bundle the host started it with,
// its image registry and its preference store.
package org.eclipse.ui.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin {
	private Bundle bundle;
	private ImageRegistry imageRegistry;
	private IPreferenceStore preferenceStore;

	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
	}

	public final Bundle getBundle() {
		return bundle;
	}

	public synchronized ImageRegistry getImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry();
			initializeImageRegistry(imageRegistry);
		}
		return imageRegistry;
	}

	protected void initializeImageRegistry(ImageRegistry reg) {
	}

	/**
	 * Gives a plain PreferenceStore, whereas Eclipse returns a ScopedPreferenceStore over the
	 * bundle's instance-scope preferences.
	 */
	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new PreferenceStore();
		}
		return preferenceStore;
	}
}
