/*
 * Reads and writes the country record: a subcommand byte (SET, GET or DEL), a return code byte and
 * a length-prefixed country code, where fromBytes maps each byte to one char.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class WifiSetCountry {
	public int size;
	public String countryCode;
	public short retCode;
	public short cmd;
	public static short SET = 0;
	public static short GET = 1;
	public static short DEL = 2;
	

	public static WifiSetCountry fromBytes(ByteBuffer bf) {
		WifiSetCountry w = new WifiSetCountry();

		w.size = UnsignedByteBuffer.getUnsignedShort(bf);
		w.cmd = UnsignedByteBuffer.getUnsignedByte(bf);
		w.retCode = UnsignedByteBuffer.getUnsignedByte(bf);
		int len = UnsignedByteBuffer.getUnsignedByte(bf);
		int rs = len;
		w.countryCode = "";
		while (rs > 0) {
			w.countryCode += (char) UnsignedByteBuffer.getUnsignedByte(bf);
			rs -= 1;
		}

		return w;
	}

	public byte[] toByteArray() {
		ByteBuffer bf;
		// The 7 bytes cover type, length, cmd, retCode and the code's length byte, so a two-letter
		// code gives 9 bytes with a length field of 5. Sizes use the char count, so each char of
		// the code must be one byte in the default charset for the buffer to fit.
		bf = ByteBuffer.allocate(7 + countryCode.length());
		bf.putShort(WPP.TYPE_WIFI_SET_COUNTRY);
		bf.putShort((short) (2 + 1 + countryCode.length()));
		bf.put((byte) cmd);
		bf.put((byte) retCode);
		bf.put((byte) countryCode.length());
		bf.put(countryCode.getBytes());
		return bf.array();
	}

}
