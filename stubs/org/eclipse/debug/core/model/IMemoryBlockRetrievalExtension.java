// Stand-in for the Eclipse debug platform's IMemoryBlockRetrievalExtension: what the Memory view asks for a block.
package org.eclipse.debug.core.model;

import org.eclipse.debug.core.DebugException;

public interface IMemoryBlockRetrievalExtension extends IMemoryBlockRetrieval {
	IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException;
}
