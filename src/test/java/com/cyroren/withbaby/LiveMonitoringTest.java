/*
 * Checks live monitoring against the Monitor device object and the app's RtmpService. Most tests
 * install Host, set the monitor's state, open the video through MonitorRun.startAtVideo and then
 * compare both sides: the app's service, views, dialogs and notifications, and monitor fields such
 * as connections, streaming, zone and firmware. Private fields of views, the service and the RTMP
 * wrapper are read with ReflectionHelpers. A Host.settle after each action lets the work it posts
 * run before assertions, and one test also polls in real time.
 */
package com.cyroren.withbaby;

import static com.cyroren.withbaby.MonitorRun.dialogTexts;
import static com.cyroren.withbaby.MonitorRun.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.service.IRtmpCallback;
import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.stubs.device.Monitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.splash.WaitForUpdateActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.fragment.babymonitor.BabyMonitorFragment;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 6: live monitoring, alerts, screenshot, zoom and pan, firmware update, and the connection rules. */
@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ToggleButton monitoring(Activity a) {
		return (ToggleButton) a.findViewById(R.id.EnableMonitoringButton);
	}

	@Test
	public void videoShowsTheMonitorFollowsTheToggleAndShowsItsLoss() {
		Host.install();
		Monitor m = Monitor.get();
		m.setFirmware(84); // the oldest firmware that needs no update
		BMVideoActivity video = MonitorRun.startAtVideo();
		RtmpService s = MonitorRun.service();
		// With firmware 84 the video must start no other screen. oldFirmwareIsUpdated... shows
		// that 83 starts WaitForUpdateActivity instead.
		assertNull(shadowOf(video).peekNextStartedActivity());
		assertTrue(s.isRtmpConnected() && s.isMediaPlayerPlaying() && monitoring(video).isChecked());
		assertFalse("the camera was asked out of idle", m.videoIdle);

		// The four values come back as the temperature, humidity, noise and motion checked below.
		// For example, 23 °C shows as 23 × 9/5 + 32 = 73.4°F.
		m.readings(23f, 55f, 0.5f, 0.25f);
		video.findViewById(R.id.MenuItemStatistic).performClick();
		Host.settle();
		assertEquals(" 73.4°F", text(video, R.id.CurrentTemperatureText));
		assertEquals(" 55%", text(video, R.id.CurrentHumidityText));
		View chart = video.findViewById(R.id.StatisticView);
		assertTrue(chart.isShown());
		// Each reading must be the first entry of the chart's private event lists.
		assertEquals(0.5f, ((List<Float>) ReflectionHelpers.getField(chart, "mNoiseEvents")).get(0), 0f);
		assertEquals(0.25f, ((List<Float>) ReflectionHelpers.getField(chart, "mMotionEvents")).get(0), 0f);
		List<Rect> bars = new ArrayList<Rect>(); // background, 15 noise bars, 15 motion bars
		Canvas drawn = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				// The destination is copied, so each bar keeps its own bounds even if the drawing
				// code reuses one Rect.
				bars.add(new Rect(dst));
			}
		};
		// onDraw is called directly with the recording canvas, so no real drawing happens.
		ReflectionHelpers.callInstanceMethod(chart, "onDraw", ClassParameter.from(Canvas.class, drawn));
		// With index 0 for the background and 1 to 15 for noise, indices 16 and 17 are the first
		// two motion bars. Both share a top in the lower half of the chart, and the first, holding
		// the 0.25 reading, reaches further down than the empty second.
		assertEquals("motion bars hang from one line", bars.get(17).top, bars.get(16).top);
		assertTrue(bars.get(16).top > chart.getHeight() / 2 && bars.get(16).bottom > bars.get(17).bottom);

		monitoring(video).performClick();
		Host.settle();
		// Switching the toggle off must end the monitor connection and playback and leave the
		// toggle unchecked.
		assertFalse(m.connected() || s.isMediaPlayerPlaying() || monitoring(video).isChecked());
		monitoring(video).performClick();
		Host.settle(1000);
		assertTrue(m.connected() && s.isMediaPlayerPlaying() && monitoring(video).isChecked());
		// Two connections: the one the video screen opened and the one made when the toggle was
		// switched back on.
		assertEquals(2, m.connections);

		m.drop();
		Host.settle();
		// After the monitor drops, the service reports no RTMP connection and the toggle is
		// unchecked.
		assertFalse(s.isRtmpConnected() || monitoring(video).isChecked());
		assertTrue(dialogTexts(), dialogTexts().contains("The connection to the baby monitor was lost."));
	}

	@Test
	public void monitorAlertsShowADialogAndInTheBackgroundANotification() {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		// alerts and shown are matched by index, so each alert sent must produce its text at the
		// same position.
		String[] alerts = { Monitor.NOISE, Monitor.MOTION, Monitor.TEMPERATURE_MAX, Monitor.HUMIDITY_MIN };
		String[] shown = { "Your baby is making noise.", "Your baby is moving.", "The room temperature is above the maximum.",
				"The room humidity is below the minimum." };
		for (int i = 0; i < alerts.length; i++) {
			m.alert(alerts[i]);
			Host.settle();
			assertTrue(dialogTexts(), dialogTexts().contains(shown[i]));
			// Each alert's dialog is dismissed before the next alert is sent.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}

		// The non-stop listening setting is saved before the video goes to the background.
		SharedPreferencesSingleton.savePropertyAsBoolean("BM_NON_STOP_LISTENING", true);
		Host.controller(video).pause().stop(); // home: the app goes to the background, listening on
		Host.settle(1000);
		m.alert(Monitor.MOTION);
		Host.settle();
		List<String> notified = new ArrayList<String>();
		// The content text of every posted notification is collected, so the check does not depend
		// on how many there are or in what order.
		for (Notification n : shadowOf((NotificationManager) video.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			notified.add(shadowOf(n).getContentText().toString());
		assertTrue(notified.toString(), notified.contains("Your baby is moving."));
	}

	@Test
	public void shotControlSavesThePicture() {
		Host.install();
		BMVideoActivity video = MonitorRun.startAtVideo();
		((View) ReflectionHelpers.getField(video.findViewById(R.id.ShotControl), "mControlButton")).performClick();
		Host.settle();
		String[] saved = new File(Environment.getExternalStorageDirectory(), "WithBaby").list();
		assertEquals(1, saved.length);
		// Exactly one file is saved in WithBaby on external storage. Its name has 8 then 6 digits,
		// e.g. WithBaby_12345678_123456.jpg.
		assertTrue(saved[0].matches("WithBaby_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(dialogTexts(), dialogTexts().contains("Photo tip"));
	}

	@Test
	public void draggingThePictureSendsTheNewZoneToTheMonitor() {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		View screen = video.findViewById(R.id.BMVideoScreen);
		Host.settle(4000); // the screen asks for the picture within seconds
		assertTrue("the picture came with the video", m.screenshots > 0);
		long t = SystemClock.uptimeMillis();
		// The drag goes from (200, 120) in five moves of (-20, -12), each 50 ms apart with a
		// settle between, and is released at (100, 60).
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 120, 0));
		for (int i = 1; i <= 5; i++) {
			Host.settle(50);
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 200 - 20 * i, 120 - 12 * i, 0));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 60, 0));
		Host.settle();
		// The zone width the monitor received must equal the wrapper's own current zone width.
		assertEquals(RtmpWrapper.getInstance().c_izone.w, m.zoneW);
		// At least one of x, y and w must differ from 0, 0 and 1024, showing the drag changed the
		// zone.
		assertTrue(m.zoneX != 0 || m.zoneY != 0 || m.zoneW != 1024);
	}

	@Test
	public void draggingTheVideoBeforeThePictureCameKeepsItOn() {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		// No picture has arrived yet, because no settle ran since the video opened.
		assertEquals(0, m.screenshots);
		View screen = video.findViewById(R.id.BMVideoScreen);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 120, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 90, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 90, 0));
		Host.settle();
		// Dragging before the picture must leave the monitor connection up.
		assertTrue(m.connected());
	}

	@Test
	public void aPlayerErrorStopsThePlaybackAndKeepsTheMonitor() {
		Host.install();
		Monitor m = Monitor.get();
		MonitorRun.startAtVideo();
		RtmpService s = MonitorRun.service();
		assertTrue(s.isMediaPlayerPlaying() && m.streaming);
		// The service's private MediaPlayer reports an unknown error through its error listener.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(s, "mMediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.settle();
		assertFalse(s.isMediaPlayerPlaying() || m.streaming);
		// The error stops playback and the monitor's stream, but the RTMP session stays up.
		assertTrue(s.isRtmpConnected());
	}

	@Test
	public void oldFirmwareIsUpdatedAndTheVideoComesBackAfterTheReboot() throws InterruptedException {
		Host.install();
		Monitor m = Monitor.get();
		// 83 is one below the oldest firmware that needs no update.
		m.setFirmware(83);
		// The screen that opens after the video is the update wait screen.
		Activity wait = Host.next(MonitorRun.startAtVideo());
		assertTrue(wait instanceof WaitForUpdateActivity);
		// Settling for the install time must leave the monitor rebooted once and on the latest
		// firmware.
		Host.settle(Monitor.INSTALL_MILLIS);
		assertEquals(1, m.reboots);
		assertEquals(Monitor.FIRMWARE_LATEST, m.firmware);

		// back up, the monitor's connection reaches the web service; the screen polls for it
		for (long end = System.currentTimeMillis() + 45000; shadowOf(wait).peekNextStartedActivity() == null
				&& System.currentTimeMillis() < end; Thread.sleep(500))
			Host.settle();
		Activity video = Host.next(wait);
		assertTrue(video instanceof BMVideoActivity);
		// After the update, monitoring is switched back on by hand.
		monitoring(video).performClick();
		Host.settle(1000);
		assertTrue(m.connected() && MonitorRun.service().isMediaPlayerPlaying());
		assertNull(shadowOf(video).peekNextStartedActivity());
	}

	@Test
	public void theMainTabsTakePlaybackStartedFromTheService() {
		ActionBarActivity main = PasscodeTest.startAtMainTabs(null, null);
		BabyMonitorFragment tab = (BabyMonitorFragment) main.getSupportFragmentManager().findFragmentByTag("BMFragment");
		assertNotNull(tab.getToggleButtonMonitoring());
		main.connectionStateCallback(IRtmpCallback.RESULT_RTMP_PLAYBACK_STARTED); // as the service reports it
		Host.settle();
		// The playback-started result must leave the main tabs open.
		assertFalse(main.isFinishing());
	}

	/**
	 * Counts connections bound to services and not yet unbound.
	 */
	private static int boundToServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(app.getBoundServiceConnections());
		bound.removeAll(app.getUnboundServiceConnections());
		return bound.size();
	}

	@Test
	public void turningTheScreenLeavesNoBindingBehind() {
		Host.install();
		BMVideoActivity video = MonitorRun.startAtVideo();
		int bound = boundToServices();
		Host.controller(video).recreate(); // the screen turns
		Host.settle(1000);
		// Recreating the screen must leave as many service bindings as before, so the new instance
		// does not add one on top of the old one's.
		assertEquals(bound, boundToServices());
	}

	@Test
	public void connectionStatesRefusalErrorAndViewerLimit() {
		Host.install();
		Monitor m = Monitor.get();
		// The monitor is unreachable before the video opens, so the first connection attempt
		// fails.
		m.reachable = false;
		BMVideoActivity video = MonitorRun.startAtVideo();
		RtmpService s = MonitorRun.service();
		assertFalse(s.isRtmpConnected() || monitoring(video).isChecked());
		// The failed connection shows the disconnection dialog and leaves the toggle unchecked.
		assertTrue(dialogTexts(), dialogTexts().contains(video.getString(R.string.SBM_DISCONNECTION)));

		m.reachable = true;
		monitoring(video).performClick();
		Host.settle(1000);
		// Once the monitor is reachable again, switching the toggle on connects.
		assertTrue(s.isRtmpConnected());

		RtmpWrapper.getInstance().onDisconnect(); // the monitor refuses one viewer too many
		Host.settle();
		assertFalse("the session is up but the app shows it disconnected", s.isRtmpConnected());
		assertTrue(m.connected());
		assertTrue(dialogTexts(), dialogTexts().contains(video.getString(R.string.LIMIT_CLIENT_TEXT)));
		// After the viewer-limit refusal, the toggle stays enabled, so the user can try again.
		assertTrue(monitoring(video).isEnabled());
	}
}
