/*
 * Looks up the presence data of the currently selected device on a background thread and derives
 * RTMP stream address parts from it. It stores those parts in shared preferences and returns them
 * to the listener. The device id comes from the stored selection in Keys.ACCOUNT_INFO_ASSOCIATION
 * and the session id from preferences. Missing data, JSON errors and web service errors become
 * error containers.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.DevicePresenceInfo;
import com.cyroren.withbaby.webservice.entity.RtmpUrlComponents;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class ComputeRtmpUrlAsyncTask extends AsyncTask<Void, Void, WSResponseContainer<RtmpUrlComponents>> {
	private final CallbackAfterExecutionListener<RtmpUrlComponents> activity;
	private BabyMonitorInfoWS babyMonitorInfoWS;

	public ComputeRtmpUrlAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
		babyMonitorInfoWS = new BabyMonitorInfoWS();
		this.activity = (CallbackAfterExecutionListener<RtmpUrlComponents>) activity;
	}
	
	@Override
	protected WSResponseContainer<RtmpUrlComponents> doInBackground(Void... params) {				
		WSResponseContainer<RtmpUrlComponents> container;
		// Both ids are read without a default-value check, so the request is made with whatever is
		// currently stored.
		int deviceId = Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
        String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
		
		try {
			AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
			JSONObject presenceInfoJson = babyMonitorInfoWS.getPresenceInfo(sessionId, deviceId);
			// A null presence object is reported as missing data instead of being parsed.
			if (presenceInfoJson == null) {
				container = getErrorMessageContainer("Mandatory data missing in response");
			} else {
				DevicePresenceInfo connectionInfo = new DevicePresenceInfo(presenceInfoJson);
				RtmpUrlComponents rtmpUrl = WebServiceUtils.computeRtmpUrl(connectionInfo);
				// The computed parts are saved to preferences before the container is built, so
				// they stay available after this task's result is delivered.
				Keys.RTMP_URL_INFO.saveRtmpUrl(rtmpUrl);
				container = new WSResponseContainer<RtmpUrlComponents>(rtmpUrl);
			}
		} catch (WebServiceException e) {
            String errorMessage = e.getErrorMessage(activity);
            Log.e("ws_tag", errorMessage, e);
			container = getErrorMessageContainer(e);
		} catch (JSONException e) {
			String errorMessage = e.getMessage();
            Log.e("ws_tag", errorMessage, e);
			container = getErrorMessageContainer(errorMessage);
		}
		return container;
	}
	
	@Override
	protected void onPostExecute(WSResponseContainer<RtmpUrlComponents> result) {
		activity.doAfterWSExecution(result);
	}
	
	private WSResponseContainer<RtmpUrlComponents> getErrorMessageContainer(String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForRtmp(errorMessage);
	}
	
	private WSResponseContainer<RtmpUrlComponents> getErrorMessageContainer(WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForRtmp(exception, activity);
	}
}
