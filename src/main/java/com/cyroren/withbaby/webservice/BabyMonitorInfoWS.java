package com.cyroren.withbaby.webservice;

import android.util.Log;

import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.common.error.JsonErrorCodesEnum;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.response.JsonWsResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 This class defines methods for requests on phone and device association data
 (associate or disassociate a device with a phone, get the list of the associated 
 devices and so on).
 It also defines a method to update and get the properties of the wBM.
 */
public class BabyMonitorInfoWS extends GenericWebService {
	
	/**
	 * Retrieves the associations between a device and the accounts.
	 * This call goes to the custom web service URL.
	 * If the request succeeds, the list of associations (device <-> account) 
	 * is returned, otherwise null is returned.
	 * 
	 * @param sessionId the id of the session
	 * @param deviceId the id of the current device
	 * @return A {@link JSONArray} that can then be iterated on containing all 
	 * accounts associated with the device.
	 */
	public JSONArray getListOfAccounts(String sessionId, int deviceId) {
		// The deviceid key carries the device whose linked accounts are listed, unlike the
		// accountid lookup in getAssociationsInfo.
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("deviceid", String.valueOf(deviceId));
		// The flag makes webGet use the custom root instead of webServiceUrl, unless debug is set.
		// It is cleared right after this one call so later calls on this instance use the default
		// root again.
		useCustomUrl = true;
		JSONArray result = callWsAndGetJsonArrayFromWsResponse("getassociations", null, params, "associations");
		useCustomUrl = false;
		return result;
	}
	
	/**
	 * Retrieves the associations between the user's devices and a specified account.
	 * If the request succeeds, the list of associations is returned, otherwise null.
	 * 
	 * @param sessionId the id of the session
	 * @param accountId the id of the account
	 * @return A {@link JSONArray} that can then be iterated on containing the 
	 * associations of the account.
	 */
	public JSONArray getAssociationsInfo(String sessionId, int accountId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("accountid", String.valueOf(accountId));
		// This adds the fixed baby monitor value under the "type" key.
		addDeviceTypeParam(params);
		return callWsAndGetJsonArrayFromWsResponse("association", "getbyaccountid", params, "associations");
	}
	
	/**
	 * Gets the presence information of the specified device.
	 * If the request succeeds, the status is contained in a {@link JSONObject}, 
	 * null otherwise.
	 * 
	 * @param sessionId the id of the session
	 * @param deviceId the id of the current device
	 * @return the presence information of the deviceId bound to the sessionId
	 */
	public JSONObject getPresenceInfo(String sessionId, int deviceId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("deviceid", String.valueOf(deviceId));
		// Body
		return callWsAndGetJsonObjectFromWsResponse("presence", "get", params, null);
	}
	
	/**
	 * Gets the history of the specified baby monitor.
	 * If the request succeeds, a {@link JSONArray} containing the history
	 * events is return, null otherwise.
	 * 
	 * @param sessionId the id of the session
	 * @param deviceId the id of the current device
	 * @param startDate begin date
	 * @param endDate end date
	 * @return The history events contained in a {@link JSONArray}
	 */
	public JSONArray getHistoryEvents(String sessionId, int deviceId, Date startDate, Date endDate) {
		// Defaults to the HISTORY_EVENTS_VALUES set of event types.
		return getHistoryEvents(sessionId, deviceId, startDate, endDate, NotificationEventTypeEnum.HISTORY_EVENTS_VALUES);
	}

	public JSONArray getHistoryEvents(String sessionId, int deviceId, Date startDate, Date endDate, NotificationEventTypeEnum[] types) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("deviceid", String.valueOf(deviceId));
		// Here "type" holds the event type ids as CSV, not the device type, so addDeviceTypeParam
		// must not be called on this map.
		String eventTypes = NotificationEventTypeEnum.formatIdsCSV(types);
		params.put("type", eventTypes);
		// The begin and end dates are sent as the values AppUtils.getSecondsFromDate gives, not as
		// formatted dates.
		long startDateSec = AppUtils.getSecondsFromDate(startDate);
		long endDateSec = AppUtils.getSecondsFromDate(endDate);
		params.put("begindate", String.valueOf(startDateSec));
		params.put("enddate", String.valueOf(endDateSec));
		// Body
		return callWsAndGetJsonArrayFromWsResponse("event", "get", params, "events");
	}
	
	/**
	 * Retrieves the properties of the specified wBM.
	 * If the request succeeds, a {@link JSONObject} containing the babyphone
	 * configuration is returned, null otherwise.
	 * 
	 * @param sessionId the id of the current session
	 * @param deviceId the id of the current deviceId
	 * @return a {@link JSONObject} containing properties of the deviceId bound to the sessionId
	 */
	public JSONObject getSBMProperties(String sessionId, int deviceId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("deviceid", String.valueOf(deviceId));
		// Only the "babyphone_config" object of the body is returned. A body without it gives
		// null.
		return callWsAndGetJsonObjectFromWsResponse("device", "getproperties", params, "babyphone_config");
	}
	
	/**
	 * Sets the properties of the specified device.
	 * If the request succeeds, then the boolean value is true; otherwise, false.
	 * @param sessionId the id of the current session
	 * @param deviceId the id of the current deviceId
	 * @param babyProfile the babyProfile instance containing all the information to update
	 * @return true if the update was successful, false otherwise
	 */
	public boolean setSBMProperties(String sessionId, int deviceId, BabyProfile babyProfile) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("deviceid", String.valueOf(deviceId));
		// The device update is sent with the baby monitor "type" value, alongside the profile
		// fields.
		addDeviceTypeParam(params);
		params.put("firstname", babyProfile.getFirstname());
		params.put("gender", String.valueOf(babyProfile.getGenderId()));
		// The birthdate is sent in the form getBirthdateSeconds returns, written as a decimal
		// string.
		params.put("birthdate", String.valueOf(babyProfile.getBirthdateSeconds()));
		return callWsAndGetStatusFromWsResponse("device", "update", params);
	}
	
	/**
	 * Creates a context ID prior to device association.
	 * If the request succeeds, then a context id is returned; otherwise, -1 is
	 * returned.
	 * 
	 * @param sessionId the id of the current session
	 * @return the context ID
	 */
	public long createAssociationContext(String sessionId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		String contextIdStr = callWsAndGetValueFromWsResponse("association", "createassociationctx", params, "ctxid");
		long contextId;
		// A missing, null or empty ctxid maps to -1, which callers treat as "no context". A
		// non-numeric value makes Long.parseLong throw NumberFormatException out of this method.
		if (AppUtils.isNullOrEmpty(contextIdStr)) {
			contextId = -1;
		} else {
			contextId = Long.parseLong(contextIdStr);
		}
		Log.i("BabyMonitorInfoWS", "createAssociationContext END " + contextId);
		return contextId;
	}
	
	/**
	 * For the given context ID, checks the status of the association enquiry.
	 * If there is a response, the formatted response of the web service
	 * is returned, otherwise null.
	 * 
	 * @param sessionId the id of the current session
	 * @param contextId the context ID
	 * @return the formatted response of the association enquiry
	 * @throws JSONException in case the json response is invalid
	 */
	public JsonWsResponse pollAssociationCtxEnquiry(String sessionId, long contextId) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("ctxid", String.valueOf(contextId));
		return callWsAndGetWsResponse("association", "associationctxenquiry", params);
	}
	
	/**
	 * Returns null when the response is not ok, has no body, or the body lacks "associations".
	 * wsResult must not be null.
	 */
	public JSONArray getAssociationsFromWsResponse(JsonWsResponse wsResult) throws JSONException {
		JSONArray associationsList = null;
		if (wsResult.isOk()) {
			JSONObject body = wsResult.getBody();
			Log.e("getAssociationsFromWsResponse", " " + body);
			if (body != null && body.has("associations")) {
				associationsList = body.getJSONArray("associations");
			}
		}
		return associationsList;
	}
	
	/**
	 * The association is successful if the status is not "not yet associated" and
	 * the response is ok or the association already exists.
	 * @param wsResult the {@link JsonWsResponse} result of the web service.
	 * @return true if association was successful, false otherwise.
	 */
	public boolean isAssociationSuccessful(JsonWsResponse wsResult) {
		JsonErrorCodesEnum status = wsResult.getStatus();
		Log.i("isAssociationSuccessful", "status " + status + " wsResult.ok() " + wsResult.isOk() + " body " + wsResult.getBody());
		// NOTYETASSOCIATED always means failure, whatever isOk says. ALREADYEXIST counts as
		// success, so repeating an association that went through still reports true.
		return status != JsonErrorCodesEnum.NOTYETASSOCIATED && (wsResult.isOk() || associationAlreadyExists(status));
	}
	
	/**
	 * Requests a blind code to then ask for its association from the phone.
	 * If the request succeeds, then the blind code is returned; otherwise, 
	 * null is returned.
	 * 
	 * @param deviceSessionId the id of the current session
	 * @return the blind code, or null
	 */
	public String getDeviceAssociationRequest(String deviceSessionId) {
		String blindcode = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", deviceSessionId);
		// Body
		JSONObject jsonResponseBody = callWsAndGetJsonObjectFromWsResponse("association", "deviceassociationrequest", params, null);
		// A null body, a missing key or a JSONException all leave the blind code null, so callers
		// only need one null check.
		boolean hasBlindcode = jsonResponseBody != null && jsonResponseBody.has("blindcode");
		if (hasBlindcode) {
			try {
				blindcode = jsonResponseBody.getString("blindcode");
			} catch (JSONException e) {
				blindcode = null;
			}
		}
		return blindcode;
	}
	
	/**
	 * Checks the association of the given blind code.
	 * 
	 * @param sessionId the id of the current session
	 * @param blindcode the blindcode useful to associate the phone and device
	 * @return true if the response of the web service is ok, false otherwise.
	 * @throws JSONException in case the json response is invalid
	 */
	public boolean deviceAssociationEnquiry(String sessionId, String blindcode) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("blindcode", blindcode);
		// Body
		JsonWsResponse result = callWsAndGetWsResponse("association", "deviceassociationenquiry", params);
		// Only isOk decides the result. Unlike blindAssociationRequest, ALREADYEXIST is not
		// accepted here.
		return result.isOk();
	}
	
	/**
	 * Requests the association using the blind code and the context id.
	 * 
	 * @param sessionId the id of the current session
	 * @param blindcode the blindcode useful to associate the phone and device
	 * @param contextId the phone's context id
	 * @return true if the request succeeded or the association already exists, false otherwise
	 * @throws JSONException in case the json response is invalid
	 */
	public boolean blindAssociationRequest(String sessionId, String blindcode, long contextId) throws JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", sessionId);
		params.put("ctxid", String.valueOf(contextId));
		params.put("blindcode", blindcode);
		JsonWsResponse result = callWsAndGetWsResponse("association", "blindassociationrequest", params);
		JsonErrorCodesEnum status = result.getStatus();
		// ALREADYEXIST is treated as success, so sending the same blind association twice still
		// returns true.
		return result.isOk() || associationAlreadyExists(status);
	}
	
	/**
	 * Disassociates the device with the given mac address.
	 * If the request succeeds or there is no such association, then true is returned, otherwise false.
	 * 
	 * @param sessionId the id of the current session
	 * @param macAddress the mac address of the device to delete
	 * @return true or false
	 * @throws JSONException in case the json response is invalid
	 */
	public boolean deleteDeviceAssociation(String sessionId, String macAddress) throws JSONException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("sessionid", sessionId);
    	parameters.put("macaddress", macAddress);
    	JsonWsResponse result = callWsAndGetWsResponse("association", "delete", parameters);
		JsonErrorCodesEnum status = result.getStatus();
		// WRONGASSOCID is taken to mean the association is already gone, so deleting twice returns
		// true.
		return result.isOk() || noAssociationExist(status);
	}
	
	/**
	 * Deletes the association with the given id.
	 * If the request succeeds or there is no such association, then true is returned, otherwise false.
	 * 
	 * @param sessionId the id of the current session
	 * @param associationId the id of the association to delete
	 * @return true or false
	 * @throws JSONException in case the json response is invalid
	 */
	public boolean deleteAssociationId(String sessionId, int associationId) throws JSONException {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("sessionid", sessionId);
        parameters.put("associationid", String.valueOf(associationId));
        // This uses the same delete action as deleteDeviceAssociation, selected by associationid
        // instead of macaddress.
        JsonWsResponse result = callWsAndGetWsResponse("association", "delete", parameters);
		JsonErrorCodesEnum status = result.getStatus();
		return result.isOk() || noAssociationExist(status);
	}
	
	/**
	 * Checks if the association already exists in the system.
	 * 
	 * @param status the status returned by the WS.
	 * @return true if the association already exists, false otherwise.
	 */
	public boolean associationAlreadyExists(JsonErrorCodesEnum status) {
		return status == JsonErrorCodesEnum.ALREADYEXIST;
	}

	private boolean noAssociationExist(JsonErrorCodesEnum status) {
		return status == JsonErrorCodesEnum.WRONGASSOCID;
	}
	
	/**
	 * This writes the "type" key, so it overwrites any value already stored under it.
	 */
	private void addDeviceTypeParam(Map<String, String> parameters) {
		parameters.put("type", BMConstants.WebServiceConstants.WsRequestComponentsConstants.BABY_MONITOR_TYPE_STR);
	}
	
}
