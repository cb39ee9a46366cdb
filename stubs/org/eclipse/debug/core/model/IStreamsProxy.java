// Stand-in for the Eclipse debug platform's IStreamsProxy.
package org.eclipse.debug.core.model;

public interface IStreamsProxy {
	IStreamMonitor getErrorStreamMonitor();

	IStreamMonitor getOutputStreamMonitor();
}
