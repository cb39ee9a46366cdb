// Stand-in for the Eclipse workbench's IStartup: a part that runs early after the workbench starts.
package org.eclipse.ui;

public interface IStartup {
	void earlyStartup();
}
