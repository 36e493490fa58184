/*
 * Runs one association step against the baby-monitor web service off the UI thread and reports a
 * success flag to the listener given at construction. doInBackground reads the session and account
 * from SharedPreferencesSingleton, picks a branch from the single AssociationOperationEnum
 * argument, and turns the outcome, or a caught JSONException or WebServiceException, into a
 * WSResponseContainer. onPostExecute then passes that container to the listener. The steps share
 * state through preferences: createContextRequest stores the context id that a later
 * associationContextEnquiry reads back, and associateContextAutoMode records the association
 * count, the chosen association and its selected index.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.common.enums.AssociationOperationEnum;
import com.cyroren.withbaby.common.error.JsonErrorCodesEnum;
import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;
import com.cyroren.withbaby.webservice.SessionWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.Association;
import com.cyroren.withbaby.webservice.entity.DevicePresenceInfo;
import com.cyroren.withbaby.webservice.entity.PrimaryAssociation;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.JsonWsResponse;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAssociationAsyncTask extends AsyncTask<AssociationOperationEnum, Void, WSResponseContainer<WSResult>> {

	private static final String NO_DEVICE_ID_FOUND_IN_RESPONSE = "No device id is found in response.";

	private static final String AT_LEAST_ONE_DEVICE_SHOULD_BE_IN_LIST = "Device already associated - so at least one device should be in list";

	/**
	 * Receives the container in onPostExecute, and is also handed to the connectivity check and to
	 * WebServiceException when error text is built.
	 */
	private final CallbackAfterExecutionListener<WSResult> activity;

	private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();
	private SessionWS sessionWS = new SessionWS();

	public CreateAssociationAsyncTask(final CallbackAfterExecutionListener<WSResult> activity) {
		this.activity = activity;
	}

	@Override
	protected WSResponseContainer<WSResult> doInBackground(final AssociationOperationEnum... params) {
		final String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");
		final int accountId = SharedPreferencesSingleton.getPropertyAsInt("account_id");

		WSResponseContainer<WSResult> container;

		// Only the session id is validated here; the account id is read but not checked, and it is
		// used only when existing associations are listed.
		if (AppUtils.isDefault(sessionId)) {
			container = getErrorMessageContainer("Account or session information is not available.");
		} else {
			try {
				// Runs before the argument check and before any request, so connectivity is tested
				// even when the argument list is then rejected.
				AppContextSingleton.throwErrorIfInternetNotAvailable(activity);

				boolean success;
				// Exactly one operation is accepted; zero, several or a null array give the
				// "Invalid number of arguments" error container rather than a false result.
				if ((params != null) && (params.length == 1)) {
					final AssociationOperationEnum oper = params[0];

					// These three stored values are read for every operation, though each branch
					// uses only some of them; the context id is the one last saved by
					// createContextRequest.
					final String blindcode = SharedPreferencesSingleton.getPropertyAsString("ACCOUNT_INFO_ASSOCIATION_BLIND_CODE");
					final long contextId = SharedPreferencesSingleton.getPropertyAsLong("ACCOUNT_INFO_ASSOCIATION_CONTEXT_ID");
					final String mac = SharedPreferencesSingleton.getPropertyAsString("PROBE_BLUETOOTH.MAC");

					switch (oper) {
					case createContext:
						createContextRequest(sessionId);
						// Creating a context counts as success whenever no exception is thrown,
						// and the new id stays in preferences for the next step.
						success = true;
						break;
					case associationContextEnquiry:
						success = associateContextAutoMode(sessionId, contextId, accountId, mac);
						break;
					case blindAssociationRequest:
						success = babyMonitorInfoWS.blindAssociationRequest(sessionId, blindcode, contextId);
						break;
					case deviceAssociationRequest:
						success = babyMonitorInfoWS.deviceAssociationEnquiry(sessionId, blindcode);
						break;
					case fullDeviceAssociation:
						// open a session as the device itself to ask for its blind code
						final String deviceUsername = mac;
						final String deviceHashedPass = SharedPreferencesSingleton.getPropertyAsString("PROBE_BLUETOOTH.SECRET");
						// A null token or a null device session ends this branch with a false
						// result, before any context is created.
						final String onceToken = sessionWS.getTokenWS();
						if (onceToken == null) {
							success = false;
						} else {
							final JSONObject deviceSessionInfoJson = sessionWS.getNewSessionWS(deviceUsername, deviceHashedPass, onceToken, true);
							if (deviceSessionInfoJson == null) {
								success = false;
							} else {
								final SessionInfo deviceSessionInfo = new SessionInfo(deviceSessionInfoJson, true);
								final String deviceSessionId = deviceSessionInfo.getSessionId();

								// A fresh context is created and stored on each full association,
								// replacing any earlier saved context id.
								final long newContextId = createContextRequest(sessionId);

								final String newBlindcode = babyMonitorInfoWS.getDeviceAssociationRequest(deviceSessionId);
								// A non-empty blind code from the device session selects blind
								// mode; a null or empty one falls back to automatic context
								// polling.
								final boolean blindMode = !AppUtils.isNullOrEmpty(newBlindcode);

								// In automatic mode success is the context association's result.
								success = false;
								boolean tempResultOk;

								if (blindMode) {
									tempResultOk = babyMonitorInfoWS.blindAssociationRequest(sessionId, newBlindcode, newContextId);
									if (tempResultOk) {
										success = true;
									}
								} else {
									tempResultOk = associateContextAutoMode(sessionId, newContextId, accountId, mac);
									success = tempResultOk;
								}

								if (tempResultOk && blindMode) {
									tempResultOk = babyMonitorInfoWS.deviceAssociationEnquiry(sessionId, newBlindcode);
								}
								// Blind mode needs both the blind request and the follow-up
								// enquiry to succeed. If the request returns true but the enquiry
								// returns false, tempResultOk is false and success is true, so the
								// result is false.
								success = tempResultOk && success;
							}
						}
						break;
					default:
						success = false;
						break;
					}
					container = WSResult.getFullWsResponse(success);
				} else {
					container = getErrorMessageContainer("Invalid number of arguments");
				}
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

		return container;
	}

	/**
	 * Asks the server for a new association context and saves its id under the same key that
	 * doInBackground reads for the enquiry and blind-request operations.
	 */
	private long createContextRequest(final String sessionId) {
		final long newContextId = babyMonitorInfoWS.createAssociationContext(sessionId);
		SharedPreferencesSingleton.savePropertyAsLong("ACCOUNT_INFO_ASSOCIATION_CONTEXT_ID", newContextId);
		return newContextId;
	}

	/**
	 * Polls the context enquiry and, only when the server reports success, records the association
	 * to use in preferences; a false result saves nothing. If the association already existed, the
	 * account's full list is fetched; otherwise the list comes from the enquiry response itself.
	 */
	private boolean associateContextAutoMode(final String sessionId, final long contextId, final int accountId, final String mac) throws JSONException {
		final JsonWsResponse wsResult = babyMonitorInfoWS.pollAssociationCtxEnquiry(sessionId, contextId);
		final JsonErrorCodesEnum status = wsResult.getStatus();
		final boolean associationAlreadyExists = babyMonitorInfoWS.associationAlreadyExists(status);
		final boolean resultOk = babyMonitorInfoWS.isAssociationSuccessful(wsResult);

		if (resultOk) {
			if (associationAlreadyExists) {
				final JSONArray associationsJson = babyMonitorInfoWS.getAssociationsInfo(sessionId, accountId);

				final int nrAssociations = associationsJson.length();
				// The count is saved before the zero check, so an empty list still stores 0 before
				// the JSONException is thrown.
				SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.saveNrOfAssociations(nrAssociations);

				switch (nrAssociations) {
				case 0:
					throw new JSONException(AT_LEAST_ONE_DEVICE_SHOULD_BE_IN_LIST);
				case 1:
					final JSONObject associationJson = associationsJson.getJSONObject(0);
					final Association association = new Association(associationJson);
					saveAssociationAndIndex(association, 0);
					break;
				// With several devices, each candidate costs one presence request. The first one
				// whose MAC equals the probe MAC, ignoring case, is saved with its list index; for
				// example, a match at position 2 saves index 2. If none matches, no association or
				// index is saved.
				default:
					for (int index = 0; index < nrAssociations; index++) {
						final JSONObject candidateJson = associationsJson.getJSONObject(index);
						final Association candidate = new Association(candidateJson);
						final int deviceId = candidate.getDeviceId();

						final JSONObject presenceInfo = babyMonitorInfoWS.getPresenceInfo(sessionId, deviceId);

						final DevicePresenceInfo presInfo = new DevicePresenceInfo(presenceInfo);
						final String currentlySelectedMac = presInfo.getMac();
						final boolean match = currentlySelectedMac.equalsIgnoreCase(mac);
						if (match) {
							saveAssociationAndIndex(candidate, index);
							// This break leaves only the for loop; the switch case then ends at
							// the break below.
							break;
						}
					}
					break;
				}
			} else {
				final JSONArray associationsArray = babyMonitorInfoWS.getAssociationsFromWsResponse(wsResult);
				// A missing or empty list is treated as a parse error, so the caller gets an error
				// container instead of a false result.
				if (associationsArray == null || (associationsArray.length() <= 0)) {
					throw new JSONException(NO_DEVICE_ID_FOUND_IN_RESPONSE);
				}

				final int nrAssociations = associationsArray.length();
				SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.saveNrOfAssociations(nrAssociations);

				final JSONObject firstAssociation = associationsArray.getJSONObject(0);
				final PrimaryAssociation primAssociation = new PrimaryAssociation(firstAssociation);

				// Only the first entry is saved, as a PrimaryAssociation, and it is requested at
				// index 0.
				saveAssociationAndIndex(primAssociation, 0);
			}
		}

		return resultOk;
	}

	/**
	 * Stores the association, then marks as selected whichever index the save reports it used,
	 * which need not be the one requested.
	 */
	private void saveAssociationAndIndex(final PrimaryAssociation association, final int selectedDeviceIndex) {
		final int validIndex = saveAssociation(association, selectedDeviceIndex);
		SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(validIndex);
	}

	/**
	 * Saves the given association at the given index.
	 * 
	 * @param genericAssociation
	 *            the association to be saved; it is saved as an {@link Association} or as a
	 *            {@link PrimaryAssociation}, depending on its actual type
	 * @param selectedDeviceIndex
	 *            the index of the device to be saved
	 * @return the index actually used for saving
	 */
	private int saveAssociation(final PrimaryAssociation genericAssociation, final int selectedDeviceIndex) {
		int validIndex;

		// Association is tested first because it reaches this PrimaryAssociation parameter as a
		// subtype, and each type has its own save method.
		if (genericAssociation instanceof Association) {
			final Association association = (Association) genericAssociation;
			validIndex = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.saveAssociationAtIndex(association, selectedDeviceIndex);
		} else {
			validIndex = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.savePrimaryAssociationAtIndex(genericAssociation, selectedDeviceIndex);
		}

		return validIndex;
	}

	@Override
	protected void onPostExecute(final WSResponseContainer<WSResult> result) {
		activity.doAfterWSExecution(result);
	}

	private WSResponseContainer<WSResult> getErrorMessageContainer(final String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(errorMessage);
	}

	/**
	 * Passes the listener along with the exception to the shared helper, unlike the String
	 * overload used for JSON and argument errors.
	 */
	private WSResponseContainer<WSResult> getErrorMessageContainer(final WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForGenericResult(exception, activity);
	}
}
