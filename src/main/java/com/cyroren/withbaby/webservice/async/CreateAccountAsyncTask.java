/*
 * Creates a new user account on a background thread. It opens a root session through SessionWS,
 * asks the account service to create the login and password under that session, and passes the
 * result to the listener. Exactly two arguments are expected, login then password. Wrong counts,
 * nulls, JSON errors and web service errors become error containers.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.SessionWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import org.json.JSONException;

public class CreateAccountAsyncTask extends AsyncTask<String, Void, WSResponseContainer<WSResult>> {

	/**
	 * Marker text written to the debug log right after the root session is obtained.
	 */
	private static final String START_SPECIAL_ROOT_SESSION_INFO = "----WE GOT SPECIAL ROOT SESSION INFO-----";
	private final CallbackAfterExecutionListener<WSResult> activity;
	private SessionWS sessionWS;

	/**
	 * Takes a WSResult listener directly, so unlike the other tasks no cast is needed.
	 */
	public CreateAccountAsyncTask(CallbackAfterExecutionListener<WSResult> activity) {
		sessionWS = new SessionWS();
		this.activity = activity;
	}
	
	@Override
	protected WSResponseContainer<WSResult> doInBackground(String... params) {		
		WSResponseContainer<WSResult> container;
			
		try {
			AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
			// Any count other than two gives "Invalid number of arguments"; a null login or
			// password gives "Invalid arguments" before any request is made.
			if (params != null && params.length == 2) {
				String userLogin = params[0];
				String userPassword = params[1];
				if (userLogin == null || userPassword == null) {
					container = getErrorMessageContainer("Invalid arguments");
				}
				else {
					// The root session has to exist before createAccount, because its session id
					// is the one sent with the account request.
					SessionInfo rootSessionInfo = sessionWS.getNewRootSessionWS();
					Log.d("ws_tag", START_SPECIAL_ROOT_SESSION_INFO);
					boolean result = sessionWS.createAccount(rootSessionInfo, userLogin, userPassword);
					container = WSResult.getFullWsResponse(result);
				}
			} else {
				container = getErrorMessageContainer("Invalid number of arguments");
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
	protected void onPostExecute(WSResponseContainer<WSResult> result) {
		activity.doAfterWSExecution(result);
	}
	
	private WSResponseContainer<WSResult> getErrorMessageContainer(String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(errorMessage);
	}
	
	private WSResponseContainer<WSResult> getErrorMessageContainer(WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(exception, activity);
	}
}
