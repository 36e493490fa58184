package com.cyroren.withbaby.bluetooth.utils;

import java.nio.ByteBuffer;

/**
 * Relative reads of unsigned values from a (big-endian) ByteBuffer.
 */
public class UnsignedByteBuffer {

	public static short getUnsignedByte(ByteBuffer bb) {
		// Each read moves the buffer's position forward. The mask keeps the bits as a positive
		// value, e.g. byte 0xFF gives 255, not -1.
		return (short) (bb.get() & 0xff);
	}

	public static int getUnsignedShort(ByteBuffer bb) {
		return bb.getShort() & 0xffff;
	}

	public static long getUnsignedInt(ByteBuffer bb) {
		// Returned as a long because 0xFFFFFFFF is 4294967295, which does not fit in an int.
		return bb.getInt() & 0xffffffffL;
	}
}
