/*
 * Base activity that turns Bluetooth on, starts and binds a Bluetooth service, decodes WPP
 * messages from the connected device and passes each decoded object to an overridable hook.
 * Control runs onResume → tryBluetooth → either the enable request and onActivityResult, or
 * bindBluetooth → onServiceConnected, which registers the listener and then starts the service. It
 * also sends network configuration to the device: a single Wi-Fi connect, or a two-step Ethernet
 * sequence held in pendingEthConfig. Failed connects are retried on a timer. Web-service
 * association tasks are chained through the callbackState number, which doAfterWSExecution reads
 * to choose the next step. Several fields are static, so every instance of this activity and its
 * subclasses shares them.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothService;
import com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener;
import com.cyroren.withbaby.bluetooth.services.BluetoothService;
import com.cyroren.withbaby.common.enums.AssociationOperationEnum;
import com.cyroren.withbaby.common.enums.WppResultEnum;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WSLog;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.ComputeRtmpUrlAsyncTask;
import com.cyroren.withbaby.webservice.async.CreateAssociationAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.wpp.FirmwareUpdate;
import com.cyroren.wpp.IfSettings;
import com.cyroren.wpp.IpSettings;
import com.cyroren.wpp.Probe;
import com.cyroren.wpp.WPP;
import com.cyroren.wpp.WifiAPConnect;
import com.cyroren.wpp.WifiAPScan;
import com.cyroren.wpp.WifiConnectReply;
import com.cyroren.wpp.WifiEnable;
import com.cyroren.wpp.WifiSetCountry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses override the empty or logging hooks to react to device replies and web-service
 * results; the hooks are called from the Bluetooth listener, which is why isWifiConnectReplyError
 * posts its dialogs through runOnUiThread.
 */
public class BaseBTActivity extends BaseFragmentActivity implements CallbackAfterExecutionListener<WSResult> {
    /**** BT Management ****/
    /** Intent request id **/
    private final static int REQUEST_ENABLE_BT = 42;
    /** Adapter of Bluetooth **/
    protected BluetoothAdapter mBluetoothAdapter = null;
    /** BT service reference **/
    protected IBluetoothService mBTService;
    /** Send msg timer **/
    protected Timer mSendTimer = new Timer();
    /** BT selected device **/
    protected BluetoothDevice mSelectedBtDevice;
    /** BT States **/
    protected int mBTState = 0;
    /** BT States **/
    protected static final int STATE_BT_NETWORK_CONFIG_IDLE = 16;
    /** BT States **/
    protected static final int STATE_BT_NETWORK_CONFIG_WAITING_REPLY = 32;
    /** BT States **/
    protected static final int STATE_BT_NETWORK_CONFIG_RECEIVED_REPLY = 48;
    /** BT States **/
    protected static final int STATE_BT_NETWORK_CONFIG_RECEIVED_PROBE_CONFIRMATION = 64;
    /** Operation Mode **/
    protected int mOperationMode = OPERATION_MODE_STANDARD;
    /**
     * Chosen by onCreate from the OPERATION_MODE_KEY extra; isStandardOperation compares against
     * the first one.
     */
    public static final int OPERATION_MODE_STANDARD = 1;
    public static final int OPERATION_MODE_INITIAL_DISCOVERY = 2;
    public static final String OPERATION_MODE_KEY = "operationMode";
    /** Contains the per session selected available wifi network **/
    protected static ArrayList<WifiAPConnect> availableWifiNetworks = new ArrayList<WifiAPConnect>();
    // Network configuration types
    public final static int EXISTING_WIFI_TYPE = 0;
    /**
     * sendNetworkConfig compares the NETWORK_ATTRIBUTES_TYPE extra only with ETHERNET_TYPE, so any
     * other value, including a missing extra that defaults to 0, takes the Wi-Fi path.
     */
    public final static int CUSTOM_WIFI_TYPE = 1;
    public final static int ETHERNET_TYPE = 2;

    /**
     * Keys of the activity intent extras; these strings are static but not final.
     */
    public static String NETWORK_ATTRIBUTES_TYPE = "NETWORK_ATTRIBUTES_TYPE";
    public static String NETWORK_ATTRIBUTES_OBJECT = "NETWORK_ATTRIBUTES_OBJECT";
    public static String NETWORK_ATTRIBUTES_INDEX = "NETWORK_ATTRIBUTES_INDEX";

    // Contains the info on the selected wifi network
    public static ArrayList<Object> wapc_content;

    /** If the device is connected to a available network **/
    protected static boolean isNetworkAvailable = false;
    protected static IpSettings availableEthernet;
    /**
     * Pending web-service step: 1 to 3 form the login and association chain, 11 to 14 the
     * association operations, 0 means nothing is awaited.
     */
    private int callbackState;
    /** TAG **/
    public static String TAG = "BaseBTActivity";
    /**
     * Last probe reported by the device, stored by onProbeReceived.
     */
    protected Probe mProbeReceived = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle extras = getIntent().getExtras();
        // Without the extra the mode stays OPERATION_MODE_STANDARD.
        if (extras != null && extras.containsKey(OPERATION_MODE_KEY)) {
            mOperationMode = extras.getInt(OPERATION_MODE_KEY);
        }

    }

    /**
     * Writes a static flag, so the value is seen by every instance, not just this one.
     */
    protected void setNetworkAvailable(boolean available) {
        isNetworkAvailable = available;
    }

    protected boolean isStandardOperation() {
        return (mOperationMode == OPERATION_MODE_STANDARD);
    }

    @Override
    protected void onDestroy() {
        // Unbinds before super.onDestroy so the listener is detached while the activity is still
        // valid.
        stopService();
        super.onDestroy();
    }

    /**
     * Removes the listener before unbinding so no further device callbacks reach this activity;
     * clearing mBTService makes a second call skip the service part. A java.util.Timer that has
     * been cancelled cannot schedule tasks again.
     */
    protected void stopService() {
        if (mBTService != null) {
            mBTService.removeListener(mBTListener);
            unbindService(mBTConnection);
            mBTService = null;
        }
        if (mSendTimer != null) {
            mSendTimer.cancel();
            WSLog.i(TAG, "stopService(): mSendTimer.cancel()");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WSLog.i(TAG, " Detecting bluetooth devices ... ");
        // Fetched on every resume; null on hardware without Bluetooth, in which case tryBluetooth
        // only logs.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        tryBluetooth();
        disableCustomProgressBar();
    }

    /**
     * Try to use Bluetooth, emit an intent right now to ask the user to enable it or bind the Bluetooth service to start
     * playing with it.
     * 
     */
    protected void tryBluetooth() {
        WSLog.d(TAG, "Try BT devices ... ");
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT, which
                // then binds the service.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else {
                // Ok, bind to the bluetooth service then
                bindBluetooth();
            }
        }
        else {
            WSLog.i(TAG, "Unable to access the device Bluetooth... Disabling...");
        }
    }

    private void bindBluetooth() {
        WSLog.i(TAG, "Binding BT service ... ");
        Intent it = new Intent(this, BluetoothService.class);

        // The connection result is delivered asynchronously to mBTConnection.
        startService(it);
        // The flags hold BIND_IMPORTANT only. The service was started just before, so it
        // keeps running after unbindService in stopService.
        bindService(it, mBTConnection, BIND_IMPORTANT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled; any other request code is ignored here.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // Bluetooth is enabled, bind the BT service
                bindBluetooth();
            }
            else {
                WSLog.i(TAG, "Disabling Bluetooth functionnality...");
            }
        }
    }

    ServiceConnection mBTConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the in-process binder returned by BluetoothService.
            BluetoothService.ServiceBinder mObjectBinder = (BluetoothService.ServiceBinder) service;
            mBTService = mObjectBinder.getService();
            // The listener is added before onBaseServiceConnected calls start, so events raised by
            // start already reach this activity.
            mBTService.addListener(mBTListener);
            onBaseServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mBTService is left set here; it is cleared only in stopService.
            WSLog.i(TAG, "-- BTService Disconnected!");
        }
    };

    /**
     * One lock with three conditions: okReceived is signalled when a FirmwareUpdate object
     * arrives, ackReceived on a firmware ACK command, rebootReceived on a firmware REBOOT command.
     * Signalling a Condition requires holding its lock, hence the lock/unlock around each
     * signalAll.
     */
    private Lock waitForAck = new ReentrantLock();
    private Condition okReceived = waitForAck.newCondition();
    private Condition ackReceived = waitForAck.newCondition();
    private Condition rebootReceived = waitForAck.newCondition();
    /**
     * Assigned before okReceived is signalled, so a thread woken by that signal finds the new
     * value.
     */
    FirmwareUpdate upInfos = null;
    /** BT Listener interface **/
    final IBluetoothServiceListener mBTListener = new IBluetoothServiceListener() {
        @Override
        public void rawDataReceived(byte[] data) {
            // Decoded as a command code (first) and a list of payload objects (second).
            Pair<Short,ArrayList<Object>> wpp = null;

            try {
                wpp = WPP.getFromBytes(data);
            }
            catch (Exception e) {
                WSLog.e(TAG, "/!\\ Unable to decode response: " + e.getMessage(), e);
                return;
            }
            if (wpp == null) {
                WSLog.e(TAG, "/!\\ Unable to decode response or empty one...");
                return;
            }
            else if (wpp.first == WPP.WPP_CMD_ERROR) { // error
                WSLog.e(TAG, "BT ERROR");
                WSLog.e(TAG, "BT ERROR");
                return;
            }

            // For WIFI_GET_SETTINGS, a waiting Ethernet config first triggers
            // onWifiAPConnectReceived with null, so overrides must accept null. Availability is
            // then set from whether the payload has content, and an empty payload stops handling
            // here.
            final boolean comandWifiGetSettings = (wpp.first == WPP.WPP_CMD_WIFI_GET_SETTINGS);
            final boolean wppContentIsEmpty = (wpp.second == null || wpp.second.isEmpty());

            if (comandWifiGetSettings) {
                if (pendingEthConfig != null) {
                    onWifiAPConnectReceived(null);
                }
                setNetworkAvailable(!wppContentIsEmpty);
                if (wppContentIsEmpty) {
                    return;
                }
            }
            
            // ACK and REBOOT only wake waiters; their payload is not dispatched and
            // onRawDataReceived is not called.
            if (wpp.first == WPP.WPP_CMD_UP_FIRMWARE_ACK) { // ack
                WSLog.d(TAG, "GOT ACK");
                waitForAck.lock();
                ackReceived.signalAll();
                waitForAck.unlock();
            }
            else if (wpp.first == WPP.WPP_CMD_UP_FIRMWARE_REBOOT) { // reboot
                WSLog.d(TAG, "GOT REBOOT");
                waitForAck.lock();
                rebootReceived.signalAll();
                waitForAck.unlock();
            }
            else {

                // Every payload object goes to the hook for its type, in list order; a null entry
                // counts as a terminator and calls onNullTerminatorReceived.
                for (Object object : wpp.second) {
                    if (object instanceof Probe) {
                        Probe p = (Probe) object;
                        WSLog.e(TAG, "Probe reply:");
                        WSLog.e(TAG, "= vid " + p.vid);
                        WSLog.e(TAG, "= pid " + p.pid);
                        WSLog.e(TAG, "= name " + p.name);
                        WSLog.e(TAG, "= mac " + p.mac);
                        // The secret field is deliberately not written to the log.
                        WSLog.e(TAG, "= secret <hidden>");
                        WSLog.e(TAG, "= hard_version " + p.hard_version);
                        WSLog.e(TAG, "= mfg_id " + p.mfg_id);
                        WSLog.e(TAG, "= bl_version " + p.bl_version);
                        WSLog.e(TAG, "= soft_version " + p.soft_version);
                        WSLog.e(TAG, "= rescue_version " + p.rescue_version);
                        WSLog.e(TAG, "= total size " + p.size);
                        onProbeReceived(p);
                    }
                    else if (object instanceof WifiAPScan) {
                        WifiAPScan waps = (WifiAPScan) object;
                        WSLog.d(TAG, "WifiAPScan:");
                        WSLog.d(TAG, "= ssid " + waps.ssid);
                        WSLog.d(TAG, "= auth_flag " + waps.auth_flag);
                        WSLog.d(TAG, "= rssi " + waps.rssi);
                        WSLog.d(TAG, "= rawssid length " + waps.rawssid.length);
                        onWifiAPScanReceived(waps);
                    }
                    else if (object instanceof FirmwareUpdate) {
                        upInfos = (FirmwareUpdate) object;
                        waitForAck.lock();
                        okReceived.signalAll();
                        waitForAck.unlock();
                    }
                    else if (object instanceof WifiSetCountry) {
                        WifiSetCountry wsc = (WifiSetCountry) object;
                        WSLog.d(TAG, "WifiSetCountry:");
                        onWifiSetCountryReceived(wsc);
                    }
                    else if (object instanceof WifiAPConnect) {
                        WifiAPConnect wapc = (WifiAPConnect) object;
                        WSLog.e(TAG, "= password <hidden>");
                        WSLog.e(TAG, "= ssid " + wapc.ssid);
                        WSLog.e(TAG, "= size " + wapc.size);
                        onWifiAPConnectReceived(wapc);
                    }
                    else if (object instanceof WifiConnectReply) {
                        WifiConnectReply wcr = (WifiConnectReply) object;
                        WSLog.d(TAG, "= blindcode " + wcr.blindcode);
                        WSLog.d(TAG, "= auth_flag " + wcr.dhcp);
                        WSLog.d(TAG, "= dns_resolv " + wcr.dns_resolv);
                        WSLog.d(TAG, "= http " + wcr.http);
                        WSLog.d(TAG, "= web_serv_ip " + wcr.web_serv_ip);
                        WSLog.d(TAG, "= wifi " + wcr.wifi);
                        WSLog.d(TAG, "= ws_assoc " + wcr.ws_assoc);
                        onWifiConnectReplyReceived(wcr);
                    }
                    else if (object instanceof IpSettings) {
                        IpSettings is = (IpSettings) object;
                        WSLog.d(TAG, "= dns_ip " + is.dns_ip);
                        WSLog.d(TAG, "= gateway_ip " + is.gateway_ip);
                        WSLog.d(TAG, "= ip " + is.ip);
                        WSLog.d(TAG, "= mask " + is.mask);
                        WSLog.d(TAG, "= proxy_ip " + is.proxy_ip);
                        WSLog.d(TAG, "= size " + is.size);
                        onIpSettingsReceived(is);
                    }
                    else if (object == null) {
                        onNullTerminatorReceived();
                    }
                    else if (object instanceof IfSettings) {
                        onIfSettingsReceived((IfSettings) object);
                    }
                    else {
                        WSLog.e(TAG, "/!\\ response type not implemented...");
                    }
                }
                // Called once after all payload objects are dispatched, with the original
                // undecoded bytes.
                onRawDataReceived(data);
            }
        }

        @Override
        public void onScanResult(ArrayList<BluetoothDevice> devices) {
            onListenerScanResult(devices);
        }

        @Override
        public void onError(int errorID, String content) {
            onListenerError(errorID, content);
        }

        @Override
        public void onConnect() {
            onListenerConnect();
        }
    };

    /**
     * A failed start is only logged; the binding and listener stay in place.
     */
    protected void onBaseServiceConnected() {
        int ret = mBTService.start();
        if (ret != BluetoothService.SUCCESS) {
            WSLog.i(TAG, "/!\\ Error, unable to enable Bluetooth on your device...");
        }
        else {
            WSLog.i(TAG, "Bound to BT service :)");
        }
    }

    /**
     * Second step of the Ethernet sequence: when the device answers with IfSettings after the
     * Wi-Fi-off settings, ETH_CONNECT is sent with the stored content, or with null if it is
     * empty. Clearing pendingEthConfig stops later IfSettings replies from sending it again.
     */
    protected void onIfSettingsReceived(IfSettings ifSettings) {
        WSLog.d(TAG, "onIfSettingsReceived " + pendingEthConfig);
        if (pendingEthConfig != null) {
            if (pendingEthConfig.size() > 0) {
                mBTService.sendMsg(WPP.prepare(WPP.WPP_CMD_ETH_CONNECT, pendingEthConfig));
            }
            else {
                mBTService.sendMsg(WPP.prepare(WPP.WPP_CMD_ETH_CONNECT, null));
            }
            pendingEthConfig = null;
        }
    }

    /**
     * Non-null only between the Wi-Fi-off settings sent by sendNetworkConfig and the IfSettings
     * reply that consumes it.
     */
    private ArrayList<Object> pendingEthConfig = null;

    public void sendNetworkConfig(ArrayList<Object> content) {
        // Does nothing while the service is unbound.
        if (mBTService != null) {

            if (getIntent().getIntExtra(NETWORK_ATTRIBUTES_TYPE, 0) == ETHERNET_TYPE) {

                // An all-zero IfSettings plus WifiEnable(false) make up the WIFI_SETTINGS request
                // that turns Wi-Fi off before the Ethernet connect.
                ArrayList<Object> args = new ArrayList<Object>(2);
                IfSettings ifSettings = new IfSettings();
                ifSettings.cmd = 0;
                ifSettings.rc = 0;
                ifSettings.flags = 0;
                args.add(ifSettings);
                WifiEnable wifiEnable = new WifiEnable();
                wifiEnable.enable = false;
                args.add(wifiEnable);
                // Stored before sending so that the reply handlers already see the pending
                // Ethernet config.
                pendingEthConfig = content;
                WSLog.d(TAG, "Sending wifi off");
                mBTService.sendMsg(WPP.prepare(WPP.WPP_CMD_WIFI_SETTINGS, args));
            }
            else {
                WSLog.i(TAG, "Sending WPP_CMD_WIFI_CONNECT ");
                mBTService.sendMsg(WPP.prepare(WPP.WPP_CMD_WIFI_CONNECT, content));
                // The waiting state is set only on the Wi-Fi path, not for Ethernet.
                mBTState = STATE_BT_NETWORK_CONFIG_WAITING_REPLY;
            }
        }

    }

    /** When a WifiAPConnect response is received **/
    protected void onWifiAPConnectReceived(WifiAPConnect wapc) {
        // Like the other response hooks, the default implementation only logs; overrides replace
        // it.
        WSLog.i(TAG, "onWifiAPConnectReceived" + " ssid = " + wapc.ssid + " password <hidden>");
    }

    /** When a IpSettings response is received **/
    protected void onIpSettingsReceived(IpSettings ipst) {
        WSLog.i(TAG, "onIpSettingsReceived" + " ip = " + ipst.ip + " dns_ip " + ipst.dns_ip);
    }

    /** When a null terminator is received **/
    protected void onNullTerminatorReceived() {
        WSLog.i(TAG, "onNullTerminatorReceived() ");
    }

    /** When a WifiSetCountry response is received **/
    protected void onWifiSetCountryReceived(WifiSetCountry wsc) {
        WSLog.i(TAG, "onWifiConnectReplyReceived" + " countryCode = " + wsc.countryCode + " retCode " + wsc.retCode);
    }

    /** Called when we could not connect to the Bluetooth device **/
    protected void onConnectToBluetoothDeviceFailed() {
        WSLog.i(TAG, "onConnectToBluetoothDeviceFailed");
    }

    /** Checks a WifiConnectReply for errors and shows the first one found **/
    protected boolean isWifiConnectReplyError(final WifiConnectReply wcr) {
        // Starts as true and is cleared only when every check passes. Checks run in the order
        // wifi, dhcp, dns_resolv, http, ws_assoc, and the first non-zero one is reported; for
        // example wifi=0, dhcp=0, dns_resolv=3 shows ERROR_DNS_d with 3 and returns true. The
        // dialog is posted, so the method returns before it is shown.
        boolean hasError = true;

        final short wifiResultId = wcr.wifi;
        final WppResultEnum wppResult = WppResultEnum.valueById(wifiResultId);
        if (wifiResultId != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unknown wifi id gives no dialog, but the method still reports an error.
                    if (wppResult != null)
                    {
                        showError(wppResult);
                    }
                }
            });

        }
        else if (wcr.dhcp != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(WppResultEnum.ERROR_DHCP_d, wcr.dhcp);
                }
            });

        }
        else if (wcr.dns_resolv != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(WppResultEnum.ERROR_DNS_d, wcr.dns_resolv);
                }
            });
        }
        else if (wcr.http != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(WppResultEnum.ERROR_HTTP_d, wcr.http);
                }
            });
        }
        else if (wcr.ws_assoc == WppResultEnum.TOO_MANY_USERS.getWppResultId()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(WppResultEnum.TOO_MANY_USERS);
                }
            });
        }
        else {
            hasError = false;
        }

        return hasError;
    }

    /** Shows an error dialog that finishes the activity. **/
    private void showError(int messId, Integer... params) {
        // The cast spreads the Integer array as separate format arguments; with an empty array the
        // plain string is used.
        String message = params.length > 0 ? getString(messId, (Object[]) params) : getString(messId);
        AppUtils.showErrorDialogWithFinish(this, message);
    }

    /** Shows the error of a WPP result with the given code as parameter. **/
    private void showError(WppResultEnum wppResult, short otherCodeVal) {
        // The short code is widened to int and becomes the single format argument.
        showError(wppResult.getStrResId(), new Integer[] { (int) otherCodeVal });
    }

    /** Shows the error of a WPP result. **/
    private void showError(WppResultEnum wppResult) {
        if (wppResult.isHasParams()) {
            showError(wppResult.getStrResId(), wppResult.getParams());
        }
        else {
            showError(wppResult.getStrResId(), new Integer[] {});
        }
    }

    /** When a WifiConnectReply response is received **/
    protected void onWifiConnectReplyReceived(WifiConnectReply wcr) {
        WSLog.i(TAG, "onWifiConnectReplyReceived" + " ws_assoc = " + wcr.ws_assoc);
        // Marks the reply as received and stops the send timer, so no further timed sends run on
        // it.
        mBTState = STATE_BT_NETWORK_CONFIG_RECEIVED_REPLY;
        if (mSendTimer != null) {
            WSLog.i(TAG, "onWifiConnectReplyReceived: mSendTimer.cancel()");
            mSendTimer.cancel();
        }
    }

    /** When a WifiAPScan response is received **/
    protected void onWifiAPScanReceived(WifiAPScan waps) {
        WSLog.i(TAG, "onWifiAPScanReceived" + " ssid = " + waps.ssid);
    }

    /** When the raw data is received, can be wrapped. */
    protected void onRawDataReceived(byte[] data) {
    }

    /**
     * {@link com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener#onScanResult(ArrayList)}
     */
    protected void onListenerScanResult(ArrayList<BluetoothDevice> devices) {
    }

    /**
     * When a Probe response is received.
     */
    protected void onProbeReceived(Probe p) {
        // The probe is stored whatever the current state is.
        mProbeReceived = p;
        if (mBTState == STATE_BT_NETWORK_CONFIG_WAITING_REPLY) {
        }
    }

    private Timer mConnectTimer;
    /**
     * Counts consecutive connect errors; it is reset when the IAP fallback starts and when
     * connecting is abandoned.
     */
    private int retry = 0;

    /**
     * {@link com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener#onError(int, String)}
     */
    protected void onListenerError(int errorID, String content) {
        WSLog.e(TAG, "/!\\ onListenerError() (" + errorID + ") " + content);
        // Only connect errors while a device is selected lead to a retry; all other errors are
        // just logged.
        if (errorID == BluetoothService.ERR.ERROR_CONNECT && mSelectedBtDevice != null) {
            // Post-increment compares the old value: errors 1 to 11 schedule a reconnect (logged
            // as Retry 1/10 up to 11/10), and the 12th error, seeing 11, switches to the fallback.
            if (retry++ > 10) {
                // On the first exhaustion IAP is enabled, the counter is reset and one more
                // reconnect is scheduled; if IAP is already on, the counter is reset and
                // onConnectToBluetoothDeviceFailed is called.
                if(!((BluetoothService) mBTService).isUsingIAP()) {
                    ((BluetoothService) mBTService).useIAP(true);
                    retry = 0;
                    mConnectTimer.schedule(new TimerTask() {
                        
                        @Override
                        public void run() {
                            // Rechecked when the task fires, because the service may have been
                            // stopped or the device cleared during the 3000 ms delay.
                            if (mBTService == null || mSelectedBtDevice == null) {
                                WSLog.e(TAG, "Cannot Connect mBTService " + mBTService + " mSelectedBtDevice " + mSelectedBtDevice);
                            }
                            else {
                                mBTService.connect(mSelectedBtDevice);
                            }
                        }
                    }, 3000);
                }else {
                    retry = 0;
                    onConnectToBluetoothDeviceFailed();
                }
            }
            else {
                WSLog.e(TAG, "Retry " + retry + "/" + 10);
                if (mConnectTimer == null) {
                    mConnectTimer = new Timer();
                }
                else {
                    // Cancelling drops any reconnect still scheduled, so at most one is pending; a
                    // new Timer is needed because a cancelled one cannot schedule again.
                    mConnectTimer.purge();
                    mConnectTimer.cancel();
                    mConnectTimer = new Timer();
                }
                mConnectTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        if (mBTService == null || mSelectedBtDevice == null) {
                            WSLog.e(TAG, "Cannot Connect mBTService " + mBTService + " mSelectedBtDevice " + mSelectedBtDevice);
                        }
                        else {
                            mBTService.connect(mSelectedBtDevice);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * {@link com.cyroren.withbaby.bluetooth.bluetooth.IBluetoothServiceListener#onConnect()}
     */
    protected void onListenerConnect() {
    }

    /**
     * Method used by the discovery activity if possible to display/show the last discovery result if any
     * 
     * @param discoveryResult
     *            the discovery result string
     */
    protected void setDiscoveryResultText(String discoveryResult) {

    }

    protected void setSelectedBTDevice(BluetoothDevice bd) {
        mSelectedBtDevice = bd;
    }

    /** Create a BT context **/
    protected void createBtContext() {
        // Each association operation starts its task, shows the progress bar and sets the code
        // that doAfterWSExecution uses to route the result; here 11 leads to
        // onCreateAssociationContext.
        WSLog.i(TAG, "createBtContext ");
        CreateAssociationAsyncTask createContextAsyncTask = new CreateAssociationAsyncTask(this);
        createContextAsyncTask.execute(AssociationOperationEnum.createContext);
        showProgressBar();
        callbackState = 11;
    }

    /**
     * {@link CallbackAfterExecutionListener} When a BT context is created
     * 
     * @param contextID
     *            the ID of the BT Context that was created
     **/
    protected void onCreateAssociationContext(long contextID) {
        WSLog.i(TAG, "onCreateAssociationContext() " + contextID);
    }

    /** Try association for a given blind code **/
    protected void blindAssociationRequest(Long blindCode) {
        WSLog.i(TAG, "blindAssociationRequest" + " " + blindCode);
        // The blind code is saved to preferences under this key before the task runs.
        SharedPreferencesSingleton.savePropertyAsString("ACCOUNT_INFO_ASSOCIATION_BLIND_CODE", Long.toString(blindCode));
        CreateAssociationAsyncTask createContextAsyncTask = new CreateAssociationAsyncTask(this);
        createContextAsyncTask.execute(AssociationOperationEnum.blindAssociationRequest);
        showProgressBar();
        callbackState = 13;
    }

    protected void onFinishBlindAssociationRequest() {
        WSLog.i(TAG, "onFinishBlindAssociationRequest");
    }

    /** Enquiry for the association context **/
    protected void associationContextEnquiry() {
        WSLog.i(TAG, "associationContextEnquiry");
        CreateAssociationAsyncTask createContextAsyncTask = new CreateAssociationAsyncTask(this);
        createContextAsyncTask.execute(AssociationOperationEnum.associationContextEnquiry);
        showProgressBar();
        callbackState = 12;
    }

    protected void onFinishAssociationContextEnquiry() {
        WSLog.i(TAG, "onFinishAssociationContextEnquiry");
    }

    /** Full device association request **/
    protected void fullDeviceAssociation() {
        WSLog.i(TAG, "fullDeviceAssociation");
        CreateAssociationAsyncTask createContextAsyncTask = new CreateAssociationAsyncTask(this);
        createContextAsyncTask.execute(AssociationOperationEnum.fullDeviceAssociation);
        showProgressBar();
        callbackState = 14;
    }

    protected void onFinishFullDeviceAssociation() {
        WSLog.i(TAG, "onFinishFullDeviceAssociation");
    }

    @Override
    public void doAfterWSExecution(WSResponseContainer<WSResult> result) {
        WSLog.i(TAG, "doAfterWSExecution " + callbackState);
        if (AppUtils.showErrorPopupOnWsResult(this, result)) {
            if (AppUtils.retryLoginOnWsResult(this, result)) {
                callbackState = 1;
                showProgressBar();
            }
            else {
                markNotWaiting();
            }
        }
        else {
            switch (callbackState) {
            case 1:
                // Fetch the associations info first

                BMInfoAssociationsAsyncTask associationsAsyncTask = new BMInfoAssociationsAsyncTask(this);
                associationsAsyncTask.execute();
                showProgressBar();
                callbackState = 2;

                break;
            case 2:
                // Zero associations shows the no-device alert; one or more with a selected device
                // starts the RTMP URL task as state 3; one or more without a selection just stops
                // waiting.
                int nrAssociations = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
                if (nrAssociations >= 1) {
                    if (SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected()) {
                        // Already has a selection, just compute the URL
                        ComputeRtmpUrlAsyncTask computeTask = new ComputeRtmpUrlAsyncTask(this);
                        computeTask.execute();
                        showProgressBar();
                        callbackState = 3;
                    }
                    else {
                        // No selection. The user must select a session BT device first
                        markNotWaiting();
                    }
                }
                else {
                    AppUtils.showNoDeviceAssociationsAlert(this);
                    markNotWaiting();
                }

                break;
            case 3:
                markNotWaiting();
                break;

            case 11:
                long contextId = SharedPreferencesSingleton
                        .getPropertyAsLong("ACCOUNT_INFO_ASSOCIATION_CONTEXT_ID");
                onCreateAssociationContext(contextId);
                break;

            case 12:
                // Cases 11 to 14 neither reset callbackState nor hide the progress bar here; that
                // is left to the hooks.
                onFinishAssociationContextEnquiry();
                break;

            case 13:
                onFinishBlindAssociationRequest();
                break;
            case 14:
                WSLog.i(TAG, "WAITING_FOR_BLIND_ASSOCIATION_REQUEST_ENQUIRY_WS");
                onFinishFullDeviceAssociation();
                break;
            }
        }
    }

    /**
     * Hides the progress bar and returns callbackState to 0, the idle value.
     */
    private void markNotWaiting() {
        hideProgressBar();
        callbackState = 0;
    }
}
