// Stand-in for JFace's PreferenceStore: an in-memory store that tells its listeners of each change.
package org.eclipse.jface.preference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Values and defaults are kept only in memory, with no file to load or save.
 */
public class PreferenceStore implements IPreferenceStore {
	private final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private final Map<String, String> defaults = new ConcurrentHashMap<String, String>();
	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		listeners.remove(listener);
	}

	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(getString(name));
	}

	public int getInt(String name) {
		try {
			return Integer.parseInt(getString(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getString(String name) {
		return values.getOrDefault(name, defaults.getOrDefault(name, "")); //$NON-NLS-1$
	}

	public void setDefault(String name, boolean value) {
		defaults.put(name, String.valueOf(value));
	}

	public void setValue(String name, boolean value) {
		setValue(name, String.valueOf(value));
	}

	public void setValue(String name, String value) {
		String old = getString(name);
		values.put(name, value);
		if (!old.equals(value)) {
			PropertyChangeEvent event = new PropertyChangeEvent(this, name, old, value);
			for (IPropertyChangeListener listener : listeners) {
				// A listener that throws stops the loop and the remaining listeners after the
				// value is stored, whereas JFace runs each listener safely.
				listener.propertyChange(event);
			}
		}
	}
}
