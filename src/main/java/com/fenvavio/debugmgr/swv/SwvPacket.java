/*
 * Defines the base for packets sent to and received from the SWV server, turning them into and out
 * of framed bytes and formatting them for trace output. Each frame is a 4-byte header (command,
 * sequence, 16-bit little-endian payload length) followed by the payload. A caller fills the
 * buffer from getPayload, then post hands the packet to SwvManager.postPacket. Replies go through
 * processReply, which copies the payload, calls the subclass's handleReplyPayload and, on a NAK,
 * stores error text that isError and getError expose. notifyCompleted sets the completed flag and
 * wakes threads waiting on the packet's monitor.
 */
package com.fenvavio.debugmgr.swv;

import com.fenvavio.debugmgr.Activator;
import com.fenvavio.utils.general.Reporter;

public abstract class SwvPacket
{
	private static final String	EMPTY_STRING		= "";						//$NON-NLS-1$
	private static final String	SWV_ERROR			= "SWV Error: ";			//$NON-NLS-1$

	// commands
	public static final byte	NAK					= (byte) 0;
	public static final byte	InitializationRequest = (byte) 1;
	public static final byte	InitializationReply = (byte) 1;
	public static final byte	RequestStatus		= (byte) 2;
	public static final byte	RequestBaudRateAndConnect = (byte) 3;
	public static final byte	ListPCSampleRates	= (byte) 4;
	public static final byte	RequestBadPacketCount = (byte) 5;
	public static final byte	LoadELFSymbols		= (byte) 8;
	public static final byte	ResetSWVStatistics	= (byte) 9;
	public static final byte	ResetProfile		= (byte) 10;
	public static final byte	ResetIntStatistics	= (byte) 11;
	public static final byte	ResetIntTraceLog	= (byte) 12;
	public static final byte	ResetHostStringLog	= (byte) 13;
	public static final byte	ResetEventLog		= (byte) 14;
	public static final byte	TerminateConnection	= (byte) 15;
	public static final byte	ConfigurePCSample	= (byte) 17;
	public static final byte	ConfigureIntSample	= (byte) 18;
	public static final byte	ConfigureTS			= (byte) 19;
	public static final byte	ConfigureWatchpointForTrace = (byte) 20;
	public static final byte	ConfigureTriggers	= (byte) 21;
	public static final byte	PassiveExpect		= (byte) 23;
	public static final byte	ConfigureProfile	= (byte) 24;
	public static final byte	ConfigureIntStatistics = (byte) 25;
	public static final byte	ConfigureIntTrace	= (byte) 26;
	public static final byte	ConfigureHostStringsTrace = (byte) 27;
	public static final byte	ConfigureRTOS		= (byte) 28;
	public static final byte	LoadHostStringsXML	= (byte) 29;
	public static final byte	ConfigureWatchTrace	= (byte) 30;
	public static final byte	RequestCollectionInfo = (byte) 33;
	public static final byte	RequestProfile		= (byte) 34;
	public static final byte	RequestIntStatistics = (byte) 35;
	public static final byte	RequestIntTraceLog	= (byte) 36;
	public static final byte	RequestHostStrings	= (byte) 37;
	public static final byte	RequestRTOSTrace	= (byte) 38;
	public static final byte	RequestWatchpointTraceLog = (byte) 39;
	public static final byte	FindSymbolsByAddress = (byte) 44;
	public static final byte	FindSymbolsByName	= (byte) 45;
	public static final byte	ReadMemory			= (byte) 49;
	public static final byte	WriteMemory			= (byte) 50;
	
	// status flags
	public static final byte	StatusMask			= (byte) 0x7f;
	public static final byte	StatusNewDataAvailable = (byte) 0x01;
	public static final byte	StatusBufferOverrun	= (byte) 0x02;
	public static final byte	StatusLostData		= (byte) 0x04;
	public static final byte	StatusTraceQuiet	= (byte) 0x08;
	
	public static final int InternalStatusOk	= 0;
	public static final int STATUS_OK			= 0;
	public static final int STATUS_LOST_PACKETS	= 1;
	public static final int STATUS_LICENSE_DISCARDED_PACKETS = 2;

	public static final byte	FnDisable		= (byte) 0;
	public static final byte	FnEnable		= (byte) 1;
	public static final byte	FnInfoRequest	= (byte) 2;
	public static final byte	FnRestart		= (byte) 4;

	public static final byte	FnReturnProfilesCount	= (byte) 0;
	public static final byte	FnReturnLast	= (byte) 1;
	public static final byte	FnReturnAll		= (byte) 2;

	public static final int		ConfigureCollectOnDemand			= 0;
	
	
	/**
	 * Reads eight bytes at offset through bytes2longBE and reinterprets the bits as an IEEE
	 * double. A negative result is traced along with its raw bytes in hex. If the read itself
	 * throws (for example, fewer than 8 bytes remain), the exception is reported and 0.0 is
	 * returned.
	 */
	public static double bytes2double(byte[] packet, int offset) {
		double dVal;
		dVal = 0.0;
		try {
			dVal = java.lang.Double.longBitsToDouble(bytes2longBE(packet, offset));
			if (dVal < 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 8; i++) {
					sb.append(Integer.toString(packet[offset + i] & 0xff, 16));
					sb.append(",");	//$NON-NLS-1$
				} 
				Activator.getDefault().trace(String.format("bytes2double is -ve: bytes= %s value=%f", sb.toString(), dVal)); //$NON-NLS-1$
			} 
		} catch (Exception ex) {
			Activator.getDefault().reportException(ex);
		} 
		return dVal;
	} 

	/**
	 * Little-endian: the byte at offset is the lowest, so bytes 01,02,00,00 give 0x0201 = 513.
	 * Masking each byte with 0xFF stops sign extension from overwriting the higher bytes.
	 */
	public static int bytes2int(byte[] packet, int offset) {
		return (((packet[offset+3] & 0xFF) << 24) | ((packet[offset+2] & 0xFF) << 16) | ((packet[offset+1] & 0xFF) << 8) | (packet[offset] & 0xFF));
	}
	/**
	 * Puts the byte at offset in the least significant position, the same order double2bytes
	 * writes. Each byte is widened to long before masking and shifting, so shifts of 32 and more
	 * keep their bits.
	 */
	public static long bytes2longBE(byte[] packet, int offset) {
		return ((((long)packet[offset+7] & 0xFF) << 56) | 
				(((long)packet[offset+6] & 0xFF) << 48) |
				(((long)packet[offset+5] & 0xFF) << 40) |
				(((long)packet[offset+4] & 0xFF) << 32) |
				(((long)packet[offset+3] & 0xFF) << 24) | 
				(((long)packet[offset+2] & 0xFF) << 16) | 
				(((long)packet[offset+1] & 0xFF) << 8) | 
				(((long)packet[offset] & 0xFF)));
	}
	public static short bytes2short(byte[] packet, int offset)
	{
	    int	low;
	    int hi;

	    // Bytes are little-endian
	    low = packet[offset] & 0xFF;
	    hi = packet[offset + 1] & 0xFF;
		// For example, low 0x34 and hi 0x12 give 0x1234. A hi byte of 0x80 or more yields a
		// negative short, so callers that need the unsigned value mask it with 0xFFFF.
		return (short) (hi << 8 | low);
	}

	public static String bytes2String(byte[] packet, int offset) {
		int endIx = 0;
		
		// Stops at the first zero byte or at the array end, so an unterminated string takes the
		// rest of the packet.
		for (endIx = offset; endIx < packet.length && packet[endIx] != 0; endIx++) {
		}
		
		String s = EMPTY_STRING;
		
		// Decodes with the platform default charset. An offset past the array end makes this
		// constructor throw, and the method then returns the empty string.
		try {
			s = new String(packet, offset, endIx - offset);
		} catch (Exception e) {
			s = EMPTY_STRING;
		}
		
		return s;
	}

	/**
	 * Writes the IEEE bits of num lowest byte first, the inverse of bytes2double. It returns 8 so
	 * callers can advance their write index.
	 */
	public static int double2bytes(double num, byte[] bytes, int offset) {
		long	lnum;
	    
		lnum = Double.doubleToLongBits(num);
		for (int i = 0; i < 8; i++) {

			// Copy 8 bits out
			bytes[offset++] = (byte) (lnum & 0xFF);
			// Shift for next
			lnum >>= 8;
		}

		return 8;
	}

	/**
	 * Returns 0 for a null buffer or an index past the end instead of throwing, so formatting a
	 * short packet prints zeros.
	 */
	protected static byte getByteFromBuffer(byte[] buffer, int index)
	{
	    if (buffer != null && buffer.length> index)
	    {
	        return buffer[index];
	    }
	    
	    else
	    {
	        return 0; // too little
	    }
	} 

	/**
	 * cmdIx is where this frame's header starts in a buffer that may hold several frames.
	 */
	public static byte getCommandFromPacket(byte[] packet, int cmdIx)
	{
	    return getByteFromBuffer(packet, HeaderIndex + cmdIx);
	}
	public static int getLengthFromPacket(byte[] packet, int cmdIx)
	{
		// The length field comes back as a signed short, so values above 0x7FFF are negative;
		// processReply masks them back to unsigned.
		return bytes2short(packet, cmdIx + LengthIndex);
	}
	public static byte getSequenceFromPacket(byte[] packet, int cmdIx)
	{
		return getByteFromBuffer(packet, SequenceIndex + cmdIx);
	}

	public static int int2bytes(int num, byte[] bytes, int ix)
	{
	    // Stores lowest byte first. Taking only the low 8 bits after each arithmetic shift makes
	    // negative numbers encode correctly. It returns 4.
	    bytes[ix++] = (byte) (num & 0xff);
	    num >>= 8;
	    bytes[ix++] = (byte) (num & 0xff);
	    num >>= 8;
	    bytes[ix++] = (byte) (num & 0xff);
	    num >>= 8;
	    bytes[ix++] = (byte) (num & 0xff);

		return 4;
	}
	public static final boolean isTracing() {
		return SwvManager.isTracing;
	}
	public static int short2bytes(short num, byte[] bytes, int ix)
	{
	    // Low byte then high byte, matching bytes2short. toBytes uses it for the header's length
	    // field.
	    bytes[ix++] = (byte) (num  & 0xff);
	    num >>= 8;
	    bytes[ix++] = (byte) (num  & 0xff);

		return 2;
	}

	/**
	 * Copies the string's default-charset bytes followed by a zero terminator; a null string
	 * writes only the terminator. It returns the bytes written, for example 3 for "ab". The target
	 * array must have room for them.
	 */
	public static int string2bytes(String string, byte[] bytes, int ix) {
		int len = 0;

		if (string != null) {
			byte strBytes[] = string.getBytes();

			len = strBytes.length;
			System.arraycopy(strBytes, 0, bytes, ix, len);
			ix += len;
		}

		bytes[ix++] = 0;

		return len + 1;
	}

	/**
	 * Header layout: command at 0, sequence at 1, payload length at 2–3. This makes HeaderLength
	 * 4, which is where the payload starts.
	 */
	protected static final int		HeaderIndex			= 0;
	protected static final int		SequenceIndex		= HeaderIndex+1;
	protected static final int		LengthIndex			= SequenceIndex+1;
	protected static final int		HeaderLength		= LengthIndex+2;

	protected byte					command;							// 1 byte
	protected byte					sequence;						// 1 byte
	/**
	 * Set to HeaderLength by the constructor; toBytes copies the payload to this index.
	 */
	protected int					payloadStart;					// start index into a byte array for payload
	/**
	 * Assigned only by getPayload. While it is null, toBytes produces a header-only frame.
	 */
	private byte[]					payload				= null;
	private boolean					completed			= false;
	public int						formatRadix			= 16;
	/**
	 * A non-null value marks the packet as failed. setError sets it, and processReply calls
	 * setError with the NAK text.
	 */
	private String					nakString			= null;

	/**
	 * Holds a copy of the payload of the last reply passed to processReply. toString shows it in
	 * preference to the outgoing payload.
	 */
	private byte[]		replyPayload;

	public SwvPacket(byte header) {
		command = header;
		sequence = 0;
		payloadStart = HeaderLength; // just the header
	} 

	public boolean completed() {
		return completed;
	}

	protected byte[] createCopy(byte[] original, int index, int count)
	{
		byte[] array;
		array = new byte[count];
		System.arraycopy(original, index, array, 0, count);
		return array;
	} 

	// formatting helpers

	protected void format(StringBuilder sb, String id, byte b) {
		// The byte is masked to its unsigned value, then printed in formatRadix, which is public
		// and starts at 16.
		formatString(sb, id, Integer.toString(b & 0xFF, formatRadix));
	}

	protected void format(StringBuilder sb, String id, double dubble) {
		formatString(sb, id, Double.toString(dubble));
	}

	protected void format(StringBuilder sb, String id, int i) {
		formatString(sb, id, Integer.toString(i, formatRadix));
	}

	protected void format(StringBuilder sb, String id, short d) {
		formatString(sb, id, Integer.toString(d & 0xFFFF, formatRadix));
	}

	/**
	 * Writes comma-separated hex without leading zeros, so {0x0a, 0x00} becomes "a,0". Positions
	 * past the buffer end print 0.
	 */
	protected void formatBuffer(StringBuilder sb, byte[] buffer, int ix, int len) {
		for (int i = 0; i < len; i++) {

			if (i > 0)
				sb.append(',');

			sb.append(Integer.toHexString(getByteFromBuffer(buffer, ix++) & 0xff));
		}
	}

	protected void formatHeader(StringBuilder sb, byte[] packet, int cmdIx)
	{
	    byte cmd = getCommandFromPacket(packet, cmdIx);
	    // Each field is appended as id=value, so a header reads like
	    // "cmd=Foo(1b),seq=3,payloadLength=10," in the default radix.
	    formatString(sb, "cmd", getCommandName(cmd)); //$NON-NLS-1$
		format(sb,"seq", getSequenceFromPacket(packet, cmdIx)); //$NON-NLS-1$
		format(sb,"payloadLength", getLengthFromPacket(packet, cmdIx)); //$NON-NLS-1$
	} 

	public String formatNAK(byte[] packet, int cmdIx) {
		StringBuilder sb = new StringBuilder();

		// A NAK reply's payload is a zero-terminated message that starts right after the header.
		sb.append(bytes2String(packet, cmdIx + HeaderLength));

		return sb.toString();
	}

	protected abstract void formatPayload(StringBuilder sb, byte[] payload, int ix, int len);

	/**
	 * Reads the header from packet at offset 0, but formatPostPayload takes the payload bytes from
	 * this object's payload field, not from packet.
	 */
	public String formatPostPacket(byte[] packet) {
		StringBuilder sb = new StringBuilder();

		formatHeader(sb, packet, 0);

		formatPostPayload(sb);

		return sb.toString();
	}

	protected void formatPostPayload(StringBuilder sb) {
		if (payload != null) {
			sb.append("Payload=");
			for (int i = 0; i < payload.length; i++) {
				sb.append(Integer.toHexString(getByteFromBuffer(payload, i) & 0xff));
				sb.append(",");
			} 
		} 
	} 

	public String formatReplyPacket(byte[] packet, int cmdIx)
	{
		StringBuilder sb = new StringBuilder();
		formatHeader(sb, packet, cmdIx);

	    sb.append("\n   Payload:");
	    int len = getLengthFromPacket(packet, cmdIx);
	    // A '*' marks lengths above 1024, but formatPayload still receives the full length.
	    if (len > 1024) {
	    	sb.append('*');
	    } 
		formatPayload(sb, packet, cmdIx + HeaderLength, len);

		return sb.toString();
	}

	protected void formatString(StringBuilder sb, String id, String string)
	{
		sb.append(id);
		sb.append("="); //$NON-NLS-1$
		sb.append(string);
		sb.append(","); //$NON-NLS-1$
	} 

	/**
	 * For a subclass named Foo and command 0x1b, this returns "Foo(1b)".
	 */
	public String getCommandName(byte cmd)
	{
		StringBuilder sb = new StringBuilder();

		sb.append(getClass().getSimpleName());
		sb.append("("); //$NON-NLS-1$
		sb.append(Integer.toHexString(cmd & 0xff));
		sb.append(")"); //$NON-NLS-1$

		return sb.toString();
	} 

	public String getError() {
		// Strips a leading "SWV Error: " and stores the stripped text back, so repeated calls
		// return the same message. setError must have been called first.
		if (nakString.startsWith(SWV_ERROR)) {
			nakString = nakString.substring(SWV_ERROR.length());
		} 
		return String.format("%s: %s", this.getClass().getSimpleName(),nakString);
	} 

	/**
	 * Replaces any earlier payload with a new zeroed array of the given size. The caller fills the
	 * returned array before toBytes or post.
	 */
	public byte[] getPayload(int size) {
		payload = new byte[size];
		return payload;
	}

	public byte[] getReplyPayload() {
		return replyPayload;
	} 

	public byte getSequence() {
		return sequence;
	} 

	protected abstract int handleReplyPayload(boolean isError, byte[] payload, int cmdIx, int len);

	public boolean isError() {
		if (nakString != null) {
			return true;
		} else { 
			return false;
		} 
		
	}

	/**
	 * Synchronized because notifyAll needs this packet's monitor; it wakes threads that are
	 * waiting on this packet.
	 */
	public synchronized void notifyCompleted() {
		completed = true;
		try {
			notifyAll();
		} catch (Exception ex) {
			Activator.getDefault().reportException(ex);
		} 
	} 

	/**
	 * SwvManager.postPacket returns true on failure, in which case the getError text is thrown. A
	 * missing manager throws a fixed message.
	 */
	public void post() throws SwvException {
		SwvManager swvManager = SwvManager.getDefault(null);
		if (swvManager != null) {
		    boolean isError = swvManager.postPacket(this);
		    if(isError) {
		    	throw new SwvException(getError()); 
		    } 
		} else {
		    throw new SwvException(Messages.getString("SwvPacket.0")); //$NON-NLS-1$
		}
	} 

	/**
	 * Returns header plus payload length so the caller can move on to the next frame. The declared
	 * length is masked to unsigned, then clamped to the bytes actually present. For example, a
	 * 10-byte reply at cmdIx 0 that declares 20 gives payloadLength 6 and returns 10.
	 * handleReplyPayload receives the original reply array and offset, not the copy, and its
	 * return value is ignored.
	 */
	public int processReply(byte[] reply, int cmdIx) {

		int cmd = getCommandFromPacket(reply, cmdIx);
		int payloadLength = getLengthFromPacket(reply, cmdIx) & 0xFFFF;
		int available = Math.max(0, reply.length - cmdIx - HeaderLength);
		if (payloadLength > available) {
			payloadLength = available;
		}
		int len = payloadLength + HeaderLength;
		// Command byte 0 (NAK) is the reply form that signals an error.
		boolean isError = (cmd == NAK);

		replyPayload = new byte[payloadLength];
		System.arraycopy(reply, cmdIx + HeaderLength, replyPayload, 0, payloadLength);
		handleReplyPayload(isError, reply, cmdIx + HeaderLength, payloadLength);

		if (isError) {
			String err = formatNAK(reply, cmdIx);
			setError(err);
			if (isTracing()) {
				Reporter.trace(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":"+ err); //$NON-NLS-1$
			} 
		}
		else {
			if (isTracing()) {
				String output = this.formatReplyPacket(reply, cmdIx);
				Reporter.trace(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ": Reply=" + output); //$NON-NLS-1$
			}
		}
		return len;
	} 

	public void setError(String message) {
		nakString = message;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public byte[] toBytes() {
		int payloadLength = 0;// just the header

		if (payload != null) {
			payloadLength = payload.length;
		} 

		// The frame is HeaderLength plus the payload size. The length field holds that size as 16
		// bits.
		byte[] bytes = new byte[HeaderLength+payloadLength];

		bytes[HeaderIndex] = command;
		bytes[SequenceIndex] = sequence;
		SwvPacket.short2bytes((short) payloadLength, bytes, LengthIndex);

		if (payload != null) {
			System.arraycopy(payload, 0, bytes, payloadStart, payloadLength);
		} 

		return bytes;
	}

	// debug help

	public String toString() {
		// A reply payload in <> takes precedence over the outgoing payload in []. For example, a
		// packet whose reply payload is {0x1, 0x2} prints "Foo<1,2>".
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());

		// format packet
		if (replyPayload == null) {
			if (payload != null) {
				sb.append('[');
				formatBuffer(sb, payload, 0, payload.length);
				sb.append(']');
			}
		} else {
			sb.append('<');
			formatBuffer(sb, replyPayload, 0, replyPayload.length);
			sb.append('>');
		}
		return sb.toString();
	} 
}
