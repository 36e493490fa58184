/*
 * Robolectric tests of push registration and push delivery through GCMRegistrar and the app's push
 * web service. The first test plays the video for a returning user with no passcode and toggles
 * the monitoring button off, on and off. It checks that the registration id is cleared, renewed
 * and then stored at, or dropped by, the web service, read back through storedPushId. The second
 * delivers a push bundle while no screen has started and checks the notification posted under the
 * event id.
 */
package com.cyroren.withbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.webservice.PushNotificationsWebService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	final Application app = RuntimeEnvironment.getApplication();

	/** The push id the web service holds for the logged-in account, asked with the app's own push/get. */
	static String storedPushId() throws JSONException {
		// The session and account ids come from the preferences written at log-in, so this works
		// only after a log-in.
		return new PushNotificationsWebService().getPushId(SharedPreferencesSingleton.getPropertyAsString("session_id"),
				SharedPreferencesSingleton.getPropertyAsInt("account_id"));
	}

	@Test
	public void theMonitoringSwitchHandsTheRegistrationIdToTheWebService() throws JSONException {
		// A null code means no passcode, so the splash goes on to the video screen.
		BMVideoActivity video = AccountJobsTest.follow(PasscodeTest.startReturningUser(null), BMVideoActivity.class);
		Host.settle(2000); // the video plays
		assertNotEquals("", GCMRegistrar.getRegistrationId(app));
		View monitoring = video.findViewById(R.id.EnableMonitoringButton);
		monitoring.performClick(); // off
		Host.settle(2000);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		monitoring.performClick(); // on again: a new registration
		Host.settle(2000);
		String id = GCMRegistrar.getRegistrationId(app);
		assertNotEquals("", id);
		// The new registration id is the one the web service now holds for the account.
		assertEquals(id, storedPushId());
		monitoring.performClick(); // off: the web service forgets it
		Host.settle(2000);
		assertNull(storedPushId());
	}

	@Test
	public void aPushWithTypeAndEventIdWhileTheAppIsClosedEndsInANotification() {
		// The web service is reset and the host installed, but no activity is started, so the push
		// arrives while the app is closed.
		WebServiceStub.get().reset();
		Host.install();
		Bundle push = new Bundle();
		// Both values travel as strings: typeid is the event type's id and eventid is "77".
		push.putString("typeid", String.valueOf(NotificationEventTypeEnum.NOISE_HIGH.getId()));
		push.putString("eventid", "77");
		GCMRegistrar.deliverMessage(app, push);
		Host.settle();
		// The notification is posted under the event id, 77.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
		assertNotNull(n);
		assertEquals(app.getString(EventCaseEnum.NOTIF_NOISE_ALERT.getEventMessageResId()), String.valueOf(n.tickerText));
		// The small icon is the event type's own drawable.
		assertEquals(NotificationEventTypeEnum.NOISE_HIGH.getDrawableId(), n.getSmallIcon().getResId());
	}
}
