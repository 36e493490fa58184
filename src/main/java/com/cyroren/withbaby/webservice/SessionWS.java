/*
 * Wraps the "once", "session" and "account" web service calls used for logging in and managing
 * accounts. A session is opened in two steps: getTokenWS fetches a one-time token, and that token
 * is hashed together with the login data to form the "hash" parameter of session "new".
 * getNewRootSessionWS chains both steps itself. The account calls then rely on a session id
 * obtained from an earlier session call.
 */
package com.cyroren.withbaby.webservice;

import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.PasswordUtils;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.entity.SessionInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionWS extends GenericWebService {

	public String getTokenWS() {
		Map<String, String> params = new HashMap<>();
		return callWsAndGetValueFromWsResponse("once",
				"get", params, "once");
	}
	
	public JSONObject getNewSessionWS(String login, String password, String onceToken) {
		// Treats the password as plain text, so it is hashed inside the auth computation.
		return getNewSessionWS(login, password, onceToken, false);
	}
	
	public JSONObject getNewSessionWS(String login, String password, String onceToken, boolean passAlreadyHashed) {
		Map<String,String> params = new HashMap<>();
		// The onceToken should come from a fresh getTokenWS call, since the hash combines it with
		// the login and password; passAlreadyHashed tells the helper whether password is already a
		// hash.
		String authComputedValue = WebServiceUtils.computeAuthByHashAndLoginInfo(onceToken, login, password, passAlreadyHashed);
		params.put("auth", login);
		params.put("hash", authComputedValue);
		params.put("duration", "300");
		return callWsAndGetJsonObjectFromWsResponse("session", 
				"new", params, null);
	}
	
	public SessionInfo getNewRootSessionWS() throws JSONException {
		String onceToken = getTokenWS();
		Map<String,String> params = new HashMap<>();
		// The token is fetched first because the root hash is computed from it.
		String authComputedValue = PasswordUtils.md5RootSession(onceToken);
		params.put("auth", "rootsession@mail.example");
		params.put("hash", authComputedValue);
		JSONObject rootSessionInfoJson = callWsAndGetJsonObjectFromWsResponse("session", 
				"new", params, null);
		// SessionInfo parses the reply, which is why this method declares JSONException to its
		// callers.
		return new SessionInfo(rootSessionInfoJson);
	}
	
	public boolean changePassword(String sessionId, String password, int accountId) {
		Map<String,String> params = new HashMap<>();
		// Only the MD5 hash of the new password is sent, never the plain text.
		String md5Pwd = WebServiceUtils.md5Hash(password);
		
		params.put("sessionid", sessionId);
		params.put("password", md5Pwd);
		params.put("accountid", String.valueOf(accountId));
		
		return callWsAndGetStatusFromWsResponse("account", 
				"update", params);
	}

	public boolean createAccount(SessionInfo rootSessionInfo, String login, String password) {
		Map<String,String> params = new HashMap<>();
		String md5Pwd = WebServiceUtils.md5Hash(password);
		// The preferred language is taken from the device locale at the moment of the call.
		String prefLang = AppUtils.getLocaleName();
		
		// The account is created under the root session's id, not under a user session.
		params.put("sessionid", rootSessionInfo.getSessionId());
		params.put("email", login);
		params.put("password", md5Pwd);
		params.put("preflang", prefLang);
		params.put("branding", "1");
		params.put("idaclpfl", "2");
		
		return callWsAndGetStatusFromWsResponse("account", 
				"create", params);
	}
	
	public boolean deleteSessionWS(String oldSessionId) {
		Map<String,String> params = new HashMap<>();
		params.put("sessionid", oldSessionId);
		return callWsAndGetStatusFromWsResponse("session", 
				"delete", params);
	}

	public String getGeoIpCountry(String sessionId) {
		Map<String,String> params = new HashMap<>();
		params.put("sessionid", sessionId);
		return callWsAndGetValueFromWsResponse("session",
				"geoip", params, "country");
	}
}
