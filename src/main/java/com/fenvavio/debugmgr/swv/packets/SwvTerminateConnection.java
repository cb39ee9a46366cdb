/*
 * Packet of the TerminateConnection type that carries a one-byte payload preset to
 * STOP_COLLECTING. It formats nothing and ignores any reply payload.
 */
package com.fenvavio.debugmgr.swv.packets;

import com.fenvavio.debugmgr.swv.SwvPacket;

public class SwvTerminateConnection extends SwvPacket {

	private static final int	LENGTH	= 1;
	/**
	 * Stop command - target can discontinue sending packets.
	 */
	public static final byte STOP_COLLECTING = 0;
	
	/**
	 * Continue command - keep sending packets.
	 */
	public static final byte CONTINUE_COLLECTING = 1;

	public SwvTerminateConnection() {
		super(TerminateConnection);

		// getPayload(LENGTH) supplies the one-byte array that the command is written into.
		// CONTINUE_COLLECTING is the other value defined for that byte.
		byte barray[] = getPayload(LENGTH);
		barray[0] = STOP_COLLECTING;
	}

	@Override
	protected void formatPayload(StringBuilder buff, byte[] bytes, int iIndex, int len) {

	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] bytes, int startIdx, int len) {
		return 0;
	}
}
