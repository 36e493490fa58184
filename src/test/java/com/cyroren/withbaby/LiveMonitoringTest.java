package com.cyroren.withbaby;

import static org.junit.Assert.*;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.stubs.device.Monitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

	static void drag(android.view.View v, float x0, float y0, float x1, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			Host.settle(50);
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		Host.settle(50);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void probeZoom() {
		BMVideoActivity video = MonitorRun.startAtVideo();
		Monitor m = Monitor.get();
		android.view.View screen = video.findViewById(R.id.BMVideoScreen);
		System.out.println("Z0 " + screen.getWidth() + "x" + screen.getHeight() + " shots=" + m.screenshots);
		Host.settle(5000);
		System.out.println("Z1 shots=" + m.screenshots);
		drag(screen, 200, 120, 100, 60);
		Host.settle(1000);
		System.out.println("Z2 zone=" + m.zoneX + "," + m.zoneY + "," + m.zoneW + " shots=" + m.screenshots);
	}

	@Test
	public void probeShot() {
		BMVideoActivity video = MonitorRun.startAtVideo();
		Monitor m = Monitor.get();
		android.view.View shot = video.findViewById(R.id.ShotControl);
		((android.view.View) ReflectionHelpers.getField(shot, "mControlButton")).performClick();
		Host.settle();
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "WithBaby");
		System.out.println("S1 shots=" + m.screenshots + " files=" + java.util.Arrays.toString(dir.list()) + " dialog=" + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : Launcher.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())));
	}

	@Test
	public void probeFirmware() {
		Monitor.get().setFirmware(83);
		BMVideoActivity video = MonitorRun.startAtVideo();
		Monitor m = Monitor.get();
		android.app.Activity wait = Host.next(video);
		System.out.println("F2 " + wait + " updateInstalled=" + m.updateInstalled + " reboots=" + m.reboots + " connected=" + m.connected() + " fw=" + m.firmware);
		Host.settle(Monitor.INSTALL_MILLIS);
		System.out.println("F3 updateInstalled=" + m.updateInstalled + " reboots=" + m.reboots + " connected=" + m.connected() + " fw=" + m.firmware);
		com.cyroren.withbaby.stubs.server.WebServiceStub ws = com.cyroren.withbaby.stubs.server.WebServiceStub.get();
		ws.addEvent(com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId(), 20, System.currentTimeMillis() / 1000, -1);
		long end = System.currentTimeMillis() + 45000;
		while (org.robolectric.Shadows.shadowOf(wait).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			Host.settle();
			try { Thread.sleep(500); } catch (InterruptedException e) { }
		}
		android.app.Activity back = Host.next(wait);
		MonitorRun.showSurfaces(back.getWindow().getDecorView());
		System.out.println("F4 " + back + " connected=" + m.connected() + " conns=" + m.connections + " fw=" + m.firmware + " playing=" + MonitorRun.service().isMediaPlayerPlaying());
	}

	@Test
	public void probeAlerts() {
		BMVideoActivity video = MonitorRun.startAtVideo();
		Monitor m = Monitor.get();
		for (String kind : new String[] { Monitor.NOISE, Monitor.MOTION, Monitor.TEMPERATURE_MAX, Monitor.HUMIDITY_MIN }) {
			m.alert(kind);
			Host.settle();
			android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("A1 " + kind + " " + (d == null ? null : Launcher.visibleTexts(d.getWindow().getDecorView())));
			if (d != null) d.dismiss();
		}
		com.cyroren.withbaby.utils.SharedPreferencesSingleton.savePropertyAsBoolean("BM_NON_STOP_LISTENING", true);
		Host.controller(video).pause().stop();
		Host.settle(1000);
		System.out.println("A2 connected=" + m.connected());
		m.alert(Monitor.MOTION);
		Host.settle();
		android.app.NotificationManager nm = (android.app.NotificationManager) video.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications())
			System.out.println("A3 " + org.robolectric.Shadows.shadowOf(n).getContentTitle() + " / " + org.robolectric.Shadows.shadowOf(n).getContentText());
	}

	@Test
	public void probe() {
		BMVideoActivity video = MonitorRun.startAtVideo();
		Monitor m = Monitor.get();
		RtmpService s = MonitorRun.service();
		System.out.println("P1 connected=" + s.isRtmpConnected() + " playing=" + s.isMediaPlayerPlaying() + " idle=" + m.videoIdle);
		m.readings(23f, 55f, 0.5f, 0.25f);
		Host.settle();
		System.out.println("P2 " + Launcher.visibleTexts(video.getWindow().getDecorView()));
		ToggleButton stats = (ToggleButton) video.findViewById(R.id.MenuItemStatistic);
		stats.performClick();
		Host.settle();
		System.out.println("P3 chart shown=" + video.findViewById(R.id.StatisticView).isShown() + " " + ReflectionHelpers.getField(video.findViewById(R.id.StatisticView), "mNoiseEvents"));
		System.out.println("P3b level=" + ReflectionHelpers.getField(video.findViewById(R.id.VolumeLevelIndicator), "mVolumeLevel"));
		ToggleButton onOff = (ToggleButton) video.findViewById(R.id.EnableMonitoringButton);
		System.out.println("P4 checked=" + onOff.isChecked() + " enabled=" + onOff.isEnabled());
		onOff.performClick();
		Host.settle();
		System.out.println("P5 checked=" + onOff.isChecked() + " connected=" + m.connected() + " svc=" + s.isRtmpConnected() + " playing=" + s.isMediaPlayerPlaying());
		onOff = (ToggleButton) video.findViewById(R.id.EnableMonitoringButton);
		onOff.performClick();
		Host.settle(1000);
		MonitorRun.showSurfaces(video.getWindow().getDecorView());
		System.out.println("P6 checked=" + onOff.isChecked() + " connected=" + m.connected() + " conns=" + m.connections + " svc=" + s.isRtmpConnected() + " playing=" + s.isMediaPlayerPlaying());
		m.drop();
		Host.settle();
		System.out.println("P7 checked=" + onOff.isChecked() + " svc=" + s.isRtmpConnected() + " dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " " + Launcher.visibleTexts(video.getWindow().getDecorView()));
		if (ShadowAlertDialog.getLatestAlertDialog() != null) System.out.println("P8 " + Launcher.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
	}
}
