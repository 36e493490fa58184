package com.cyroren.withbaby;

import static org.junit.Assert.*;

import android.app.Activity;

import com.cyroren.withbaby.stubs.device.Monitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

	static Activity startAtVideo() {
		Host.install();
		WebServiceStub ws = WebServiceStub.get();
		ws.reset();
		int account = ws.addAccount("parent@mail.example", "secret1");
		ws.addAssociation(account, ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t"));
		SharedPreferencesSingleton.initContext(RuntimeEnvironment.getApplication());
		SharedPreferencesSingleton.savePropertyAsString("login", "parent@mail.example");
		SharedPreferencesSingleton.savePropertyAsString("_password_", "secret1");
		SharedPreferencesSingleton.Keys.InitialConfiguration.saveStep(4);
		Activity a = Host.start();
		while (a != null && !(a instanceof BMVideoActivity)) {
			System.out.println("SCREEN " + a.getClass().getSimpleName());
			Host.settle(2000);
			a = Host.next(a);
		}
		Host.settle(2000);
		return a;
	}

	static void surfaces(android.view.View v) {
		if (v instanceof android.view.SurfaceView) {
			org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = org.robolectric.Shadows.shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
			for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<>(h.getCallbacks())) c.surfaceCreated(h);
		}
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) surfaces(((android.view.ViewGroup) v).getChildAt(i));
	}

	@Test
	public void probe() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("rtsp://127.0.0.1:2454/live.mpg"), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(-1, 0));
		Activity a = startAtVideo();
		System.out.println("PLAYING? " + Host.service(com.cyroren.withbaby.service.RtmpService.class).isMediaPlayerPlaying());
		surfaces(a.getWindow().getDecorView());
		Host.settle(1000);
		System.out.println("PLAYING " + Host.service(com.cyroren.withbaby.service.RtmpService.class).isMediaPlayerPlaying() + " texts " + com.cyroren.withbaby.stubs.host.Launcher.visibleTexts(a.getWindow().getDecorView()));
		System.out.println("VIDEO " + a + " connected=" + Monitor.get().connected() + " relay=" + Monitor.get().relayRunning + " streaming=" + Monitor.get().streaming + " idle=" + Monitor.get().videoIdle);
	}
}
