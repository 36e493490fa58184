/*
 * Fetches history events for the currently selected device over a date range and delivers them to
 * the listener as HistoryEventsData. doInBackground turns the Date arguments into a DateInterval,
 * checks the stored device and session ids, requests the events as a JSON array and converts each
 * element into a HistoryEvent. It also logs how long each phase took. Invalid arguments and caught
 * JSON or web-service failures become containers from the WebServiceUtils history helpers, and
 * onPostExecute passes the resulting container to the listener.
 */
package com.cyroren.withbaby.webservice.async;

import android.os.AsyncTask;
import android.util.Log;

import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WebServiceUtils;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.DateInterval;
import com.cyroren.withbaby.webservice.entity.HistoryEventsData;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryEventsAsyncTask extends AsyncTask<Date, Void, WSResponseContainer<HistoryEventsData>> {

	private static final String TAG = "HistoryEventsAsyncTask";

	private final CallbackAfterExecutionListener<HistoryEventsData> activity;

	private BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();

	public HistoryEventsAsyncTask(final CallbackAfterExecutionListener<HistoryEventsData> activity) {
		this.activity = activity;
	}

	@Override
	protected WSResponseContainer<HistoryEventsData> doInBackground(final Date... params) {

		final long startTaskTime = System.currentTimeMillis();

		// A null interval is reported as "Invalid number of arguments" before any stored id is
		// read or connectivity is checked.
		final DateInterval dateInterval = DateInterval.getHistoryEventsDateInterval(params);
		WSResponseContainer<HistoryEventsData> container;

		if (dateInterval == null) {
			container = getErrorMessageContainer("Invalid number of arguments");
		} else {
			final int deviceId = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
			final String sessionId = SharedPreferencesSingleton.getPropertyAsString("session_id");

			// Both the selected device and the session must be set; either one at its default
			// value yields an error container without a request.
			if (AppUtils.isDefault(deviceId) || AppUtils.isDefault(sessionId)) {
				container = new WSResponseContainer<HistoryEventsData>("Account or session information is not available.");
			} else {
				try {
					AppContextSingleton.throwErrorIfInternetNotAvailable(activity);

					final long startWsReqTime = System.currentTimeMillis();

					final JSONArray eventsJson = babyMonitorInfoWS.getHistoryEvents(sessionId, deviceId, dateInterval.getStartDate(), dateInterval.getEndDate());

					final long startParseJsonTime = System.currentTimeMillis();

					final List<HistoryEvent> events = getEventsFromJsonArray(eventsJson);

					final long endTaskTime = System.currentTimeMillis();

					// Three durations in milliseconds: setup, web request and JSON parsing. For
					// example, timestamps 1000, 1004, 1350 and 1362 log 4, 346 and 12.
					final String timeMsg = "--- Time for init params: " + (startWsReqTime - startTaskTime)
							+ "\n--- Time for WS request: " + (startParseJsonTime - startWsReqTime)
							+ "\n--- Time for Parse json request: " + (endTaskTime - startParseJsonTime);

					Log.d(TAG, timeMsg);

					// An empty events array still produces a successful container holding an empty
					// list.
					container = new WSResponseContainer<HistoryEventsData>(new HistoryEventsData(events));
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
		}

		return container;
	}

	/**
	 * Converts the elements in array order into HistoryEvent objects, sizing the list up front. A
	 * non-object element makes getJSONObject throw JSONException, which doInBackground turns into
	 * an error container, so one bad entry fails the whole request.
	 */
	private List<HistoryEvent> getEventsFromJsonArray(final JSONArray eventsJson) throws JSONException {
		final int nrEvents = eventsJson.length();

		final List<HistoryEvent> events = new ArrayList<HistoryEvent>(nrEvents);

		for (int index = 0; index < nrEvents; index++) {
			final JSONObject eventJson = eventsJson.getJSONObject(index);
			final HistoryEvent newEvent = new HistoryEvent(eventJson);

			events.add(newEvent);
		}
		return events;
	}

	@Override
	protected void onPostExecute(final WSResponseContainer<HistoryEventsData> result) {
		// AsyncTask runs this on the UI thread, so the listener gets events or the error container
		// where it can update views.
		activity.doAfterWSExecution(result);
	}

	private WSResponseContainer<HistoryEventsData> getErrorMessageContainer(final String errorMessage) {
		return WebServiceUtils.getErrorMessageContainerForHistory(errorMessage);
	}

	private WSResponseContainer<HistoryEventsData> getErrorMessageContainer(final WebServiceException exception) {
		return WebServiceUtils.getErrorMessageContainerForHistory(exception, activity);
	}
}
