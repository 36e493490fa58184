/*
 * Stand-in for the baby monitor's Bluetooth side, used by the tests and the launcher: the peer of the app's
 * Wi-Fi set-up over WPP. Once started it answers the app's discovery with an ACTION_FOUND for a device named
 * "SBM-…", takes the RFCOMM socket the app opens to it (the host's ShadowBluetoothSocket: its feeder is
 * monitor -> app, its sink app -> monitor), reads the app's frames and answers them from its own state: probe
 * (its MAC and secret), current settings, country, access-point scan, Wi-Fi connect and the Ethernet switch.
 * When it joins a network it registers with the web service at withbaby.ws.root over HTTP, as a monitor does
 * (device session with its MAC and secret, then association/deviceassociationrequest), and reports the blind
 * code it got when wsAssoc is 2. The server must know the monitor (its MAC and secret) beforehand. The network it
 * joins is the one the monitor (Monitor) reports to the app as its link.
 */
package com.cyroren.withbaby.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cyroren.withbaby.bluetooth.services.DefaultBluetoothService;
import com.cyroren.wpp.IfSettings;
import com.cyroren.wpp.WPP;
import com.cyroren.wpp.WifiAPConnect;
import com.cyroren.wpp.WifiEnable;
import com.cyroren.wpp.WifiSetCountry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothMonitor {

	/** An access point in the monitor's reach; a hidden one is left out of the scan and joined by name only. */
	public static class AccessPoint {
		public final String ssid, password;
		public final int rssi, auth;
		public final boolean hidden;

		public AccessPoint(String ssid, int rssi, int auth, String password, boolean hidden) {
			this.ssid = ssid;
			this.rssi = rssi;
			this.auth = auth;
			this.password = password;
			this.hidden = hidden;
		}
	}

	public static final String ETHERNET = "(ethernet)";
	private static final byte PROTO = 1, DATA = 1;

	public final String name, address, mac, secret;
	public final List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
	/** Answers discovery; false plays a monitor that is off or out of reach. */
	public volatile boolean visible = true;
	/** An Ethernet cable is plugged in. */
	public volatile boolean cable;
	/** What the connect reply tells of the association: 2 gives the blind code, 0 lets the app enquire its context. */
	public volatile int wsAssoc = 2;

	private volatile String network;
	private volatile String country = "";
	private volatile boolean wifiEnabled = true;
	private volatile long blindcode;

	private Thread radio;
	private volatile boolean running;
	private BluetoothSocket socket, ignored;
	private InputStream sink;
	private OutputStream feeder;
	private final byte[] in = new byte[4096];
	private int inLength;

	public BluetoothMonitor(String mac, String secret) {
		this.mac = mac;
		this.secret = secret;
		this.name = "SBM-" + mac.replace(":", "").substring(6);
		this.address = mac.substring(0, 15) + String.format("%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF);
	}

	/** The SSID the monitor is on, ETHERNET, or null when it has no network. */
	public String network() {
		return network;
	}

	public String country() {
		return country;
	}

	/** Joins an access point of its own (a network already set up) and registers with the web service. */
	public void join(String ssid) throws IOException {
		joined(ssid);
		register();
	}

	/** Switches the radio on: it answers discovery and serves the app's next RFCOMM link. */
	public synchronized void start() {
		ignored = appSocket();
		running = true;
		radio = new Thread(this::run, name + " radio");
		radio.setDaemon(true);
		radio.start();
	}

	/** Switches the radio off; the app's link then ends as it does when a monitor goes away. */
	public synchronized void stop() {
		running = false;
		if (radio != null) {
			radio.interrupt();
			try {
				radio.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			radio = null;
		}
	}

	private void run() {
		long nextAnnounce = 0;
		while (running) {
			// answers the phone's inquiry about once a second while it discovers
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.isDiscovering() && visible && System.currentTimeMillis() >= nextAnnounce) {
				announce();
				nextAnnounce = System.currentTimeMillis() + 1000;
			}
			BluetoothSocket s = appSocket();
			if (s != null && s != socket && s != ignored && visible)
				attach(s);
			try {
				if (socket != null)
					pump();
				Thread.sleep(5);
			} catch (IOException e) {
				ignored = socket;
				socket = null;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void announce() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		final Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_NAME, name);
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(found));
	}

	/** The socket of the app's live link (DefaultBluetoothService's connected thread), or null. */
	private static BluetoothSocket appSocket() {
		try {
			Object service = DefaultBluetoothService.reference;
			Object connected = service == null ? null : field(service, "mConnected");
			return connected == null ? null : (BluetoothSocket) field(connected, "mmSocket");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void attach(BluetoothSocket s) {
		ShadowBluetoothSocket shadow = Shadow.extract(s);
		socket = s;
		sink = shadow.getOutputStreamSink();
		feeder = shadow.getInputStreamFeeder();
		inLength = 0;
	}

	/**
	 * Reads what the app wrote and answers each whole frame. The framing is the app's reader's: 01, then 00 for a
	 * RESET (no length) or 01 with a 16-bit length and the WPP frame; any other byte is dropped.
	 */
	private void pump() throws IOException {
		int available = sink.available();
		if (available <= 0)
			return;
		inLength += sink.read(in, inLength, Math.min(available, in.length - inLength));
		int p = 0;
		while (p < inLength) {
			if (in[p] != PROTO) {
				p++;
				continue;
			}
			if (p + 1 >= inLength)
				break;
			if (in[p + 1] != DATA) {
				p += 2;
				continue;
			}
			if (p + 4 > inLength)
				break;
			int length = ((in[p + 2] & 0xFF) << 8) | (in[p + 3] & 0xFF);
			if (p + 4 + length > inLength)
				break;
			byte[] frame = Arrays.copyOfRange(in, p + 4, p + 4 + length);
			p += 4 + length;
			send(answer(frame));
		}
		System.arraycopy(in, p, in, 0, inLength - p);
		inLength -= p;
	}

	private void send(byte[] frame) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PROTO);
		out.write(DATA);
		out.write(frame.length >> 8);
		out.write(frame.length);
		out.write(frame);
		feeder.write(out.toByteArray());
		feeder.flush();
	}

	// ---- the monitor's part of WPP ----

	private byte[] answer(byte[] request) throws IOException {
		Pair<Short, ArrayList<Object>> r;
		try {
			r = WPP.getFromBytes(request);
		} catch (RuntimeException e) {
			r = null;
		}
		if (r == null)
			return frame(WPP.WPP_CMD_ERROR);
		switch (r.first) {
		case WPP.WPP_CMD_PROBE:
			return frame(WPP.WPP_CMD_PROBE, probe());
		case WPP.WPP_CMD_WIFI_GET_SETTINGS:
			if (network == null || ETHERNET.equals(network))
				return frame(WPP.WPP_CMD_WIFI_GET_SETTINGS);
			WifiAPConnect current = new WifiAPConnect();
			current.rawssid = network.getBytes(StandardCharsets.UTF_8);
			current.password = "";
			return frame(WPP.WPP_CMD_WIFI_GET_SETTINGS, current.toByteArray());
		case WPP.WPP_CMD_WIFI_SET_COUNTRY:
			WifiSetCountry c = (WifiSetCountry) first(r.second, WifiSetCountry.class);
			if (c == null)
				return frame(WPP.WPP_CMD_ERROR);
			if (c.cmd == WifiSetCountry.SET)
				country = c.countryCode;
			c.countryCode = country;
			c.retCode = 0;
			return frame(WPP.WPP_CMD_WIFI_SET_COUNTRY, c.toByteArray());
		case WPP.WPP_CMD_WIFI_SCAN:
			List<byte[]> records = new ArrayList<byte[]>();
			for (AccessPoint ap : accessPoints)
				if (wifiEnabled && !ap.hidden)
					records.add(scanRecord(ap));
			records.add(record(WPP.TYPE_NULL, new byte[0]));
			return frame(WPP.WPP_CMD_WIFI_SCAN, records.toArray(new byte[0][]));
		case WPP.WPP_CMD_WIFI_CONNECT:
			WifiAPConnect w = (WifiAPConnect) first(r.second, WifiAPConnect.class);
			return frame(WPP.WPP_CMD_WIFI_CONNECT, w == null ? connectReply(WPP.WPP_WIFI_CONNECT_RESULT_FAIL) : joinWifi(w));
		case WPP.WPP_CMD_WIFI_SETTINGS:
			WifiEnable e = (WifiEnable) first(r.second, WifiEnable.class);
			IfSettings settings = (IfSettings) first(r.second, IfSettings.class);
			if (e != null)
				wifiEnabled = e.enable;
			IfSettings reply = new IfSettings();
			reply.cmd = IfSettings.IFSETTING_REP;
			reply.flags = settings == null ? 0 : settings.flags;
			return frame(WPP.WPP_CMD_WIFI_SETTINGS, reply.toByteArray());
		case WPP.WPP_CMD_ETH_CONNECT:
			if (!cable)
				return frame(WPP.WPP_CMD_ETH_CONNECT, connectReply(WPP.WPP_WIFI_CONNECT_RESULT_WIFI_ETHDOWN));
			joined(ETHERNET);
			return frame(WPP.WPP_CMD_ETH_CONNECT, connected());
		default:
			return frame(WPP.WPP_CMD_ERROR);
		}
	}

	private static Object first(List<Object> records, Class<?> type) {
		for (Object o : records)
			if (type.isInstance(o))
				return o;
		return null;
	}

	/** Joins the named access point when the password fits (any for an open one), then registers. */
	private byte[] joinWifi(WifiAPConnect w) {
		wifiEnabled = true;
		for (AccessPoint ap : accessPoints) {
			if (ap.ssid.equals(w.ssid)) {
				if ((ap.auth & WPP.WPP_WIFI_AP_AUTH_OPEN) == 0 && !ap.password.equals(w.password))
					return connectReply(WPP.WPP_WIFI_CONNECT_RESULT_WIFI_BADPWD);
				joined(ap.ssid);
				return connected();
			}
		}
		return connectReply(WPP.WPP_WIFI_CONNECT_RESULT_WIFI_NOSSID);
	}

	private void joined(String network) {
		this.network = network;
		Monitor.get().wifi = ETHERNET.equals(network) ? null : network;
	}

	/** On a network: resolves the web service, registers with it and tells the app how to associate. */
	private byte[] connected() {
		byte[] ip;
		try {
			ip = InetAddress.getByName(new URL(root()).getHost()).getAddress();
		} catch (IOException e) {
			return connectReply(0, 0, 1, new byte[0], 0, 0, 0);
		}
		try {
			register();
		} catch (IOException e) {
			return connectReply(0, 0, 0, ip, 1, 0, 0);
		}
		return connectReply(0, 0, 0, ip, 0, wsAssoc, wsAssoc == WPP.WPP_WIFI_CONNECT_RESULT_WSASSOC_BLINDCODE ? blindcode : 0);
	}

	private byte[] connectReply(int wifi) {
		return connectReply(wifi, 0, 0, new byte[0], 0, 0, 0);
	}

	private static byte[] connectReply(int wifi, int dhcp, int dns, byte[] ip, int http, int wsAssoc, long blindcode) {
		return record(WPP.TYPE_WIFI_CONNECT_RESULT, bytes(out -> {
			out.writeByte(wifi);
			out.writeByte(dhcp);
			out.writeByte(dns);
			out.writeByte(ip.length);
			out.write(ip);
			out.writeByte(http);
			out.writeByte(wsAssoc);
			out.writeInt((int) blindcode);
		}));
	}

	private byte[] probe() {
		return record(WPP.TYPE_PROBE_REPLY, bytes(out -> {
			out.writeShort(0x1234);
			out.writeShort(0x0002);
			lstr(out, name);
			lstr(out, mac);
			lstr(out, secret);
			out.writeInt(0x02);
			lstr(out, "CYR");
			out.writeInt(0x00010000);
			out.writeInt(0x00010203);
			out.writeInt(0x00010000);
		}));
	}

	private static byte[] scanRecord(AccessPoint ap) {
		return record(WPP.TYPE_WIFI_AP_SCAN, bytes(out -> {
			lstr(out, ap.ssid);
			out.writeByte(ap.rssi);
			out.writeShort(ap.auth);
		}));
	}

	// ---- the web service, as the monitor calls it ----

	private static String root() {
		return System.getProperty("withbaby.ws.root");
	}

	/** Device session (MAC and secret), then association/deviceassociationrequest; keeps the blind code. */
	private void register() throws IOException {
		try {
			String once = call("once?action=get").getString("once");
			String hash = md5(mac + ":" + secret + ":" + once);
			String session = call("session?action=new&auth=" + URLEncoder.encode(mac, "UTF-8") + "&hash=" + hash).getString("sessionid");
			blindcode = Long.parseLong(call("association?action=deviceassociationrequest&sessionid=" + URLEncoder.encode(session, "UTF-8"))
					.getString("blindcode"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject call(String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(root() + query).openConnection();
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			JSONObject reply = new JSONObject(s.useDelimiter("\\A").next());
			if (reply.getInt("status") != 0)
				throw new IOException(query + ": status " + reply.getInt("status"));
			return reply.getJSONObject("body");
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			c.disconnect();
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- encoding (big-endian, as WPP) ----

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static byte[] bytes(Body body) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			body.write(new DataOutputStream(b));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	private static void lstr(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeByte(b.length);
		out.write(b);
	}

	private static byte[] record(short type, byte[] body) {
		return bytes(out -> {
			out.writeShort(type);
			out.writeShort(body.length);
			out.write(body);
		});
	}

	/** A WPP frame: version, main type, length, then the records (each already typed and sized). */
	private static byte[] frame(short mainType, byte[]... records) {
		return bytes(out -> {
			int length = 0;
			for (byte[] r : records)
				length += r.length;
			out.writeByte(WPP.VERSION);
			out.writeShort(mainType);
			out.writeShort(length);
			for (byte[] r : records)
				out.write(r);
		});
	}
}
