// Stand-in for CDT's CommandFactory: makes the MI commands of one GDB/MI version.
package org.eclipse.cdt.debug.mi.core.command;

public class CommandFactory {
	public MIVarCreate createMIVarCreate(String expression) {
		return new MIVarCreate(expression);
	}

	public MIVarEvaluateExpression createMIVarEvaluateExpression(String varName) {
		return new MIVarEvaluateExpression(varName);
	}

	public MIVarDelete createMIVarDelete(String varName) {
		return new MIVarDelete(varName);
	}
}
