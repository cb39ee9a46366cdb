// Stand-in for a board plug-in's debug startup contribution (declared in stubs/host/plugin.xml): when a debug
// target starts, it puts the example board's memory map on the target as its ICRTMemoryBlockExtensionAddition.
package host;

import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;
import com.fenvavio.debugmgr.mi.ICRTDebugStartup;
import com.fenvavio.debugmgr.model.CRTCDebugTarget;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public class ExampleStartup implements ICRTDebugStartup, ICRTMemoryBlockExtensionAddition {
	/** The example board's memory: Flash, RAM, peripherals (start, end). */
	private static final long[][] MEMORY_MAP = { { 0x00000000L, 0x0007ffffL }, { 0x10000000L, 0x10007fffL }, { 0x40000000L, 0x5fffffffL } };
	private static final int PERIPHERALS = 2;

	/** Every contribution made, in order. */
	public static final List<ExampleStartup> startups = new CopyOnWriteArrayList<ExampleStartup>();

	private ILaunch launch;
	private volatile boolean disposed;

	public void debugStartup(ILaunch launch, IDebugTarget debugTarget) {
		this.launch = launch;
		((CRTCDebugTarget) debugTarget).put(ICRTMemoryBlockExtensionAddition.class, this);
		startups.add(this);
		System.out.println("[example] startup for " + debugTarget); //$NON-NLS-1$
	}

	public void dispose() {
		disposed = true;
		System.out.println("[example] startup disposed"); //$NON-NLS-1$
	}

	public boolean isDisposed() {
		return disposed;
	}

	public ILaunch getLaunch() {
		return launch;
	}

	public BigInteger findEndOfMemoryBlock(BigInteger startAddress) {
		int region = findRegion(startAddress);
		return region < 0 ? null : BigInteger.valueOf(MEMORY_MAP[region][1]);
	}

	public boolean isPeripheralAddress(BigInteger peripheralAddress) {
		return findRegion(peripheralAddress) == PERIPHERALS;
	}

	private static int findRegion(BigInteger address) {
		for (int i = 0; i < MEMORY_MAP.length; i++) {
			if (address.longValue() >= MEMORY_MAP[i][0] && address.longValue() <= MEMORY_MAP[i][1]) {
				return i;
			}
		}
		return -1;
	}
}
