package com.cyroren.withbaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;

/** The start every monitor job shares: a stored log-in, one monitor at the web-service stand-in, the video screen. */
final class MonitorRun {

	private MonitorRun() {
	}

	/** From the app's start to the playing video screen; the test has called Host.install() and set up the monitor. */
	static BMVideoActivity startAtVideo() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1:2454/live.mpg"), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		AccountJobsTest.returningUserWithAMonitor();
		BMVideoActivity a = AccountJobsTest.startAt(BMVideoActivity.class);
		Host.settle(2000);
		showSurfaces(a.getWindow().getDecorView());
		return a;
	}

	/** Opens the main menu from the video screen, then the menu's row (2 alerts, 4 lullaby, 5 night light). */
	static Activity menu(BMVideoActivity video, int row) {
		video.findViewById(R.id.viewMenu).performClick();
		Activity main = Host.next(video);
		return clickRow(main, row);
	}

	/** Taps a row of the screen's list and returns the screen it opens. */
	static Activity clickRow(Activity a, int row) {
		ListView list = (ListView) a.findViewById(R.id.GenericActivityListView);
		list.performItemClick(list.getChildAt(row), row, row);
		Host.settle();
		return Host.next(a);
	}

	static String texts(View v) {
		return Launcher.visibleTexts(v).toString();
	}

	static String dialogTexts() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	static RtmpService service() {
		return Host.service(RtmpService.class);
	}

	/** What the system does when a shown SurfaceView gets its surface: surfaceCreated with a valid Surface. */
	static void showSurfaces(View root) {
		createSurfaces(root);
		Host.settle(500);
	}

	private static void createSurfaces(View v) {
		if (v instanceof SurfaceView && v.isShown()) {
			final Surface surface = new Surface(new SurfaceTexture(0));
			FakeSurfaceHolder holder = new FakeSurfaceHolder() {
				@Override
				public Surface getSurface() {
					return surface;
				}
			};
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()))
				c.surfaceCreated(holder);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				createSurfaces(((ViewGroup) v).getChildAt(i));
	}
}
