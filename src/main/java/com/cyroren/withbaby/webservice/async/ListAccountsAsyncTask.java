/*
 * Lists the accounts associated with the currently selected device and delivers them to the
 * listener as AccountAssociationData. doInBackground needs a stored device id and session id,
 * checks connectivity, fetches the accounts as a JSON array and converts each element into an
 * AccountAssociation in order. Web-service and JSON failures are logged and turned into error
 * containers, and onPostExecute hands the result to the listener.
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
import com.cyroren.withbaby.webservice.entity.AccountAssociation;
import com.cyroren.withbaby.webservice.entity.AccountAssociationData;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAccountsAsyncTask extends AsyncTask<Void, Void, WSResponseContainer<AccountAssociationData>> {

	private final CallbackAfterExecutionListener<AccountAssociationData> activity;

	private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();

	public ListAccountsAsyncTask(final CallbackAfterExecutionListener<AccountAssociationData> activity) {
		this.activity = activity;
	}

	@Override
	protected WSResponseContainer<AccountAssociationData> doInBackground(final Void... params) {

		WSResponseContainer<AccountAssociationData> container;

		final int deviceId = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
		final String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");

		// Either id at its default value gives an error container directly, with no connectivity
		// check and no request.
		if (AppUtils.isDefault(deviceId) || AppUtils.isDefault(sessionId)) {
			container = new WSResponseContainer<AccountAssociationData>("Device or session information is not available.");
		} else {
			try {
				AppContextSingleton.throwErrorIfInternetNotAvailable(activity);

				final JSONArray accounts = babyMonitorInfoWS.getListOfAccounts(sessionId, deviceId);

				final int accountsLen = accounts.length();
				// The list is sized to the array length; an empty array yields a successful
				// container with no accounts.
				final List<AccountAssociation> accountAssociations = new ArrayList<AccountAssociation>(accountsLen);
				for (int i = 0; i < accountsLen; i++) {
					// A non-object element throws JSONException, so one bad entry fails the whole
					// listing rather than being skipped.
					final JSONObject jsonAccount = accounts.getJSONObject(i);
					final AccountAssociation accountAssociation = new AccountAssociation(jsonAccount);
					accountAssociations.add(accountAssociation);
				}

				final AccountAssociationData accountAssociationData = new AccountAssociationData(accountAssociations);

				container = new WSResponseContainer<AccountAssociationData>(accountAssociationData);
			} catch (final WebServiceException e) {
				final String errorMessage = e.getErrorMessage(activity);
				Log.e("ws_tag", errorMessage, e);
				container = getErrorMessageContainer(e);
			} catch (final JSONException e) {
				final String errorMessage = e.getMessage();
				Log.e("ws_tag", errorMessage, e);
				container = getErrorMessageContainer(errorMessage);
			}
		}

		return container;
	}

	@Override
	protected void onPostExecute(final WSResponseContainer<AccountAssociationData> result) {
		activity.doAfterWSExecution(result);
	}

	private WSResponseContainer<AccountAssociationData> getErrorMessageContainer(final String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForAccountAssociations(errorMessage);
	}

	private WSResponseContainer<AccountAssociationData> getErrorMessageContainer(final WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForAccountAssociations(exception, activity);
	}
}
