// Stand-in for JFace's ImageRegistry: image descriptors by key.
package org.eclipse.jface.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps image descriptors by key; here a reused key replaces the old one, while JFace's
 * ImageRegistry throws.
 */
public class ImageRegistry {
	private final Map<String, ImageDescriptor> descriptors = new ConcurrentHashMap<String, ImageDescriptor>();

	public ImageDescriptor getDescriptor(String key) {
		return descriptors.get(key);
	}

	public void put(String key, ImageDescriptor descriptor) {
		descriptors.put(key, descriptor);
	}
}
