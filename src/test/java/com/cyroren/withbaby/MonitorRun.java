package com.cyroren.withbaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/** The start every monitor job shares: a stored log-in, one monitor at the web-service stand-in, the video screen. */
final class MonitorRun {

	private MonitorRun() {
	}

	/** From the app's start to the playing video screen; the test has called Host.install() and set up the monitor. */
	static BMVideoActivity startAtVideo() {
		AccountJobsTest.returningUserWithAMonitor();
		BMVideoActivity a = AccountJobsTest.startAt(BMVideoActivity.class);
		Host.settle(2000);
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
		// getChildAt counts only the rows laid out on screen, so the row must be visible without
		// scrolling. The row number is passed as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		Host.settle();
		return Host.next(a);
	}

	static String texts(View v) {
		return Launcher.visibleTexts(v).toString();
	}

	static String dialogTexts() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Empty when no alert dialog has been shown since the dialog shadows were last reset.
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	static RtmpService service() {
		return Host.service(RtmpService.class);
	}
}
