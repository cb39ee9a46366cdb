/*
 * Plugin activator that keeps the most recently constructed instance in a static field for
 * getDefault and resolves image descriptors by lower-cased path, falling back to declareImage when
 * the registry has no entry.
 */
package com.fenvavio.debugmgr;

import com.fenvavio.utils.general.AbstractCommonActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractCommonActivator {

	// The shared instance
	private static Activator instance;

	public static Activator getDefault() {
		return instance;
	}

	public Activator() {
		instance = this;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String path) {
		// Lower-casing the key means "Icon.png" and "icon.png" map to the same registry entry.
		String imageName = path.toLowerCase();
		ImageDescriptor imageDescriptor = getImageRegistry().getDescriptor(imageName);
		if (imageDescriptor == null) {
			imageDescriptor = declareImage(imageName);
		}
		return imageDescriptor;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
	}

	@Override
	public void post_start(BundleContext context) {
	}
}
