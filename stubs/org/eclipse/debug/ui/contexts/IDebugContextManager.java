// Stand-in for the Eclipse debug UI's IDebugContextManager.
package org.eclipse.debug.ui.contexts;

public interface IDebugContextManager {
	void addDebugContextListener(IDebugContextListener listener);

	void removeDebugContextListener(IDebugContextListener listener);
}
