// Stand-in for CDT's CMemoryBlockRetrievalExtension: gives the Memory view a block at the address
// an expression evaluates to (here a number, decimal or 0x hexadecimal).
package org.eclipse.cdt.debug.internal.core;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;

/**
 * Only numeric literals become memory blocks, and the context argument is ignored, whereas CDT
 * evaluates the expression in the stack frame that context gives.
 */
public class CMemoryBlockRetrievalExtension implements IMemoryBlockRetrievalExtension {
	private final CDebugTarget fDebugTarget;

	public CMemoryBlockRetrievalExtension(CDebugTarget debugTarget) {
		fDebugTarget = debugTarget;
	}

	public CDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		try {
			String text = expression.trim().toLowerCase();
			BigInteger address = text.startsWith("0x") ? new BigInteger(text.substring(2), 16) : new BigInteger(text); //$NON-NLS-1$
			return new CMemoryBlockExtension(fDebugTarget, expression, address, expression);
		} catch (NumberFormatException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.core", "Cannot evaluate " + expression, e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
