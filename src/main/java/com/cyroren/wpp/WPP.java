/*
 * Encodes and decodes WPP frames held as byte arrays. A frame starts with a version byte and a
 * 16-bit command. Error, firmware ACK and reboot commands carry nothing more, and firmware start
 * carries one firmware body. Every other command carries a 16-bit payload length and then records,
 * each a 16-bit type that getFromBytes uses to pick the class whose fromBytes reads the rest. The
 * prepare overloads go the other way: they serialise records through prepareSingle and put the
 * version, and optionally the command and length, in front. All multi-byte fields use ByteBuffer's
 * default big-endian order.
 */
package com.cyroren.wpp;

import android.util.Pair;

import com.cyroren.withbaby.bluetooth.utils.UnsignedByteBuffer;
import com.cyroren.withbaby.utils.WSLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WPP {

	private static final String tag = "WPP";

	/**
	 * Written first in every outgoing frame; getFromBytes returns null when an incoming frame
	 * starts with any other byte.
	 */
	public static final byte VERSION = 0x01;

	public static int STRING_MAX_LEN = 64;

	/**
	 * Record type codes, read at the start of each record in getFromBytes. TYPE_NULL has the same
	 * value as WPP_CMD_ERROR, but they never clash because one is read in the record position and
	 * the other in the command position.
	 */
	public static final short TYPE_NULL = 0x0100;
	public static final short TYPE_PROBE_REPLY = 0x0101;
	public static final short TYPE_WIFI_SCAN_PARAM = 0x0102;
	public static final short TYPE_WIFI_AP_SCAN = 0x0103;

	public static final short TYPE_WIFI_AP_CONNECT = 0x0104;
	public static final short TYPE_IP_SETTINGS = 0x0105;
	public static final short TYPE_WIFI_CONNECT_RESULT = 0x0106;
	public static final short TYPE_WIFI_SET_COUNTRY = 0x0108;

	public static final short TYPE_IFSETTINGS = 0x010D;
	public static final short TYPE_WIFI_ENABLE = 0x010E;

	public static final short TYPE_SCALE_SESSION = 0x0112;
	public static final short TYPE_SKIP_ASSOC = 0x0113;
	public static final short TYPE_STORED_MEASURE_ACTION = 0x0114;
	public static final short TYPE_STORED_MEASURE_STATUS = 0x0115;
	public static final short TYPE_STORED_MEASURE_META = 0x0116;
	public static final short TYPE_STORED_MEASURE_DATA = 0x0117;

	public static final short TYPE_CONNECT_REASON = 0x0118;
	public static final short TYPE_USER_UNIT = 0x0119;

	/**
	 * Firmware message
	 */
	public static final short TYPE_UP_FIRMWARE_START = 0x0401;

	public static final int WPP_WIFI_CONNECT_RESULT_SUCCESS = 0;
	public static final int WPP_WIFI_CONNECT_RESULT_FAIL = 1;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_BADPWD = 2;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_NOSSID = 3;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_LOWRSSI = 4;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_NOANSWER = 5;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_REFUSED = 6;
	public static final int WPP_WIFI_CONNECT_RESULT_WIFI_ETHDOWN = 7;


	public static final int WPP_WIFI_AP_AUTH_OPEN = 0x0001;
	public static final int WPP_WIFI_AP_AUTH_WEP = 0x0002;
	public static final int WPP_WIFI_AP_AUTH_WPA1_TKIP = 0x0004;
	public static final int WPP_WIFI_AP_AUTH_WPA1_AES = 0x0008;
	public static final int WPP_WIFI_AP_AUTH_WPA2_TKIP = 0x0010;
	public static final int WPP_WIFI_AP_AUTH_WPA2_AES = 0x0020;


	public static final int WPP_WIFI_CONNECT_RESULT_WSASSOC_BLINDCODE = 0x02;
	public static final int WPP_WIFI_CONNECT_RESULT_WSASSOC_TOOMANYUSERS = 0x03;

	/**
	 * Command codes read right after the version byte; getFromBytes returns the one it reads as
	 * the first element of its pair.
	 */
	public static final short WPP_CMD_ERROR = 0x0100;
	public static final short WPP_CMD_PROBE = 0x0101;
	public static final short WPP_CMD_WIFI_SCAN = 0x0102;
	public static final short WPP_CMD_WIFI_CONNECT = 0x0103;
	public static final short WPP_CMD_WIFI_GET_SETTINGS = 0x0104;
	public static final short WPP_CMD_ETH_CONNECT = 0x010A;
	public static final short WPP_CMD_WIFI_SET_COUNTRY = 0x0108;
	public static final short WPP_CMD_USER_UNIT = 0x0112;
	public static final short WPP_CMD_WIFI_SETTINGS = 0x0109;

	public static final short WPP_CMD_SCALE_SESSION = 0x010D;
	public static final short WPP_CMD_STORED_MEASURE = 0x010F;
	public static final short WPP_CMD_CONNECT_REASON = 0x0111;
	
	
	public static final short WPP_CMD_UP_FIRMWARE_START = 0x0401;
	public static final short WPP_CMD_UP_FIRMWARE_ACK = 0x0402;
	public static final short WPP_CMD_UP_FIRMWARE_REBOOT = 0x0403;

	/**
	 * Tests thresholds from the weakest upward, so the first threshold the value is below decides
	 * the 0 to 10 level. For example, -72 is not below -75 but is below -70, which gives 3;
	 * anything from -40 up gives 10.
	 */
	public static int dbLevelToSignalLevel(int db_level) {
		WSLog.i(tag, "db_level " + db_level);
		if (db_level < -85)
			return 0;
		else if (db_level < -80)
			return 1;
		else if (db_level < -75)
			return 2;
		else if (db_level < -70)
			return 3;
		else if (db_level < -65)
			return 4;
		else if (db_level < -60)
			return 5;
		else if (db_level < -57)
			return 6;
		else if (db_level < -50)
			return 7;
		else if (db_level < -45)
			return 8;
		else if (db_level < -40)
			return 9;
		else
			return 10;
	}

	/**
	 * Returns null on a version mismatch, otherwise the command and the payload's records in the
	 * order they appear; a buffer shorter than version plus command makes ByteBuffer throw.
	 */
	public static Pair<Short, ArrayList<Object>> getFromBytes(final byte[] b) {
		ByteBuffer bf = ByteBuffer.wrap(b);
		ArrayList<Object> records = new ArrayList<Object>();
		byte version = bf.get();
		short type;
		short main_type;

		if (version != VERSION) {
			return null;
		}

		main_type = bf.getShort();
//		error
		if(main_type == WPP_CMD_ERROR){
			return new Pair<Short, ArrayList<Object>>(
					Short.valueOf(main_type), records);
		}
//		ACK
		if(main_type == WPP_CMD_UP_FIRMWARE_ACK){
			return new Pair<Short, ArrayList<Object>>(
					Short.valueOf(main_type), records);
		}
//		reboot
		if(main_type == WPP_CMD_UP_FIRMWARE_REBOOT){
			return new Pair<Short, ArrayList<Object>>(
					Short.valueOf(main_type), records);
		}
		
		// Firmware start has no payload length field, so FirmwareUpdate reads straight after the
		// command; a null result still returns the pair with an empty list.
		if (main_type == WPP_CMD_UP_FIRMWARE_START) {
			
			final FirmwareUpdate  fw =  FirmwareUpdate.fromBytes(bf);
			if (fw != null)
				records.add(fw);
			else
				WSLog.e(tag, "FirmWare empty");
			
			return new Pair<Short, ArrayList<Object>>(
					Short.valueOf(main_type), records);
			
		}

		// total payload length, skipped
		UnsignedByteBuffer.getUnsignedShort(bf);
		// Needing more than two bytes leaves room for the type short plus a body, so a trailing
		// fragment of two bytes or fewer is dropped. Each fromBytes must consume exactly its
		// record's length and body, because the next type is read wherever the position was left.
		while (bf.hasRemaining() && (bf.remaining() > 2)) {
			type = bf.getShort();
			boolean knownType = true;
			Object o = null;

			switch (type) {
			case TYPE_PROBE_REPLY:
				WSLog.d(tag, "TYPE_PROBE_REPLY");
				o = Probe.fromBytes(bf);
				break;
			case TYPE_WIFI_AP_SCAN:
				WSLog.d(tag, "TYPE_WIFI_AP_SCAN");
				o = WifiAPScan.fromBytes(bf);
				break;
			case TYPE_WIFI_AP_CONNECT:
				WSLog.d(tag, "TYPE_WIFI_AP_CONNECT");
				o = WifiAPConnect.fromBytes(bf);
				break;
			case TYPE_IP_SETTINGS:
				WSLog.d(tag, "TYPE_IP_SETTINGS");
				o = IpSettings.fromBytes(bf);
				break;
			case TYPE_WIFI_CONNECT_RESULT:
				WSLog.d(tag, "TYPE_WIFI_CONNECT_RESULT");
				o = WifiConnectReply.fromBytes(bf);
				break;
			case TYPE_WIFI_SET_COUNTRY:
				WSLog.d(tag, "TYPE_WIFI_SET_COUNTRY");
				o = WifiSetCountry.fromBytes(bf);
				break;
			case TYPE_IFSETTINGS:
				WSLog.d(tag, "TYPE_IFSETTINGS");
				o = IfSettings.fromBytes(bf);
				break;
			case TYPE_WIFI_ENABLE:
				WSLog.d(tag, "TYPE_WIFI_ENABLE");
				o = WifiEnable.fromBytes(bf);
				break;
			// TYPE_NULL has no body; its length is read and a null entry is added to the list.
			case TYPE_NULL:
				WSLog.d(tag, "TYPE_NULL");
				UnsignedByteBuffer.getUnsignedShort(bf);
				break;
			case TYPE_STORED_MEASURE_ACTION:
				WSLog.d(tag, "TYPE_STORED_MEASURE_ACTION");
				o = StoredMeasureAction.fromBytes(bf);
				break;
			case TYPE_STORED_MEASURE_STATUS:
				WSLog.d(tag, "TYPE_STORED_MEASURE_STATUS");
				o = StoredMeasuresStatus.fromBytes(bf);
				break;
			case TYPE_STORED_MEASURE_META:
				WSLog.d(tag, "TYPE_STORED_MEASURE_META");
				o = StoredMeasureMeta.fromBytes(bf);
				break;
			case TYPE_STORED_MEASURE_DATA:
				WSLog.d(tag, "TYPE_STORED_MEASURE_DATA");
				o = StoredMeasureData.fromBytes(bf);
				break;
			case TYPE_CONNECT_REASON:
				WSLog.d(tag, "TYPE_CONNECT_REASON");
				o = ConnectReason.fromBytes(bf);
				break;
			default:
				WSLog.e(tag, main_type + " - Error unknow type... " + type + " "
						+ WSLog.pretyPrint(bf.array()));
				// Unknown records are skipped by their declared length, clamped to the limit so an
				// oversized length ends the loop instead of throwing; nothing is added for them.
				int fsize = UnsignedByteBuffer.getUnsignedShort(bf);
				bf.position(Math.min(bf.limit(), bf.position() + fsize));
				knownType = false;
			}

			// Known types are added even when the parser gives null, which is how TYPE_NULL
			// becomes a null entry.
			if (knownType) {
				records.add(o);
			}

		}

		return new Pair<Short, ArrayList<Object>>(Short.valueOf(main_type), records);
	}

	/**
	 * Writes only the version byte and the record bytes, with no command or payload length;
	 * returns null when prepareSingle does not recognise the object.
	 */
	public static byte[] prepare(Object object) {
		byte[] content = prepareSingle(object);
		if (content == null)
			return null;
		ByteBuffer bf = ByteBuffer.allocate(content.length + 1/* version */);
		bf.put(VERSION);
		bf.put(content);
		return bf.array();
	}

	/**
	 * Probe, ConnectReason and WifiAPScan are serialised by static methods that read no instance
	 * fields; the other types serialise the instance. Any other object, null included, gives null.
	 */
	private static byte[] prepareSingle(Object object) {
		if (object instanceof Probe) {
			return Probe.toByteArray();
		}
		else if (object instanceof ConnectReason) {
			return ConnectReason.toByteArray();
		} 
		else if (object instanceof ScaleSession) {
			return ((ScaleSession) object).toByteArray();
		} else if (object instanceof IfSettings) {
			return ((IfSettings) object).toByteArray();
		} else if (object instanceof WifiEnable) {
			return ((WifiEnable) object).toByteArray();
		} else if (object instanceof StoredMeasureAction) {
			return ((StoredMeasureAction) object).toByteArray();
		} else if (object instanceof UserUnit) {
			return ((UserUnit) object).toByteArray();
		}
		else if (object instanceof WifiAPScan) {
			return WifiAPScan.toByteArray();
		} else if (object instanceof WifiSetCountry) {
			return ((WifiSetCountry) object).toByteArray();
		} else if (object instanceof WifiAPConnect) {
			return ((WifiAPConnect) object).toByteArray();
		} else if (object instanceof IpSettings) {
			return ((IpSettings) object).toByteArray();
		} else if(object instanceof FirmwareUpdate){
			return ((FirmwareUpdate) object).toByteArray();
		}

		return null;
	}

	/**
	 * Writes version, command, payload length and one record; a 6-byte record gives 1 + 2 + 2 + 6
	 * = 11 bytes with length field 6. The buffer is filled exactly, so flip then compact leaves
	 * the bytes in place.
	 */
	public static byte[] prepare(short type, Object object) {
		ByteBuffer bf;
		byte[] oc = prepareSingle(object);
		bf = ByteBuffer.allocate(1 + 2 + 2 + oc.length);
		bf.put(VERSION);
		bf.putShort(type);
		bf.putShort((short) oc.length);
		bf.put(oc);
		bf.flip();
		bf.compact();
		return bf.array();
	}


	/**
	 * Concatenates records in list order, copying the accumulated bytes into a fresh buffer for
	 * each record; a null or empty list gives the 5-byte header with length 0.
	 */
	public static byte[] prepare(short type, ArrayList<Object> objects) {

		ByteBuffer content = ByteBuffer.allocate(0);
		if (objects != null) {
			for (Object object : objects) {
				byte[] oc = prepareSingle(object);

				ByteBuffer bf = ByteBuffer.allocate(oc.length + bbToArray(content).length);

				bf.put(bbToArray(content));
				bf.put(oc);
				content = bf;
			}
		}

		// After the loop's puts, the content position sits at its end; resetting it to 0 makes
		// bf.put(content) copy the whole payload instead of nothing.
		content.position(0);

		ByteBuffer bf;

		bf = ByteBuffer.allocate(1 + 2 + 2 + content.capacity());
		bf.put(VERSION);
		bf.putShort(type);
		bf.putShort((short) content.capacity());
		bf.put(content);
		return bbToArray(bf);
	}

	/**
	 * clear resets position and limit, so the whole capacity is copied regardless of earlier
	 * state, and the buffer's position is left at its capacity.
	 */
	public static byte[] bbToArray(ByteBuffer bf) {
		byte[] ret;
		if (bf == null)
			return null;
		bf.clear();

		if (bf.capacity() > 0) {
			ret = new byte[bf.capacity()];
			bf.get(ret, 0, ret.length);
		} else
			ret = new byte[0];
		return ret;
	}
}
