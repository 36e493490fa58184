/*
 * Wraps a parsed JSON web-service reply. The constructor reads the integer "status" key, maps it
 * to a JsonErrorCodesEnum and keeps the optional "body" object; the getters then return those
 * values without parsing again.
 */
package com.cyroren.withbaby.webservice.response;

import com.cyroren.withbaby.common.error.JsonErrorCodesEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWsResponse {

    private final JSONObject response;

    private final JsonErrorCodesEnum status;

    private final int statusCode;

    private final JSONObject body;

    public JsonWsResponse(JSONObject jsonResponse) throws JSONException {
        super();
        this.response = jsonResponse;
        // getInt throws JSONException when "status" is missing or not numeric, so construction
        // fails instead of producing a response with no status.
        this.statusCode = jsonResponse.getInt("status");
        this.status = JsonErrorCodesEnum.valueByStatus(statusCode);
        JSONObject tempBody = null;
        // A missing or non-object "body" is swallowed and leaves body null, so callers of getBody
        // must handle null.
        try {
            tempBody = jsonResponse.getJSONObject("body");
        }
        catch (JSONException e) {
            // If body key is not in response
        }
        this.body = tempBody;
    }

    public JSONObject getResponse() {
        return response;
    }

    public JsonErrorCodesEnum getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getBody() {
        return body;
    }

    /**
     * True only when the numeric status mapped to the OK constant.
     */
    public boolean isOk() {
        return JsonErrorCodesEnum.OK == status;
    }
}
