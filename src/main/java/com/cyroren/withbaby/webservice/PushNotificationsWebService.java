/*
 * Builds parameter maps for the "push" web service and sends them through the call helpers
 * inherited from GenericWebService to register, remove or read back a push registration id for one
 * account. Every request carries the session id, the account id under the key "relation", and the
 * "appli" and "consumer" values added by the private helpers. Only registration also adds
 * "secret".
 */
package com.cyroren.withbaby.webservice;

import com.cyroren.withbaby.common.BMConstants.WebServiceConstants.WsRequestComponentsConstants;
import com.cyroren.withbaby.webservice.response.JsonWsResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PushNotificationsWebService extends GenericWebService {

	/**
	 * Returns null without calling the service when accountId is zero or negative or sessionId is
	 * empty, so callers must handle a null response.
	 */
	public JsonWsResponse registerPushId(String sessionId, String regId, long accountId) throws JSONException {
		JsonWsResponse response = null;
		if ((accountId > 0) && (sessionId.length() > 0)) {
			Map<String, String> params = new HashMap<String,String>();
			params.put("sessionid", sessionId);
			// The registration id is sent under the key "accesstoken", the same key that getPushId
			// reads back from the service reply.
			params.put("accesstoken", regId);
			params.put("relation", String.valueOf(accountId));
			addDeviceTypeParam(params);
			addConsumerParam(params);
			addSecretParam(params);
			
			response = callWsAndGetWsResponse("push", "create", params);
		}
		return response;
	}
	
	public JsonWsResponse unregisterPushId(String sessionId, long accountId) throws JSONException {
		Map<String, String> params = new HashMap<String,String>();
		params.put("sessionid", sessionId);
		params.put("relation", String.valueOf(accountId));
		addDeviceTypeParam(params);
		addConsumerParam(params);
		
		return callWsAndGetWsResponse("push", "delete", params);
	}
	
	public String getPushId(String sessionId, long accountId) throws JSONException {
		Map<String, String> params = new HashMap<String,String>();
		params.put("sessionid", sessionId);
		params.put("relation", String.valueOf(accountId));
		addDeviceTypeParam(params);
		addConsumerParam(params);
		
		// Only the "accesstoken" field of the reply is returned, so the result is the registration
		// id stored by registerPushId rather than the whole response.
		return callWsAndGetValueFromWsResponse("push", "get", params, "accesstoken");
	}
	
	private void addConsumerParam(Map<String, String> params) {
		params.put("consumer", WsRequestComponentsConstants.OAUTH_CONSUMER_CGM_STR);
	}
	
	private void addSecretParam(Map<String, String> params) {
		params.put("secret", "PUSH_SECRET_PLACEHOLDER");
	}
	
	private void addDeviceTypeParam(Map<String, String> params) {
		params.put("appli", WsRequestComponentsConstants.BABY_MONITOR_TYPE_STR);
	}
}
