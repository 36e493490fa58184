/*
 * Saves a baby profile for the currently selected device off the UI thread and reports the outcome
 * to a listener. The single profile passed to execute is checked along with the stored session id
 * and device id. The profile is then sent with setSBMProperties after a connectivity check. A true
 * reply yields a success container holding that same profile object. A false reply or a web
 * service error yields an error container, and onPostExecute forwards the result to the listener
 * on the UI thread.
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
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

public class SaveBabyProfileAsyncTask extends AsyncTask<BabyProfile, Void, WSResponseContainer<BabyProfile>> {

    private static final String UNEXPECTED_ERROR = "UNEXPECTED ERROR";

    private final CallbackAfterExecutionListener<BabyProfile> activity;

    private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();

    @SuppressWarnings("unchecked")
    public SaveBabyProfileAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
        this.activity = (CallbackAfterExecutionListener<BabyProfile>) activity;
    }

    @Override
    protected WSResponseContainer<BabyProfile> doInBackground(BabyProfile... params) {
        WSResponseContainer<BabyProfile> container;

        // Exactly one profile is required; zero or several yield an error without reading
        // preferences.
        if (params != null && params.length == 1) {
            BabyProfile babyProfile = params[0];

            String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
            int deviceId = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();

            // A session id or device id still at its default stops the task before any request is
            // made.
            if (AppUtils.isDefault(sessionId) || AppUtils.isDefault(deviceId)) {
                container = getErrorMessageContainer("Account or session information is not available.");
            } else {
                try {
                    AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
                    boolean result = babyMonitorInfoWS.setSBMProperties(sessionId, deviceId, babyProfile);

                    // The success container echoes the profile that was sent, not data read back
                    // from the server; a false reply gives only the generic unexpected-error text.
                    container = result ? new WSResponseContainer<>(babyProfile) : getErrorMessageContainer(UNEXPECTED_ERROR);
                } catch (WebServiceException e) {
                    String errorMessage = e.getErrorMessage(activity);
                    // Only the message is logged here, without the exception's stack trace.
                    Log.e("ws_tag", errorMessage);

                    container = getErrorMessageContainer(e);
                }
            }
        } else {
            container = getErrorMessageContainer("Invalid arguments");
        }

        return container;
    }

    @Override
    protected void onPostExecute(WSResponseContainer<BabyProfile> result) {
        // Every branch assigns a container, so the listener is never given null by this task.
        activity.doAfterWSExecution(result);
    }

    private WSResponseContainer<BabyProfile> getErrorMessageContainer(String errorMessage) {
        return WebServiceUtils.getErrorMessageContainerForBabyProfile(errorMessage);
    }

    private WSResponseContainer<BabyProfile> getErrorMessageContainer(WebServiceException ex) {
        return WebServiceUtils.getErrorMessageContainerForBabyProfile(ex, activity);
    }
}
