/*
 * Memory block that only forwards to CMemoryBlockExtension's constructors, giving three ways to
 * build a block on a CDT debug target.
 */
package com.fenvavio.debugmgr.memory;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.internal.core.model.CMemoryBlockExtension;

/**
 * CMemoryBlockExtension with the constructors the memory blocks need
 */
public class MyCMemoryBlockExtension extends CMemoryBlockExtension {

	public MyCMemoryBlockExtension(CDebugTarget target, BigInteger baseAddress, String expression) {
		// The second argument is null here; the other two constructors put the label in that
		// place.
		super(target, null, baseAddress, expression);
	}

	public MyCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress) {
		// The label fills both string places, so the block's expression is its label.
		super(target, label, baseAddress, label);
	}

	public MyCMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, int lengthInMAUs) {
		super(target, label, baseAddress, lengthInMAUs);
	}
}
