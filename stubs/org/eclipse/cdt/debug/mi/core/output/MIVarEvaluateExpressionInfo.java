// Stand-in for CDT's MIVarEvaluateExpressionInfo: the value -var-evaluate-expression gave.
package org.eclipse.cdt.debug.mi.core.output;

public class MIVarEvaluateExpressionInfo extends MIInfo {
	public MIVarEvaluateExpressionInfo(MIOutput output) {
		super(output);
	}

	public String getValue() {
		return getResult("value"); //$NON-NLS-1$
	}
}
