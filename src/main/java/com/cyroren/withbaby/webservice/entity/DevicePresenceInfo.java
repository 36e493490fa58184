/*
 * Parses a presence JSON object with client and device sections into fields, and keeps the
 * original object as well. The client IP, both hashes, the kl value and the private and probe IPs
 * are required and throw JSONException when missing, while the proxy IP and port are optional.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePresenceInfo implements WSResponseData {

	// original infos
	private final JSONObject presenceInfo;

	// parsed infos available
	private final String clientIp;
	private final String mac;
	private final String deviceKdHash;
	private final String deviceKpHash;
	private final String deviceKl;
	private final String deviceProxyIp;
	private final int deviceProxyPort;
	private final String devicePrivateIp;
	private final String deviceProbeIp;


	public DevicePresenceInfo(JSONObject presenceInfo) throws JSONException {
		this.presenceInfo = presenceInfo;
		final JSONObject client = presenceInfo.getJSONObject("client");
		final JSONObject device = presenceInfo.getJSONObject("device");

		this.clientIp = client.getString("client_ip");

		this.deviceKdHash = device.getString("kd_hash");
		// The MAC is the text before the first hyphen of kd_hash, so "aa-bb" gives "aa". Split
		// drops trailing empty strings, so a kd_hash made only of hyphens yields no elements and
		// the else branch sets an empty MAC.
		final String[] kdComp = this.deviceKdHash.split("-");
		if (kdComp.length > 0) {
			this.mac = kdComp[0];
		} else {
			this.mac = "";
		}

		this.deviceKpHash = device.getString("kp_hash");

		this.deviceKl = device.getString("kl");

		// An empty IP and port -1 remain when no proxy info is found.
		String devProxyIp = "";
		int devProxyPort = -1;

		// If proxy_ip is present but proxy_port is missing, the IP already read stays set while
		// the port remains -1.
		try {
			devProxyIp = device.getString("proxy_ip");
			devProxyPort = device.getInt("proxy_port");
		} catch (JSONException ignore) {
			// proxy infos might be missing
		}

		this.deviceProxyIp = devProxyIp;
		this.deviceProxyPort = devProxyPort;

		this.devicePrivateIp = device.getString("private_ip");
		this.deviceProbeIp = device.getString("probe_ip");
	}

	public JSONObject getPresenceInfo() {
		return this.presenceInfo;
	}

	public String getClientIp() {
		return this.clientIp;
	}

	public String getMac() {
		return this.mac;
	}

	public String getDeviceKdHash() {
		return this.deviceKdHash;
	}

	public String getDeviceKpHash() {
		return this.deviceKpHash;
	}

	public String getDeviceKl() {
		return this.deviceKl;
	}

	public String getDeviceProxyIp() {
		return this.deviceProxyIp;
	}

	public int getDeviceProxyPort() {
		return this.deviceProxyPort;
	}

	public String getDevicePrivateIp() {
		return this.devicePrivateIp;
	}

	public String getDeviceProbeIp() {
		return this.deviceProbeIp;
	}

}
