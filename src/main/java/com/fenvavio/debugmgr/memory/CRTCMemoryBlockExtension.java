/*
 * Memory block that reports its start as the base address and its end as an address fixed at
 * construction. Three constructors ask the debug target's ICRTMemoryBlockExtensionAddition adapter
 * for the end, while one takes it from the caller.
 */
package com.fenvavio.debugmgr.memory;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;

public class CRTCMemoryBlockExtension extends MyCMemoryBlockExtension {

	BigInteger fEndAddress;

	public CRTCMemoryBlockExtension(CDebugTarget target, BigInteger baseAddress, String expression) {
		super(target, baseAddress, expression);
		fEndAddress = findEndOfMemoryBlock(baseAddress);
	}

	public CRTCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress) {
		super(target, label, baseAddress);
		fEndAddress = findEndOfMemoryBlock(baseAddress);
	}
	
	/**
	 * The given endAddress is stored as is, without asking the adapter.
	 */
	public CRTCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, BigInteger endAddress) {
		super(target, label, baseAddress);
		fEndAddress = endAddress;
	}

	public CRTCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, int lengthInMAUs) {
		super(target, label, baseAddress, lengthInMAUs);
		fEndAddress = findEndOfMemoryBlock(baseAddress);
	}

	/**
	 * Null when the target has no such adapter, in which case getMemoryBlockEndAddress returns
	 * null.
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
	
	@Override
	public BigInteger getMemoryBlockEndAddress() throws DebugException {
		// Returns the value stored at construction; it is not looked up again.
		return fEndAddress;
	}

	@Override
	public BigInteger getMemoryBlockStartAddress() throws DebugException {
		return getBigBaseAddress();
	}
}
