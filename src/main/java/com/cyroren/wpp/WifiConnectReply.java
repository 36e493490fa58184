/*
 * Parses the Wi-Fi connect result record. It reads status bytes for wifi, dhcp and dns_resolv,
 * then a length-prefixed run of bytes into web_serv_ip, status bytes for http and ws_assoc, and a
 * 32-bit blindcode. Unsigned bytes are widened to short, so they read as 0 to 255.
 */
package com.cyroren.wpp;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;

import java.nio.ByteBuffer;

public class WifiConnectReply {
	public int size;
	public short wifi;
	public short dhcp;
	public short dns_resolv;
	public short[] web_serv_ip;
	public short http;
	public short ws_assoc;
	public long blindcode;
	
	public static final short CONNECT = 0x0103;


	public static WifiConnectReply fromBytes(ByteBuffer bf) {
		WifiConnectReply w = new WifiConnectReply();
		int index = 0;
		w.size = UnsignedByteBuffer.getUnsignedShort(bf);
		w.wifi = UnsignedByteBuffer.getUnsignedByte(bf);
		w.dhcp = UnsignedByteBuffer.getUnsignedByte(bf);
		w.dns_resolv = UnsignedByteBuffer.getUnsignedByte(bf);
		int len = UnsignedByteBuffer.getUnsignedByte(bf);
		w.web_serv_ip = new short[len];
		while (len > 0) {
			w.web_serv_ip[index] = UnsignedByteBuffer.getUnsignedByte(bf);
			len -= 1;
			index++;
		}
		w.http = UnsignedByteBuffer.getUnsignedByte(bf);
		w.ws_assoc = UnsignedByteBuffer.getUnsignedByte(bf);
		// Held in a long because an unsigned 32-bit value can exceed the range of int.
		w.blindcode = UnsignedByteBuffer.getUnsignedInt(bf);
		return w;
	}

}
