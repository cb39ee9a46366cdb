// Stand-in for the Eclipse console plug-in's IConsole.
package org.eclipse.ui.console;

public interface IConsole {
	String getName();
}
