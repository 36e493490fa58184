/*
 * Holds an association id and a device id, read from JSON or given directly, and keeps the source
 * JSON object for subclasses such as Association; the getters are final, so subclasses cannot
 * override them.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimaryAssociation implements WSResponseData {

	protected final JSONObject associationJson;
	protected final int associationId;
	protected final int deviceId;

	public PrimaryAssociation(JSONObject associationJson) throws JSONException {
		this.associationJson = associationJson;
		this.associationId = associationJson.getInt("associationid");
		this.deviceId = associationJson.getInt("deviceid");
	}

	public PrimaryAssociation(int associationId, int deviceId) {
		// No source JSON exists on this path, so getAssociationJson returns null.
		this.associationJson = null;
		this.associationId = associationId;
		this.deviceId = deviceId;
	}

	public final JSONObject getAssociationJson() {
		return this.associationJson;
	}

	public final int getAssociationId() {
		return this.associationId;
	}

	public final int getDeviceId() {
		return this.deviceId;
	}

}
