package com.cyroren.withbaby;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.login.LoginActivity;
import com.cyroren.withbaby.ui.activity.login.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	WebServiceStub ws;

	@Before
	public void setUp() {
		ws = WebServiceStub.get();
		ws.reset();
		Host.install();
	}

	/** Starts the app and follows the screens it opens by itself until one of the given class. */
	static <T extends Activity> T startAt(Class<T> screen) {
		return follow(Host.start(), screen);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity a, Class<T> screen) {
		while (a != null && !screen.isInstance(a)) {
			Host.settle(2000);
			a = Host.next(a);
		}
		assertNotNull("never reached " + screen.getSimpleName(), a);
		return (T) a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Host.settle();
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", d);
		return d;
	}

	static String dialogText() {
		return String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getMessage());
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	@Test
	public void logInWithMonitorsOpensTheMainTabs() {
		int account = ws.addAccount("parent@mail.example", "secret1");
		ws.addAssociation(account, ws.addMonitor("Nursery", "00:11:22:33:44:55", "s3cr3t"));
		WelcomeActivity welcome = startAt(WelcomeActivity.class);
		click(welcome, R.id.WelcomeLogInAccountBtn);
		LoginActivity login = follow(welcome, LoginActivity.class);
		type(login, R.id.LogInEMail, "parent@mail.example");
		type(login, R.id.LogInPassword, "secret1");
		click(login, R.id.LogInValidateButton);
		ok();
		follow(login, ActionBarActivity.class);
	}
}
