/*
 * Loads the baby profile of the currently selected device off the UI thread and passes the outcome
 * to a listener. doInBackground reads the session id and selected device id from shared
 * preferences. If either is missing it returns an error container without any network call.
 * Otherwise it checks connectivity, fetches the profile JSON with getSBMProperties and wraps the
 * parsed BabyProfile. onPostExecute then hands that container, success or error, to the listener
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
import com.cyroren.withbaby.webservice.entity.GenderEnum;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadBabyProfileAsyncTask extends AsyncTask<Void, Void, WSResponseContainer<BabyProfile>> {

    private final CallbackAfterExecutionListener<BabyProfile> activity;

    private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();

    /**
     * The cast is unchecked because generics are erased, so a listener of another payload type is
     * accepted here and a mismatch only shows when that listener reads the entity.
     */
    @SuppressWarnings("unchecked")
    public LoadBabyProfileAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
        this.activity = (CallbackAfterExecutionListener<BabyProfile>) activity;
    }

    @Override
    protected WSResponseContainer<BabyProfile> doInBackground(Void... params) {
        WSResponseContainer<BabyProfile> container;

        String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
        int deviceId = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();

        // Either value still at its default stops the task here, so no request is sent without
        // both.
        if (AppUtils.isDefault(sessionId) || AppUtils.isDefault(deviceId)) {
            container = getErrorMessageContainer("Account or session information is not available.");

        } else {
            try {
                // Runs before the request so no call is attempted while offline; the listener
                // supplies the context for the check.
                AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
                JSONObject babyProfileJson = babyMonitorInfoWS.getSBMProperties(sessionId, deviceId);

                BabyProfile babyProfile = new BabyProfile(babyProfileJson);
                container = new WSResponseContainer<>(babyProfile);

            } catch (JSONException e) { // profile could not be read: fall back to a default profile
                // The listener gets this as an ordinary successful result, so it cannot tell an
                // unreadable profile from a real one.
                BabyProfile babyProfile = new BabyProfile("", GenderEnum.BOY, new Date());
                container = new WSResponseContainer<>(babyProfile);

            } catch (WebServiceException e) { // handle other webservice errors
                String errorMessage = e.getErrorMessage(activity);
                // Unlike the other tasks, this logs the exception itself as well as its message.
                Log.e("ws_tag", errorMessage, e);

                container = getErrorMessageContainer(e);
            }
        }

        return container;
    }

    @Override
    protected void onPostExecute(WSResponseContainer<BabyProfile> result) {
        // Every branch of doInBackground assigns a container, so the listener is never handed null
        // from this task.
        activity.doAfterWSExecution(result);
    }

    private WSResponseContainer<BabyProfile> getErrorMessageContainer(String errorMessage) {
        return WebServiceUtils.getErrorMessageContainerForBabyProfile(errorMessage);
    }

    private WSResponseContainer<BabyProfile> getErrorMessageContainer(WebServiceException ex) {
        return WebServiceUtils.getErrorMessageContainerForBabyProfile(ex, activity);
    }
}
