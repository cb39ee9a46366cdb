package com.fenvavio.debugmgr.dynmemory;

import org.eclipse.cdt.debug.internal.core.CMemoryBlockRetrievalExtension;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;

public class DynMemoryCMemoryBlockRetrievalExtension extends CMemoryBlockRetrievalExtension {

	public DynMemoryCMemoryBlockRetrievalExtension(CDebugTarget target) {
		super(target);
	}
}
