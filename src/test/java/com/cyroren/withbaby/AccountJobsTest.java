/*
 * Drives the account screens end to end under Robolectric. setUp seeds the WebServiceStub with one
 * account and one unlinked monitor. Each test then sets any stored preferences, launches the app
 * through Host and walks from screen to screen with follow, so it only names the screen it expects
 * to reach. click and ok settle the host after each tap, so the dialog or next screen is in place
 * before the next assertion reads it. Dialog checks go through ShadowAlertDialog, which reports
 * the latest dialog shown.
 */
package com.cyroren.withbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseAndPrivacyActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.login.LoginActivity;
import com.cyroren.withbaby.ui.activity.login.WelcomeActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.fragment.TermsOfUseFragment;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account jobs against the web-service stand-in, run from the app's start; the helpers serve the other job tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The account seeded in setUp uses this pair. logIn and returningUserWithAMonitor use it too,
	 * so a test that stores another password meets the server's refusal.
	 */
	static final String MAIL = "parent@mail.example", PASSWORD = "secret1";

	WebServiceStub ws;
	/**
	 * These hold the ids that addAccount and addMonitor return. The two start unlinked, so a test
	 * that needs the monitor listed for the account calls addAssociation itself.
	 */
	int account, monitor;

	@Before
	public void setUp() {
		ws = WebServiceStub.get();
		// reset comes before the adds, so the seeded account and monitor are what this test starts
		// from.
		ws.reset();
		// Host.install runs before any test reaches Host.start through startAt.
		Host.install();
		account = ws.addAccount(MAIL, PASSWORD);
		monitor = ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t");
	}

	// ---- helpers ----

	/** Starts the app and follows the screens it opens by itself until one of the given class. */
	static <T extends Activity> T startAt(Class<T> screen) {
		// Host.start returns the first screen the app opens, and follow walks on from there.
		return follow(Host.start(), screen);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity a, Class<T> screen) {
		// The loop ends either on an instance of the wanted class or on null from Host.next, which
		// means the current screen started nothing more. For example, with screen =
		// WelcomeActivity and a splash first, one pass moves from the splash to Welcome.
		while (a != null && !screen.isInstance(a)) {
			// Settling for 2000 lets work the screen schedules within that span run before
			// Host.next looks for the screen it started.
			Host.settle(2000);
			a = Host.next(a);
		}
		// A null here fails with the class's simple name, so a flow that stops early reports the
		// screen it never reached.
		assertNotNull("never reached " + screen.getSimpleName(), a);
		// For a non-null a, the loop only ends once isInstance held, so the cast matches the
		// requested class.
		return (T) a;
	}

	/** A stored log-in with the set-up finished, as the app leaves it after the first run. */
	static void storedLogin(String mail, String password) {
		// initContext is called first, so the saves below have the application context to write
		// through.
		SharedPreferencesSingleton.initContext(RuntimeEnvironment.getApplication());
		SharedPreferencesSingleton.savePropertyAsString("login", mail);
		// "login" and "_password_" are the raw preference keys; any other spelling would leave no
		// stored log-in.
		SharedPreferencesSingleton.savePropertyAsString("_password_", password);
		// Tests that need an earlier set-up step overwrite this afterwards;
		// termsOfUseReadInTwoTabs... calls saveStep(1) to reopen at the terms screen.
		SharedPreferencesSingleton.Keys.InitialConfiguration.saveStep(4);
	}

	/** A user who logged in on an earlier run, with one monitor at the server. */
	static void returningUserWithAMonitor() {
		// As a static helper it cannot use the ws field, so it fetches and resets the stub itself.
		// It does not call Host.install.
		WebServiceStub ws = WebServiceStub.get();
		ws.reset();
		// The new ids go straight into addAssociation, so the account starts with the monitor
		// listed.
		ws.addAssociation(ws.addAccount(MAIL, PASSWORD), ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t"));
		storedLogin(MAIL, PASSWORD);
	}

	/** Welcome -> Log in -> the monitors alert -> main tabs. */
	static ActionBarActivity logIn(String mail, String password) {
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		click(welcome, R.id.WelcomeLogInAccountBtn);
		// follow starts from welcome rather than a fresh start, because the click above makes
		// welcome start LoginActivity.
		LoginActivity login = follow(welcome, LoginActivity.class);
		type(login, R.id.LogInEMail, mail);
		type(login, R.id.LogInPassword, password);
		click(login, R.id.LogInValidateButton);
		// Confirms the alert that follows a successful log-in; without it follow would not reach
		// the main tabs.
		ok();
		return follow(login, ActionBarActivity.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Settling after performClick lets the work the click handler posts, such as a web call or
		// a new screen, finish before the caller checks anything.
		Host.settle();
	}

	static AlertDialog dialog() {
		// A dialog stays the latest until another one is shown or ShadowAlertDialog.reset runs.
		// anExpiredSessionLogsInAgain resets first for that reason before checking that no dialog
		// appeared.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", d);
		return d;
	}

	static String dialogText() {
		// String.valueOf turns a null message into "null" instead of throwing, so an equality
		// check fails with a readable value.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	// ---- jobs ----

	@Test
	public void createAccountLogsInAndOpensTermsOfUse() {
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		type(welcome, R.id.WelcomeNewAccountEMail, "new@mail.example");
		type(welcome, R.id.WelcomeNewAccountPassword, "pw2");
		type(welcome, R.id.WelcomeNewAccountPasswordConfirm, "pw2");
		click(welcome, R.id.WelcomeCreateNewAccountBtn);
		follow(welcome, TermsOfUseActivity.class);
		// The new mail stored as the login and a non-empty session_id together show that the
		// account was logged in, not only created.
		assertEquals("new@mail.example", SharedPreferencesSingleton.getPropertyAsString("login"));
		assertFalse(SharedPreferencesSingleton.getPropertyAsString("session_id").isEmpty());
	}

	@Test
	public void createAccountRefusesAnIncompleteForm() {
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		// Each click fills one more field and trips the next check. An empty form gives
		// NO_AVAILABLE_MAIL. Mail plus password without the confirmation gives PASSWORD_EMPTY. A
		// confirmation of "pw3" against "pw2" gives PASSWORD_DIFFERENT.
		click(welcome, R.id.WelcomeCreateNewAccountBtn);
		assertEquals(welcome.getString(R.string.NO_AVAILABLE_MAIL), dialogText());
		type(welcome, R.id.WelcomeNewAccountEMail, "new@mail.example");
		type(welcome, R.id.WelcomeNewAccountPassword, "pw2");
		click(welcome, R.id.WelcomeCreateNewAccountBtn);
		assertEquals(welcome.getString(R.string.PASSWORD_EMPTY), dialogText());
		type(welcome, R.id.WelcomeNewAccountPasswordConfirm, "pw3");
		click(welcome, R.id.WelcomeCreateNewAccountBtn);
		assertEquals(welcome.getString(R.string.PASSWORD_DIFFERENT), dialogText());
		// None of the three refusals starts another screen.
		assertNull(Host.next(welcome));
	}

	@Test
	public void createAccountWithATakenMailShowsTheRefusal() {
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		// MAIL already belongs to the account seeded in setUp.
		type(welcome, R.id.WelcomeNewAccountEMail, MAIL);
		type(welcome, R.id.WelcomeNewAccountPassword, "other");
		type(welcome, R.id.WelcomeNewAccountPasswordConfirm, "other");
		click(welcome, R.id.WelcomeCreateNewAccountBtn);
		// Only checks that some dialog appeared; its text is not compared.
		dialog();
		assertNull(Host.next(welcome));
	}

	@Test
	public void logInWithMonitorsOpensTheMainTabs() {
		// The account is linked before logging in, because logIn expects the monitors alert
		// followed by the main tabs.
		ws.addAssociation(account, monitor);
		logIn(MAIL, PASSWORD);
	}

	@Test
	public void logInRefusesAWrongPasswordAndEmptyFields() {
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		click(welcome, R.id.WelcomeLogInAccountBtn);
		LoginActivity login = follow(welcome, LoginActivity.class);
		click(login, R.id.LogInValidateButton);
		// The empty-field refusal is matched by a substring rather than a string resource.
		assertTrue(dialogText().contains("email is empty"));
		type(login, R.id.LogInEMail, MAIL);
		type(login, R.id.LogInPassword, "wrong");
		click(login, R.id.LogInValidateButton);
		assertEquals(login.getString(R.string.ERROR_AUTHFAILED), dialogText());
		assertNull(Host.next(login));
	}

	@Test
	public void termsOfUseReadInTwoTabsThenAcceptedOpenDeviceDiscovery() {
		storedLogin(MAIL, PASSWORD);
		// This replaces the step 4 that storedLogin saved, so the app reopens the set-up at the
		// terms of use.
		SharedPreferencesSingleton.Keys.InitialConfiguration.saveStep(1);
		TermsOfUseActivity terms = startAt(TermsOfUseActivity.class);
		click(terms, R.id.readTermsText);
		TermsOfUseAndPrivacyActivity read = follow(terms, TermsOfUseAndPrivacyActivity.class);
		// The reading screen has exactly two action-bar tabs. Index 1 selects the second one,
		// whose fragment is found by the tag "TermsAndPrivacyFragment2".
		assertEquals(2, read.getSupportActionBar().getTabCount());
		read.getSupportActionBar().setSelectedNavigationItem(1);
		Host.settle();
		WebView privacy = (WebView) read.getSupportFragmentManager().findFragmentByTag("TermsAndPrivacyFragment2")
				.getView().findViewById(R.id.webViewTerms);
		assertEquals(read.getString(R.string.PRIVACY_URL), shadowOf(privacy).getLastLoadedUrl());
		// The accept button sits in the action bar's custom view, not in the tab content.
		read.getSupportActionBar().getCustomView().findViewById(R.id.AcceptButton).performClick();
		Host.settle();
		follow(read, BTDiscoveryActivity.class);
		// Accepting moves the saved set-up step from 1 to 2.
		assertEquals(2, SharedPreferencesSingleton.getPropertyAsInt("CONFIGURATION_STEP_KEY"));
	}

	@Test
	public void storedLoginOpensTheVideoScreen() {
		ws.addAssociation(account, monitor);
		storedLogin(MAIL, PASSWORD);
		startAt(BMVideoActivity.class);
		// Reaching the video screen must also have stored the stream address read from the server.
		assertEquals("127.0.0.1", SharedPreferencesSingleton.getPropertyAsString("RTMP_URL_INFO.ip"));
	}

	@Test
	public void aStoredLoginTheServerRefusesOpensTheWelcomeScreen() {
		ws.addAssociation(account, monitor);
		// This password differs from the one the server holds, so the stored log-in is refused.
		storedLogin(MAIL, "changed elsewhere");
		Activity splash = Host.start();
		Host.settle(2000);
		// One settle and one next step: the screen right after the splash must be Welcome, with
		// nothing in between.
		assertTrue(Host.next(splash) instanceof WelcomeActivity);
	}

	@Test
	public void storedLoginWithoutMonitorAlertsThenOpensTheMainTabs() {
		// No addAssociation here, so the account has no monitor.
		storedLogin(MAIL, PASSWORD);
		Activity splash = Host.start();
		Host.settle(2000);
		assertEquals(splash.getString(R.string.NO_SBM_MESSAGE), dialogText());
		ok();
		ActionBarActivity main = follow(splash, ActionBarActivity.class);
		// getBooleanExtra defaults to false, so the check fails if the extra was never put on the
		// main tabs' intent.
		assertTrue(main.getIntent().getBooleanExtra("NO_DEVICE_MESSAGE_TREATED", false));
	}

	@Test
	public void anExpiredSessionLogsInAgain() {
		ws.addAssociation(account, monitor);
		ActionBarActivity main = logIn(MAIL, PASSWORD);
		String before = SharedPreferencesSingleton.getPropertyAsString("session_id");
		// The reset clears the log-in alerts, so the null check at the end sees only dialogs
		// raised by the renewed session.
		ShadowAlertDialog.reset();
		ws.expireSessions();
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		Host.settle();
		String after = SharedPreferencesSingleton.getPropertyAsString("session_id");
		assertFalse(after.isEmpty());
		// After the sessions expire, switching tabs must leave a new, non-empty session_id and no
		// alert, meaning the app logged in again without the user.
		assertNotEquals(before, after);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void termsReadFromAFragmentAndAcceptedCloseItsScreen() {
		storedLogin(MAIL, PASSWORD);
		// The fragment is hosted in a bare BaseFragmentActivity, not reached through the app's
		// flow.
		BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TermsOfUseFragment()).commit();
		// Running the pending transaction makes the fragment's view exist before the click looks
		// up readTermsText.
		screen.getSupportFragmentManager().executePendingTransactions();
		click(screen, R.id.readTermsText);
		Intent read = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Returning RESULT_OK for the started reading screen must make the host screen finish.
		shadowOf(screen).receiveResult(read, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
	}
}
