// Stand-in for JFace's IPreferenceStore: named preference values with defaults and change listeners.
package org.eclipse.jface.preference;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IPreferenceStore {
	void addPropertyChangeListener(IPropertyChangeListener listener);

	void removePropertyChangeListener(IPropertyChangeListener listener);

	boolean getBoolean(String name);

	int getInt(String name);

	String getString(String name);

	void setDefault(String name, boolean value);

	void setValue(String name, String value);

	void setValue(String name, boolean value);
}
