package com.fenvavio.debugmgr.mihelpers;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MIVarCreate;
import org.eclipse.cdt.debug.mi.core.command.MIVarDelete;
import org.eclipse.cdt.debug.mi.core.command.MIVarEvaluateExpression;
import org.eclipse.cdt.debug.mi.core.output.MIVar;

/**
 * Each evaluation uses a temporary MI variable object, which is deleted after use.
 */
public class MIExpression implements IMIExpression {

    private MISession miSession;
    private CommandFactory commandFactory;
    
    private static final String ADDRESS_OF_FORMAT = "&%s";
    private static final String SIZE_OF_FORMAT    = "sizeof(%s)";
    
    
    
    /**
     * Create the MI Expression object
     * @param miSession
     */
    public MIExpression(MISession miSession) {
        this.miSession = miSession;
        commandFactory = miSession.getCommandFactory();
    }
    
    /**
     * Evaluate an expression
     * @param exprText expression to evaluate
     * @return value of expression
     * @throws MIException
     */
    @Override
    public String evaluateExpression(String exprText) throws MIException {
        String value = null;
        
        MIVarCreate varCreate = commandFactory.createMIVarCreate(exprText);
        miSession.postCommand(varCreate);
        MIVar miVar = varCreate.getMIVarCreateInfo().getMIVar();
        
        try {
            MIVarEvaluateExpression varEvalExpr = commandFactory.createMIVarEvaluateExpression(miVar.getVarName());
            miSession.postCommand(varEvalExpr);
            value = varEvalExpr.getMIVarEvaluateExpressionInfo().getValue();
        } finally {
            MIVarDelete varDelete = commandFactory.createMIVarDelete(varCreate.getMIVarCreateInfo().getMIVar().getVarName());
            miSession.postCommand(varDelete);
        }
        
        return value;
    }

    /**
     * Get the address of an expression
     * @param exprText expression to get address of
     * @return address of expression
     * @throws MIException
     */
    @Override
    public String getAddressOfExpression(String exprText) throws MIException {
        // For example, "buf" is evaluated as "&buf", in the debugger's value format.
        return evaluateExpression(String.format(ADDRESS_OF_FORMAT, exprText));
    }
    
    /**
     * Get the actual C type of the symbol
     * @param exprText expression to get type
     * @return the type
     */
    @Override
    public String getCType(String exprText) {
        // Any MIException yields null. The type is captured before the delete, so it survives a
        // failing delete.
        String ctype = null;
        
        try {
            MIVarCreate varCreate = commandFactory.createMIVarCreate(exprText);
            miSession.postCommand(varCreate);
            MIVar var = varCreate.getMIVarCreateInfo().getMIVar();
            ctype = var.getType();
            
            MIVarDelete varDelete = commandFactory.createMIVarDelete(var.getVarName());
            miSession.postCommand(varDelete);
            
        } catch (MIException ex) {
            // Don't report anything
        }
        
        return ctype;
    }
    
    /**
     * Get the size of an expression
     * @param exprText expression of which to get size of
     * @return the size of the expression
     * @throws MIException
     */
    @Override
    public String getSizeOfExpression(String exprText) throws MIException {
        // For example, "buf" is evaluated as "sizeof(buf)" and returned as text.
        return evaluateExpression(String.format(SIZE_OF_FORMAT, exprText));
    }

}
