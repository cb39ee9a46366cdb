// Stand-in for JFace's ImageDescriptor: names where an image comes from, without loading it.
package org.eclipse.jface.resource;

import java.net.URL;

public class ImageDescriptor {
	private final URL url;

	private ImageDescriptor(URL url) {
		this.url = url;
	}

	public static ImageDescriptor createFromURL(URL url) {
		return new ImageDescriptor(url);
	}

	public String toString() {
		return "ImageDescriptor(" + (url == null ? "missing" : url) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
