/*
 * Parses one scan result record: payload length, then the SSID as a length byte plus raw bytes.
 * The bytes are kept in rawssid and decoded with the platform charset into ssid, followed by an
 * RSSI byte and a 16-bit auth flag field. The static toByteArray builds a 5-byte scan request
 * without any instance.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class WifiAPScan {
	public int size;
	public String ssid;
	public byte[] rawssid;
	public short rssi;
	public int auth_flag;


	public static WifiAPScan fromBytes(ByteBuffer bf) {
		WifiAPScan w = new WifiAPScan();

		w.size = UnsignedByteBuffer.getUnsignedShort(bf);

		int len = UnsignedByteBuffer.getUnsignedByte(bf);

		int rs = len;
		w.rawssid = new byte[len];
		int index = 0;
		while (rs > 0) {
			w.rawssid[index] = bf.get();
			rs -= 1;
			index++;
		}
		w.ssid = new String(w.rawssid);
		// signed value in dBm
		w.rssi = (short) bf.get();
		w.auth_flag = UnsignedByteBuffer.getUnsignedShort(bf);
		return w;
	}

	public static byte[] toByteArray() {
		ByteBuffer scan;
		scan = ByteBuffer.allocate(5);
		scan.put(WPP.VERSION);
		scan.putShort(WPP.TYPE_WIFI_SCAN_PARAM);
		scan.putShort((short) 0);
		return scan.array();
	}

}
