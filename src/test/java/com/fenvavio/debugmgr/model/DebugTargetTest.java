/*
 * Creates CRTCDebugTarget objects on empty launches and checks their startup contributions and
 * memory blocks. The ExampleStartup contribution declared for the test host is run for each new
 * target and puts its memory map on that target. It is disposed when that target terminates.
 * Memory blocks requested through the target's retrieval extension end where the contribution's
 * region ends, and getAdapter returns whatever is stored under a key with put.
 */
package com.fenvavio.debugmgr.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvavio.debugmgr.memory.CRTCMemoryBlockExtension;
import com.fenvavio.debugmgr.memory.CRTCMemoryBlockRetrievalExtension;
import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;

import java.math.BigInteger;

import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.ITerminate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.EclipseHost;
import host.ExampleStartup;

/** The debug target with its startup contributions, and its memory blocks. */
class DebugTargetTest {

	@BeforeAll
	static void start() throws Exception {
		EclipseHost.startPlugin();
	}

	/**
	 * Creating a target runs the startup contributions, so each target gets its own
	 * ExampleStartup.
	 */
	private static CRTCDebugTarget newTarget(Launch launch) throws Exception {
		return (CRTCDebugTarget) CRTCDIDebugModel.newDebugTarget(launch, null, null, "test", null, null, true, false, null, false);
	}

	@Test
	void targetRunsItsContributionsAndGivesMemoryBlocksThatEndWithTheirRegion() throws Exception {
		Launch launch = new Launch(null);
		CRTCDebugTarget target = newTarget(launch);
		assertSame(target, launch.getDebugTarget());
		// The contribution is reached through the adapter key it stored itself under during
		// startup.
		ExampleStartup startup = (ExampleStartup) target.getAdapter(ICRTMemoryBlockExtensionAddition.class);
		assertSame(launch, startup.getLaunch());

		IMemoryBlockRetrievalExtension retrieval = (IMemoryBlockRetrievalExtension) target.getAdapter(IMemoryBlockRetrieval.class);
		// 0x10000100 lies in the RAM region 0x10000000 to 0x10007fff, so the block ends at
		// 0x10007fff. 0x30000000 lies in no region, so its block has no end.
		IMemoryBlockExtension inRam = retrieval.getExtendedMemoryBlock("0x10000100", target);
		assertInstanceOf(CRTCMemoryBlockExtension.class, inRam);
		assertEquals(BigInteger.valueOf(0x10000100), inRam.getMemoryBlockStartAddress());
		assertEquals(BigInteger.valueOf(0x10007fff), inRam.getMemoryBlockEndAddress());
		assertNull(retrieval.getExtendedMemoryBlock("0x30000000", target).getMemoryBlockEndAddress());

		boolean[] handled = new boolean[1];
		// With a handler set, terminate goes to it. The target still reports itself terminated and
		// disposes its contribution.
		target.setTerminateHandler(new ITerminate() {
			public boolean canTerminate() {
				return true;
			}

			public boolean isTerminated() {
				return handled[0];
			}

			public void terminate() {
				handled[0] = true;
			}
		});
		target.terminate();
		assertTrue(handled[0] && target.isTerminated() && startup.isDisposed());
	}

	@Test
	void cleanupDisposesOnlyThisLaunchsContributions() throws Exception {
		// Each launch gets its own contribution, and terminating the first target must dispose
		// only the first one. The second stays live until its own target ends.
		CRTCDebugTarget first = newTarget(new Launch(null));
		CRTCDebugTarget second = newTarget(new Launch(null));
		ExampleStartup firstStartup = (ExampleStartup) first.getAdapter(ICRTMemoryBlockExtensionAddition.class);
		ExampleStartup secondStartup = (ExampleStartup) second.getAdapter(ICRTMemoryBlockExtensionAddition.class);
		first.terminate();
		assertTrue(firstStartup.isDisposed());
		assertFalse(secondStartup.isDisposed());
		second.terminate();
		assertTrue(secondStartup.isDisposed());
	}

	@Test
	void adaptersGiveTheMemoryMapTheRetrievalOrWhatTheTargetIs() throws Exception {
		CRTCDebugTarget target = newTarget(new Launch(null));
		// Both retrieval interfaces must give the same CRTCMemoryBlockRetrievalExtension instance.
		// CDebugTarget gives the target itself, and an unrelated type gives null.
		assertInstanceOf(CRTCMemoryBlockRetrievalExtension.class, target.getAdapter(IMemoryBlockRetrieval.class));
		assertSame(target.getAdapter(IMemoryBlockRetrieval.class), target.getAdapter(IMemoryBlockRetrievalExtension.class));
		assertSame(target, target.getAdapter(CDebugTarget.class));
		assertNull(target.getAdapter(String.class));
		// put replaces the contribution stored at startup, and getAdapter returns the new value
		// without checking its type.
		target.put(ICRTMemoryBlockExtensionAddition.class, "map");
		assertEquals("map", target.getAdapter(ICRTMemoryBlockExtensionAddition.class));
		target.terminate();
	}
}
