/*
 * Extra memory-block queries: the end address of a block given its start, and peripheral address
 * checks.
 */
package com.fenvavio.debugmgr.memory;

import java.math.BigInteger;

public interface ICRTMemoryBlockExtensionAddition {
	public BigInteger findEndOfMemoryBlock(BigInteger startAddress);
	boolean isPeripheralAddress(BigInteger peripheralAddress);
}
