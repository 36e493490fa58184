/*
 * Waits while the device firmware updates: resuming starts the update through the native wrapper
 * and arms a one-minute fallback that opens the video screen. When a reboot is requested, it is
 * sent at once rather than asked about, and a background timer polls the history web service for
 * connection events since that moment. The video screen opens once the device reports it has
 * connected. Both paths share the single timer field, which is cancelled and replaced whenever the
 * schedule changes, since a cancelled Timer accepts no new tasks.
 */
package com.cyroren.withbaby.ui.activity.splash;

import android.content.Intent;
import android.os.Bundle;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitForUpdateActivity extends BaseRTMPActivity{
/**
 * Start of the window polled for connection events; set when the reboot is requested.
 */
Date startDate;
	public WaitForUpdateActivity(){		
	}
    private boolean waitingReboot = false;
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle pSavedInstance)
    {
        super.onCreate(pSavedInstance);
        setContentView(R.layout.activity_update);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        RtmpWrapper.naUpdateFirmware();

        // One-shot fallback after 60000 ms: it runs on the timer thread, stops that timer and
        // moves to the video screen without checking whether the update finished.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel();
                timer.purge();
                final Intent i = new Intent();
                i.setClass(WaitForUpdateActivity.this, BMVideoActivity.class);
                startActivity(i);
                finish();
            }
        }, 60000);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
        // Pausing drops pending tasks; a fresh Timer is required because scheduling on the
        // cancelled one in onResume would throw IllegalStateException.
        timer.cancel();
        timer.purge();
        timer = new Timer();
	}
	@Override
	public void popupRebootRequiredAlert(String lDialogTitle, String lDialogMsg, String lLaterButtonLabel, String lRebootNowButtonLabel)
	{
        // The reboot is requested without showing any dialog.
        mService.request_Reboot();
        startDate = new Date();
        // Replacing the timer also discards the one-minute fallback from onResume, so from here
        // only the connection poll can leave this screen.
        timer.purge();
        timer.cancel();
        timer = new Timer();

        // The first poll runs 25000 ms after the request and then every 15000 ms, e.g. at 25 s, 40
        // s and 55 s. Each poll makes the web-service call on the timer thread, over the window
        // from startDate to now.
        timer.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
				BabyMonitorInfoWS babyMonitorInfoWS = new BabyMonitorInfoWS();
				JSONArray eventsJson = babyMonitorInfoWS.getHistoryEvents(SharedPreferencesSingleton.getPropertyAsString("session_id"),
						                                          SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId(),
																  startDate,
																  new Date(), NotificationEventTypeEnum.CONNECTION_EVENTS_VALUES);
                isUpdating=false;
				if (eventsJson.length() > 0) {
					try {
						List<HistoryEvent> events = getEventsFromJsonArray(eventsJson);
						boolean connected = false;
						for (HistoryEvent ev : events) {
							// Any SBM_CONNECTION event in the window counts as the device being
							// back; other connection event types are passed over.
							if (ev.getEventType() == NotificationEventTypeEnum.SBM_CONNECTION) {
								connected = true;
								break;
							}
						}
						if (connected) {
					        timer.cancel();
					        timer.purge();
					        // Resets the wrapper's c_version field to 0 before the video screen
					        // opens.
					        RtmpWrapper.getInstance().c_version=0;
	                        final Intent i = new Intent();
	                        i.setClass(WaitForUpdateActivity.this, BMVideoActivity.class);
	                        startActivity(i);
	                        finish();
						}
						
						
					} catch (JSONException e) {
						// A malformed event aborts only this poll; the repeating task runs again
						// at the next period.
						e.printStackTrace();
					}
				}
			}
        }, 25000, 15000);
                

	}
	/**
	 * Builds one HistoryEvent per array element in index order; an element that is not a JSON
	 * object throws, and the caller abandons that poll.
	 */
	private List<HistoryEvent> getEventsFromJsonArray(JSONArray eventsJson) throws JSONException{
		int nrEvents = eventsJson.length();
		List<HistoryEvent> events = new ArrayList<HistoryEvent>(nrEvents);
		for(int index = 0; index < nrEvents; index++){
			JSONObject eventJson = eventsJson.getJSONObject(index);
			HistoryEvent event = new HistoryEvent(eventJson);
			events.add(event);
		}

		return events;
	}
}
