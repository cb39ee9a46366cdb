package com.fenvavio.debugmgr.mihelpers;

import org.eclipse.cdt.debug.mi.core.MIException;

public interface IMIExpression {
    /**
     * Evaluate an expression
     * @param exprText expression to evaluate
     * @return value of expression
     * @throws MIException
     */
    String evaluateExpression(String exprText) throws MIException;

    /**
     * Get the address (& operator) of an expression
     * @param exprText expression at which to get address of
     * @return the address of the expression
     * @throws MIException
     */
    String getAddressOfExpression(String exprText) throws MIException;

    /**
     * Gets the C type of an expression
     * @param exprText expression
     * @return the type
     */
    String getCType(String exprText);

    /**
     * Get the size (of operator) of an expression
     * @param exprText expression of which to get the size of
     * @return the size of the expression
     * @throws MIException
     */
    String getSizeOfExpression(String exprText) throws MIException;
}
