/*
 * Finds a nearby Bluetooth baby monitor and walks it through a fixed request/reply exchange before
 * handing Wi‑Fi setup to another screen. Once the base service connects, a scan starts and a
 * one‑second watchdog timer gives it about 24 seconds, with one automatic restart before a failure
 * message and retry button appear. The first scanned device whose name starts with "SBM-" is
 * connected. After connecting, a second one‑second timer calls handleState, which resends the
 * request for the current state until a reply callback advances the static mState. The exchange
 * ends in ChooseNetworkActivity or AvailableNetworksActivity.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.bluetooth.services.BluetoothService;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.wpp.IpSettings;
import com.cyroren.wpp.Probe;
import com.cyroren.wpp.WPP;
import com.cyroren.wpp.WifiAPConnect;
import com.cyroren.wpp.WifiAPGetSettings;
import com.cyroren.wpp.WifiAPScan;
import com.cyroren.wpp.WifiSetCountry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BTDiscoveryActivity extends BaseBTActivity {

	public static String TAG = "BTDiscoveryActivity";
		
	/**
	 * Request codes
	 */
	private static final int REQUEST_ENABLE_BT = 42;
	
	/**
	 * Declare here all the timers to handle and their delays
	 */	
	private static final int TIMER_ATOMIC_DELAY = 1000;
	/**
	 * Counts ticks of TIMER_ATOMIC_DELAY. The watchdog acts when the counter exceeds 24, which is
	 * its 25th tick; the first tick runs at once, so that is about 24 seconds after scheduling.
	 */
	private static final int TIMER_SCAN_TIMEOUT = 3*8;
	
	/**
	 * CONSTANT for State Machine
	 */
	private static final int STATE_IDLE = 0;
	/**
	 * States only move forward, each set by the reply callback that matches it. mState is static,
	 * so it outlives this activity instance until onListenerConnect resets it to STATE_IDLE.
	 */
	private static final int STATE_PROBE_RECEIVED = 1;
	private static final int STATE_WIFI_CONFIG_RECEIVED = 2;
	private static final int STATE_WIFI_SET_COUNTRY_RECEIVED = 3;
	private static final int STATE_WIFI_APSCAN_RECEIVED = 4;
	private static final int STATE_WIFI_CHOOSER_LAUNCHED = 5;
	
	/**
	 * Variables belonging to our State Machine.
	 */
	private static int mState = STATE_IDLE;
	/**
	 * Static list of Wi‑Fi scan replies. It is cleared whenever handleState runs in STATE_IDLE and
	 * grows by one entry per scan reply.
	 */
	public static  ArrayList<WifiAPScan> wifiList = new ArrayList<WifiAPScan>();

	/**
	 * Rebuilt on each scan result, in the same order as the rows given to the list adapter.
	 */
	private ArrayList<BluetoothDevice> mBtDevices;

	
	/**
	 * UI Items
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private ListView mListView = null;
	private ImageView mImageView = null;
	private TextView mTextView = null;
	private TextView mTextView1 = null;
	private TextView mTextView2 = null;
	private TextView mTextView3 = null;

	private Button mRetryButton;
	private ProgressBar mProgressBar;
	private TextView mRetryTextView;

	/**
	 * Allows exactly one automatic restart when the watchdog expires. After that, or after a
	 * manual retry, expiry shows the failure screen instead.
	 */
	private boolean mAutomaticRetry = true;
	
	/**
	 * Timers used for scanning
	 */
	private int timerScanCounter = 0;
	
	/**
	 * Consecutive write errors. Any incoming raw data resets it to 0.
	 */
	private int mWriteErrorCount = 0;

	/**
	 * When true, the network chooser is skipped even if a network is reported available, and a
	 * Wi‑Fi scan is always requested.
	 */
	private boolean disregardAlreadyConfigured = false;
	private static final String DISREGARD_ALREADY_CONFIGURED = "disregardAlreadyConfigured";

	@Override
	protected void onCreate(Bundle savedInstance)  {

		super.onCreate(savedInstance);
		setContentView(R.layout.activity_bt_discovery);

		// Extras may be absent, in which case the flag keeps its default of false.
		Bundle b = getIntent().getExtras();
		if ((b != null) && (b.containsKey(DISREGARD_ALREADY_CONFIGURED))) {
			disregardAlreadyConfigured = b.getBoolean(DISREGARD_ALREADY_CONFIGURED);
		}

	
		mListView = (ListView) findViewById(R.id.lvBtDevicesList);
		// Hidden, but scan results are still loaded into it as an adapter.
		mListView.setVisibility(View.INVISIBLE);
	
		mRetryButton = (Button) findViewById(R.id.RetryButton);
		
		setUpActionBar();
		setDiscoveryResultText(getString(R.string.NO_SBM_DETECTED)+"\n");
		

		mImageView = (ImageView) findViewById(R.id.BTDiscoveryImage);
		mTextView = (TextView) findViewById(R.id.DiscoveryText);
		mTextView1 = (TextView) findViewById(R.id.DiscoveryText1);
		mTextView2 = (TextView) findViewById(R.id.DiscoveryText2);
		mTextView3 = (TextView) findViewById(R.id.DiscoveryText3);
		mProgressBar = (ProgressBar) findViewById(R.id.DiscoveryProgress);
		mRetryTextView = (TextView) findViewById(R.id.RetryText);

		// Must follow every findViewById above, because it changes all of these views.
		updateSearchingForBabyMonitor(true);

		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.i(TAG, "mRetryButton onClick "+mBTService );
				
				// Stops any running service first so that tryBluetooth starts fresh rather than
				// alongside an old connection.
				if (mBTService!=null){
					stopService();
				}
				
				tryBluetooth();
				
				// Cleared so the next watchdog expiry shows the failure screen instead of
				// restarting again.
				mAutomaticRetry = false;
				
			}
		});
		
		

	}

	/**
	 * Updates display of BT scanner
	 * @param active when called with true, display "SBM searching". Otherwise display the connection failure message
	 */
	public void updateSearchingForBabyMonitor(boolean active) {
		
		// In reconfiguration mode the holder shows the step texts and progress bar. In standard
		// mode it is hidden until a failure makes it visible.
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.DiscoveryHolder);

		// only when reconfiguring
		if (!isStandardOperation()) {
			
			mImageView.setVisibility(View.GONE);
			mTextView.setVisibility(View.GONE);
			mTextView1.setVisibility(View.VISIBLE);
			mTextView2.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);

		}
		else {
			rl.setVisibility(View.GONE);
		}

		if (active) {
			mTextView1.setText(getResources().getString(R.string.SBM_SEARCH));
			mTextView2.setText("");
			setDiscoveryResultText("\n\n"+getResources().getString(R.string.SBM_SEARCH)+"\n\n");
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView1.setVisibility(View.VISIBLE);
			mTextView2.setVisibility(View.VISIBLE);
			mTextView3.setVisibility(View.GONE);
			mRetryTextView.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.GONE);
			
		} else {
			// Failure branch: hides progress and step texts and shows the failure text with the
			// retry button, in both modes.
			String s = getString(R.string.ANDROID_IMPOSSIBLE_CONNECT);
			mTextView3.setText(s);
			setDiscoveryResultText(s);
			mProgressBar.setVisibility(View.GONE);
			mRetryButton.setVisibility(View.VISIBLE);
			mRetryTextView.setVisibility(View.VISIBLE);
			mTextView3.setVisibility(View.VISIBLE);
			mTextView1.setVisibility(View.GONE);
			mTextView2.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * 
	 * Sets up Action Bar
	 */
	private void setUpActionBar() {
		
		// Standard operation gets an up button and a title from the extras. Reconfiguration gets a
		// fixed title and no up button.
		if (isStandardOperation()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
			getSupportActionBar().setTitle(getTitleFromExtra());
		}
		else {
			getSupportActionBar().setTitle(R.string.RECONFIG_SBM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Base service connected. Scanning starts here 
	 */

	@Override
	protected void onBaseServiceConnected() {

		// Posted to the UI thread because view changes must run there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateSearchingForBabyMonitor(true);
				
			}
		});

		super.onBaseServiceConnected();

		// Reset so that the watchdog treats this scan as unmatched until onListenerScanResult
		// selects a device.
		mSelectedBtDevice = null;
		

		if (mBTService != null) {
			mBTService.scan();
		}


		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// Example: the first tick makes the counter 1. The 25th tick makes it 25, which
				// exceeds 24, so the counter resets and the check below runs.
				timerScanCounter++;
						
				if (timerScanCounter > TIMER_SCAN_TIMEOUT) {
					
					timerScanCounter = 0;
					Log.i(TAG, "mSendTimer onBaseServiceConnected() " + mBTService + " mSelectedBtDevice " + mSelectedBtDevice);
					// A null selected device at timeout means no matching device was found in
					// time. A selected device makes the tick do nothing.
					if ((mBTService != null) && (mSelectedBtDevice == null)) {

					
						if (!mAutomaticRetry) {

							stopService();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									updateSearchingForBabyMonitor(false);
									
								}
							});
						
						}
						else {

							// Automatic path: restart the scan once, then disable further
							// automatic restarts.
							stopService();
							tryBluetooth();
							
							mAutomaticRetry = false;
							
						}
						

					}
				}
			} // run

		};

		// Cancels any earlier timer so that only one scan watchdog ticks. Otherwise two tasks
		// would bump the same counter and retry twice. The new watchdog counts from 0.
		if (mSendTimer != null) {
			mSendTimer.cancel();
		}
		timerScanCounter = 0;
		mSendTimer = new Timer();

		// The first tick runs immediately, then one runs every 1000 ms.
		mSendTimer.scheduleAtFixedRate(task, 0, TIMER_ATOMIC_DELAY);

	}

	@Override
	protected void onConnectToBluetoothDeviceFailed() {
		super.onConnectToBluetoothDeviceFailed();
		// Stops the watchdog so it cannot restart the scan after the failure screen is shown.
		if (mSendTimer != null) {
			mSendTimer.cancel();
			mSendTimer = null;
		}
		mSelectedBtDevice = null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSearchingForBabyMonitor(false);
			}
		});
	}


	@Override
	protected void setDiscoveryResultText(String discoveryResult) {
		Log.i(TAG, "setDiscoveryResultText "+discoveryResult );
		super.setDiscoveryResultText(discoveryResult);
		
		final String strDiscoveryResult = discoveryResult;
		
		// Null or empty text is only passed to the base class. The visible text keeps its earlier
		// value.
		if (!AppUtils.isNullOrEmpty(discoveryResult)) {
			Log.d(TAG, discoveryResult);
		}

		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				TextView lDiscoveryText = (TextView) findViewById(R.id.DiscoveryText);
				if (!AppUtils.isNullOrEmpty(strDiscoveryResult))
				{
					lDiscoveryText.setText(strDiscoveryResult);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void setNetworkAvailable(boolean availability) {		
		super.setNetworkAvailable(availability);
		// With no network reported after the probe, the state skips straight to sending the
		// country, without waiting for settings replies.
		if (mState == STATE_PROBE_RECEIVED && availability == false)
			mState = STATE_WIFI_CONFIG_RECEIVED;
	}

	/**
	 * State Machine
	 * In order > STATE PROBE -> CONFIG -> SET COUNTRY -> then either ChooseNetworkActivity, or WIFI SCAN -> AvailableNetworksActivity
	 * 
	 * 1) cmd : 262 probe
	 * 
	 * 2) cmd : 264 wifi_country
	 * 
	 */

	private synchronized void handleState(int state) {
		
		// Switches on the static mState. Each timer tick resends the current state's request until
		// its reply callback changes the state.
		switch (BTDiscoveryActivity.mState) {

		case BTDiscoveryActivity.STATE_IDLE:
			// Starts each probe round with an empty scan list.
			wifiList.clear();
			if (mBTService!=null){
				mBTService.sendMsg(WPP.prepare(new Probe()));
			}
			break;

		case BTDiscoveryActivity.STATE_PROBE_RECEIVED:	
			if (mBTService!=null){
				Log.i(TAG, "Sending  WPP_CMD_WIFI_GET_SETTINGS ... ");				
				mBTService.sendMsg(WifiAPGetSettings.toByteArray());
			}
			else {
				Log.e(TAG, "STATE_PROBE_RECEIVED no BT service ! ");
			}
			
			break;

		case BTDiscoveryActivity.STATE_WIFI_CONFIG_RECEIVED:
			
			if (mBTService!=null){
				Log.i(TAG, "Sending  wifi COUNTRY ... ");
				
				// Builds a set‑country command with return code 0. Its reply advances the state to
				// STATE_WIFI_SET_COUNTRY_RECEIVED.
				WifiSetCountry c = new WifiSetCountry();
				c.cmd = WifiSetCountry.SET;
				c.retCode = 0;
				//stub for now
				c.countryCode = "FR" ;
				
				mBTService.sendMsg(WPP.prepare(WPP.WPP_CMD_WIFI_SET_COUNTRY, c));
			}
			break;

		case BTDiscoveryActivity.STATE_WIFI_SET_COUNTRY_RECEIVED:

			if (mBTService!=null){

				// if network available go to the network chooser
				if (isNetworkAvailable && !disregardAlreadyConfigured) {

					// Set before launching so that later timer ticks fall into the empty case and
					// send nothing.
					mState = STATE_WIFI_CHOOSER_LAUNCHED;
					
					Log.i(TAG, "STATE_WIFI_SET_COUNTRY_RECEIVED Launching ChooseNetworkActivity isNetworkAvailable "+isNetworkAvailable );
					
					Intent in = new Intent(BTDiscoveryActivity.this, ChooseNetworkActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					in.putExtra("isNetworkAvailable", isNetworkAvailable);
					in.putExtra("operationMode", mOperationMode);
					in.putExtra("TITLE", getIntent().getExtras().getString("TITLE"));
					// Passes on the mac and secret from the probe reply stored by the base class.
					in.putExtra("PROBE_BLUETOOTH.MAC", mProbeReceived.mac);
					in.putExtra("PROBE_BLUETOOTH.SECRET", mProbeReceived.secret);

					startActivity(in);
					
					// finish BT Activity because not needed since WiFi is launched
					this.setResult(RESULT_OK);
					finish();
				} else {

					Log.i(TAG, "Sending  WifiAPScan  ... ");
					// Its reply, via onWifiAPScanReceived, moves the state to
					// STATE_WIFI_APSCAN_RECEIVED.
					mBTService.sendMsg(WifiAPScan.toByteArray());
				}
			}
			break;

		case BTDiscoveryActivity.STATE_WIFI_APSCAN_RECEIVED:
			
			Log.i(TAG, "STATE_WIFI_APSCAN_RECEIVED  ");
			
			Intent i = new Intent(BTDiscoveryActivity.this, AvailableNetworksActivity.class);
			i.putExtra("operationMode", mOperationMode);

			// The result is requested and then this activity finishes at once, with RESULT_OK for
			// its own caller.
			startActivityForResult(i, 0);
			
			// finish BT Activity because not needed since WiFi is launched
			BTDiscoveryActivity.this.setResult(RESULT_OK);
			finish();
			mState = STATE_WIFI_CHOOSER_LAUNCHED;
			
			break;

		// Terminal state: ticks send nothing more.
		case BTDiscoveryActivity.STATE_WIFI_CHOOSER_LAUNCHED:
			break;

		default:
			break;
		}

		Log.i(TAG, "handleState  [OUT]  " + BTDiscoveryActivity.mState);

	}

	/**
	 * Once received -> means setWifiCountry did work, we enter the next state
	 * 
	 * cmd : 264 wifi_country.print() retCode : 0 country_code : FR
	 */
	@Override
	protected void onWifiSetCountryReceived(WifiSetCountry wsc) {
		super.onWifiSetCountryReceived(wsc);
		
		// Only advances from the config state, so late or repeated replies do not skip steps.
		if (mState == STATE_WIFI_CONFIG_RECEIVED)
			mState = STATE_WIFI_SET_COUNTRY_RECEIVED;
		
	}

	/**
	 * Adds the wifi networks after they are received from the SBM
	 * 
	 * cmd : 261 wifi_ap_connect
	 */
	@Override
	protected void onWifiAPConnectReceived(WifiAPConnect wapc) {
		super.onWifiAPConnectReceived(wapc);
		
		// The first access‑point reply after the probe moves to the config state and clears
		// earlier entries. That reply and any later ones in this state are then appended by the
		// next check.
		if (mState == STATE_PROBE_RECEIVED) {
			mState = STATE_WIFI_CONFIG_RECEIVED;
			availableWifiNetworks.clear();
		}
		
		if (mState == STATE_PROBE_RECEIVED || mState == STATE_WIFI_CONFIG_RECEIVED) {
			availableWifiNetworks.add(wapc);
		}
	}

	/**
	 * Stores the ethernet settings received while probing or configuring
	 */
	@Override
	protected void onIpSettingsReceived(IpSettings ipst) {
		super.onIpSettingsReceived(ipst);
		
		// Settings are kept only while probing or configuring. At other times they are logged and
		// ignored.
		if (mState == STATE_PROBE_RECEIVED || mState == STATE_WIFI_CONFIG_RECEIVED) {
			availableEthernet = ipst;
		} else {
			Log.e(TAG, "Received IpSettings outside scope: " + ipst.ip);
		}
	}

	/**
	 * Saves the new SSIDs that are found
	 */
	@Override
	protected void onWifiAPScanReceived(WifiAPScan waps) {
		super.onWifiAPScanReceived(waps);
		
		Log.i(TAG, "WifiAPScan reply:");
		// Every scan reply is stored, whatever the state. Only the one arriving in
		// STATE_WIFI_SET_COUNTRY_RECEIVED advances the state.
		wifiList.add(waps);

		if (mState == STATE_WIFI_SET_COUNTRY_RECEIVED)
			mState = STATE_WIFI_APSCAN_RECEIVED;

	}

	/**
	 * Method is started when SBM is probed : the signal received here gives us its Wifi Mac
	 */

	@Override
	protected void onProbeReceived(Probe probe) {

		// Formats the device mac with its hardware and software versions for the log and the
		// status text.
		String s = getResources().getString(R.string.SBM_DETECTED_SN_s_HW_0x_08x_SW_0x_08x, probe.mac, probe.hard_version, probe.soft_version);
		Log.i(TAG, "onProbeReceived() "+s);
		super.onProbeReceived(probe);

		Log.i(TAG, "Probe reply:");

		// Only the first probe reply in STATE_IDLE advances the state, shows the text and saves
		// the mac to preferences.
		if (mState == STATE_IDLE) {
			mState = STATE_PROBE_RECEIVED;
			setDiscoveryResultText(s);
			SharedPreferencesSingleton.savePropertyAsString("PROBE_BLUETOOTH.MAC", probe.mac);
		}

	}

	/**
	 * Fires with raw WPP data from the SBM; advances the state machine
	 */
	@Override
	protected void onRawDataReceived(byte[] data) {
	
		super.onRawDataReceived(data);
		// Any received data proves writes are working, so the error streak starts over.
		mWriteErrorCount = 0;
		// Reacts immediately instead of waiting up to a second for the next timer tick.
		handleState(mState);
		
	}

	@Override
	protected synchronized void onListenerScanResult(ArrayList<BluetoothDevice> list) {
		super.onListenerScanResult(list);

		Log.i(TAG, "-- Scan complete " + list.size() + " found.");

		/**
		 * Let's try to connect here.
		 */
		mBtDevices = new ArrayList<BluetoothDevice>();

		// Results are ignored once a device has been selected, so a later scan cannot switch
		// devices.
		if (mSelectedBtDevice == null) {

			
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

			for (BluetoothDevice bluetoothDevice : list) {
				mBtDevices.add(bluetoothDevice);
				adapter.add(bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
			}


			// The adapter is set through the list view's message queue so that it happens on the
			// UI thread.
			mListView.post(new Runnable() {
				@Override
				public void run() {	
					
					mListView.setAdapter(adapter);

				}
			});



			boolean deviceFound = false;

			for(int i=0; i < list.size(); i++) {
				BluetoothDevice bluetoothDevice = list.get(i);
				if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
					String deviceName = bluetoothDevice.getName();
					// Case‑insensitive prefix match. For example, "sbm-12" matches. Only the first
					// match in list order is used.
					if (deviceName.toUpperCase().startsWith("SBM-".toUpperCase())) {


						//cancels the timer so that it does not restart TRYING to connect endlessly
						if (mSendTimer != null) {
							// Stops the watchdog so it will not stop the service or restart the
							// scan while the connection is in progress.
							mSendTimer.cancel();
						}

						
						Log.d(TAG, "-- Auto connecting to " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
						setSelectedBTDevice(bluetoothDevice);
						mBTService.connect(mSelectedBtDevice);
						String s = getResources().getString(R.string.SBM_DETECTING);
						
						setDiscoveryResultText("\n\n"+s+"\n\n");
						deviceFound = true;
						break;
					}
				}
			}

			if (!deviceFound) {
				Log.i(TAG, "-- Could not find a suitable device yet");
			}
		}
	}

	@Override
	protected void onListenerError(int code, String string) {
		
		super.onListenerError(code, string);

		Log.i(TAG, "/!\\ ("+ code + ") " + string);

		// Only write errors are counted. The count goes up to 11, and the 12th consecutive write
		// error stops the service and shows the failure screen.
		if (code == BluetoothService.ERR.ERROR_WRITE) {
			if (mWriteErrorCount > 10) {
				mWriteErrorCount = 0;
				stopService();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSearchingForBabyMonitor(false);	
					}
				});

			} else {
				mWriteErrorCount++;
			}
		}
	}
	
	@Override
	protected void onListenerConnect() {
		super.onListenerConnect();
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{			
				String s = getString(R.string.ANDROID_CONNECTEDTO);
				// mSelectedBtDevice was set in onListenerScanResult before connect was called.
				mTextView1.setText(s + mSelectedBtDevice.getName());
				
				String s2 = getString(R.string.ANDROID_FETCHING_WIFI);
				mTextView2.setText(s2);
				
			}
		});
		// Restarts the exchange from the probe step for this new connection.
		mState = STATE_IDLE;
		if (mSendTimer != null) {
			mSendTimer.cancel();
		}
		// Replaces the scan watchdog with the state‑machine timer. The first tick sends the probe
		// immediately.
		mSendTimer = new Timer();
		mSendTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() 
			{
				Log.i(TAG, "onListenerConnect() run");
				handleState(mState);
				}

		},0,TIMER_ATOMIC_DELAY);
	}

}
