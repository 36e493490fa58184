/*
 * Robolectric tests that walk the passcode lock through the app's screens: setting a code from the
 * settings list and turning it off, being asked for it at the splash screen and again after
 * returning from the background or a screen-off, and refusing a wrong code. The static helpers
 * build each starting point. startReturningUser stores a log-in and an optional code before the
 * splash starts, and startAtMainTabs goes on through the video screen to the main tabs. The lock
 * dialog is found by its fragment tag, and digits are typed one at a time into whichever of its
 * fields has the focus.
 */
package com.cyroren.withbaby;

import static com.cyroren.withbaby.AccountJobsTest.follow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.fragment.PasscodeLockFragment;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	/** A user who logged in on an earlier run (one monitor); a non-null code is the passcode set then. */
	static Activity startReturningUser(int[] code) {
		// The log-in and the optional code are stored before Host.start(), so the splash screen
		// finds both when it starts.
		Host.install();
		AccountJobsTest.returningUserWithAMonitor();
		if (code != null)
			SharedPreferencesSingleton.Keys.PasslockModule.savePasslock(code);
		Activity splash = Host.start();
		Host.settle(2000);
		return splash;
	}

	/** The passcode dialog the screen shows, or null. */
	static PasscodeLockFragment lock(Activity a) {
		PasscodeLockFragment f = (PasscodeLockFragment) ((FragmentActivity) a).getSupportFragmentManager()
				.findFragmentByTag(PasscodeLockFragment.TAG);
		// A fragment still found by its tag but no longer added counts as no dialog, so a test can
		// assertNull once a code is accepted.
		return f != null && f.isAdded() ? f : null;
	}

	static String message(PasscodeLockFragment lock) {
		return ((TextView) lock.getView().findViewById(R.id.passlockTopMsg)).getText().toString();
	}

	/** Types digits as the keyboard does: each goes into the field that has the focus. */
	static void type(PasscodeLockFragment lock, String digits) {
		for (char c : digits.toCharArray()) {
			// The focus is read again for each digit, because the dialog may move it from field to
			// field between digits; inserting at the selection end appends to what the field
			// holds.
			EditText field = (EditText) lock.getDialog().getCurrentFocus();
			field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
		}
		Host.settle();
	}

	static void home(Activity a, boolean away) {
		RunningTaskInfo launcher = new RunningTaskInfo();
		// With away set to true, the activity manager reports the launcher as the top task, as
		// after pressing home; with it false, it reports no tasks at all.
		launcher.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(away ? Collections.singletonList(launcher) : Collections.<RunningTaskInfo>emptyList());
	}

	/** The user presses home, then opens the app again. */
	static void leaveAndReturn(Activity a) {
		home(a, true);
		// The launcher is reported before pause and stop, and the task list is emptied before
		// restart, so each lifecycle step sees the task list that a real press of home would give.
		Host.controller(a).pause().stop();
		Host.settle();
		home(a, false);
		Host.controller(a).restart().start().resume();
		Host.settle();
	}

	static void screenOffAndOn(Activity a) {
		// The screen-off broadcast goes out before the pause, and there is no stop or restart,
		// unlike leaveAndReturn.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.controller(a).pause();
		Host.settle();
		Host.controller(a).resume();
		Host.settle();
	}

	static void pressBack(View v) {
		// Both the down and the up event are sent, because a back press is the full pair.
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.settle();
	}

	/** Splash (unlocked with the code if one is set), video, then back to the main tabs. */
	static ActionBarActivity startAtMainTabs(int[] code, String typed) {
		Activity splash = startReturningUser(code);
		// typed must be non-null only when code is, because with no code the splash shows no lock,
		// lock() returns null and type() would fail.
		if (typed != null)
			type(lock(splash), typed);
		BMVideoActivity video = follow(splash, BMVideoActivity.class);
		pressBack(video.getWindow().getDecorView());
		return follow(video, ActionBarActivity.class);
	}

	static ListView settings(ActionBarActivity main) {
		// Tab 2 holds the settings list.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		Host.settle();
		return (ListView) main.findViewById(R.id.GenericActivityListView);
	}

	@Test
	public void settingsRowSetsACodeTypedTwiceTheSameAndTurnsItOff() {
		ActionBarActivity main = startAtMainTabs(null, null);
		ListView settings = settings(main);
		// Row 8 of the settings list holds the passcode toggle.
		settings.getChildAt(8).findViewById(R.id.ListItemToggleButton).performClick();
		Host.settle();
		PasscodeLockFragment lock = lock(main);
		assertEquals(main.getString(R.string.PASS_CODE_CHOOSE), message(lock));
		type(lock, "1234");
		// "1234" and then "5678" do not match, so the dialog asks for a new code and nothing is
		// stored, which the isEnabled check confirms.
		type(lock, "5678");
		assertEquals(main.getString(R.string.PASS_PASSCODES_DON_T_MATCH_CHOOSE_A_PASSCODE), message(lock));
		assertFalse(PasscodeLockFragment.isEnabled());
		type(lock, "4321");
		// The same four digits twice close the dialog and turn the lock on.
		type(lock, "4321");
		assertNull(lock(main));
		assertTrue(PasscodeLockFragment.isEnabled());
		ToggleButton toggle = (ToggleButton) settings.getChildAt(8).findViewById(R.id.ListItemToggleButton);
		assertTrue(toggle.isChecked());

		// Turning the lock off asks for the current code first.
		toggle.performClick();
		Host.settle();
		lock = lock(main);
		assertEquals(main.getString(R.string.PASS_TYPE_YOUR_PASSCODE), message(lock));
		type(lock, "4321");
		assertFalse(PasscodeLockFragment.isEnabled());
		assertFalse(toggle.isChecked());
		// With the lock off, a screen-off and screen-on shows no dialog.
		screenOffAndOn(main);
		assertNull(lock(main));
	}

	@Test
	public void splashAndReturnsFromBackgroundOrScreenOffAskForTheCode() {
		// The stored digits 4, 3, 2, 1 are entered as the typed string "4321".
		Activity splash = startReturningUser(new int[] { 4, 3, 2, 1 });
		assertEquals(splash.getString(R.string.PASS_TYPE_YOUR_PASSCODE), message(lock(splash)));
		// No next screen has started, so the splash waits for the code.
		assertNull(Host.next(splash));
		type(lock(splash), "4321");
		BMVideoActivity video = follow(splash, BMVideoActivity.class);
		assertNull(lock(video));

		// Each return from the background, and each screen-off, asks for the code once more.
		leaveAndReturn(video);
		type(lock(video), "4321");
		assertNull(lock(video));
		screenOffAndOn(video);
		type(lock(video), "4321");
		assertNull(lock(video));
		assertFalse(video.isFinishing());
	}

	@Test
	public void aWrongCodeIsRefusedAndBackClosesTheScreens() {
		ActionBarActivity main = startAtMainTabs(new int[] { 4, 3, 2, 1 }, "4321");
		ListView settings = settings(main);
		// Row 2 of the settings list opens the baby profile.
		settings.performItemClick(settings.getChildAt(2), 2, 0);
		BabyProfileActivity profile = follow(Host.next(main), BabyProfileActivity.class);

		leaveAndReturn(profile);
		PasscodeLockFragment lock = lock(profile);
		// "1111" is not the stored 4321, so the message changes and the screen stays open.
		type(lock, "1111");
		assertEquals(profile.getString(R.string.PASS_WRONG_PASSCODES_TRY_AGAIN), message(lock));
		assertFalse(profile.isFinishing());
		// Back pressed in the dialog's focused field finishes the profile with the
		// PASS_LOCK_WRONG_CODE result.
		pressBack(lock.getDialog().getCurrentFocus());
		assertTrue(profile.isFinishing());
		assertEquals(BaseFragmentActivity.PASS_LOCK_WRONG_CODE, shadowOf(profile).getResultCode());
		// The profile's result is handed to main by hand with receiveResult, and main finishes on
		// that code.
		shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
		assertTrue(main.isFinishing());
	}
}
