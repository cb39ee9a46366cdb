// Stand-in for CDT's CommandFactoryManager: the command factories by id; this one knows the standard one.
package org.eclipse.cdt.debug.mi.core.command;

public class CommandFactoryManager {
	public static final String STANDARD = "org.eclipse.cdt.debug.mi.core.standardCommandFactory"; //$NON-NLS-1$
	private final CommandFactory standard = new CommandFactory();

	/**
	 * Only the standard id is known. CDT's also finds contributed factories.
	 */
	public CommandFactory getCommandFactory(String factoryId) {
		return STANDARD.equals(factoryId) ? standard : null;
	}
}
