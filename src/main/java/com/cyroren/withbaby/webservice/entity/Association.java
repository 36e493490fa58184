/*
 * Adds a device name and created and modified timestamps to the association id and device id that
 * PrimaryAssociation holds, built either from JSON or from explicit values.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class Association extends PrimaryAssociation implements WSResponseData {

	private final String deviceName;
	private final long created;
	private final long modified;

	/**
	 * The parent constructor runs first, keeps the JSON and reads associationid and deviceid; then
	 * devicename is read as a string and created and modified as longs, and any missing key throws
	 * JSONException.
	 */
	public Association(JSONObject associationJson) throws JSONException {
		super(associationJson);
		this.deviceName = associationJson.getString("devicename");
		this.created = associationJson.getLong("created");
		this.modified = associationJson.getLong("modified");
	}

	/**
	 * Built this way, the inherited JSON reference stays null.
	 */
	public Association(int associationId, int deviceId, String deviceName, long created, long modified) {
		super(associationId, deviceId);
		this.deviceName = deviceName;
		this.created = created;
		this.modified = modified;
	}

	public String getDeviceName() {
        return this.deviceName;
    }

	public long getCreated() {
        return this.created;
    }

	public long getModified() {
        return this.modified;
    }

}
