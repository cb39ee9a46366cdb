// Stand-in for CDT's MIPlugin: which command factory a launch asks for, and the factories by id.
package org.eclipse.cdt.debug.mi.core;

import org.eclipse.cdt.debug.mi.core.command.CommandFactoryManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MIPlugin {
	public static final String ATTR_COMMAND_FACTORY = "org.eclipse.cdt.debug.mi.core.commandFactory"; //$NON-NLS-1$
	private static final MIPlugin plugin = new MIPlugin();
	private final CommandFactoryManager commandFactoryManager = new CommandFactoryManager();

	public static MIPlugin getDefault() {
		return plugin;
	}

	public static String getCommandFactory(ILaunchConfiguration configuration) throws CoreException {
		return configuration.getAttribute(ATTR_COMMAND_FACTORY, CommandFactoryManager.STANDARD);
	}

	public CommandFactoryManager getCommandFactoryManager() {
		return commandFactoryManager;
	}
}
