/*
 * Shows a fixed six-row list that lets the user either keep the network the device already uses or
 * pick another one. Keeping it stores the device MAC and secret from the launching intent and runs
 * a full device association web request. Picking another opens the Wi-Fi list when networks are
 * known, and otherwise starts a new Bluetooth discovery. Intent extras read in onCreate set the
 * operation mode and the network flag; the mode decides the action bar and what follows a
 * successful association. The activity starts and binds the RTMP service, and refreshes the
 * current-network row once that service reports a live connection.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.enums.AssociationOperationEnum;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.service.IRtmpService;
import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.service.RtmpServiceBinder;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.webservice.async.CreateAssociationAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.wpp.WifiAPConnect;

public class ChooseNetworkActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
        CallbackAfterExecutionListener<WSResult> {
    public static final String TAG = "ChooseNetworkActivity";
    /**
     * Static, so the value read from a launching intent outlives this instance; when an intent has
     * no extras bundle, the value an earlier instance set stays in place.
     */
    private static boolean isNetworkAvailable = false;
    /**
     * Stays in standard mode unless the intent carries an "operationMode" extra.
     */
    private int mOperationMode = BaseBTActivity.OPERATION_MODE_STANDARD;
    /**
     * Assigned by the adapter each time it builds row 1, so it is null until the list first draws
     * that row; updateCurrentConnectedNetwork checks for that.
     */
    private TextView mCurrentConnectedNetwork;
    /**
     * Filled only from the launching intent, and copied to shared preferences when the user keeps
     * the current network.
     */
    private String mProbeMAC, mProbeSecret;

    /**
     * The clicked keep-network row. It is disabled while the association request runs and enabled
     * again on failure, or on success outside initial discovery.
     */
    private View mStayConnectedButton;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_list_view);
        disableCustomProgressBar();
        ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        lListView.setAdapter(new ChooseNetworkListAdapter());
        lListView.setOnItemClickListener(this);

        // Every extra is optional and is read only when it is present, so missing keys leave the
        // field defaults unchanged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isNetworkAvailable = extras.getBoolean("isNetworkAvailable", false);
            // ConfigurationActivity sets this to true after it finishes an association, so the
            // success dialog greets the user on arrival.
            boolean lIsConfigDone = extras.getBoolean("isConfigDone", false);
            if (lIsConfigDone) {
                AppUtils.showSuccessDialog(this, getResources().getString(R.string.CONFIG_END_TITLE));
            }
            if (extras.containsKey("operationMode")) {
                mOperationMode = extras.getInt("operationMode");
            }
            if (extras.containsKey("PROBE_BLUETOOTH.MAC")) {
                mProbeMAC = extras.getString("PROBE_BLUETOOTH.MAC");
            }
            if (extras.containsKey("PROBE_BLUETOOTH.SECRET")) {
                mProbeSecret = extras.getString("PROBE_BLUETOOTH.SECRET");
            }
        }
        // Runs after the extras are read because the action bar depends on mOperationMode.
        setUpActionBar();
        initService();
        Log.i(TAG, "onCreate()  " + isNetworkAvailable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent()");
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unbindService(rtmpServiceConnection);
        super.onDestroy();
    }

    private void initService() {
        Intent intent = new Intent(this, RtmpService.class);
        // The service is started before it is bound, so it keeps running after onDestroy unbinds
        // it. BIND_AUTO_CREATE creates the service if it is not running yet.
        startService(intent);
        bindService(intent, rtmpServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Returns false only when the intent has no network-attributes type. For the existing-Wi-Fi
     * type, it shows the SSID held in NetworkAttributesActivity.wapc and sets the static
     * isConfigured flag. Any other type changes nothing but still returns true.
     */
    private boolean handleIntent(Intent intent) {
        boolean result = true;
        if (intent.hasExtra(NetworkAttributesActivity.NETWORK_ATTRIBUTES_TYPE)) {
            switch (intent.getIntExtra(NetworkAttributesActivity.NETWORK_ATTRIBUTES_TYPE, 0)) {
                case NetworkAttributesActivity.EXISTING_WIFI_TYPE:
                    mCurrentConnectedNetwork.setText(NetworkAttributesActivity.wapc.ssid);
                    isConfigured = true;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    private void setUpActionBar() {
        // Only standard mode offers up navigation and a title taken from the intent; every other
        // mode shows the fixed already-configured title.
        if (mOperationMode == BaseBTActivity.OPERATION_MODE_STANDARD) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getTitleFromExtra());
        } else {
            getSupportActionBar().setTitle(R.string.WIFI_ALREADY_CONFIG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the ListItem constants. The adapter disables every other row, so only
        // positions 3 and 5 are clickable.
        switch (position) {
            case ListItem.STAY_CONNECTED_TO_CURRENT_WIFI:
                mStayConnectedButton = view;
                mStayConnectedButton.setEnabled(false);
                // The MAC and secret are stored before the association request starts.
                SharedPreferencesSingleton.savePropertyAsString("PROBE_BLUETOOTH.MAC", mProbeMAC);
                SharedPreferencesSingleton.savePropertyAsString("PROBE_BLUETOOTH.SECRET", mProbeSecret);
                fullDeviceAssociation();
                break;
            case ListItem.CONNECT_TO_ANOTHER_WIFI:
                // With known Wi-Fi networks, the user picks from the list; otherwise a new
                // Bluetooth discovery screen opens with the current operation mode.
                if (isNetworkAvailable) {
                    Intent intent = new Intent(this, AvailableNetworksActivity.class);
                    intent.putExtra("operationMode", mOperationMode);
                    startActivityForResult(intent, 0);
                } else {
                    // if the wifi is not available, we send a new bluetooth request
                    Intent lBTDiscoveryScreenIntent = new Intent(this, BTDiscoveryActivity.class);
                    lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.ACCESS_POINTS));
                    lBTDiscoveryScreenIntent.putExtra("operationMode", mOperationMode);
                    lBTDiscoveryScreenIntent.putExtra("disregardAlreadyConfigured", true);
                    startActivity(lBTDiscoveryScreenIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Row positions in the six-row list. Positions 0, 2 and 4 have no constant and become empty
     * spacer rows.
     */
    public static final class ListItem {
        public static final int ITEMS_NUMBER = 6;
        public static final int CURRENT_DEVICE_NETWORKS = 1;
        public static final int STAY_CONNECTED_TO_CURRENT_WIFI = 3;
        public static final int CONNECT_TO_ANOTHER_WIFI = 5;
    }

    /**
     * The adapter holds no data: each row's view is chosen by position and inflated fresh on every
     * call. Observer registration does nothing, so row 1 is refreshed by writing to its text view
     * directly.
     */
    class ChooseNetworkListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ListItem.ITEMS_NUMBER;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater lInflator = getLayoutInflater();
                    View lRowView = null;
                    // For example, position 3 inflates the plain text row with the
                    // save-configuration label, while positions 0, 2 and 4 fall through to the
                    // empty layout.
                    switch (position) {
                        case ListItem.CURRENT_DEVICE_NETWORKS:
                            lRowView = lInflator.inflate(R.layout.listitem_text_view, null);
                            TextView lTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                            // Each rebuild of row 1 replaces this reference, so later updates
                            // reach the view built most recently.
                            mCurrentConnectedNetwork = lTextView;
                            lTextView.setText(getText(R.string.BABYMONITOR_ALREADY_CFG_TO));
                            // Replaces the label set just above with the full network description.
                            updateCurrentConnectedNetwork();
                            break;
                        case ListItem.STAY_CONNECTED_TO_CURRENT_WIFI:
                            lRowView = lInflator.inflate(R.layout.listitem_text, null);
                            lTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                            lTextView.setText(getResources().getText(R.string.SAVE_CONFIG));
                            break;
                        case ListItem.CONNECT_TO_ANOTHER_WIFI:
                            lRowView = lInflator.inflate(R.layout.listitem_text, null);
                            lTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                            lTextView.setText(getResources().getText(R.string.RECONFIGURE_WIFI));
                            break;
                        default:
                            lRowView = lInflator.inflate(R.layout.listitem_empty_view, null);
                            break;
                    }
                    return lRowView;
                }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {}

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only the two action rows accept clicks; the label row and the spacers do not.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean enabled = false;
            switch (position) {
                case ListItem.STAY_CONNECTED_TO_CURRENT_WIFI:
                case ListItem.CONNECT_TO_ANOTHER_WIFI:
                    enabled = true;
                    break;
            }
            return enabled;
        }
    }

    /**
     * When networks are available, writes the configured label followed by every SSID from
     * BTDiscoveryActivity.availableWifiNetworks; for example, networks A and B give "label A, B".
     * Otherwise it reads RtmpWrapper: interface type 1 uses the Ethernet text with the IP, type 2
     * uses the Wi-Fi text with the SSID and IP, and any other value uses the network-down text.
     */
    public void updateCurrentConnectedNetwork() {
        if (mCurrentConnectedNetwork != null) {
            String networkText = "";
            if (isNetworkAvailable) {
                for (int i = 0; i < BTDiscoveryActivity.availableWifiNetworks.size(); i++) {
                    WifiAPConnect wapc = BTDiscoveryActivity.availableWifiNetworks.get(i);
                    networkText += wapc.ssid;
                    // Skips the separator after the last entry; an empty list leaves only the
                    // label and a trailing space.
                    if (i != BTDiscoveryActivity.availableWifiNetworks.size() - 1) {
                        networkText += ", ";
                    }
                }
                mCurrentConnectedNetwork.setText(getText(R.string.BABYMONITOR_ALREADY_CFG_TO) + " " + networkText);
            } else {
                if (RtmpWrapper.getInstance().c_net_iftype == 1) {
                    networkText = getResources().getString(R.string.SBM_NET_ETHERNET,
                            RtmpWrapper.getInstance().c_net_ip);
                } else if (RtmpWrapper.getInstance().c_net_iftype == 2) {
                    networkText = getResources().getString(R.string.SBM_NET_WIFI, RtmpWrapper.getInstance().c_net_ssid,
                            RtmpWrapper.getInstance().c_net_ip);
                } else {
                    networkText = getResources().getString(R.string.SBM_NET_DOWN);
                }
                mCurrentConnectedNetwork.setText(networkText);
            }
        }
    }

    /** ************* Full Device Association ********************* **/

    protected void fullDeviceAssociation() {
        Log.i(TAG, "fullDeviceAssociation");
        // This activity is the task's listener, so the result arrives in doAfterWSExecution.
        CreateAssociationAsyncTask createContextAsyncTask = new CreateAssociationAsyncTask(this);
        createContextAsyncTask.execute(AssociationOperationEnum.fullDeviceAssociation);
        showProgressBar();
        // doAfterWSExecution acts on a result only while this state is set.
        callbackState = CALLBACK_FULL_DEVICE_ASSOCIATION;
    }

    /**
     * In initial discovery, it moves on to profile creation for the new account, records
     * configuration step 3 and closes. In other modes, it re-enables the row and shows the success
     * dialog without leaving the screen.
     */
    protected void onFinishFullDeviceAssociation() {
        Log.i(TAG, "onFinishFullDeviceAssociation");
        if (mOperationMode == BaseBTActivity.OPERATION_MODE_INITIAL_DISCOVERY) {
            Intent profileIntent = new Intent(this, BabyProfileActivity.class);
            profileIntent.putExtra("CREATION_OF_ACCOUNT", true);
            startActivity(profileIntent);
            SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", 3);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStayConnectedButton.setEnabled(true);
                }
            });
            AppUtils.showSuccessDialog(this, getResources().getString(R.string.CONFIG_END_TITLE));
        }
    }

    /** ************************** CallbackAfterExecutionListener Implementation ****************************** */

    private int callbackState = CALLBACK_NOT_WAITING;

    @Override
    public void doAfterWSExecution(WSResponseContainer<WSResult> result) {
        // Results that come in while not waiting for an association are ignored. A failed
        // association shows its error and enables the row again for another try.
        switch (callbackState) {
            case CALLBACK_FULL_DEVICE_ASSOCIATION:
                if (AppUtils.showErrorPopupOnWsResult(this, result)) {
                    mStayConnectedButton.setEnabled(true);
                } else {
                    onFinishFullDeviceAssociation();
                }
                // Runs after both outcomes: it hides the progress bar and clears the state, so
                // later results are ignored until another association starts.
                markNotWaiting();
                break;
        }
    }

    private void markNotWaiting() {
        hideProgressBar();
        callbackState = CALLBACK_NOT_WAITING;
    }

    // == BABY MONITOR ALREADY CONFIGURED ==//
    public static boolean isConfigured = false;

    private static final int CALLBACK_NOT_WAITING = 0;
    /**
     * The only state doAfterWSExecution acts on; it just has to differ from CALLBACK_NOT_WAITING.
     */
    private static final int CALLBACK_FULL_DEVICE_ASSOCIATION = 14;

    /**
     * Set on connect and cleared on disconnect; here it is only used to check for a live RTMP
     * connection.
     */
    private IRtmpService mRtmpService;

    /*************** IRtmpService **********************/
    private ServiceConnection rtmpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");
            mRtmpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected()");
            RtmpServiceBinder serviceBinder = (RtmpServiceBinder) service;
            mRtmpService = serviceBinder.getRtmpService();
            // Refreshes the row only when the RTMP connection is live, because the fallback text
            // reads its interface data from RtmpWrapper.
            if (mRtmpService != null && mRtmpService.isRtmpConnected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentConnectedNetwork();
                    }
                });
            }
        }
    };
}
