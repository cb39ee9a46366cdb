/*
 * Manages request and reply packets for one launch over a SwvPacketServer. The constructor builds
 * a SwvPacketManager, which opens the server on a port derived from the stub-server base port, and
 * records the manager in a static list that getDefault searches by launch. postPacket gives a
 * packet a sequence number from 0 to 127, stores it in a slot table, sends its bytes and blocks
 * until bufferReceived matches a reply with that sequence and calls notifyCompleted, or until 5
 * seconds pass. Registered ISwvPacketListeners see each packet before it is sent and after the
 * wait ends. kill() stops the server and drops the instance from the list.
 */
package com.fenvavio.debugmgr.swv;

import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugmgr.Activator;
import com.fenvavio.debugmgr.server.IStubServerListener;
import com.fenvavio.debugmgr.server.StubServer;
import com.fenvavio.debugmgr.server.StubServerException;
import com.fenvavio.debugmgr.swv.packets.SwvInitializationRequest;
import com.fenvavio.debugmgr.swv.packets.SwvTerminateConnection;
import com.fenvavio.debugmgr.swv.test.SwvClientTest;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;

public class SwvManager {
	
	/**
	 * Matches incoming replies to posted packets by the sequence byte in each packet header, using
	 * packetList as a table indexed by sequence.
	 */
	class SwvPacketManager implements IStubServerListener {

		private static final int PACKET_TIMEOUT = 5000;  // msec, 5 seconds
		private static final int MAX_SEQUENCE = 0x80;
		
		public class SwvPacketSequencer {

			private int sequence = 0;
			
			/**
			 * Wraps to zero: after returning 127 the counter holds 128, so the next call resets it
			 * and returns 0.
			 */
			public synchronized int next() {
				if (this.sequence >= MAX_SEQUENCE) {
					this.sequence = 0;
				}
				return this.sequence++;
			}
		}
		
		protected SwvPacketSequencer sequencer;
		protected SwvPacketServer server = null;
		private SwvPacket[] packetList = null;
		
		public SwvPacketManager() throws SwvException {
			super();
			this.sequencer = new SwvPacketSequencer();
			try {
				// ANY_PORT is left unchanged because an offset would turn zero into a negative
				// port; any other base is shifted, so 3000 becomes 2998.
				int port = CRTDebugUtils.getStubServerPort();
				if (port != StubServer.ANY_PORT) {
					port += StubServer.SERVER_SWV_PORT_MOD;
				}
				// The slot table exists before the listener is registered, so bufferReceived
				// always finds it allocated.
				this.packetList = new SwvPacket[MAX_SEQUENCE];
				this.server = new SwvPacketServer(port);
				this.server.run();
				this.server.addListener(this);
				Activator.getDefault().trace("SwvPacketManager: started");
			} catch (StubServerException e) {
				throw new SwvException(e.getMessage());
			}
		}
		
		/**
		 * Walks the buffer packet by packet: a matched reply advances by the length processReply
		 * returns, an unmatched one by header plus payload length, and a byte with the top bit set
		 * by one. A length of zero or less aborts, since the offset would not advance. Unmatched
		 * replies do not stop parsing; only the last one's message is thrown after the whole
		 * buffer is consumed.
		 */
		@Override
		public void bufferReceived(byte[] buffer, int bufferLength)
				throws SwvException {

			String error = null;
			
			try {
				
				SwvPacket replyPacket;
				int replyPacketLength;
				byte command;
				int sequence; 
				
				for (int curPos = 0; curPos < bufferLength;) {
					replyPacketLength = 0;
					command = SwvPacket.getCommandFromPacket(buffer, curPos);
					// replies carry a command with the top bit clear
					if ((command & 0x7f) == command) {
						
						// Masking yields 0 to 255, so the range test below only has to reject 128
						// to 255.
						sequence = SwvPacket.getSequenceFromPacket(buffer, curPos) & 0xff;
						replyPacket = null;
						if (sequence >= 0 && sequence < MAX_SEQUENCE) {
							replyPacket = this.packetList[sequence];
						}
							
						if (replyPacket != null) {
							replyPacketLength = replyPacket.processReply(buffer, curPos);
							replyPacket.notifyCompleted();
							// Freeing the slot makes a second reply with the same sequence count
							// as unmatched.
							this.packetList[sequence] = null;
						}
						else {
							error = String.format(Messages.getString("SwvManager.0"), command, sequence); //$NON-NLS-1$
							replyPacketLength = SwvPacket.HeaderLength + SwvPacket.getLengthFromPacket(buffer, curPos);
						}
					}
					else {
						replyPacketLength = 1;
					}
					if (replyPacketLength <= 0) {
						throw new SwvException(String.format("invalid packet length %d at offset %d", replyPacketLength, curPos)); //$NON-NLS-1$
					}
					curPos += replyPacketLength;
				}
			} catch (Exception e) {
				Activator.getDefault().trace(e);
				throw new SwvException("bufferReceived:" + e.getMessage()); //$NON-NLS-1$
			}
			if (error != null) {
				throw new SwvException("bufferReceived:" + error); //$NON-NLS-1$
			}
		}
		
		public int getServerPort() {
			return this.server.getPort();
		}

		public void kill() {
			this.server.kill();
			// After this, postPacket throws on its null-server check.
			this.server = null;
		}

		/**
		 * Being synchronized, and waiting inside, lets only one packet per manager be in flight at
		 * a time. The completed flag is only traced; the caller gets packet.isError().
		 */
		synchronized boolean postPacket(SwvPacket packet) throws SwvException {
			
			int sequence = this.sequencer.next();
			packet.setSequence((byte) sequence);
			// The slot is filled before sending, so even an immediate reply finds its packet.
			this.packetList[sequence] = packet;
			boolean completed = false;
			byte[] bytes;
			
			try {
				bytes = packet.toBytes();
				if (SwvManager.isTracing) {
					Reporter.trace(SwvManager.tracingID, "\nPosting:" + packet.formatPostPacket(bytes)); //$NON-NLS-1$
				}
				if (this.server == null) {
					throw new SwvException(Messages.getString("SwvManager.1")); //$NON-NLS-1$
				}
				notifySnoopPacket(ISwvPacketListener.BEFORE_POST, packet);
				this.server.post(bytes);
				completed = waitForReply(packet); 
				if (SwvManager.isTracing) {
					Reporter.trace(SwvManager.tracingID, "completed:" + completed); //$NON-NLS-1$
				}
			} catch (SwvException e) {
				throw new SwvException("postPacket:" + e.getMessage()); //$NON-NLS-1$
			}
			// Listeners also get REPLY_RECEIVED after a timeout, because waitForReply records the
			// error on the packet instead of throwing.
			notifySnoopPacket(ISwvPacketListener.REPLY_RECEIVED, packet);
			return packet.isError();
		}

		/**
		 * Waits on the packet's monitor and re-checks completion after every wake-up, measuring
		 * from the start so early wake-ups cannot stretch the limit: woken at 3000 ms it waits
		 * again, and past 5000 ms it records the timeout on the packet and stops. An interrupt
		 * restores the flag and records the elapsed time.
		 */
		private boolean waitForReply(SwvPacket packet) {
			
			long startTime = System.currentTimeMillis();
			long currentTime = startTime;
			
			synchronized(packet) {
				while(!packet.completed()) {
					try {
						packet.wait(PACKET_TIMEOUT);
						currentTime = System.currentTimeMillis();
						if ((currentTime - startTime) > PACKET_TIMEOUT) {
							throw new SwvException(String.format(Messages.getString("SwvManager.2"), PACKET_TIMEOUT)); //$NON-NLS-1$
						}
					} catch (InterruptedException e) {
						Activator.getDefault().trace("WaitForReply:interrupted"); //$NON-NLS-1$
						Thread.currentThread().interrupt();
						packet.setError(String.format(Messages.getString("SwvManager.2"), System.currentTimeMillis() - startTime)); //$NON-NLS-1$
						break;
					} catch (SwvException e) {
						packet.setError(e.getMessage());
						break;
					}
				}
			}
			return packet.completed();
		}
	}

	/**
	 * Mirrors ServerNotifier: the snoop type, packet and current listener sit in fields because
	 * SafeRunner.run takes only the runnable.
	 */
	class SwvPacketNotifier implements ISafeRunnable {

		private ISwvPacketListener fListener;
		private int type;
		private SwvPacket packet;
		
		public void handleException(Throwable exception) {
			DebugPlugin.log(exception);
		}

		public void notifySnoop(int type, SwvPacket packet) {
			
			this.type = type;
			this.packet = packet;
			Object[] copiedListeners = listenerList.getListeners();
			for (int i = 0; i < copiedListeners.length; i++) {
				fListener = (ISwvPacketListener) copiedListeners[i];
				SafeRunner.run(this);
			}
			fListener = null;
			this.type = 0;
			this.packet = null;
		}

		public void run() throws Exception {
			fListener.snoopPacket(type, packet);
		}
		
	}

	private static final String tracingID = Activator.getDefault().getPluginID() + ".swv"; //$NON-NLS-1$
	/**
	 * Decided once, when the class loads.
	 */
	public static final boolean isTracing = Reporter.isTracing(tracingID);
	
	/**
	 * Created on first add; the list is shared by all launches and is not synchronized.
	 */
	private static ArrayList<SwvManager> instanceList = null;
	private static void addInstance(SwvManager swvManager) {
		if (instanceList == null) {
			instanceList = new ArrayList<SwvManager>();
		}
		instanceList.add(swvManager);
	}

	/**
	 * Returns the first manager whose launch equals the argument; a null launch returns the first
	 * manager in the list. Returns null if none is registered.
	 */
	public static SwvManager getDefault(ILaunch launch) {
		SwvManager swvManager;
		if (instanceList != null) {
			for(Iterator<SwvManager> iterator = instanceList.iterator(); iterator.hasNext();) {
				swvManager = iterator.next();
				if (swvManager.getLaunch().equals(launch)) {
					return swvManager;
				}
				else if (launch == null) {
					return swvManager;
				}
			}
		}
		return null;
	}

	private static void removeInstance(SwvManager swvManager) {
		if (instanceList != null) {
			instanceList.remove(swvManager);
		}
		
	}


	private ILaunch launch;
	private SwvPacketManager packetManager = null;
	private boolean swvInitialized = false;
	protected ListenerList listenerList = new ListenerList();
	
	/**
	 * The packet manager starts its server before the instance is recorded, so a failed start
	 * throws before addInstance and the list never holds it.
	 */
	public SwvManager(ILaunch launch, boolean testMode) throws SwvException {

		super();
		Activator.getDefault().trace("SwvManager: started");
		this.launch = launch;
		this.packetManager = new SwvPacketManager();
		addInstance(this);
		if (testMode) {
			SwvClientTest client = new SwvClientTest(this.getPort()); 
			client.run();
		}
	}

	public synchronized void addListener(ISwvPacketListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Only sends the terminate packet; the server keeps running and the instance stays listed
	 * until kill().
	 */
	public void dispose() {
		terminate();
	}
	
	public ILaunch getLaunch() {
		return this.launch;
	}

	protected SwvPacketNotifier getNotifier() {
		return new SwvPacketNotifier();
	}

	public int getPort() {
		return this.packetManager.getServerPort();
	}
	
	/**
	 * swvInitialized becomes true only if posting succeeds; a failure is reported rather than
	 * thrown.
	 */
	public void initialize() {
		
		try {
			new SwvInitializationRequest().post();
			this.swvInitialized = true;
			Activator.getDefault().trace(getClass().getSimpleName() + ":swvInitialize");
		} catch (SwvException e) {
			Activator.getDefault().reportException(e);
		}
	}
	
	public boolean isInitialized() {
		return this.swvInitialized;
	}

	/**
	 * After this, postPacket returns false without sending and supportsSwv reports false.
	 */
	public void kill() {
		Activator.getDefault().trace("SwvManager:killed");
		this.packetManager.kill();
		this.packetManager = null;
		removeInstance(this);
	}

	protected void notifySnoopPacket(int type, SwvPacket packet) {
		getNotifier().notifySnoop(type, packet);
	}

	/** 
	 * 	post the packet to the SWV server 
	 * 
	 * @param packet The subclassed SwvPacket pending transfer to the SWV in the hardware 
	 * @return true if the packet reports an error after the reply, false otherwise or when there is no packet manager
	 * @throws SwvException
	 */
	public boolean postPacket(SwvPacket packet) throws SwvException {
		if (this.packetManager != null) {
			return this.packetManager.postPacket(packet);
		}
		else {
			return false;
		}
	}

	public synchronized void removeListener(ISwvPacketListener listener) {
		listenerList.remove(listener);
	}
	
	public boolean supportsSwv() {
		if (this.packetManager != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clears swvInitialized only when the terminate packet posts without an exception.
	 */
	public void terminate() {
		
		try {
			new SwvTerminateConnection().post();
			this.swvInitialized = false;
		} catch (SwvException e) {
			Activator.getDefault().reportException(e);
		}
	}
}
