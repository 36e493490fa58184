/*
 * Sends requests to a JSON web service through one Apache HttpClient, either as a POST with a JSON
 * body (webInvoke) or as a GET with URL-encoded query parameters (webGet). The GET path is the one
 * the helper methods build on: webGet returns the raw text, callWsAndGetWsResponse parses it into
 * a JsonWsResponse, and the body helpers take a value, object or array out of the body. Along the
 * way they turn authentication and too-many-users statuses into WebServiceException. The last
 * request, response and result text live in shared instance fields, and the request methods are
 * synchronized on the instance. Subclasses choose the root URL for GET calls by setting
 * useCustomUrl or debug before a call.
 */
package com.cyroren.withbaby.webservice;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.cyroren.withbaby.common.BMApplicationContext;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.common.error.JsonErrorCodesEnum;
import com.cyroren.withbaby.utils.WSLog;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.JsonWsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericWebService {
    private static final String TAG = "ws_tag";
    
    /**
     * Root URL plus the base method given to the constructor; POST requests append a namespace to
     * it, and GET requests use it unless debug or useCustomUrl selects another root.
     */
    String webServiceUrl;
    
    DefaultHttpClient httpClient;
    HttpContext localContext;
    
    /**
     * Overwritten by every request, so the values only describe the latest call; abort() acts on
     * whatever httpPost holds at that moment.
     */
    HttpResponse response = null;
    HttpPost httpPost = null;
    HttpGet httpGet = null;
    
    /**
     * Text of the latest response; the POST path resets it to null first, while the GET path fills
     * it only through setResponse.
     */
    private String ret;
    
    // Web service url (PROD URL by default)
    private static final String WS_ROOT_URL = System.getProperty("withbaby.ws.root", "http://ws.example/cgi-bin/");
    
    /**
     * Read only by webGet, where debug wins over it; a subclass sets it to true around a single
     * call and back to false afterwards, since it otherwise stays set for later calls.
     */
    protected boolean useCustomUrl = false;
    protected boolean debug = false;
    private static final String WS_CUSTOM_ROOT_URL = System.getProperty("withbaby.ws.customroot", "http://portal.example/service/");
    private static final String DEBUG_WS_ROOT_URL = "http://staging.example/index/service/";
    private static final String ACTION_PARAMETER_NAME = "action";
    
    /**
     * Filled once by the static block and copied into the client's HttpParams by each constructor;
     * webGet separately puts the same keys into the query string, with the version taken from the
     * package info.
     */
    private static final Map<String, String> STANDARD_INCLUDED_PARAMETERS = new HashMap<String, String>();
    private static final String APP_NAME_KEY = "appname";
    private static final String APP_NAME_VALUE = "withbaby";
    private static final String APP_PLATFORM_NAME_KEY = "apppfm";
    private static final String APP_PLATFORM_NAME_VALUE = "android";
    private static final String APP_VERSION_KEY = "appliver";
    private static final String APP_VERSION_VALUE = "1";
    
    static {
        fillTheStandardIncludedParameterValues();
    }
    private static void fillTheStandardIncludedParameterValues() {
        STANDARD_INCLUDED_PARAMETERS.put(APP_NAME_KEY, APP_NAME_VALUE);
        STANDARD_INCLUDED_PARAMETERS.put(APP_PLATFORM_NAME_KEY, APP_PLATFORM_NAME_VALUE);
        STANDARD_INCLUDED_PARAMETERS.put(APP_VERSION_KEY, APP_VERSION_VALUE);
    }
    
    private static final String ERROR_CONNECTING = "Error connecting";
    private static final String JSON_EXCEPTION = "JSONException : ";
    private static final String PARSE_RESPONSE_EXCEPTION = "Parse response exception";
    private static final String NOT_AN_HTTP_CONNECTION = "Not an HTTP connection";
    private static final String KEY_PARAMETER_MUST_BE_SPECIFIED = "KEY PARAMETER MUST BE SPECIFIED";
    private static final String UNSUPPORTED_ENCODING_EXCEPTION = "UnsupportedEncodingException : ";
    private static final String WEB_GET_URL = "WebGetURL: ";
    private static final String ENCODED_WEB_GET_URL = "ENCODED WebGetURL: ";
    private static final String HTTP_EXECUTE = "Http execute error: ";
    private static final String ABORT = "Abort.";
    private static final String ABORT_FAILS = "Abort fails: ";
	
	/**
	 * Both the connect and the read timeout are 10 * 1000 = 10000 ms; the base method is appended
	 * to the root, so passing "x/" gives the root URL followed by "x/".
	 */
	public GenericWebService(String baseWsMethod) {
        final HttpParams myParams = new BasicHttpParams();
        // Set timeout
        HttpConnectionParams.setConnectionTimeout(myParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(myParams, 10 * 1000);
        httpClient = new DefaultHttpClient(myParams);
        
        addTheStandardApplicationParameters();
        addOptionalApplicationParameters();
        
        localContext = new BasicHttpContext();

        webServiceUrl = WS_ROOT_URL + baseWsMethod;
	}
    
    public GenericWebService() {
        this("");
    }
    
    public synchronized String webInvoke(String methodName, Map<String, Object> parameters) {
    	
        return webInvoke(methodName, null, parameters);
    }
    
    /**
     * Adds an "action" entry to the caller's own map when actionName is non-null; each entry
     * becomes a JSON field, and an entry JSONObject rejects is logged and skipped while the rest
     * are still sent as application/json.
     */
    public synchronized String webInvoke(String methodName, String actionName, Map<String, Object> parameters) {
        if (actionName != null) { 
            parameters.put(ACTION_PARAMETER_NAME, actionName);
        }
        JSONObject jsonObject = new JSONObject();
        Set<Map.Entry<String, Object>> paramsEntrySet = parameters.entrySet();
        for (Map.Entry<String, Object> param : paramsEntrySet) {
			try {
				jsonObject.put(param.getKey(), param.getValue());
			} catch (JSONException e) {
				WSLog.e(TAG, JSON_EXCEPTION + e);
			}
        }
        return webInvoke(methodName, jsonObject.toString(), "application/json");
    }

    /**
     * Posts data to webServiceUrl + nameSpace and returns the body text; errors are logged rather
     * than thrown, so null is the only sign of failure.
     */
    private String webInvoke(String nameSpace, String data, String contentType) {
        ret = null;
        
        String urlPost = webServiceUrl + nameSpace;

        httpPost = new HttpPost(urlPost);
        response = null;
        StringEntity requestEntity = null;
        
        httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        if (contentType != null) {
            httpPost.setHeader("Content-Type", contentType);
        } else {
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }

        try {
            requestEntity = new StringEntity(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
			WSLog.e(TAG, UNSUPPORTED_ENCODING_EXCEPTION + e.getMessage());
        }
        httpPost.setEntity(requestEntity);
		WSLog.d(TAG, urlPost);

        // Any failure during execution is caught here, leaving ret null for the caller.
        try {
            this.response = httpClient.execute(httpPost, localContext);
            if (this.response != null)
                ret = EntityUtils.toString(this.response.getEntity());
        } catch (Exception e) {
			WSLog.e(TAG, HTTP_EXECUTE + e.getMessage(), e);
        }
        
        return ret;
    }
    
    /**
     * Sets the client's cookie handling to the RFC 2109 policy; cookies the client stores are
     * emptied by clearCookies().
     */
    private void addOptionalApplicationParameters() {
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
    }

    private void addTheStandardApplicationParameters() {
        HttpParams params = httpClient.getParams();
        Set<Map.Entry<String, String>> standardParameterEntries = STANDARD_INCLUDED_PARAMETERS.entrySet();
        for (Map.Entry<String, String> keyValuePair : standardParameterEntries) {
            params.setParameter(keyValuePair.getKey(), keyValuePair.getValue());
        }
    }
    
    /**
     * Like the POST variant, this writes the action into the caller's map before delegating.
     */
    public synchronized String webGet(String methodName, String actionName, Map<String, String> parameters) {
        if (actionName != null) {
            parameters.put(ACTION_PARAMETER_NAME, actionName);
        }
        return webGet(methodName, parameters);
    }
    
    /**
     * When an application context exists, the user agent and version come from the package info;
     * for example versionName "2.1" and versionCode 21 give "withbaby/2.1 (21)" and appliver=21.
     * Otherwise both keep their "0" defaults.
     */
    public synchronized String webGet(String methodName, Map<String, String> parameters) {
		String mUserAgent = "withbaby/ 0";
		String sAppVersionNumber = "0";
		if (BMApplicationContext.getContext() != null) {
			try {
				PackageInfo pInfo = BMApplicationContext.getContext().getPackageManager().getPackageInfo(BMApplicationContext.getContext().getPackageName(), 0);
				mUserAgent = "withbaby/" + pInfo.versionName + " (" + pInfo.versionCode + ")";
				sAppVersionNumber = Integer.toString(pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mUserAgent = "withbaby/ 0";
				sAppVersionNumber = "0";
			}
		}
        
        // Add the get parameters
        String encodedParamValue;
        // These puts overwrite any caller entry with the same key, and they change the caller's
        // map.
        parameters.put(APP_NAME_KEY, APP_NAME_VALUE);
        parameters.put(APP_PLATFORM_NAME_KEY, APP_PLATFORM_NAME_VALUE);
        parameters.put(APP_VERSION_KEY, sAppVersionNumber);
        
        StringBuilder urlB = new StringBuilder();
        String rootUrl = webServiceUrl;
        // debug is checked first, so it overrides useCustomUrl when both are set.
        if (debug) {
        	rootUrl = DEBUG_WS_ROOT_URL;
        } else if(useCustomUrl) {
        	rootUrl = WS_CUSTOM_ROOT_URL;
        } 
        
        urlB.append(rootUrl).append(methodName);
        int i = 0;
        // Parameters follow HashMap iteration order, so their order in the URL is not fixed;
        // values are URL-encoded but keys are appended as they are.
        Set<Map.Entry<String, String>> paramsEntries = parameters.entrySet();
        for (Map.Entry<String, String> param : paramsEntries) {
            // The first parameter gets "?" and the rest get "&"; the three app keys added above
            // mean the query always has at least three parameters.
            if (i == 0) {
                urlB.append("?");
            } else {
                urlB.append("&");
            }
            encodedParamValue = WebServiceUtils.urlEncodeValue(param.getValue());
            urlB.append(param.getKey()).append("=").append(encodedParamValue);
            i++;
        }
        String url = urlB.toString();
        // Unlike the POST path, GET failures throw: an unknown host becomes a host-not-found
        // WebServiceException, and any other failure becomes an HTTP-error one. The specific
        // catches have to come before the generic Exception catch.
        try {
            httpGet = new HttpGet(url);
            // Add also the user agent
            httpGet.setHeader("User-Agent", mUserAgent);
        	this.response = httpClient.execute(httpGet);
        } catch (UnknownHostException e) {
			WSLog.e(TAG, e.getMessage(), e);
            throw new WebServiceException(EventCaseEnum.WS_HOST_NOT_FOUND_ERROR);
        } catch (UnsupportedEncodingException e) {
			WSLog.e(TAG, UNSUPPORTED_ENCODING_EXCEPTION + e.getMessage(), e);
            throw new IllegalStateException(UNSUPPORTED_ENCODING_EXCEPTION);
        } catch (Exception e) {
			WSLog.e(TAG, e.getMessage(), e);
        	throw new WebServiceException(EventCaseEnum.ERROR_HTTP);
        }
        
        WSLog.d("Webservices", "QUERY: " + rootUrl + methodName + " --- RESPONSE: " + response);

        if (this.response == null) {
        	return null;
        }
        setResponse();
        WSLog.d("Webservices", "RESPONSE: " + ret);
        return ret;
    }

    /**
     * Decodes the entity as UTF-8 into ret; encoding or read failures surface as
     * IllegalStateException rather than a null result.
     */
    private void setResponse() {
        try {
            ret = EntityUtils.toString(this.response.getEntity(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
			WSLog.e(TAG, UNSUPPORTED_ENCODING_EXCEPTION + e.getMessage(), e);
            throw new IllegalStateException(UNSUPPORTED_ENCODING_EXCEPTION);
        } catch (IOException e) {
			WSLog.e(TAG, e.getMessage(), e);
            throw new IllegalStateException(PARSE_RESPONSE_EXCEPTION);
        }
    }
    
    /**
     * Returns isOk() of the parsed response; a JSON parse error is logged and yields false.
     */
    protected synchronized boolean callWsAndGetStatusFromWsResponse(String module, String action, Map<String, String> parameters)  {
    	boolean ok = false;
    	try {
    		JsonWsResponse jsonWsResponse = callWsAndGetWsResponse(module, action, parameters);
    		ok = jsonWsResponse.isOk();
    		// A refused session asks for a new login, as in the body helpers; ending an old session needs none.
    		JsonErrorCodesEnum status = jsonWsResponse.getStatus();
    		if (!"session".equals(module) && (status == JsonErrorCodesEnum.AUTHFAILED || status == JsonErrorCodesEnum.WRONGSESSIONID)) {
    			throw new WebServiceException(EventCaseEnum.WS_AUTHENTICATION_FAILED_ERROR);
    		}
		} catch (JSONException e) {
			WSLog.e(TAG, e.getMessage(), e);
		}
    	return ok;
    }
    
    /**
     * getString throws JSONException when the key is missing, which is caught and gives null. For
     * example, createAssociationContext turns that null into -1.
     */
    protected synchronized String callWsAndGetValueFromWsResponse(String module, String action, Map<String, String> parameters, String keyNeededFromBody) {
        String value = null;
        try {
            // Body
            JSONObject jsonResponseBody = callWsAndGetBodyFromWsResponse(module, action, parameters);
            if (jsonResponseBody != null) {
                if (keyNeededFromBody == null) {
					WSLog.e(TAG, KEY_PARAMETER_MUST_BE_SPECIFIED);
                } else {
                    value = jsonResponseBody.getString(keyNeededFromBody);
                }
            }
        } catch (JSONException e) {
			WSLog.e(TAG, e.getMessage(), e);
        }
        return value;
    }

    /**
     * With a null key the whole body is returned; with a key, a missing or non-object field is
     * logged and gives null.
     */
    protected synchronized JSONObject callWsAndGetJsonObjectFromWsResponse(String module, String action, Map<String, String> parameters, String keyNeededFromBody) {
        JSONObject jsonObject = null;
        try {
            // Body
            JSONObject jsonResponseBody = callWsAndGetBodyFromWsResponse(module, action, parameters);
            if (jsonResponseBody != null) {
                if (keyNeededFromBody != null) {
                    jsonObject = jsonResponseBody.getJSONObject(keyNeededFromBody);
                } else {
                	jsonObject = jsonResponseBody;
                }
            }
        } catch (JSONException e) {
			WSLog.e(TAG, e.getMessage(), e);
        }
        return jsonObject;
    }

    /**
     * A null key is logged and yields null instead of the whole body, so callers must always name
     * the array field.
     */
    protected synchronized JSONArray callWsAndGetJsonArrayFromWsResponse(String module, String action, Map<String, String> parameters, String keyNeededFromBody) {
        JSONArray jsonArray = null;
        try {
            // Body
            JSONObject jsonResponseBody = callWsAndGetBodyFromWsResponse(module, action, parameters);
            if (jsonResponseBody != null) {
                if (keyNeededFromBody == null) {
					WSLog.e(TAG, KEY_PARAMETER_MUST_BE_SPECIFIED);
                } else {
                    jsonArray = jsonResponseBody.getJSONArray(keyNeededFromBody);
                }
            }
        } catch (JSONException e) {
			WSLog.e(TAG, e.getMessage(), e);
        }
        return jsonArray;
    }

    /**
     * A response with no status yields a null body. The default label sits between cases, but it
     * still applies only to statuses with no case of their own, so TOOMANYUSERS still throws with
     * the client-limit text and title. Other non-ok statuses return null, which callers read as
     * failure.
     */
    private JSONObject callWsAndGetBodyFromWsResponse(String module, String action, Map<String, String> parameters) throws JSONException {
    	JSONObject body = null;
        JsonWsResponse jsonWsResponse = callWsAndGetWsResponse(module, action, parameters);
        JsonErrorCodesEnum errorCodesEnum = jsonWsResponse.getStatus();
        if (errorCodesEnum != null) {
            if (jsonWsResponse.isOk()) {
                body = jsonWsResponse.getBody();
            } else {
                switch(errorCodesEnum) {
                case AUTHFAILED:
                case WRONGSESSIONID:
                    throw new WebServiceException(EventCaseEnum.WS_AUTHENTICATION_FAILED_ERROR);
                default:
                    break;
                case TOOMANYUSERS:
                    throw new WebServiceException(EventCaseEnum.LIMIT_CLIENT_TEXT, EventCaseEnum.LIMIT_CLIENT_TITLE);
                }
            }
        }
        return body;
    }

    /**
     * Returns null only when webGet returned null; text that is not valid JSON throws
     * JSONException to the caller.
     */
    protected synchronized JsonWsResponse callWsAndGetWsResponse(String module, String action,
            Map<String, String> parameters) throws JSONException {
        JsonWsResponse formattedResponse = null;
        String response = webGet(module, action, parameters);
        if (response != null) {
            JSONObject jsonResponse = new JSONObject(response);
            formattedResponse = new JsonWsResponse(jsonResponse);
        }
        return formattedResponse;
    }
    
    /**
     * Serializes the object with Gson and re-parses the result as a JSONObject; returns null if
     * that parse fails.
     */
    public static JSONObject getJsonObject(Object object) {
    	JSONObject jsonObject = null;
    	try {
			jsonObject = new JSONObject(new Gson().toJson(object));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jsonObject;
    }
    
    /**
     * Opens a stream to a given URL and returns the InputStream.
     * Null is returned if the response code is not 200.
     * @param aURL the URL to open
     * @return the input stream
     * @throws IOException if the connection is not HTTP or fails
     */
    public InputStream getHttpStream(String aURL) throws IOException {
        // Redirects are followed and any status other than 200 gives a null stream; failures after
        // the cast are rethrown as IOException with a fixed message.
        InputStream in = null;
        URL url = new URL(aURL);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException(NOT_AN_HTTP_CONNECTION);

        try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		}
		catch (Exception ex)
		{
			throw new IOException(ERROR_CONNECTING);
        
		}
        return in;    
    }
    
    /**
     * Clears the stored cookies.
     */
    public void clearCookies() {
        // Empties the client's cookie store, so the next request goes out without previously
        // stored cookies.
        httpClient.getCookieStore().clear();
    }

    /**
     * Aborts the current POST request.
     */
    public void abort() {
        // Acts on the httpPost of the latest webInvoke call; any exception it raises is logged
        // rather than thrown.
        try {
            if (null != httpClient) {
                WSLog.d(TAG, ABORT);
                httpPost.abort();
            }
        } catch (Exception e) {
			WSLog.e(TAG, ABORT_FAILS + e.getMessage(), e);
        }
    }
}
