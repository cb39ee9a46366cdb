// Stand-in for the Eclipse debug UI's IDebugContextListener.
package org.eclipse.debug.ui.contexts;

public interface IDebugContextListener {
	void debugContextChanged(DebugContextEvent event);
}
