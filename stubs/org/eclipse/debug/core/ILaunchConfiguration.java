// Stand-in for the Eclipse debug platform's ILaunchConfiguration: the attributes of a launch.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.CoreException;

public interface ILaunchConfiguration {
	String getAttribute(String name, String defaultValue) throws CoreException;
}
