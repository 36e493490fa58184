/*
 * Tests the settings screens of a logged-in app against the web service stub, under Robolectric.
 * setUp resets the stub and gives it one account (MAIL and PASSWORD from AccountJobsTest)
 * associated with one monitor, "Nursery". Most tests then log in, open the Settings tab and one of
 * its rows, and check the list that screen shows through its adapter. Rows are tapped by building
 * a row view from the adapter and clicking a control in it. The last test checks the checkmark
 * logic of EditableListAdapter directly, with no screen.
 */
package com.cyroren.withbaby;

import static com.cyroren.withbaby.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.settings.account.AuthorizedAccountsActivity;
import com.cyroren.withbaby.ui.activity.settings.account.SettingsAccountActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_monitors.BabyMonitorsListActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.adapter.EditableListAdapter;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Reset and refilled before each test; the ids returned by addAccount and addMonitor are kept
	 * so tests can add associations and compare the selected device.
	 */
	WebServiceStub ws;
	int account, nursery;
	/**
	 * Set by openSettingsRow to the main screen that log-in returns.
	 */
	ActionBarActivity main;

	@Before
	public void setUp() {
		ws = WebServiceStub.get();
		// Clears what earlier tests stored in the shared stub, so each test sees only the account
		// and monitor added here.
		ws.reset();
		Host.install();
		account = ws.addAccount(MAIL, PASSWORD);
		nursery = ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t");
		ws.addAssociation(account, nursery);
	}

	/** Log in, Settings tab, the given row. */
	<T extends Activity> T openSettingsRow(int row, Class<T> screen) {
		main = logIn(MAIL, PASSWORD);
		// Navigation item 2 is the Settings tab; settling lets its list fill before a row is
		// clicked.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Host.settle();
		shadowOf((ListView) main.findViewById(R.id.GenericActivityListView)).performItemClick(row);
		// Steps through the screens the app opens until one of the given class shows.
		return follow(main, screen);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.GenericActivityListView);
	}

	/**
	 * Joins every adapter item, not only the laid-out rows, with commas and no leading separator:
	 * items "Nursery" and "Bedroom" give "Nursery,Bedroom".
	 */
	static String rows(Activity a) {
		ListAdapter adapter = list(a).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(i == 0 ? "" : ",").append(adapter.getItem(i));
		return s.toString();
	}

	/** Taps a row's view (its delete button when given one). */
	static void tapRow(Activity a, int position, int buttonId) {
		ListView list = list(a);
		// getView with a null convertView inflates a fresh row, so clicking a control in it runs
		// the adapter's listener even though that view is never attached to the list.
		list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
		// Lets the work started by the click, such as a web service call, finish before the caller
		// reads the list.
		Host.settle();
	}

	@Test
	public void sharedAccountsAreListedAndOneIsRevoked() {
		// A second account sharing Nursery, so the shared-accounts screen has two rows.
		ws.addAssociation(ws.addAccount("grandma@mail.example", "pw"), nursery);
		AuthorizedAccountsActivity shared = openSettingsRow(1, AuthorizedAccountsActivity.class);
		assertEquals(MAIL + ",grandma@mail.example", rows(shared));
		// Deletes row 1, the second account; the owner's own row is left.
		tapRow(shared, 1, R.id.ItemDeleteButton);
		assertEquals(MAIL, rows(shared));
	}

	@Test
	public void aChangedPasswordIsUsedByTheNextStart() {
		SettingsAccountActivity settings = openSettingsRow(6, SettingsAccountActivity.class);
		type(settings, R.id.SettingsAccountNewPassword, "newsecret");
		// A confirmation that differs from the new password must be refused with a dialog and
		// leave the screen open.
		type(settings, R.id.SettingsAccountNewPasswordConfirm, "other");
		click(settings, R.id.SettingsAccountValidateButton);
		assertEquals(settings.getString(R.string.PASSWORD_DIFFERENT), dialogText());
		type(settings, R.id.SettingsAccountNewPasswordConfirm, "newsecret");
		click(settings, R.id.SettingsAccountValidateButton);
		// Finishing shows the matching passwords were accepted.
		assertTrue(settings.isFinishing());

		// the start's log-in drops the old session and keeps the new one only when the server accepts it
		String before = SharedPreferencesSingleton.getPropertyAsString("session_id");
		startAt(BMVideoActivity.class);
		String after = SharedPreferencesSingleton.getPropertyAsString("session_id");
		// Passes only when the start produced a new, non-empty session id, which needs the server
		// to accept the changed password.
		assertFalse(after.isEmpty() || after.equals(before));
	}

	@Test
	public void noMonitorsOrProfilesAreListedBeforeTheFirstLogIn() {
		// Only the context is set up and no log-in has run, so both stored lists must read as
		// empty.
		SharedPreferencesSingleton.initContext(RuntimeEnvironment.getApplication());
		assertTrue(Keys.ACCOUNT_INFO_ASSOCIATION.getListOfAssociations().isEmpty());
		assertTrue(Keys.DEVICE_BABY_PROFILE_INFO.getListOfBabyProfiles().isEmpty());
	}

	@Test
	public void myMonitorsAreListedSelectedAndDeleted() {
		int bedroom = ws.addMonitor("Bedroom", "00:11:22:33:44:66", "s3cr3t2");
		ws.addAssociation(account, bedroom);
		BabyMonitorsListActivity monitors = openSettingsRow(4, BabyMonitorsListActivity.class);
		assertEquals("Nursery,Bedroom", rows(monitors));
		// Tapping the row body, not its delete button, makes Bedroom the currently selected
		// monitor.
		tapRow(monitors, 1, R.id.EditableListItem);
		assertEquals(bedroom, Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId());

		// Clicks the menu item with id 1; the next step then taps row 0's delete button.
		shadowOf(monitors).clickMenuItem(1);
		Host.settle();
		// Deletes Nursery, which is not the selected monitor, so the selection must stay on
		// Bedroom.
		tapRow(monitors, 0, R.id.ItemDeleteButton);
		assertEquals("Bedroom", rows(monitors));
		assertEquals(bedroom, Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId());
	}

	@Test
	public void theCheckmarkStaysOnItsMonitorWhenARowAboveIsDeleted() {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		EditableListAdapter adapter = new EditableListAdapter(list.getContext(), R.layout.editable_list_item,
				new ArrayList<String>(Arrays.asList("Nursery", "Bedroom", "Garden")));
		// Marks Garden, at position 2, as the selected item.
		adapter.setSelectedItem(2);
		adapter.setEditable(true);
		// Deleting row 0 moves Garden from position 2 to position 1.
		adapter.getView(0, null, list).findViewById(R.id.ItemDeleteButton).performClick();
		adapter.setEditable(false);
		// The checkmark has to follow Garden to its new position, 1, rather than stay at position
		// 2.
		assertEquals(View.VISIBLE, adapter.getView(1, null, list).findViewById(R.id.EditableItemSelectedIcon).getVisibility());
	}
}
