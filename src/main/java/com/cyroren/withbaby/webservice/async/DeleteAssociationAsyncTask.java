/*
 * Deletes one device association on the web service in the background and reports a success flag
 * to the listener. doInBackground requires exactly one DeviceAssociationInfo and a stored session
 * id. It deletes by association id or else by MAC address, and wraps the outcome, or a caught
 * JSONException or WebServiceException, in a WSResponseContainer that onPostExecute hands to the
 * listener.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.DeviceAssociationInfo;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;

public class DeleteAssociationAsyncTask extends AsyncTask<DeviceAssociationInfo, Void, WSResponseContainer<WSResult>> {

	private final CallbackAfterExecutionListener<WSResult> activity;

	private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();

	public DeleteAssociationAsyncTask(final CallbackAfterExecutionListener<? extends WSResponseData> activity) {
		// Stored through an unchecked cast, so callers may pass a listener declared for any
		// WSResponseData subtype and it still receives WSResult containers.
		this.activity = (CallbackAfterExecutionListener<WSResult>) activity;
	}

	@Override
	protected WSResponseContainer<WSResult> doInBackground(final DeviceAssociationInfo... params) {
		WSResponseContainer<WSResult> container;
		if ((params != null) && (params.length == 1)) {
			final DeviceAssociationInfo deviceAssociationInfo = params[0];

			final String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
			if (AppUtils.isDefault(sessionId)) {
				// A missing session builds the container directly from the message, while the
				// argument error below goes through WebServiceUtils.
				container = new WSResponseContainer<WSResult>("Account or session information is not available.");
			} else {
				try {
					AppContextSingleton.throwErrorIfInternetNotAvailable(activity);

					boolean result = false;
					// The association id takes priority when both identifiers are in use. If
					// neither is, no request is sent and result stays false, giving a plain
					// unsuccessful response.
					if (deviceAssociationInfo.isInUseAssociationId()) {
						final int associationId = deviceAssociationInfo.getAssociationId();
						result = babyMonitorInfoWS.deleteAssociationId(sessionId, associationId);
					} else if (deviceAssociationInfo.isInUseMacAddress()) {
						final String macAddress = deviceAssociationInfo.getMacAddress();
						result = babyMonitorInfoWS.deleteDeviceAssociation(sessionId, macAddress);
					}
					container = WSResult.getFullWsResponse(result);
				} catch (final JSONException e) {
					final String errorMessage = e.getMessage();
					Log.e("ws_tag", errorMessage, e);
					container = getErrorMessageContainer(errorMessage);
				} catch (final WebServiceException e) {
					final String errorMessage = e.getErrorMessage(activity);
					Log.e("ws_tag", errorMessage, e);
					container = getErrorMessageContainer(e);
				}
			}
		} else {
			// Null, empty and multi-element argument arrays all end here, before the session or
			// connectivity is checked.
			container = getErrorMessageContainer("Invalid arguments");
		}
		return container;
	}

	@Override
	protected void onPostExecute(final WSResponseContainer<WSResult> result) {
		activity.doAfterWSExecution(result);
	}

	private WSResponseContainer<WSResult> getErrorMessageContainer(final String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(errorMessage);
	}

	private WSResponseContainer<WSResult> getErrorMessageContainer(final WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(exception, activity);
	}
}
