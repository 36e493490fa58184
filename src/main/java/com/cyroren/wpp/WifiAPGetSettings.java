/*
 * Builds the fixed 5-byte get-settings request: version byte, command and a zero payload length.
 */
package com.cyroren.wpp;

import java.nio.ByteBuffer;

public class WifiAPGetSettings {

	public static byte [] toByteArray() {
		ByteBuffer bf;
		bf = ByteBuffer.allocate(5);
		
		bf.put(WPP.VERSION);
		bf.putShort(WPP.WPP_CMD_WIFI_GET_SETTINGS);
		bf.putShort((short) 0);
		return bf.array();
	}
}
