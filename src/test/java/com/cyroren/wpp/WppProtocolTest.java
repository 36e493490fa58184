/*
 * Checks WPP encoding and decoding in both directions. A frame is a version byte, a 16-bit main
 * type and a 16-bit length, then records, each with a 16-bit type, a 16-bit length and a body.
 * Frames are built by hand with bytes(): replies are decoded with WPP.getFromBytes and checked
 * field by field, and requests built by the app's classes are compared byte for byte.
 */
package com.cyroren.wpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WppProtocolTest {

	/**
	 * An Integer gives its low byte, so 255 becomes 0xFF. A String gives its byte count in one
	 * byte and then its bytes, so "Home" becomes 4 followed by the four letters.
	 */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) {
				byte[] s = ((String) p).getBytes();
				out.write(s.length);
				out.write(s, 0, s.length);
			} else {
				out.write(((Integer) p).intValue());
			}
		}
		return out.toByteArray();
	}

	@Test
	public void monitorRepliesDecodeIntoTheirRecords() {
		// The frame length 0x3D (61) is the record's 0x39 (57) bytes of body plus its 4-byte
		// header.
		byte[] probe = bytes(0x01, 0x01, 0x01, 0x00, 0x3D, 0x01, 0x01, 0x00, 0x39, 0x12, 0x34, 0x56, 0x78, "SBM-01",
				"00:11:22:33:44:55", "s3cr3t", 0x01, 0x02, 0x03, 0x04, "MFG1", 0, 0, 0, 1, 0, 1, 2, 3, 0, 0, 0, 2);
		Pair<Short, ArrayList<Object>> p = WPP.getFromBytes(probe);
		assertEquals(WPP.TYPE_PROBE_REPLY, p.first.shortValue());
		Probe pr = (Probe) p.second.get(0);
		assertEquals(0x1234, pr.vid);
		assertEquals("SBM-01", pr.name);
		assertEquals("00:11:22:33:44:55", pr.mac);
		assertEquals("s3cr3t", pr.secret);
		assertEquals(0x01020304L, pr.hard_version);
		assertEquals(0x00010203L, pr.soft_version);

		// The frame length 0x1D is 29: Home's record is 12 bytes with its header, Guest's 13, and
		// the empty closing record 4.
		byte[] scan = bytes(0x01, 0x01, 0x02, 0x00, 0x1D, 0x01, 0x03, 0x00, 0x08, "Home", 0xC4, 0x00, 0x20,
				0x01, 0x03, 0x00, 0x09, "Guest", 0xB5, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00);
		ArrayList<Object> records = WPP.getFromBytes(scan).second;
		assertEquals(3, records.size());
		WifiAPScan home = (WifiAPScan) records.get(0);
		assertEquals("Home", home.ssid);
		// The signal byte 0xC4 (196) is read as a signed byte, 196 - 256 = -60; Guest's 0xB5 would
		// be -75.
		assertEquals(-60, home.rssi);
		assertEquals(WPP.WPP_WIFI_AP_AUTH_WPA2_AES, home.auth_flag);
		assertEquals("Guest", ((WifiAPScan) records.get(1)).ssid);
		// The empty record at the end decodes to a null entry, yet it is still counted in the
		// list.
		assertNull(records.get(2));

		// The 14-byte record holds four one-byte fields (the fourth is the address length, 4), the
		// four address bytes, two more bytes, and the blind code 0x0001E240 = 123456.
		byte[] reply = bytes(0x01, 0x01, 0x03, 0x00, 0x12, 0x01, 0x06, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x04,
				0xC0, 0xA8, 0x01, 0x0A, 0x00, 0x02, 0x00, 0x01, 0xE2, 0x40);
		WifiConnectReply w = (WifiConnectReply) WPP.getFromBytes(reply).second.get(0);
		assertEquals(0, w.wifi);
		// The test expects 0xC0 as 192, so the address bytes are read unsigned.
		assertEquals(192, w.web_serv_ip[0]);
		assertEquals(WPP.WPP_WIFI_CONNECT_RESULT_WSASSOC_BLINDCODE, w.ws_assoc);
		assertEquals(123456L, w.blindcode);
	}

	@Test
	public void requestsHaveTheBytesTheMonitorExpects() {
		// A request with no record is the five header bytes with a zero length.
		assertArrayEquals(bytes(0x01, 0x01, 0x01, 0x00, 0x00), WPP.prepare(new Probe()));
		assertArrayEquals(bytes(0x01, 0x01, 0x04, 0x00, 0x00), WifiAPGetSettings.toByteArray());

		WifiSetCountry c = new WifiSetCountry();
		c.cmd = WifiSetCountry.SET;
		c.countryCode = "FR";
		assertArrayEquals(bytes(0x01, 0x01, 0x08, 0x00, 0x09, 0x01, 0x08, 0x00, 0x05, 0x00, 0x00, "FR"),
				WPP.prepare((short) 264, c));

		WifiAPConnect wapc = new WifiAPConnect();
		wapc.rawssid = "Home".getBytes();
		wapc.password = "secret";
		ArrayList<Object> content = new ArrayList<Object>();
		content.add(wapc);
		assertArrayEquals(bytes(0x01, 0x01, 0x03, 0x00, 0x10, 0x01, 0x04, 0x00, 0x0C, "Home", "secret"),
				WPP.prepare((short) 259, content));
	}

	@Test
	public void ipSettingsDecode() {
		// The body adds up to 0x2C (44): address 13, mask 4, gateway and DNS 12 each, an empty
		// string 1, and two closing bytes.
		byte[] settings = bytes(0x01, 0x01, 0x04, 0x00, 0x30, 0x01, 0x05, 0x00, 0x2C, "192.168.1.20", 255, 255, 255, 0,
				"192.168.1.1", "192.168.1.1", "", 0x00, 0x00);
		IpSettings ip = (IpSettings) WPP.getFromBytes(settings).second.get(0);
		assertEquals("192.168.1.20", ip.ip);
		// A mask byte of 255 reads back as the Java byte -1.
		assertArrayEquals(new byte[] { -1, -1, -1, 0 }, ip.mask);
		assertEquals("192.168.1.1", ip.dns_ip);
	}

	@Test
	public void recordsAfterANullRecordDecode() {
		// An empty record comes first here; decoding must go on past it to Home's record and keep
		// both entries.
		byte[] scan = bytes(0x01, 0x01, 0x02, 0x00, 0x10, 0x01, 0x00, 0x00, 0x00, 0x01, 0x03, 0x00, 0x08, "Home", 0xC4, 0x00, 0x20);
		ArrayList<Object> records = WPP.getFromBytes(scan).second;
		assertEquals(2, records.size());
		assertEquals("Home", ((WifiAPScan) records.get(1)).ssid);
	}

	@Test
	public void aSessionOfAccentedTextCountsItsBytes() {
		// In UTF-8 "Chloé" is six bytes because é takes two; with its length byte that gives the 7
		// in the header, where counting characters would give 6.
		assertArrayEquals(bytes(0x01, 0x12, 0x00, 0x07, "Chlo\u00e9"), ((ScaleSession) ScaleSession.fromString("Chlo\u00e9").get(0)).toByteArray());
	}

	@Test
	public void aFrameOfAnotherVersionIsRefused() {
		// Only version 1 is read; a frame with any other first byte decodes to null, not to
		// records.
		assertNull(WPP.getFromBytes(bytes(0x02, 0x01, 0x01, 0x00, 0x00)));
	}
}
