/*
 * Lists the Wi-Fi access points reported over the Bluetooth link so the user can pick a network
 * for the device, plus fixed rows for another network and for Ethernet only. The list starts from
 * BTDiscoveryActivity.wifiList. Once the Bluetooth service is connected, a timer sends a
 * WifiAPScan request every second, but only after the previous scan has ended with a null
 * terminator. Each scan result that arrives is merged into mScanResults by SSID on the UI thread,
 * and then the adapter is refreshed. Picking a row opens NetworkAttributesActivity with the chosen
 * type, copies the merged list back to wifiList and stops the timer.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.common.component.WifiSignalIndicator;
import com.cyroren.wpp.WPP;
import com.cyroren.wpp.WifiAPScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AvailableNetworksActivity extends BaseBTActivity implements AdapterView.OnItemClickListener
{
    public static final String TAG = "AvailableNetworksActivity";
    /**
     * Capability token for ad hoc networks, looked for in the ScanResult capabilities string by
     * isAdhoc.
     */
    private static final String ADHOC_CAPABILITY = "[IBSS]";
    /**
     * Substring that marks enterprise security in a capabilities string, e.g. "[WPA2-EAP-CCMP]".
     */
    private static final String ENTERPRISE_CAPABILITY = "-EAP-";
    
    /**
     * initScanTimer points this at the same list object as mScanResults, so later merges in this
     * activity are also seen through this static field.
     */
    public static ArrayList<WifiAPScan> mPublicScanResults = new ArrayList<WifiAPScan>();
    /**
     * Backs the adapter: rows 0 to size-1 are these access points, followed by the three fixed
     * rows.
     */
    private ArrayList<WifiAPScan> mScanResults = new ArrayList<WifiAPScan>();
    
    private ListView mWiFiAccessPointList;

    public static final String OPEN = "Open";
    public static final String WEP = "WEP";
    public static final String WPA = "WPA";
    public static final String WPA2 = "WPA2";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";

    public static final String [] EAP_METHOD = {"PEAP", "TLS", "TTLS"};

    /**
     * Keeps at most one scan request outstanding: the timer clears it when it sends a request, and
     * onNullTerminatorReceived sets it again.
     */
    protected boolean mAllowScanCommand = true;

    /**
     * These values are set on row views with setId and read back in onItemClick to tell the row
     * kinds apart.
     */
    public static final int ANOTHER_WIFI_NETWORK = 0;
    public static final int ETHERNET_CABLE_ONLY = 1;
    public static final int WIFI_ACCESS_POINT = 2;

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_available_networks);
        setUpWIFIList();
        getSupportActionBar().setTitle(getString(R.string.CONNECT_TO_NETWORK, ""));
    }

    private void setUpWIFIList()
    {
        mScanResults.clear();
        // Seeds the list with the access points found during discovery, so rows show before any
        // new scan arrives.
        mScanResults.addAll(BTDiscoveryActivity.wifiList);

        ListView lWiFiAccessPointList = (ListView) findViewById(R.id.WIFIList);
        lWiFiAccessPointList.setOnItemClickListener(this);
        WIFINetworksAdapter lWifiNetworkAdapter = new WIFINetworksAdapter(this, R.layout.listitem_wifi_network, mScanResults);
        lWiFiAccessPointList.setAdapter(lWifiNetworkAdapter);

        mWiFiAccessPointList = lWiFiAccessPointList;

    }

    @Override
    protected void onBaseServiceConnected()
    {

        Log.i(TAG, "onBaseServiceConnected() ");
        initScanTimer();
    }

    private void initScanTimer()
    {
        // Reloads from wifiList each time the timer starts; onItemClick writes the merged results
        // back there, so they survive leaving this screen and coming back.
        mScanResults.clear();
        mScanResults.addAll(BTDiscoveryActivity.wifiList);
        mPublicScanResults = mScanResults;
        // Cancels any earlier timer, so repeated onResume or service-connect calls do not leave
        // two timers sending scans.
        if (mSendTimer != null)
        {
            mSendTimer.cancel();
        }
        mSendTimer = new Timer();
        // Fires at once and then every 1000 ms on the timer's own thread; a tick sends nothing
        // while the service is missing or a scan is still pending.
        mSendTimer.scheduleAtFixedRate(new TimerTask()
        {

            @Override
            public void run()
            {
                Log.i(TAG, "run() mBTService " + mBTService);
                if (mBTService != null && mAllowScanCommand)
                {
                    Log.i(TAG, "Sending Wifi AP scan() ");
                    mAllowScanCommand = false;
                    mBTService.sendMsg(WifiAPScan.toByteArray());
                }
            }
        }, 0, 1000L);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume()");
        // If the service is already bound, the timer restarts now; otherwise tryBluetooth() is
        // called and starting the timer is left to onBaseServiceConnected.
        if (mBTService != null)
        {
            initScanTimer();
        }
        else
        {
            tryBluetooth();
        }
    }

    @Override
    protected void onNullTerminatorReceived()
    {
        Log.i(TAG, "onNullTerminatorReceived() ");
        // Marks the end of a scan reply, which lets the next timer tick send a new scan request.
        mAllowScanCommand = true;
    }

    @Override
    protected void onWifiAPScanReceived(final WifiAPScan waps)
    {
        super.onWifiAPScanReceived(waps);
        Log.d(TAG, "onWifiAPScanReceived() " + waps);
        // Merging and notifying run on the UI thread because the adapter reads mScanResults while
        // it draws rows.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                onAPWifiReceived(waps);
                ((ArrayAdapter<WifiAPScan>) mWiFiAccessPointList.getAdapter()).notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onListenerConnect()
    {
        super.onListenerConnect();
    }

    private void onAPWifiReceived(WifiAPScan waps)
    {
        boolean exists = false;
        // Every entry with the same SSID gets the new signal strength; the loop does not stop at
        // the first match.
        for (WifiAPScan item : mScanResults)
        {
            if (waps.ssid.compareTo(item.ssid) == 0) // check for duplicate ssid in wifi  access point results from wifiScanner
            {
                exists = true;
                item.rssi = waps.rssi;
            }
        }
        // New SSIDs are appended, so they land just before the other-network row.
        if (!exists)
        {
            mScanResults.add(waps);
        }
    }

    /**
     * Checks the security mode of the wifi network.
     * 
     * @param scanResult the AP scan result object
     * @return the security mode of the object.
     */
    public static String getScanResultSecurity(WifiAPScan scanResult)
    {
        String [] securityModes = {WEP, PSK, EAP, WPA, WPA2};
        // Gives only two outcomes: OPEN when auth_flag equals the open value from WPP, otherwise
        // WEP for any secured network. The adapter uses the result to pick the lock icon.
        if (scanResult.auth_flag == WPP.WPP_WIFI_AP_AUTH_OPEN) return OPEN;
        else return WEP;
    }

    public static boolean getAccessPointSecurity(ScanResult scanResult)
    {
        String cap = scanResult.capabilities;
        String [] securityModes = {WEP, PSK, EAP, WPA, WPA2};
        boolean hasPass = false;
        int lSecIndex;

        // Checks from the end of the array, WPA2 down to WEP, and stops at the first mode found in
        // capabilities. For example, "[WPA2-PSK-CCMP][ESS]" matches at WPA2 and returns true,
        // while "[ESS]" runs the index down to -1 and returns false.
        for (lSecIndex = securityModes.length - 1; lSecIndex >= 0; lSecIndex--)
        {
            if (cap.contains(securityModes[lSecIndex]))
            {
                hasPass = true;
                break;
            }
        }

        if (lSecIndex < 0)
        {
            hasPass = false;
        }

        return hasPass;
    }

    public static boolean isAdhoc(ScanResult scanResult)
    {

        return scanResult.capabilities.contains(ADHOC_CAPABILITY);
    }

    public static boolean isEnterprise(ScanResult scanResult)
    {

        return scanResult.capabilities.contains(ENTERPRISE_CAPABILITY);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id)
    {
        // The row kind comes from the id that getView set on the row view, not from the position;
        // position is used only to index mScanResults for access point rows.
        switch (item.getId())
        {

            case WIFI_ACCESS_POINT:
                WifiAPScan w = mScanResults.get(position);
                Intent it = new Intent(this, NetworkAttributesActivity.class).putExtra(NETWORK_ATTRIBUTES_TYPE, EXISTING_WIFI_TYPE)
                        .putExtra(NETWORK_ATTRIBUTES_INDEX, position);
                it.putExtra("operationMode", mOperationMode);
                it.putExtra("rawssid", w.rawssid);
                it.putExtra("ssid", w.ssid);
                // Bit 0 of auth_flag marks an open network, so a flag of 3, for example, still
                // passes open=true.
                if ((w.auth_flag & 1) == 1) it.putExtra("open", true);
                else it.putExtra("open", false);
                startActivity(it);

                break;

            case ANOTHER_WIFI_NETWORK:
                it = new Intent(this, NetworkAttributesActivity.class).putExtra(NETWORK_ATTRIBUTES_TYPE, CUSTOM_WIFI_TYPE);
                it.putExtra("operationMode", mOperationMode);
                startActivity(it);
                break;

            case ETHERNET_CABLE_ONLY:

                Intent i = new Intent(this, NetworkAttributesActivity.class).putExtra(NETWORK_ATTRIBUTES_TYPE, ETHERNET_TYPE);
                i.putExtra("operationMode", mOperationMode);
                startActivity(i);

                
                break;

        }
        // Writes the merged list back, so discovery and a later onResume see the latest scan
        // results.
        BTDiscoveryActivity.wifiList.clear();
        BTDiscoveryActivity.wifiList.addAll(mScanResults);
        // Scanning stops once a choice is made; onResume starts it again when the user returns.
        if (mSendTimer != null)
        {
            mSendTimer.cancel();
        }
        
    }

    class WIFINetworksAdapter extends ArrayAdapter<WifiAPScan>
    {
        public WIFINetworksAdapter(Context context, int textViewResourceId, List<WifiAPScan> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount()
        {
            // Three extra rows follow the access points: another network, an empty spacer and
            // Ethernet only. For example, with 4 access points the count is 7, and rows 4, 5 and 6
            // are the fixed rows.
            return (mScanResults.size() + 3);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            int lOtherWifiItemPosition = mScanResults.size();
            int lEmptyitemPosition = mScanResults.size() + 1;
            int lEthernetCableItemPosition = mScanResults.size() + 2;
            // Each call inflates a new view and does not reuse convertView, so the id and contents
            // below are set on a fresh view every time.
            View view = null;

            if (position == lOtherWifiItemPosition)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_text, null);
                view.setId(ANOTHER_WIFI_NETWORK);
                TextView lOtherWIFIText = (TextView) view.findViewById(R.id.ListItemTextView);
                lOtherWIFIText.setText(R.string.OTHER_ACCESS_POINT);
            }
            else if (position == lEmptyitemPosition)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The spacer row is not given any of the row-kind ids set on the other rows.
                view = vi.inflate(R.layout.listitem_empty_view, null);
            }
            else if (position == lEthernetCableItemPosition)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_text, null);
                view.setId(ETHERNET_CABLE_ONLY);
                TextView lOtherWIFIText = (TextView) view.findViewById(R.id.ListItemTextView);
                lOtherWIFIText.setText(R.string.ETHERNET_ONLY);
            }
            else
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_wifi_network, null);
                view.setId(WIFI_ACCESS_POINT);
                // This branch only handles positions below mScanResults.size(), so getItem indexes
                // the same list this adapter was built on.
                WifiAPScan lScanResult = getItem(position);
                TextView lWIFIName = (TextView) view.findViewById(R.id.WIFIName);
                lWIFIName.setText(lScanResult.ssid);
                ImageView lWIFIProtectedIcon = (ImageView) view.findViewById(R.id.WIFILock);
                if (getScanResultSecurity(lScanResult) != OPEN)
                {
                    lWIFIProtectedIcon.setImageResource(R.drawable.ic_device_access_secure);
                }
                else
                {
                    lWIFIProtectedIcon.setImageResource(R.drawable.ic_device_access_not_secure);
                }

                // Map the raw unsigned byte to a negative dB value
                int rssi = -(~lScanResult.rssi & 0xff);
                int computedLevel = WPP.dbLevelToSignalLevel(rssi); 
                WifiSignalIndicator lWifiSignalLevel = (WifiSignalIndicator) view.findViewById(R.id.WIFISignalIndicator);
                // Halves the computed level and truncates it: 8 becomes 4, and 7 becomes 3 (3.5
                // truncated).
                lWifiSignalLevel.setLevel((int) (((float) computedLevel) / 10.0F * 5));
                Log.d("info", "WIFI strenght: " + lScanResult.rssi + " computedLevel " + computedLevel + " getLevel " + lWifiSignalLevel.getLevel() + " capabalities: " + lScanResult.auth_flag);

            }
            return view;
        }
    }
}
