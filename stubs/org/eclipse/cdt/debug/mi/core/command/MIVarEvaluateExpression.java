// Stand-in for CDT's MIVarEvaluateExpression: -var-evaluate-expression of a variable object.
package org.eclipse.cdt.debug.mi.core.command;

import org.eclipse.cdt.debug.mi.core.output.MIVarEvaluateExpressionInfo;

public class MIVarEvaluateExpression extends Command {
	public MIVarEvaluateExpression(String varName) {
		super("-var-evaluate-expression " + varName); //$NON-NLS-1$
	}

	/**
	 * No MIException on ^error here, unlike CDT.
	 */
	public MIVarEvaluateExpressionInfo getMIVarEvaluateExpressionInfo() {
		return new MIVarEvaluateExpressionInfo(getMIOutput());
	}
}
