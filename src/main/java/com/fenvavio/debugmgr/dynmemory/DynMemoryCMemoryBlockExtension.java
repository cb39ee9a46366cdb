/*
 * Memory block whose end address is looked up from the debug target at construction, through an
 * ICRTMemoryBlockExtensionAddition adapter.
 */
package com.fenvavio.debugmgr.dynmemory;

import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;
import org.eclipse.debug.core.model.IDebugTarget;

public class DynMemoryCMemoryBlockExtension extends CMemoryBlockExtension {

	/**
	 * Null when the debug target offers no such adapter.
	 */
	BigInteger fEndAddress;

	public DynMemoryCMemoryBlockExtension(CDebugTarget target, BigInteger baseAddress, String expression) {
		// The expression-based block is created with a null label.
		super(target, null, baseAddress, expression);
		fEndAddress = findEndOfMemoryBlock(baseAddress);
	}

	public DynMemoryCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, int lengthInMAUs) {
		super(target, label, baseAddress, lengthInMAUs);
		fEndAddress = findEndOfMemoryBlock(baseAddress);
	}

	/**
	 * Returns the adapter's answer for startAddress, or null if getAdapter returns anything that
	 * is not an ICRTMemoryBlockExtensionAddition.
	 */
	private BigInteger findEndOfMemoryBlock(BigInteger startAddress) {

		BigInteger endAddress = null;

		IDebugTarget debugTarget = getDebugTarget();

		Object addition = debugTarget.getAdapter(ICRTMemoryBlockExtensionAddition.class);
		if (addition instanceof ICRTMemoryBlockExtensionAddition) {
			endAddress = ((ICRTMemoryBlockExtensionAddition)addition).findEndOfMemoryBlock(startAddress);
		}

		return endAddress;
	}
}
