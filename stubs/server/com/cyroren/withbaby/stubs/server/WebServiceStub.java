/*
 * Stand-in for the maker's web service, used by the tests and the launcher: a loopback HTTP server
 * (127.0.0.1, free port) answering the calls the app makes (GET ROOT+module?action=..; reply
 * {"status":int,"body":{...}}) from its own state: once tokens, accounts, sessions, monitors,
 * associations, association contexts and blind codes, baby profiles, history events and push ids.
 * One per Robolectric sandbox: get() starts it and points the app's settings
 * (withbaby.ws.root, withbaby.ws.customroot) at it before the app's classes read them.
 */
package com.cyroren.withbaby.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WebServiceStub {

	static final int OK = 0, AUTHFAILED = 100, WRONGASSOCCTXID = 204, NOTYETASSOCIATED = 205, WRONGPERM = 214,
			ALREADYEXIST = 227, USERALREADYEXIST = 229, WRONGACCOUNTID = 238, WRONGASSOCID = 241, WRONGDEVICEID = 243,
			WRONGSESSIONID = 250, NODATAFOUND = 251, WRONGEMAIL = 264, WRONGBLINDCODE = 271, MISSING = 245,
			NOTIMPLEMENTED = 2554;
	static final String ROOT_LOGIN = "rootsession@mail.example";

	private static WebServiceStub instance;

	/**
	 * The sandbox's server, started on first use. The settings are set on every call, as another sandbox's
	 * server may have set them since.
	 */
	public static synchronized WebServiceStub get() {
		if (instance == null) {
			instance = new WebServiceStub();
		}
		System.setProperty("withbaby.ws.root", instance.root);
		System.setProperty("withbaby.ws.customroot", instance.customRoot);
		return instance;
	}

	private static final class Account { int id; String email, md5; }
	private static final class Session { String id; int accountId = -1, deviceId = -1; boolean root; long expires; }
	private static final class Monitor {
		int id; String name, mac, secret;
		String firstname = ""; int gender; long birthdate;
		final List<Map<String, Object>> events = new ArrayList<>();
	}
	private static final class Assoc { int id, accountId, deviceId; long created, modified; }
	private static final class Ctx { long id; int accountId, deviceId = -1, assocId = -1; boolean open = true; }
	private static final class Blind { String code; int deviceId, assocId = -1; }

	private final HttpServer server;
	private final String root, customRoot;
	private final Gson gson = new Gson();

	private final List<String> onces = new ArrayList<>();
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<Integer, Monitor> monitors = new LinkedHashMap<>();
	private final Map<Integer, Assoc> assocs = new LinkedHashMap<>();
	private final List<Ctx> contexts = new ArrayList<>();
	private final Map<String, Blind> blindcodes = new HashMap<>();
	private final Map<String, String> pushIds = new HashMap<>();
	private int nextId = 1;

	private WebServiceStub() {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/cgi-bin/", this::handle);
		server.createContext("/service/", this::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		root = base + "/cgi-bin/";
		customRoot = base + "/service/";
	}

	/** Forgets everything the calls and the run have stored. */
	public synchronized void reset() {
		onces.clear(); accounts.clear(); sessions.clear(); monitors.clear(); assocs.clear();
		contexts.clear(); blindcodes.clear(); pushIds.clear();
		nextId = 1;
	}

	// ---- what a run gives it at start ----

	/** Adds an account whose password the app will hash as md5hex; returns the account id. */
	public synchronized int addAccount(String email, String password) {
		Account a = new Account();
		a.id = nextId++; a.email = email; a.md5 = md5(password);
		accounts.put(a.id, a);
		return a.id;
	}

	/** Adds a monitor; its secret is stored as given (the app sends it as already hashed). Returns the deviceid. */
	public synchronized int addMonitor(String name, String mac, String secret) {
		Monitor m = new Monitor();
		m.id = nextId++; m.name = name; m.mac = mac; m.secret = secret;
		m.birthdate = System.currentTimeMillis() / 1000;
		monitors.put(m.id, m);
		return m.id;
	}

	public synchronized int addAssociation(int accountId, int deviceId) {
		return associate(accountId, deviceId).id;
	}

	/** Adds a history event (type id as NotificationEventTypeEnum, date in epoch seconds, duration in s or -1). */
	public synchronized void addEvent(int deviceId, int type, long dateSeconds, int duration) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", (long) nextId++); e.put("type", type); e.put("date", dateSeconds);
		if (duration >= 0) {
			e.put("duration", duration);
		}
		monitors.get(deviceId).events.add(e);
	}

	/** Ends every open session, as the server does when they time out. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	// ---- state helpers ----

	private Assoc associate(int accountId, int deviceId) {
		long now = System.currentTimeMillis() / 1000;
		Assoc a = new Assoc();
		a.id = nextId++; a.accountId = accountId; a.deviceId = deviceId; a.created = now; a.modified = now;
		assocs.put(a.id, a);
		return a;
	}

	private Assoc assocOf(int accountId, int deviceId) {
		for (Assoc a : assocs.values()) {
			if (a.accountId == accountId && a.deviceId == deviceId) {
				return a;
			}
		}
		return null;
	}

	private Monitor monitorByMac(String mac) {
		for (Monitor m : monitors.values()) {
			if (m.mac.equalsIgnoreCase(mac)) {
				return m;
			}
		}
		return null;
	}

	private Account accountByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	/** A monitor's association request: a blind code, and the monitor paired with the most recent open context. */
	private String blindFor(int deviceId) {
		Blind b = new Blind();
		b.code = Integer.toString(100000 + (int) (Math.random() * 900000));
		b.deviceId = deviceId;
		blindcodes.put(b.code, b);
		for (int i = contexts.size() - 1; i >= 0; i--) {
			Ctx c = contexts.get(i);
			if (c.open) {
				c.deviceId = deviceId;
				break;
			}
		}
		return b.code;
	}

	/** Associates the context's account with the device, closing the context; 227 if they already were. */
	private int closeContext(Ctx c, int deviceId) {
		c.open = false;
		Assoc a = assocOf(c.accountId, deviceId);
		int status = a != null ? ALREADYEXIST : OK;
		c.assocId = (a != null ? a : associate(c.accountId, deviceId)).id;
		for (Blind b : blindcodes.values()) {
			if (b.deviceId == deviceId && b.assocId < 0) {
				b.assocId = c.assocId;
			}
		}
		return status;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String path = ex.getRequestURI().getPath();
		String module = path.substring(path.lastIndexOf('/') + 1);
		// the custom root answers getassociations only (no action); the root answers module?action=
		String call = path.startsWith("/service/") ? "service:" + module : module + "/" + p.get("action");
		Map<String, Object> body = new LinkedHashMap<>();
		int status;
		synchronized (this) {
			try {
				status = call(call, p, body);
			} catch (RuntimeException e) { // a missing or malformed parameter
				status = MISSING;
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", status);
		if (!body.isEmpty()) {
			reply.put("body", body);
		}
		byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private int call(String call, Map<String, String> p, Map<String, Object> body) {
		long now = System.currentTimeMillis() / 1000;
		if (call.equals("once/get")) {
			String once = UUID.randomUUID().toString().replace("-", "");
			onces.add(once);
			body.put("once", once);
			return OK;
		}
		if (call.equals("session/new")) {
			return newSession(p, body, now);
		}
		Session s = sessions.get(p.get("sessionid"));
		if (s != null && s.expires < now) {
			sessions.remove(s.id);
			s = null;
		}
		if (s == null) {
			return WRONGSESSIONID;
		}
		Account me = accounts.get(s.accountId);
		switch (call) {
		case "session/delete":
			sessions.remove(s.id);
			return OK;
		case "account/create": {
			String email = p.get("email");
			if (!s.root) {
				return WRONGPERM;
			}
			if (email == null || !email.contains("@")) {
				return WRONGEMAIL;
			}
			if (accountByEmail(email) != null) {
				return USERALREADYEXIST;
			}
			Account a = new Account();
			a.id = nextId++; a.email = email; a.md5 = p.get("password").toLowerCase();
			accounts.put(a.id, a);
			return OK;
		}
		case "account/update":
			if (me == null || me.id != Integer.parseInt(p.get("accountid"))) {
				return WRONGACCOUNTID;
			}
			me.md5 = p.get("password").toLowerCase();
			return OK;
		case "association/getbyaccountid": {
			if (me == null || me.id != Integer.parseInt(p.get("accountid"))) {
				return WRONGACCOUNTID;
			}
			List<Object> list = new ArrayList<>();
			for (Assoc a : assocs.values()) {
				if (a.accountId == me.id) {
					list.add(map("associationid", a.id, "deviceid", a.deviceId, "devicename", monitors.get(a.deviceId).name,
							"created", a.created, "modified", a.modified));
				}
			}
			body.put("associations", list);
			return OK;
		}
		case "association/createassociationctx": {
			if (me == null) {
				return WRONGPERM;
			}
			Ctx c = new Ctx();
			c.id = nextId++; c.accountId = me.id;
			contexts.add(c);
			body.put("ctxid", String.valueOf(c.id));
			return OK;
		}
		case "association/associationctxenquiry": {
			Ctx c = context(me, p.get("ctxid"));
			if (c == null) {
				return WRONGASSOCCTXID;
			}
			int st = OK;
			if (c.open) {
				if (c.deviceId < 0) {
					return NOTYETASSOCIATED;
				}
				st = closeContext(c, c.deviceId);
			}
			if (st == OK) {
				Assoc a = assocs.get(c.assocId);
				body.put("associations", List.of(map("associationid", a.id, "deviceid", a.deviceId)));
			}
			return st;
		}
		case "association/deviceassociationrequest":
			if (s.deviceId < 0) {
				return WRONGPERM;
			}
			body.put("blindcode", blindFor(s.deviceId));
			return OK;
		case "association/blindassociationrequest": {
			Ctx c = context(me, p.get("ctxid"));
			Blind b = blindcodes.get(p.get("blindcode"));
			if (c == null || !c.open) {
				return WRONGASSOCCTXID;
			}
			if (b == null) {
				return WRONGBLINDCODE;
			}
			return closeContext(c, b.deviceId);
		}
		case "association/deviceassociationenquiry": {
			Blind b = blindcodes.get(p.get("blindcode"));
			if (b == null) {
				return WRONGBLINDCODE;
			}
			return b.assocId >= 0 && assocs.containsKey(b.assocId) ? OK : NOTYETASSOCIATED;
		}
		case "association/delete": {
			Assoc a = null;
			if (p.containsKey("associationid")) {
				a = assocs.get(Integer.parseInt(p.get("associationid")));
				// the account's own link, or another account's link to a monitor this account shares
				if (a != null && (me == null || assocOf(me.id, a.deviceId) == null)) {
					return WRONGPERM;
				}
			} else {
				Monitor m = monitorByMac(p.get("macaddress"));
				a = m == null || me == null ? null : assocOf(me.id, m.id);
			}
			if (a == null) {
				return WRONGASSOCID;
			}
			assocs.remove(a.id);
			return OK;
		}
		case "service:getassociations": {
			Monitor m = sharedMonitor(me, p.get("deviceid"));
			if (m == null) {
				return WRONGDEVICEID;
			}
			List<Object> list = new ArrayList<>();
			for (Assoc a : assocs.values()) {
				if (a.deviceId == m.id) {
					list.add(map("associationid", a.id, "accountid", a.accountId, "email", accounts.get(a.accountId).email));
				}
			}
			body.put("associations", list);
			return OK;
		}
		case "presence/get": {
			Monitor m = sharedMonitor(me, p.get("deviceid"));
			if (m == null) {
				return WRONGDEVICEID;
			}
			String key = md5(m.mac + ":" + m.secret);
			body.put("client", map("client_ip", "127.0.0.1"));
			body.put("device", map("kd_hash", m.mac + "-" + key.substring(0, 16), "kp_hash", m.mac + "-" + key.substring(16), "kl", key.substring(0, 8),
					"private_ip", "127.0.0.1", "probe_ip", "127.0.0.1", "proxy_ip", "", "proxy_port", -1));
			return OK;
		}
		case "event/get": {
			Monitor m = sharedMonitor(me, p.get("deviceid"));
			if (m == null) {
				return WRONGDEVICEID;
			}
			List<String> types = Arrays.asList(p.get("type").split(","));
			long begin = Long.parseLong(p.get("begindate")), end = Long.parseLong(p.get("enddate"));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> e : m.events) {
				long date = (Long) e.get("date");
				if (types.contains(String.valueOf(e.get("type"))) && date >= begin && date <= end) {
					list.add(e);
				}
			}
			list.sort((a, b) -> Long.compare((Long) b.get("date"), (Long) a.get("date")));
			body.put("events", list);
			return OK;
		}
		case "device/getproperties": {
			Monitor m = sharedMonitor(me, p.get("deviceid"));
			if (m == null) {
				return WRONGDEVICEID;
			}
			body.put("babyphone_config", map("firstname", m.firstname, "gender", m.gender, "birthdate", m.birthdate));
			return OK;
		}
		case "device/update": {
			Monitor m = sharedMonitor(me, p.get("deviceid"));
			if (m == null) {
				return WRONGDEVICEID;
			}
			int gender = Integer.parseInt(p.get("gender"));
			if (gender != 0 && gender != 1) {
				return MISSING;
			}
			m.firstname = p.get("firstname");
			m.gender = gender;
			m.birthdate = Long.parseLong(p.get("birthdate"));
			return OK;
		}
		case "push/create":
			pushIds.put(pushKey(p), p.get("accesstoken"));
			return OK;
		case "push/get": {
			String token = pushIds.get(pushKey(p));
			if (token == null) {
				return NODATAFOUND;
			}
			body.put("accesstoken", token);
			return OK;
		}
		case "push/delete":
			return pushIds.remove(pushKey(p)) != null ? OK : NODATAFOUND;
		default:
			return NOTIMPLEMENTED;
		}
	}

	private int newSession(Map<String, String> p, Map<String, Object> body, long now) {
		String auth = p.get("auth"), hash = p.get("hash"), secret;
		Session s = new Session();
		Account a = accountByEmail(auth);
		Monitor m = monitorByMac(auth);
		if (ROOT_LOGIN.equals(auth)) {
			s.root = true;
			secret = md5(System.getProperty("withbaby.rootsession.password", "ROOT_SESSION_PASSWORD_PLACEHOLDER"));
		} else if (a != null) {
			s.accountId = a.id;
			secret = a.md5;
		} else if (m != null) {
			s.deviceId = m.id;
			secret = m.secret;
		} else {
			return AUTHFAILED;
		}
		// hash = md5(auth:secret:once) with a once token given out and not yet spent
		for (Iterator<String> it = onces.iterator(); it.hasNext(); ) {
			if (md5(auth + ":" + secret + ":" + it.next()).equals(hash)) {
				it.remove();
				s.id = UUID.randomUUID().toString();
				s.expires = now + (p.containsKey("duration") ? Long.parseLong(p.get("duration")) : 3600);
				sessions.put(s.id, s);
				body.put("sessionid", s.id);
				if (s.deviceId < 0) {
					body.put("account", List.of(map("id", s.root ? 0 : s.accountId, "email", auth)));
				}
				return OK;
			}
		}
		return AUTHFAILED;
	}

	private Ctx context(Account me, String ctxid) {
		for (Ctx c : contexts) {
			if (me != null && c.accountId == me.id && String.valueOf(c.id).equals(ctxid)) {
				return c;
			}
		}
		return null;
	}

	/** The monitor with that id if the session's account is associated with it. */
	private Monitor sharedMonitor(Account me, String deviceid) {
		Monitor m = monitors.get(Integer.parseInt(deviceid));
		return m != null && me != null && assocOf(me.id, m.id) != null ? m : null;
	}

	private static String pushKey(Map<String, String> p) {
		return p.get("relation") + "/" + p.get("appli") + "/" + p.get("consumer");
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
