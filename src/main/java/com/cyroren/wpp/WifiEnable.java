/*
 * Reads and writes the Wi-Fi enable record, a single flag byte after the payload length.
 * toByteArray always gives 5 bytes: type, length 1 and the flag.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class WifiEnable {
	public static final byte ENABLED_TRUE = 0x01;
	public static final byte ENABLED_FALSE = 0x00;
	
	public int size;
	public boolean enable;


	public static WifiEnable fromBytes(ByteBuffer bf) {
		WifiEnable e = new WifiEnable();

		e.size = UnsignedByteBuffer.getUnsignedShort(bf);
		// Any byte other than 0 or 1 leaves enable at its default of false.
		short enabled = UnsignedByteBuffer.getUnsignedByte(bf);
		if (enabled == ENABLED_TRUE)
			e.enable = true;
		else if (enabled == ENABLED_FALSE)
			e.enable = false;

		return e;
	}

	public byte[] toByteArray() {
		ByteBuffer bf;
		bf = ByteBuffer.allocate(5);
		bf.putShort(WPP.TYPE_WIFI_ENABLE);
		bf.putShort((short) 1);
		if (enable)
			bf.put(ENABLED_TRUE);
		else
			bf.put(ENABLED_FALSE);
		return bf.array();
	}
}
