/*
 * Resolves a memory expression the way the inherited CDT retrieval does, then returns a
 * CRTCMemoryBlockExtension built on the resolved block's base address and the same expression.
 */
package com.fenvavio.debugmgr.memory;

import org.eclipse.cdt.debug.internal.core.CMemoryBlockRetrievalExtension;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

public class CRTCMemoryBlockRetrievalExtension extends CMemoryBlockRetrievalExtension {

	public CRTCMemoryBlockRetrievalExtension(CDebugTarget target) {
		super(target);
	}

	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		// Only the resolved base address is kept; the cast throws ClassCastException if the
		// inherited retrieval returns another kind of block.
		CMemoryBlockExtension block = (CMemoryBlockExtension) super.getExtendedMemoryBlock(expression, context);
		return new CRTCMemoryBlockExtension(getDebugTarget(), block.getBigBaseAddress(), expression);
	}
}
