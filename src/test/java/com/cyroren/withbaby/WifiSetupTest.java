package com.cyroren.withbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.cyroren.withbaby.stubs.device.BluetoothMonitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.bluetooth.AvailableNetworksActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.NetworkAttributesActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
	static final String EMAIL = "parent@mail.example", PASSWORD = "secret1", MAC = "00:11:22:33:44:55", SECRET = "5ecre7";

	WebServiceStub ws;
	BluetoothMonitor monitor;

	@Before
	public void setUp() {
		Host.install();
		ws = WebServiceStub.get();
		ws.reset();
		ws.addMonitor("Nursery", MAC, SECRET);
		monitor = new BluetoothMonitor(MAC, SECRET);
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Home", -52, 0x20, "sunflower", false));
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Guest", -75, 0x01, "", false));
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Attic", -80, 0x20, "hidden1", true));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		monitor.start();
	}

	@After
	public void tearDown() {
		monitor.stop();
	}

	/** Follows the screens the app opens until one of the given class shows (null if none does within 60 s). */
	static Activity follow(Activity a, Class<?> until) {
		long deadline = System.currentTimeMillis() + 60000;
		while (a != null && !until.isInstance(a) && System.currentTimeMillis() < deadline) {
			Host.settle(1000);
			Activity n = Host.next(a);
			if (n != null) {
				System.out.println("SCREEN " + n.getClass().getSimpleName() + " " + Launcher.visibleTexts(n.getWindow().getDecorView()));
				a = n;
			}
		}
		return until.isInstance(a) ? a : null;
	}

	@Test
	public void firstSetUpJoinsAScannedNetwork() {
		Activity welcome = Host.start();
		welcome = follow(welcome, com.cyroren.withbaby.ui.activity.login.WelcomeActivity.class);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountEMail)).setText(EMAIL);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountPassword)).setText(PASSWORD);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountPasswordConfirm)).setText(PASSWORD);
		welcome.findViewById(R.id.WelcomeCreateNewAccountBtn).performClick();
		Host.settle();
		Activity terms = follow(welcome, com.cyroren.withbaby.ui.activity.TermsOfUseActivity.class);
		terms.findViewById(R.id.iAgreeButton).performClick();
		Host.settle();
		Activity ana = follow(terms, AvailableNetworksActivity.class);
		System.out.println("ANA " + Launcher.visibleTexts(ana.getWindow().getDecorView()));
		ListView list = ana.findViewById(R.id.WIFIList);
		shadowOf(list).performItemClick(0);
		Activity naa = follow(ana, NetworkAttributesActivity.class);
		((EditText) naa.findViewById(R.id.WIFIPassword)).setText("sunflower");
		naa.findViewById(R.id.NetworkValidationButton).performClick();
		Host.settle();
		Activity next = follow(naa, com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity.class);
		System.out.println("END " + next + " network=" + monitor.network());
	}
}
