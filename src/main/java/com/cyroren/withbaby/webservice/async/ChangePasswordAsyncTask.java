/*
 * Changes the password of the account stored in shared preferences on a background thread and
 * passes the outcome to the listener. doInBackground expects exactly one argument, the new
 * password. It checks the stored ids and connectivity, then calls SessionWS.changePassword and
 * wraps its boolean in a WSResult container. Argument and web service errors become error
 * containers instead.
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
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

public class ChangePasswordAsyncTask extends AsyncTask<String, Void, WSResponseContainer<WSResult>> {

	private final CallbackAfterExecutionListener<WSResult> activity;
	private SessionWS sessionWS;

	public ChangePasswordAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
		sessionWS = new SessionWS();
		// Unchecked cast: the listener has to accept WSResult, or the mismatch only shows when it
		// handles the result.
		this.activity = (CallbackAfterExecutionListener<WSResult>) activity;
	}
	
	@Override
	protected WSResponseContainer<WSResult> doInBackground(String... params) {				
		WSResponseContainer<WSResult> container;
		int accountId = SharedPreferencesSingleton.getPropertyAsInt("account_id");
		String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
			
		// A missing account or session id short-circuits before any connectivity check or request.
		if (AppUtils.isDefault(accountId) || AppUtils.isDefault(sessionId)) {
			container = new WSResponseContainer<WSResult>("Account or session information is not available.");
		} else {
			try {
				// This runs before the argument checks, so without connectivity the caller gets
				// the connectivity error even when the arguments are wrong.
				AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
				// Calling execute with no argument or with two arguments gives "Invalid number of
				// arguments"; a single null gives "Invalid arguments".
				if (params != null && params.length == 1) {
					String userPassword = params[0];
					if (userPassword == null) {
						container = getErrorMessageContainer("Invalid arguments");
					}
					else {
						boolean result = sessionWS.changePassword(sessionId, userPassword, accountId);
						// The boolean from the service is passed to WSResult.getFullWsResponse,
						// which builds the container for both outcomes.
						container = WSResult.getFullWsResponse(result);
					}
				} else {
					container = getErrorMessageContainer("Invalid number of arguments");
				}
			} catch (WebServiceException e) {
                String errorMessage = e.getErrorMessage(activity);
                Log.e("ws_tag", errorMessage, e);
				container = getErrorMessageContainer(e);
			}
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
