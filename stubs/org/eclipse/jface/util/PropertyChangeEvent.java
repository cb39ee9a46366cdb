// Stand-in for JFace's PropertyChangeEvent: which property changed.
package org.eclipse.jface.util;

import java.util.EventObject;

/**
 * Drops the old and new values that JFace's event keeps.
 */
public class PropertyChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String property;

	public PropertyChangeEvent(Object source, String property, Object oldValue, Object newValue) {
		super(source);
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
