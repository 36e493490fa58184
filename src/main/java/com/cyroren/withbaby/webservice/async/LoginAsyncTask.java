/*
 * Logs a user in from a login and password passed to execute, and keeps the resulting session in
 * shared preferences. The background step stores the credentials if they changed, drops any
 * previous session both locally and on the server, and fetches a one-time token. It then requests
 * a new session with the token and checks the response. onPostExecute, on the UI thread, stores
 * the session id and account id only for a good result, then always notifies the listener. Each
 * failure, whether a bad argument, a web service error or unreadable JSON, becomes an error
 * container rather than an exception.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.SessionWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<String, Void, WSResponseContainer<SessionInfo>> {

    private final CallbackAfterExecutionListener<SessionInfo> activity;

    private SessionWS sessionWS = new SessionWS();

    @SuppressWarnings("unchecked")
    public LoginAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
        this.activity = (CallbackAfterExecutionListener<SessionInfo>) activity;
    }

    @Override
    protected WSResponseContainer<SessionInfo> doInBackground(String... params) {
        WSResponseContainer<SessionInfo> result;

        // Expects exactly two params, login first and password second; any other count returns an
        // error without touching preferences.
        if (params != null && params.length == 2) {
            String userLogin = params[0];
            String userPassword = params[1];

            if (userLogin != null && userPassword != null) {

                // Update SharedPreferences only if needed
                String usernameFromSp = SharedPreferencesSingleton
                        .getPropertyAsString("login");
                String passwordFromSp = SharedPreferencesSingleton
                        .getPropertyAsString("_password_");

                // Credentials are saved before the connectivity check, so they stay stored even
                // when the login then fails or the device is offline.
                if (!usernameFromSp.equals(userLogin)) {
                    SharedPreferencesSingleton.savePropertyAsString("login", userLogin);
                }
                if (!passwordFromSp.equals(userPassword)) {
                    SharedPreferencesSingleton.savePropertyAsString("_password_", userPassword);
                }

                try {
                    AppContextSingleton.throwErrorIfInternetNotAvailable(activity);

                    String oldSessionId = SharedPreferencesSingleton
                            .getPropertyAsString("session_id");
                    // The local id is removed before the server delete, so if the delete throws,
                    // preferences already hold no session and the next login will not try to
                    // delete it again.
                    if (AppUtils.isSet(oldSessionId)) {
                        SharedPreferencesSingleton.removePropertyWithKey("session_id");
                        sessionWS.deleteSessionWS(oldSessionId);
                    }

                    // The token is saved to preferences and also passed straight into the session
                    // request below.
                    String onceToken = sessionWS.getTokenWS();
                    SharedPreferencesSingleton.savePropertyAsString("once_token", onceToken);

                    JSONObject sessionInfoJson = sessionWS.getNewSessionWS(userLogin, userPassword, onceToken);

                    SessionInfo sessionInfo = new SessionInfo(sessionInfoJson);

                    // A response that parses but lacks required fields is turned into an error
                    // rather than passed on as a session.
                    if (sessionInfo.isSet()) {
                        result = new WSResponseContainer<>(sessionInfo);
                    } else {
                        result = getErrorMessageContainer("Mandatory data missing in response");
                    }
                } catch (WebServiceException e) {
                    String errorMessage = e.getErrorMessage(activity);
                    Log.e("ws_tag", errorMessage);
                    result = getErrorMessageContainer(e);
                } catch (JSONException ex) {
                    // The raw parser message becomes the error text shown to the listener.
                    String errorMesssage = ex.getMessage();
                    Log.e("ws_tag", errorMesssage);
                    result = getErrorMessageContainer(errorMesssage);
                }
            } else {
                result = getErrorMessageContainer("Invalid arguments");
            }
        } else {
            result = getErrorMessageContainer("Invalid number of arguments");
        }

        return result;
    }

    @Override
    protected void onPostExecute(WSResponseContainer<SessionInfo> result) {
        // Storage happens here on the UI thread, only after success. A session id that is null, or
        // an account id of 0 or less, stores nothing, yet the listener still gets the ok result.
        if (result != null && result.isResultOk()) {
            SessionInfo sessionInfo = result.getEntity();
            String sessionId = sessionInfo.getSessionId();
            int accountId = sessionInfo.getAccountId();

            if ((sessionId != null) && (accountId > 0)) {
                SharedPreferencesSingleton.savePropertyAsString("session_id", sessionId);
                SharedPreferencesSingleton.savePropertyAsInt("account_id", accountId);
            }
        }

        // Called for every outcome, so the listener must check isResultOk itself.
        activity.doAfterWSExecution(result);
    }

    private WSResponseContainer<SessionInfo> getErrorMessageContainer(String errorMessage) {
        return WebServiceUtils.getErrorMessageContainerForSession(errorMessage);
    }

    private WSResponseContainer<SessionInfo> getErrorMessageContainer(WebServiceException ex) {
        return WebServiceUtils.getErrorMessageContainerForSession(ex, activity);
    }
}
