/*
 * Reads and writes the access point connect record: a payload length, then the SSID and password,
 * each as one length byte followed by its bytes. fromBytes turns each byte into one char and fills
 * ssid but not rawssid. toByteArray writes rawssid and the password's default-charset bytes, so
 * both must be non-null.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class WifiAPConnect {
	public int size;
	public String ssid;
	public byte[] rawssid;
	public String password;


	public static WifiAPConnect fromBytes(ByteBuffer bf) {
		WifiAPConnect w = new WifiAPConnect();

		w.size = UnsignedByteBuffer.getUnsignedShort(bf);
		int len = UnsignedByteBuffer.getUnsignedByte(bf);
		int rs = len;
		w.ssid = "";
		while (rs > 0) {
			w.ssid += (char) UnsignedByteBuffer.getUnsignedByte(bf);
			rs -= 1;
		}
		len = UnsignedByteBuffer.getUnsignedByte(bf);
		rs = len;
		w.password = "";
		while (rs > 0) {
			w.password += (char) UnsignedByteBuffer.getUnsignedByte(bf);
			rs -= 1;
		}
		return w;
	}

	public byte[] toByteArray() {
		ByteBuffer bf;
		byte[] passwordBytes = password.getBytes();
		bf = ByteBuffer.allocate(5 + rawssid.length + 1 + passwordBytes.length);
		bf.putShort(WPP.TYPE_WIFI_AP_CONNECT);
		bf.putShort((short) (1 + rawssid.length + 1 + passwordBytes.length));
		bf.put((byte) rawssid.length);
		bf.put(rawssid);
		bf.put((byte) passwordBytes.length);
		if (passwordBytes.length > 0)
			bf.put(passwordBytes);
		return bf.array();
	}

}
