// Stand-in for JFace's IPropertyChangeListener.
package org.eclipse.jface.util;

public interface IPropertyChangeListener {
	void propertyChange(PropertyChangeEvent event);
}
