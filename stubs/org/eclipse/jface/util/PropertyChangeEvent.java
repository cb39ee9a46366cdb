// Stand-in for JFace's PropertyChangeEvent: which property changed, from what to what.
package org.eclipse.jface.util;

import java.util.EventObject;

public class PropertyChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final Object oldValue, newValue;

	public PropertyChangeEvent(Object source, String property, Object oldValue, Object newValue) {
		super(source);
		this.property = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getProperty() {
		return property;
	}

	public String toString() {
		return property + ": " + oldValue + " -> " + newValue; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
