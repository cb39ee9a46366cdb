// Stand-in for CDT's CMemoryBlockExtension: a memory block from a base address, of a given length
// in addressable units when one is known.
package org.eclipse.cdt.debug.internal.core.model;

import java.math.BigInteger;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

public class CMemoryBlockExtension implements IMemoryBlockExtension {
	private final CDebugTarget fDebugTarget;
	private final BigInteger fBaseAddress;
	private final int fLength;

	/**
	 * The label and expression are dropped here and the length is zero, so the end address comes
	 * out null.
	 */
	public CMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, String expression) {
		this(target, label, baseAddress, 0);
	}

	public CMemoryBlockExtension(CDebugTarget target, String label, BigInteger baseAddress, int lengthInMAUs) {
		fDebugTarget = target;
		fBaseAddress = baseAddress;
		fLength = lengthInMAUs;
	}

	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public BigInteger getBigBaseAddress() throws DebugException {
		return fBaseAddress;
	}

	public BigInteger getMemoryBlockStartAddress() throws DebugException {
		return fBaseAddress;
	}

	public BigInteger getMemoryBlockEndAddress() throws DebugException {
		return fLength > 0 ? fBaseAddress.add(BigInteger.valueOf(fLength - 1)) : null;
	}
}
