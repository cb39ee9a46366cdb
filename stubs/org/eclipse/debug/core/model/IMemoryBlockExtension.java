// Stand-in for the Eclipse debug platform's IMemoryBlockExtension: a block of target memory.
package org.eclipse.debug.core.model;

import java.math.BigInteger;

import org.eclipse.debug.core.DebugException;

public interface IMemoryBlockExtension {
	BigInteger getBigBaseAddress() throws DebugException;

	BigInteger getMemoryBlockStartAddress() throws DebugException;

	BigInteger getMemoryBlockEndAddress() throws DebugException;
}
