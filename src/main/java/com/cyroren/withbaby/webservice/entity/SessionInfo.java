/*
 * Holds a session id and an account id, taken from given values or from a JSON response, where the
 * account id is the id of the first entry in its account array.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo implements WSResponseData {

	private final String sessionId;
	private final int accountId;

	public SessionInfo(String sessionId, int accountId) {
		this.sessionId = sessionId;
		this.accountId = accountId;
	}

	public SessionInfo(JSONObject sessionInfoJson) throws JSONException {
		this(sessionInfoJson, false);
	}

	/**
	 * A null JSON yields an empty session id and an account id of -1. When accountIsOptional is
	 * true and the account key is absent, only the session id is read; otherwise a missing account
	 * array throws JSONException.
	 */
	public SessionInfo(JSONObject sessionInfoJson, boolean accountIsOptional) throws JSONException {

		String tempSessionId = "";
		int tempAccountId = -1;

		if (sessionInfoJson != null) {
			tempSessionId = sessionInfoJson.getString("sessionid");

			if (!accountIsOptional || sessionInfoJson.has("account")) {
				JSONObject firstAccountJson = sessionInfoJson.getJSONArray("account").getJSONObject(0);

				if (firstAccountJson != null) {
					tempAccountId = firstAccountJson.getInt("id");
				}
			}
		}

		this.sessionId = tempSessionId;
		this.accountId = tempAccountId;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public int getAccountId() {
		return this.accountId;
	}

	public boolean isSet() {
		// Both values must pass AppUtils.isSet for the session to count as set.
		return AppUtils.isSet(this.sessionId) && AppUtils.isSet(this.accountId);
	}

}
