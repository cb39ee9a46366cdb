/*
 * Packet of the InitializationRequest type whose reply carries two fixed-width text fields, init
 * and baud, which it then prints; the constructor sets formatRadix to 10.
 */
package com.fenvavio.debugmgr.swv.packets;

import com.fenvavio.debugmgr.swv.SwvPacket;

public class SwvInitializationRequest extends SwvPacket {
	
	String	init;
	String	baud;
	

	public SwvInitializationRequest() {
		super(InitializationRequest);
		formatRadix = 10;
	}

	@Override
	protected void formatPayload(StringBuilder buff, byte[] bytes, int iIndex, int len) {		
		formatString(buff, "init", init);
		formatString(buff, "baud", baud);
	}

	@Override
	protected int handleReplyPayload(boolean nak, byte[] bytes, int startIdx, int len) {
		int	idx = 0;
		// The reply is read as fixed-width fields with the platform default charset: bytes 0-10
		// become init and bytes 11-15 become baud.
		init = new String(bytes, startIdx+idx, 11);
		idx += 11;
		baud = new String(bytes, startIdx+idx, 5);

		return 0;
	}
}
