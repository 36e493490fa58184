/*
 * Refreshes, on a background thread, the list of devices associated with the stored account and
 * the baby profile of each device, then hands the result to the listener on the UI thread.
 * doInBackground reads the account and session ids from shared preferences, fetches the
 * association list, stores each association and its profile by index, and chooses which device
 * stays selected. It then returns the lists read back from preferences. JSON and web service
 * failures become error containers rather than exceptions, so onPostExecute still receives a
 * container in those cases.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.Association;
import com.cyroren.withbaby.webservice.entity.AssociationsData;
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMInfoAssociationsAsyncTask extends AsyncTask<Void, Void, WSResponseContainer<AssociationsData>> {

	private final CallbackAfterExecutionListener<AssociationsData> activity;
	private BabyMonitorInfoWS babyMonitorInfoWS;

	public BMInfoAssociationsAsyncTask(CallbackAfterExecutionListener<? extends WSResponseData> activity) {
		babyMonitorInfoWS = new BabyMonitorInfoWS();
		// Unchecked cast: a listener expecting another data type would only fail once it handles
		// the result.
		this.activity = (CallbackAfterExecutionListener<AssociationsData>) activity;
	}
	
	@Override
	protected WSResponseContainer<AssociationsData> doInBackground(Void... params) {				
		WSResponseContainer<AssociationsData> container;
		int accountId = SharedPreferencesSingleton.getPropertyAsInt("account_id");
		String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
			
		// When either id still has its default value, no request is made and no preference is
		// written.
		if (AppUtils.isDefault(accountId) || AppUtils.isDefault(sessionId)) {
			container = new WSResponseContainer<AssociationsData>("Account or session information is not available.");
		} else {
			try {
				AppContextSingleton.throwErrorIfInternetNotAvailable(activity);
				JSONArray associationsJson = babyMonitorInfoWS.getAssociationsInfo(sessionId, accountId);
				int nrAssociations = associationsJson.length();
				
				Keys.ACCOUNT_INFO_ASSOCIATION.saveNrOfAssociations(nrAssociations);
				
				// Keep the previously selected device selected if it is still associated
				int oldCurrentlySelectedDeviceId = Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
				boolean deviceSelected = false;
				
				// A single association is selected immediately, so the loop below never changes
				// the selection.
				if (nrAssociations == 1) {
					Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(0);
					deviceSelected = true;
				}
				
				// Example: with a stored selection of device 42 and associations for devices 7, 42
				// and 9, index 1 becomes selected. With only devices 7 and 9, the check after the
				// loop selects index 0.
				for (int index = 0; index < nrAssociations; index++) {
					JSONObject associationJson = associationsJson.getJSONObject(index);
					Association association = new Association(associationJson);
					Keys.ACCOUNT_INFO_ASSOCIATION.saveAssociationAtIndex(association, index);
			
					int deviceId = association.getDeviceId();
					if (!deviceSelected && (deviceId == oldCurrentlySelectedDeviceId)) {
						Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(index);
						deviceSelected = true;
					}
					
					// This issues one extra request per association, so n associations cost n + 1
					// service calls.
					JSONObject babyProfileJson = babyMonitorInfoWS.getSBMProperties(sessionId, deviceId);
					BabyProfile babyProfile = new BabyProfile(babyProfileJson);
					Keys.DEVICE_BABY_PROFILE_INFO.saveBabyProfileAtIndex(babyProfile, index);
				}
				// When no association matches the previous device, index 0 is chosen. With zero
				// associations nothing is selected, and false is saved.
				if (!deviceSelected && (nrAssociations >= 1)) {
					Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(0);
					deviceSelected = true;
				}
				
				Keys.ACCOUNT_INFO_ASSOCIATION.saveDeviceSelected(deviceSelected);
	
				List<Association> associations = Keys.ACCOUNT_INFO_ASSOCIATION.getListOfAssociations();
				List<BabyProfile> babyProfiles = Keys.DEVICE_BABY_PROFILE_INFO.getListOfBabyProfiles();
				
				container = new WSResponseContainer<AssociationsData>(new AssociationsData(associations, babyProfiles));
			} catch (JSONException e) {
				String errorMessage = e.getMessage();
				Log.e("ws_tag", errorMessage, e);
				container = getErrorMessageContainer(errorMessage);
			} catch (WebServiceException e) {
                String errorMessage = e.getErrorMessage(activity);
                Log.e("ws_tag", errorMessage, e);
                container = getErrorMessageContainer(e);
			}
		}
		return container;
	}
	
	@Override
	protected void onPostExecute(WSResponseContainer<AssociationsData> result) {
		// Runs on the UI thread and hands either the data or the error container to the listener.
		activity.doAfterWSExecution(result);
	}
	
	private WSResponseContainer<AssociationsData> getErrorMessageContainer(String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForAssociations(errorMessage);
	}
	
	private WSResponseContainer<AssociationsData> getErrorMessageContainer(WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForAssociations(exception, activity);
	}
}
