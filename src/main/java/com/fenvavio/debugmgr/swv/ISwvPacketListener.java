/*
 * Listener contract for observing SwvPacket objects, each call tagged with an int type and
 * declaring two type constants.
 */
package com.fenvavio.debugmgr.swv;

public interface ISwvPacketListener {
	public static final int BEFORE_POST = 0;
	public static final int REPLY_RECEIVED = 1;
	public void snoopPacket(int type, SwvPacket packet);
}
