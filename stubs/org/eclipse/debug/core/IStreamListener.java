// Stand-in for the Eclipse debug platform's IStreamListener.
package org.eclipse.debug.core;

import org.eclipse.debug.core.model.IStreamMonitor;

public interface IStreamListener {
	void streamAppended(String text, IStreamMonitor monitor);
}
