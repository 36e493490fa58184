package com.cyroren.withbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyroren.withbaby.bluetooth.services.DefaultBluetoothService;
import com.cyroren.withbaby.stubs.device.BluetoothMonitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.stubs.host.Launcher;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.AvailableNetworksActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.ChooseNetworkActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.ConfigurationActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.NetworkAttributesActivity;
import com.cyroren.withbaby.ui.activity.login.WelcomeActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.webservice.BabyMonitorInfoWS;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Wi-Fi set-up of the monitor over Bluetooth, against the stand-in monitor and web service. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
	/**
	 * The account created or signed in, plus the monitor's MAC and secret, which the server and
	 * the monitor must share.
	 */
	static final String EMAIL = "parent@mail.example", PASSWORD = "secret1", MAC = "00:11:22:33:44:55", SECRET = "5ecre7";

	WebServiceStub ws;
	BluetoothMonitor monitor;

	@Before
	public void setUp() {
		Host.install();
		ws = WebServiceStub.get();
		ws.reset();
		// The server has to know the monitor's MAC and secret before the monitor can open a device
		// session when it joins a network.
		ws.addMonitor("Nursery", MAC, SECRET);
		monitor = new BluetoothMonitor(MAC, SECRET);
		// Home needs its password "sunflower". Guest is joined later with an empty password. Attic
		// is hidden, so it is left out of the scan and can only be reached by typing its name.
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Home", -52, 0x20, "sunflower", false));
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Guest", -75, 0x01, "", false));
		monitor.accessPoints.add(new BluetoothMonitor.AccessPoint("Attic", -80, 0x20, "hidden1", true));
		// The monitor answers discovery only while the adapter is discovering, so the adapter has
		// to be on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		monitor.start();
	}

	@After
	public void tearDown() {
		// Stopping ends the radio thread, which waits up to two seconds, so it does not keep
		// answering while the next test starts its own monitor.
		monitor.stop();
	}

	/** First set-up: Welcome, create the account, accept the terms; returns the screen after discovery. */
	static Activity firstSetUp() {
		// No account is added to the stub here; the app creates it through the welcome form.
		Activity welcome = follow(Host.start(), WelcomeActivity.class);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountEMail)).setText(EMAIL);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountPassword)).setText(PASSWORD);
		((EditText) welcome.findViewById(R.id.WelcomeNewAccountPasswordConfirm)).setText(PASSWORD);
		welcome.findViewById(R.id.WelcomeCreateNewAccountBtn).performClick();
		Activity terms = follow(welcome, TermsOfUseActivity.class);
		terms.findViewById(R.id.iAgreeButton).performClick();
		return follow(terms, BTDiscoveryActivity.class);
	}

	/** A signed-up user without a monitor yet: Settings -> set up the monitor; returns the screen after discovery. */
	Activity reconfigure() {
		// The account already exists on the server, and the stored log-in and password let the
		// start sign in without the welcome screen.
		ws.addAccount(EMAIL, PASSWORD);
		SharedPreferencesSingleton.initContext(RuntimeEnvironment.getApplication());
		SharedPreferencesSingleton.savePropertyAsString("login", EMAIL);
		SharedPreferencesSingleton.savePropertyAsString("_password_", PASSWORD);
		// Marks the initial configuration as past step 4, so the start leads to the main screen
		// and not to the first set-up.
		SharedPreferencesSingleton.Keys.InitialConfiguration.saveStep(4);
		Activity splash = Host.start();
		Host.settle(2000);
		// The splash shows a dialog that has to be accepted before the main screen opens.
		ok(splash);
		Activity main = follow(splash, ActionBarActivity.class);
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(2);
		Host.settle();
		ListView settings = main.findViewById(R.id.GenericActivityListView);
		// Row 3 of the Settings tab starts the monitor set-up from its discovery screen.
		shadowOf(settings).performItemClick(3);
		return follow(main, BTDiscoveryActivity.class);
	}

	/** Follows the screens the app opens until one of the given class shows (null if none does within 60 s). */
	static Activity follow(Activity a, Class<?> until) {
		long deadline = System.currentTimeMillis() + 60000;
		// Each round settles the app for a second and moves a on to the screen it opened, if any;
		// the loop ends on a match or after 60 seconds. A null start returns null.
		while (a != null && !until.isInstance(a) && System.currentTimeMillis() < deadline) {
			Host.settle(1000);
			Activity n = Host.next(a);
			if (n != null)
				a = n;
		}
		return until.isInstance(a) ? a : null;
	}

	/** The screen the app goes on to from a, or a itself once it shows a dialog. */
	static Activity leave(Activity a) {
		// The dialog check comes before each round, so a screen that shows a dialog is returned as
		// it is; tests use this to read the error of the same screen. After 60 rounds with no new
		// screen, a is returned.
		for (int i = 0; i < 60 && dialog() == null; i++) {
			Host.settle(1000);
			Activity n = Host.next(a);
			if (n != null)
				return n;
		}
		return a;
	}

	/** Taps the row of the access-point list that reads the given text. */
	static Activity pick(Activity ana, String row) {
		ListView list = ana.findViewById(R.id.WIFIList);
		// Looks only at the rows currently laid out, so the row has to be visible without
		// scrolling.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Launcher.visibleTexts(list.getChildAt(i)).contains(row)) {
				shadowOf(list).performItemClick(i);
				return follow(ana, NetworkAttributesActivity.class);
			}
		}
		// The failure lists the visible texts of the whole list.
		throw new AssertionError(row + " not in " + Launcher.visibleTexts(list));
	}

	/** Fills the network form (the name only when the field is open) and taps Connect; returns the next screen. */
	static Activity connect(Activity naa, String name, String password) {
		// A null name leaves the name field as it is; only the "other access point" form lets the
		// name be typed.
		if (name != null)
			((EditText) naa.findViewById(R.id.WIFIName)).setText(name);
		((EditText) naa.findViewById(R.id.WIFIPassword)).setText(password);
		naa.findViewById(R.id.NetworkValidationButton).performClick();
		// Returns the screen after the configuration screen or, when the monitor's reply leads to
		// an error dialog, the configuration screen itself.
		return leave(follow(naa, ConfigurationActivity.class));
	}

	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no dialog or the latest one has been dismissed, so a dialog closed
		// earlier is not read again.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** Taps OK on the dialog; a screen it finishes is then destroyed, as Android does. */
	static void ok(Activity shown) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		if (shown.isFinishing())
			Host.controller(shown).pause().stop().destroy();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The account's associations as the app reads them from the web service. */
	static JSONArray associations() {
		// Asks the server with the session id and account id the app stored, so the count is what
		// the server holds for the signed-in account.
		return new BabyMonitorInfoWS().getAssociationsInfo(SharedPreferencesSingleton.getPropertyAsString("session_id"),
				SharedPreferencesSingleton.getPropertyAsInt("account_id"));
	}

	@Test
	public void firstSetUpDiscoversTheMonitorAndJoinsAScannedNetwork() throws Exception {
		// The monitor has no network yet, so it returns no settings and the app goes on to the
		// list of scanned access points.
		Activity ana = leave(firstSetUp());
		assertTrue(ana instanceof AvailableNetworksActivity);
		// The MAC comes from the monitor's probe reply.
		assertEquals(MAC, SharedPreferencesSingleton.getPropertyAsString("PROBE_BLUETOOTH.MAC"));
		// The monitor keeps the country the app sets during set-up.
		assertEquals("FR", monitor.country());
		Activity next = connect(pick(ana, "Home"), null, "sunflower");
		assertEquals("Home", monitor.network());
		assertTrue(next instanceof BabyProfileActivity);
		// After a first set-up the stored configuration step is 3.
		assertEquals(3, SharedPreferencesSingleton.getPropertyAsInt("CONFIGURATION_STEP_KEY"));
		// The monitor registered with the server on joining and reported its blind code, and the
		// app used it for the association.
		assertEquals(1, associations().length());
	}

	@Test
	public void reconfigureJoinsAScannedNetworkThroughTheContextEnquiry() throws Exception {
		// With 0 the connect reply carries no blind code, so the app has to find the association
		// through its own enquiry.
		monitor.wsAssoc = 0;
		Activity ana = leave(reconfigure());
		Activity next = connect(pick(ana, "Guest"), null, "");
		assertEquals("Guest", monitor.network());
		// On reconfiguration the flow ends on the network screen with the end-of-configuration
		// dialog, not on the baby profile.
		assertTrue(next instanceof ChooseNetworkActivity);
		assertEquals(text(R.string.CONFIG_END_TITLE), dialog());
		assertEquals(1, associations().length());
	}

	@Test
	public void firstSetUpKeepsTheMonitorsNetwork() throws Exception {
		// Joining before the app connects also registers the monitor with the server, and its
		// settings reply then names Home.
		monitor.join("Home");
		Activity cna = leave(firstSetUp());
		assertTrue(cna instanceof ChooseNetworkActivity);
		// With a current network the app offers to keep it instead of listing the scan.
		assertTrue(Launcher.visibleTexts(cna.getWindow().getDecorView()).toString().contains("Home"));
		shadowOf((ListView) cna.findViewById(R.id.GenericActivityListView)).performItemClick(ChooseNetworkActivity.ListItem.STAY_CONNECTED_TO_CURRENT_WIFI);
		assertTrue(leave(cna) instanceof BabyProfileActivity);
		assertEquals(1, associations().length());
	}

	@Test
	public void reconfigureKeepsTheMonitorsNetwork() throws Exception {
		monitor.join("Home");
		Activity cna = leave(reconfigure());
		shadowOf((ListView) cna.findViewById(R.id.GenericActivityListView)).performItemClick(ChooseNetworkActivity.ListItem.STAY_CONNECTED_TO_CURRENT_WIFI);
		// Keeping the network during reconfiguration opens no new screen; the same screen shows
		// the end dialog.
		assertSame(cna, leave(cna));
		assertEquals(text(R.string.CONFIG_END_TITLE), dialog());
		assertEquals(1, associations().length());
	}

	@Test
	public void settingsShowTheNetworkTheMonitorJoined() throws Exception {
		monitor.join("Home");
		Activity video = MonitorRun.startAtVideo();
		video.findViewById(R.id.viewMenu).performClick();
		SherlockFragmentActivity main = (SherlockFragmentActivity) Host.next(video);
		main.getSupportActionBar().setSelectedNavigationItem(2);
		Host.settle();
		shadowOf((ListView) main.findViewById(R.id.GenericActivityListView)).performItemClick(3);
		Activity cna = follow(main, ChooseNetworkActivity.class);
		assertTrue(MonitorRun.texts(cna.getWindow().getDecorView()).contains("Wi-Fi network Home (IP address 127.0.0.1)"));
	}

	@Test
	public void anotherNetworkIsJoinedByTheNameTyped() throws Exception {
		// The "other access point" row opens the form whose name field is editable.
		Activity naa = pick(leave(reconfigure()), text(R.string.OTHER_ACCESS_POINT));
		// No access point is named Cellar, so the monitor replies that the SSID was not found.
		Activity ca = connect(naa, "Cellar", "hidden1");
		assertEquals(text(R.string.ERROR_WIFI_3), dialog());
		// Accepting the error finishes the configuration screen; the network form naa stays and is
		// filled again.
		ok(ca);
		assertTrue(ca.isFinishing());
		// Attic is hidden from the scan but is joined by its typed name and password.
		assertTrue(connect(naa, "Attic", "hidden1") instanceof ChooseNetworkActivity);
		assertEquals("Attic", monitor.network());
		assertEquals(text(R.string.CONFIG_END_TITLE), dialog());
	}

	@Test
	public void ethernetNeedsTheCable() throws Exception {
		Activity naa = pick(leave(firstSetUp()), text(R.string.ETHERNET_ONLY));
		// With no cable the monitor refuses the Ethernet connect, and the app shows that error.
		Activity ca = connect(naa, null, "");
		assertEquals(text(R.string.ERROR_WIFI_7), dialog());
		ok(ca);
		// With the cable in, the same request joins Ethernet and the monitor registers with the
		// server.
		monitor.cable = true;
		assertTrue(connect(naa, null, "") instanceof BabyProfileActivity);
		assertEquals(BluetoothMonitor.ETHERNET, monitor.network());
		assertEquals(1, associations().length());
	}

	@Test
	public void aWrongOrEmptyPasswordShowsTheMonitorsError() throws Exception {
		Activity naa = pick(leave(firstSetUp()), "Home");
		// "sunfl0wer" with a zero does not match, and the empty password below fails too because
		// Home is not an open network.
		Activity ca = connect(naa, null, "sunfl0wer");
		assertEquals(text(R.string.ERROR_WIFI_2), dialog());
		ok(ca);
		ca = connect(naa, null, "");
		assertEquals(text(R.string.ERROR_WIFI_2), dialog());
		ok(ca);
		assertNull(monitor.network());
		// No network joined means no registration, so the server holds no association.
		assertEquals(0, associations().length());
	}

	/** The app's end of the live Bluetooth link, where the monitor's bytes arrive. */
	static OutputStream link() throws Exception {
		// Walks the private fields of the app's Bluetooth service down to the socket of its
		// connected link, the same path the monitor uses to find it.
		Object o = DefaultBluetoothService.reference;
		for (String name : new String[] { "mConnected", "mmSocket" }) {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			o = f.get(o);
		}
		// Bytes written to the feeder reach the app as if the monitor had sent them.
		return ((ShadowBluetoothSocket) Shadow.extract(o)).getInputStreamFeeder();
	}

	@Test
	public void aFrameWhoseLengthArrivesInTwoPiecesIsReadWhole() throws Exception {
		Activity naa = pick(leave(reconfigure()), "Home");
		// Settling first lets the link be open before bytes are fed into it.
		Host.settle(1000);
		// the monitor's acknowledgement, its length bytes split over two reads
		link().write(new byte[] { 1, 1, 0 });
		// The pause makes the two writes arrive as separate reads: the first ends after the high
		// byte of the 16-bit length, and the second starts with its low byte, 5, followed by the
		// five frame bytes.
		Thread.sleep(300);
		link().write(new byte[] { 5, 1, 4, 2, 0, 0 });
		// Set-up can only reach the network screen if the reader joined the two pieces into one
		// frame and the exchange went on.
		assertTrue(connect(naa, null, "sunflower") instanceof ChooseNetworkActivity);
	}

	@Test
	public void manualAddressesSwitchedOffAreNotSent() throws Exception {
		Activity naa = pick(leave(reconfigure()), "Home");
		ToggleButton manual = naa.findViewById(R.id.ManualConfigurationButton);
		// The first click opens the manual address fields; the second, after they are filled,
		// switches them off again.
		manual.performClick();
		((EditText) naa.findViewById(R.id.IPAddress)).setText("192.168.1.20");
		((EditText) naa.findViewById(R.id.Netmask)).setText("255.255.255.0");
		((EditText) naa.findViewById(R.id.Router)).setText("192.168.1.1");
		((EditText) naa.findViewById(R.id.DNSServer)).setText("192.168.1.1");
		manual.performClick();
		assertTrue(connect(naa, null, "sunflower") instanceof ChooseNetworkActivity);
		// Only the connect record is sent; the typed addresses are not.
		assertEquals(1, BaseBTActivity.wapc_content.size());
	}

	@Test
	public void keepingTheNetworkOfAMonitorTheServiceDoesNotKnowShowsTheError() throws Exception {
		monitor.join("Home");
		// Reset after the join: the server forgets the monitor it registered, and reconfigure then
		// adds the account again.
		ws.reset();
		Activity cna = leave(reconfigure());
		shadowOf((ListView) cna.findViewById(R.id.GenericActivityListView)).performItemClick(ChooseNetworkActivity.ListItem.STAY_CONNECTED_TO_CURRENT_WIFI);
		assertSame(cna, leave(cna));
		// Any dialog may show here except the end-of-configuration one.
		assertNotEquals(text(R.string.CONFIG_END_TITLE), dialog());
		assertEquals(0, associations().length());
	}

	@Test
	public void bluetoothSwitchedOffWhileConnectingIsRetried() throws Exception {
		// The monitor stays hidden while the set-up reaches discovery, so the app is still
		// connecting when the adapter is switched off.
		monitor.visible = false;
		Activity btd = firstSetUp();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		monitor.visible = true;
		// The adapter stays off for 1.5 seconds before it is switched on again and the app has to
		// retry.
		Host.settle(1500);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(leave(btd) instanceof AvailableNetworksActivity);
	}

	@Test
	public void theDestroyedBluetoothServiceNoLongerListensForDevices() {
		ServiceController<DefaultBluetoothService> service = Robolectric.buildService(DefaultBluetoothService.class).create();
		service.get().start();
		service.destroy();
		// After destroy no receiver may be left for found-device broadcasts.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}

	@Test
	public void noMonitorFoundOffersARetry() throws Exception {
		monitor.visible = false;
		Activity btd = firstSetUp();
		View retry = btd.findViewById(R.id.RetryButton);
		// Waits up to 90 seconds of discovery with no monitor for the retry button to appear.
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && retry.getVisibility() != View.VISIBLE;)
			Host.settle(1000);
		assertEquals(View.VISIBLE, retry.getVisibility());
		monitor.visible = true;
		retry.performClick();
		assertTrue(leave(btd) instanceof AvailableNetworksActivity);
	}
}
