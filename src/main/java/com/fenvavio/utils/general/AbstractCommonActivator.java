package com.fenvavio.utils.general;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Common base of the product's plug-in activators: plug-in id, tracing, error
 * reporting, logging and image declaration.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	private static final String ICONS = "/icons/"; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		post_start(context);
	}

	/**
	 * Called once the plug-in has started
	 */
	public abstract void post_start(BundleContext context);

	public abstract ImageDescriptor getImageDescriptor(String path);

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	public boolean isTracing() {
		return Reporter.isTracing(getPluginID());
	}

	public void trace(String msg) {
		if (isTracing()) {
			Reporter.trace(getPluginID(), msg);
		}
	}

	public void trace(Throwable t) {
		if (isTracing()) {
			Reporter.trace(getPluginID(), String.valueOf(t));
		}
	}

	public void trace(Object[] objects) {
		if (isTracing()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < objects.length; i++) {
				sb.append(i > 0 ? "," : "").append(objects[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Reporter.trace(getPluginID(), sb.toString());
		}
	}

	public void reportError(String msg) {
		Reporter.reportError(getPluginID(), msg);
	}

	public void reportException(Exception e) {
		Reporter.reportException(getPluginID(), e);
	}

	public void log(String msg, Throwable t) {
		Reporter.log(getPluginID(), msg, t);
	}

	/**
	 * Declare the image of the plug-in's icons folder in the image registry
	 * @param imageName
	 * @return its descriptor
	 */
	public ImageDescriptor declareImage(String imageName) {
		URL url = getClass().getResource(ICONS + imageName);
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
		getImageRegistry().put(imageName, imageDescriptor);
		return imageDescriptor;
	}
}
