/*
 * Robolectric tests for the baby profile screen and the history list, run against WebServiceStub.
 * setUp resets the web service, installs the host and gives one account (MAIL, PASSWORD) one
 * monitor, whose id the history test uses to add events. Each test then logs in, or stores a
 * log-in, before reaching its screen. openProfile reaches the profile through the settings tab and
 * needs main to be set first. The profile tests cover saving and reloading, the date picker and
 * photo choice across a recreated screen, refusals of a missing name or gender, and expired
 * sessions. The history tests count list rows as days and older events load, and check a fragment
 * that is closed unshown and a recycled row.
 */
package com.cyroren.withbaby;

import static com.cyroren.withbaby.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyroren.withbaby.common.entity.HistoryEvent;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.ui.adapter.HistoryListAdapter;
import com.cyroren.withbaby.webservice.entity.DateInterval;
import com.cyroren.withbaby.ui.fragment.history.HistoryListFragment;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndHistoryJobsTest {

	WebServiceStub ws;
	int monitor;
	/**
	 * Set by each test, by logging in, before openProfile or historyList read it.
	 */
	ActionBarActivity main;

	@Before
	public void setUp() {
		ws = WebServiceStub.get();
		ws.reset();
		Host.install();
		// monitor keeps the id the web service returns, so later tests can add events to this
		// monitor.
		monitor = ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t");
		// Associating the new account with the monitor gives the logged-in user exactly one
		// monitor.
		ws.addAssociation(ws.addAccount(MAIL, PASSWORD), monitor);
	}

	/** Settings tab, row 2. */
	BabyProfileActivity openProfile() {
		// Navigation item 2 is the settings tab, and position 2 of its list opens the profile.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Host.settle();
		shadowOf((ListView) main.findViewById(R.id.GenericActivityListView)).performItemClick(2);
		return follow(main, BabyProfileActivity.class);
	}

	static String text(BabyProfileActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void theDefaultHistoryIntervalStartsBeforeItEnds() {
		DateInterval interval = DateInterval.getHistoryEventsDateInterval();
		assertTrue(interval.getStartDate().before(interval.getEndDate()));
	}

	@Test
	public void babyProfileIsSavedAndReloaded() {
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		type(profile, R.id.BabyFirstName, "Lea");
		click(profile, R.id.BabyBirthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so (2024, 1, 3) is 3 February 2024, shown by the screen as
		// "3/2/2024".
		picker.updateDate(2024, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		profile.findViewById(R.id.RadioBtnGirl).performClick();
		click(profile, R.id.BabyProfileValidateButton);
		// A valid save finishes the screen, and the second openProfile reads back what was saved.
		assertTrue(profile.isFinishing());

		profile = openProfile();
		assertEquals("Lea", text(profile, R.id.BabyFirstName));
		assertEquals("3/2/2024", text(profile, R.id.BabyBirthdate));
		assertEquals(R.id.RadioBtnGirl, ((RadioGroup) profile.findViewById(R.id.GenderRadioGroup)).getCheckedRadioButtonId());
	}

	@Test
	public void birthdatePickedAfterTheScreenIsRecreatedIsShown() {
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		click(profile, R.id.BabyBirthdate);
		// recreate returns a new activity instance, and the old reference is replaced so that
		// later lookups hit the live screen.
		profile = Host.controller(profile).recreate().get(); // rotated with the dialog open
		Host.settle();
		// The restored picker is reached through its "datePicker" fragment on the new activity,
		// not through the dialog of the destroyed one.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		picker.updateDate(2024, 1, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("3/2/2024", text(profile, R.id.BabyBirthdate));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is decoded as on a device
	public void babyProfilePhotoAsksTheCameraOrTakesOneFromTheAlbum() throws IOException {
		// Native graphics mode is set on this test so that the JPEG written below is really
		// decoded and scaled.
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		click(profile, R.id.BabyImageBtn);
		ok(); // the first choice: take a photo
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		File picture = new File(Environment.getExternalStorageDirectory(), "park.jpg"); // in the phone's album
		// A real 640 by 480 JPEG is written to external storage, so the album result points to a
		// file that exists.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		click(profile, R.id.BabyImageBtn);
		// Checking item 1 before ok() picks the album instead of the camera.
		dialog().getListView().setItemChecked(1, true);
		ok();
		Intent album = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The album answers with the picture's file URI as the data.
		shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Host.settle();
		BitmapDrawable shown = (BitmapDrawable) ((ImageButton) profile.findViewById(R.id.BabyImageBtn)).getDrawable();
		// The shown bitmap's width equals the dimension resource in pixels (cut to int), so the
		// 640 px picture was scaled to it.
		assertEquals((int) profile.getResources().getDimension(R.dimen.baby_profile_photo_width), shown.getBitmap().getWidth());
	}

	@Test
	public void babyProfileKeepsTheCameraPhotoAfterTheScreenWasRecreated() {
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		click(profile, R.id.BabyImageBtn);
		ok(); // take a photo
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The camera result goes to the new instance, not to the one that started the camera.
		profile = Host.controller(profile).recreate().get(); // the system needed the memory while the camera ran
		// The camera result carries no data, so the photo path must come from the recreated screen
		// itself; the .jpg check below depends on that.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Host.settle();
		type(profile, R.id.BabyFirstName, "Lea");
		click(profile, R.id.BabyProfileValidateButton);
		assertTrue(SharedPreferencesSingleton.Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedPhotoPath().endsWith(".jpg"));
	}

	@Test
	public void babyProfileRefusesAnEmptyName() {
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		((EditText) profile.findViewById(R.id.BabyFirstName)).setText("");
		// An empty name raises the B_FIRSTNAME alert, and the screen stays open.
		click(profile, R.id.BabyProfileValidateButton);
		assertEquals(profile.getString(R.string.B_FIRSTNAME), dialogText());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void babyProfileThatCouldNotLoadAsksForTheNameThenTheGender() {
		// The new account has no monitor, so loading the profile fails.
		ws.addAccount("new@mail.example", PASSWORD); // no monitor yet: the load fails
		storedLogin("new@mail.example", PASSWORD);
		Activity splash = Host.start();
		Host.settle(2000);
		ok(); // no monitor
		main = follow(splash, ActionBarActivity.class);
		BabyProfileActivity profile = openProfile();
		// Closes the alert the profile shows when its load fails.
		ok();
		click(profile, R.id.BabyProfileValidateButton);
		assertEquals(profile.getString(R.string.B_FIRSTNAME), dialogText());
		type(profile, R.id.BabyFirstName, "Lea");
		click(profile, R.id.BabyProfileValidateButton);
		// Once a name is typed, the missing gender is the next refusal.
		assertEquals(profile.getString(R.string.B_GENDER), dialogText());
	}

	@Test
	public void babyProfileOpenedWithAnExpiredSessionLoadsAfterLoggingInAgain() {
		main = logIn(MAIL, PASSWORD);
		// Expiring the sessions before the profile opens forces a new log-in on load; the server
		// holds no name, so saving asks for one.
		ws.expireSessions();
		BabyProfileActivity profile = openProfile();
		click(profile, R.id.BabyProfileValidateButton); // no name at the server
		assertEquals(profile.getString(R.string.B_FIRSTNAME), dialogText());
	}

	@Test
	public void savingWithAnExpiredSessionLogsInAgain() {
		main = logIn(MAIL, PASSWORD);
		BabyProfileActivity profile = openProfile();
		// Clearing earlier alerts lets the assertNull below prove the save with an expired session
		// showed none.
		ShadowAlertDialog.reset();
		ws.expireSessions();
		type(profile, R.id.BabyFirstName, "Lea");
		click(profile, R.id.BabyProfileValidateButton);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The first save only logs in again and the screen stays open; the second save succeeds
		// and finishes it.
		assertFalse(profile.isFinishing());
		click(profile, R.id.BabyProfileValidateButton);
		assertTrue(profile.isFinishing());
	}

	ListView historyList() {
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("HistoryFragment").getView()
				.findViewById(R.id.historyListview);
	}

	/** Rows of the history list: a header per day plus the events. */
	int rows() {
		// The wrapped adapter leaves out the list's footer, so the count is day headers plus
		// events.
		return ((HeaderViewListAdapter) historyList().getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void historyShowsTwoWeeksByDayThenMoreThenNew() {
		// Times are in seconds. Types 10 and 11 fall today and type 13 three days ago, which gives
		// 2 headers and 3 events. The type 14 event, 20 days old, lies outside the first two
		// weeks, and type 20 is filtered out.
		long now = System.currentTimeMillis() / 1000, day = 24 * 3600;
		ws.addEvent(monitor, 10, now - 1, 30);
		ws.addEvent(monitor, 11, now - 2, -1);
		ws.addEvent(monitor, 13, now - 3 * day, -1);
		ws.addEvent(monitor, 14, now - 20 * day, -1);
		ws.addEvent(monitor, 20, now - 4, -1); // not a history type
		main = logIn(MAIL, PASSWORD);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		Host.settle();
		assertEquals(2 + 3, rows());

		ListView list = historyList();
		// The list's own last position is the footer; clicking it loads older events, which adds
		// the 20-day-old day to give 3 headers and 4 events.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Host.settle();
		assertEquals(3 + 4, rows());

		ws.addEvent(monitor, 12, System.currentTimeMillis() / 1000, -1);
		click(main, R.id.ActionBarRefreshButton);
		// The new type 12 event falls on today, so only an event row is added: 3 headers and 5
		// events.
		assertEquals(3 + 5, rows());

		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Host.settle();
		// With nothing older left, the footer is removed, so the list's own count equals the
		// wrapped count of 8.
		assertEquals(0, list.getFooterViewsCount()); // nothing older
		assertEquals(3 + 5, list.getAdapter().getCount());
	}

	@Test
	public void historyNeverShownClosesCleanly() {
		storedLogin(MAIL, PASSWORD);
		// A bare SherlockFragmentActivity hosts the fragment and is destroyed without ever
		// resuming; the test passes if destroy throws nothing.
		ActivityController<SherlockFragmentActivity> screen = Robolectric.buildActivity(SherlockFragmentActivity.class).create();
		screen.get().getSupportFragmentManager().beginTransaction().add(new HistoryListFragment(), HistoryListFragment.TAG).commit();
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.destroy();
	}

	@Test
	public void aRecycledHistoryRowOfAnEventWithoutIconShowsNone() {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		HistoryListAdapter adapter = new HistoryListAdapter(list.getContext(), 0, Arrays.asList(
				new HistoryEvent(NotificationEventTypeEnum.NOISE_HIGH, new Date(), 30),
				new HistoryEvent(NotificationEventTypeEnum.EVENT_CLIENT_CONNECTION, new Date(), -1)), new ArrayList<HistoryEvent>());
		// The row built for position 0 is passed as the convertView for position 1, so the second
		// event reuses the first one's row and its icon view.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertNull(((ImageView) row.findViewById(R.id.mHistoryEventTypeIcon)).getDrawable());
	}
}
