/*
 * Collects the settings for a Wi-Fi or Ethernet connection from a form and moves on to
 * ConfigurationActivity. The NETWORK_ATTRIBUTES_TYPE intent extra is read twice: setUpControls
 * uses it to shape the form, and onClick uses it to choose what to gather. Two toggles set isIp
 * and isProxy, which decide whether parseWifiAdvancedConfigurationForm reports the IP settings as
 * usable and whether it reads the proxy fields. The results go into the static wapc and ipst
 * objects and the wapc_content list. rawssid is read in onResume, so it is in place before any
 * click uses it.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.wpp.IpSettings;
import com.cyroren.wpp.WifiAPConnect;
import com.cyroren.wpp.WifiAPScan;
import com.cyroren.wpp.WifiConnectReply;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkAttributesActivity extends BaseBTActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    public static final String TAG = "NetworkAttributesActivity";
    /**
     * Static, so one instance is shared by every instance of this activity. Fields keep their last
     * values until a later submit overwrites them; the Ethernet path never touches it.
     */
    public static WifiAPConnect wapc = new WifiAPConnect();
    /**
     * Also static and shared. Any field that parseWifiAdvancedConfigurationForm skips keeps the
     * value from an earlier submit.
     */
    public static IpSettings ipst = new IpSettings();
    private View ok_button;
    /**
     * Mirrors the manual IP toggle and starts false. A fresh form therefore never reports usable
     * IP settings until the toggle is switched on.
     */
    private boolean isIp = false;
    private boolean isProxy = false;
    public static WifiConnectReply wcr;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_network_attributes);

        setUpControls();

        EditText lWifiPasswordTextView = (EditText) findViewById(R.id.WIFIPassword);
        if (lWifiPasswordTextView != null && lWifiPasswordTextView.getVisibility() == View.VISIBLE) {
            lWifiPasswordTextView.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume from the launching intent's extras. onClick later sends these bytes
        // as the SSID of a scanned network.
        rawssid = getIntent().getExtras().getByteArray("rawssid");
    }
    
    private void setUpControls() {
        // A missing extra reads as 0. If no case matches, the layout stays as inflated, but the
        // toggles and the button below are still wired.
        switch (getIntent().getIntExtra(NETWORK_ATTRIBUTES_TYPE, 0)) {
            case EXISTING_WIFI_TYPE:
                // network picked from the scan results
                int wifi_index = getIntent().getIntExtra(NETWORK_ATTRIBUTES_INDEX, -1);
                // The index is a position in AvailableNetworksActivity.mPublicScanResults, so that
                // list must still hold the entries the index was taken from.
                WifiAPScan lWifiObject = AvailableNetworksActivity.mPublicScanResults.get(wifi_index);
                wapc.ssid = lWifiObject.ssid;
                
                TextView lNetworkType = (TextView) findViewById(R.id.NetworkType);
                lNetworkType.setText(R.string.WIFI);
                                
                EditText lWifiName = (EditText) findViewById(R.id.WIFIName);
                // The name field is disabled so the SSID of a scanned network cannot be edited.
                lWifiName.setEnabled(false);
                lWifiName.setText(lWifiObject.ssid);
                
                getSupportActionBar().setTitle(getResources().getString(R.string.CONNECT_TO_NETWORK, lWifiObject.ssid));
                break;
                
            case CUSTOM_WIFI_TYPE:
                TextView lNetworkType1 = (TextView) findViewById(R.id.NetworkType);
                lNetworkType1.setText(R.string.WIFI);

                break;
                
            case ETHERNET_TYPE:
                TextView lNetworkType2 = (TextView) findViewById(R.id.NetworkType);
                lNetworkType2.setText(R.string.ETHERNET);
                lNetworkType2.setVisibility(View.VISIBLE);
                
                // hide the password input field
                ViewGroup lPasswordPanel = (ViewGroup) findViewById(R.id.WIFIPasswordPanel);
                // Ethernet needs no password, so its whole panel is removed from the layout.
                lPasswordPanel.setVisibility(View.GONE);
                break;
        }

        ToggleButton lManualConfig = (ToggleButton) findViewById(R.id.ManualConfigurationButton);
        lManualConfig.setOnCheckedChangeListener(this);

        ToggleButton lProxyConfig = (ToggleButton) findViewById(R.id.ProxyConfigurationButton);
        lProxyConfig.setOnCheckedChangeListener(this);

        Button lNetworkValidationButton = (Button) findViewById(R.id.NetworkValidationButton);
        lNetworkValidationButton.setOnClickListener(this);
    }

    /**
     * Called when the state of a toggle button has changed.
     *
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shows or hides the manual IP and proxy panels; submit reads their fields only while
        // their toggle is on.
        switch (buttonView.getId()) {
        case R.id.ManualConfigurationButton:
            // Kept in a field because parseWifiAdvancedConfigurationForm reads the toggle state at
            // submit time, not the panel's visibility.
            isIp = isChecked;
            ViewGroup lManualConfigPanel = (ViewGroup) findViewById(R.id.ManualIPConfigPanel);
            if (isChecked) {
                lManualConfigPanel.setVisibility(View.VISIBLE);
            } else {
                lManualConfigPanel.setVisibility(View.GONE);
            }
            break;
        case R.id.ProxyConfigurationButton:
            isProxy = isChecked;
            ViewGroup lProxyConfigPanel = (ViewGroup) findViewById(R.id.ProxyConfigPanel);
            if (isChecked) {
                lProxyConfigPanel.setVisibility(View.VISIBLE);
            } else {
                lProxyConfigPanel.setVisibility(View.GONE);
            }
            break;
        }
    }

    public static boolean validateIP(String ip){
        Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                          "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                          "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                                          "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    private byte rawssid[];
    private String password;

    /**
     * Called when a view has been clicked.
     *
     * @param button The view that was clicked.
     */
    @Override
    public void onClick(View button) {
        String lWIFIName;
        String lIPAddress;
        String lWIFIPassword;
        ArrayList<Object> content;
        
        // The same extra setUpControls used, so the submit path always matches the form that was
        // built.
        int networkType = getIntent().getIntExtra(NETWORK_ATTRIBUTES_TYPE, 0);
        switch(networkType) {
        case EXISTING_WIFI_TYPE:
            lWIFIPassword = getWifiPassword();
            // An empty password is only logged; the submit still goes ahead and stores it.
            if (AppUtils.isNullOrEmpty(lWIFIPassword)) {
                Log.d("info", "wrong WIFIPassword");
            }

            wapc.password = lWIFIPassword;
            // Uses the bytes saved in onResume rather than the ssid string set in setUpControls.
            wapc.rawssid = rawssid;           
            // ipst is always filled in, but it is added to the list only when the IP toggle is on
            // and every IP field is valid.
            boolean isAdvancedConfig = parseWifiAdvancedConfigurationForm(ipst);
            content = new ArrayList<Object>();
            content.add(wapc);
            if (isAdvancedConfig) {
                Log.i(TAG, "onClick isAdvancedConfig = " + isAdvancedConfig);
                content.add(ipst);
            }
            // wapc is always first and ipst, when present, second. The list is rebuilt on every
            // click.
            wapc_content = content;
            break;
            
                
        case CUSTOM_WIFI_TYPE:
            // get the values
            lWIFIName = getWifiName();
            if (AppUtils.isNullOrEmpty(lWIFIName)) {
                Log.d("info", "wrong WIFIName");
            }

            lWIFIPassword = getWifiPassword();
            if (AppUtils.isNullOrEmpty(lWIFIPassword)) {
                Log.d("info", "wrong WIFIPassword");
            }

            wapc.ssid = lWIFIName;
            wapc.password = lWIFIPassword;
            // The raw SSID comes from the typed name encoded with the platform default charset.
            wapc.rawssid = lWIFIName.getBytes();
            boolean isAdvancedConfig1 = parseWifiAdvancedConfigurationForm(ipst);
            content = new ArrayList<Object>();
            content.add(wapc);
            if (isAdvancedConfig1) {
                Log.i(TAG, "onClick isAdvancedConfig = " + isAdvancedConfig1);
                content.add(ipst);
            }
            wapc_content = content;
            break;
            
        case ETHERNET_TYPE:
            lIPAddress = getIPAddress();
            if (AppUtils.isNullOrEmpty(lIPAddress)) {
                Log.d("info", "wrong ip address");
            }
            
            // This value is overwritten with the same result when
            // parseWifiAdvancedConfigurationForm runs on the next step.
            ipst.ip = lIPAddress;
            
            boolean isAdvancedConfig2 = parseWifiAdvancedConfigurationForm(ipst);
            content = new ArrayList<Object>();
            // Ethernet adds no wapc, so the list is empty unless the manual IP settings are
            // switched on and complete.
            if (isAdvancedConfig2) {
                content.add(ipst);
            }
            wapc_content = content;
            break;
        }
        
        ok_button = button;
        
        // switch to configuration in progress activity
        Intent i = new Intent(this, ConfigurationActivity.class);
        // Passes on the inherited operation mode and the network type, so the next activity sees
        // the same choice.
        i.putExtra("operationMode", mOperationMode);
        i.putExtra(NetworkAttributesActivity.NETWORK_ATTRIBUTES_TYPE, networkType);
        
        startActivity(i);
    }

    /**
     * Stores the manual IP and proxy fields in ipst and tells whether the IP settings are switched
     * on and complete; with the proxy switched off, no proxy is stored.
     */
    private boolean parseWifiAdvancedConfigurationForm(IpSettings ipst) {
        // Starts from the toggle state, so switching it off gives false even when all fields are
        // valid. Each empty or invalid field below also clears it.
        boolean ipSettings = isIp;
        
        // get the values
        String lIPAddress = getIPAddress();
        // Stored even when invalid, so ipst.ip can become null here.
        ipst.ip = lIPAddress;
        if (AppUtils.isNullOrEmpty(lIPAddress)) {
            Log.d("info", "wrong ip address");
            ipSettings = false;
        }
        
        String lNetmask = getNetmask();
        if (AppUtils.isNullOrEmpty(lNetmask)) {
            Log.d("info", "wrong Netmask");
            ipSettings = false;
        } else {
            try {
                ipst.mask = Inet4Address.getByName(lNetmask).getAddress();
            } catch (UnknownHostException e) {
                ipSettings = false;
                e.printStackTrace();
            }
        }

        String lRouter = getRouter();
        ipst.gateway_ip = lRouter;
        if (AppUtils.isNullOrEmpty(lRouter)) {
            Log.d("info", "wrong Router");
            ipSettings = false;
        }
                
        String lDNSServer = getDNSServer();
        ipst.dns_ip = lDNSServer;
        if (AppUtils.isNullOrEmpty(lDNSServer)) {
            Log.d("info", "wrong DNSServer");
            ipSettings = false;
        }
        
        // The proxy fields never change the return value. An absent or invalid proxy IP is stored
        // as "".
        String lProxyIP = isProxy ? getProxyIP() : null;
        ipst.proxy_ip = lProxyIP;
        if (AppUtils.isNullOrEmpty(lProxyIP)) {
            Log.d("info", "wrong ProxyIP");
            ipst.proxy_ip = "";
        }
                
        // With the proxy off the port is 0. With it on, an empty or non-numeric field gives null,
        // and proxy_port then keeps its previous value.
        Integer lProxyPort = isProxy ? getProxyPort() : Integer.valueOf(0);
        if (lProxyPort == null) {
            Log.d("info", "wrong ProxyPort");
        } else {
            ipst.proxy_port = lProxyPort;
        }
        return ipSettings;

    }

    private String getWifiPassword() {
        EditText lWifiPasswordTextView = (EditText) findViewById(R.id.WIFIPassword);
        return lWifiPasswordTextView.getText().toString();
    }

    private String getWifiName() {
        EditText lWifiNameTextView = (EditText) findViewById(R.id.WIFIName);
        return lWifiNameTextView.getText().toString();

    }

    /**
     * This getter and the next four return null for any text that fails validateIP, including an
     * empty field. Callers therefore only need the null-or-empty check.
     */
    private String getIPAddress() {
        EditText lIPAddressTextView = (EditText) findViewById(R.id.IPAddress);
        String lIPAddress = lIPAddressTextView.getText().toString();
        if (!NetworkAttributesActivity.validateIP(lIPAddress)) {
            lIPAddress = null;
        }
        return lIPAddress;
    }

    private String getNetmask() {
        EditText lNetmaskTextView = (EditText) findViewById(R.id.Netmask);
        String lNetmask = lNetmaskTextView.getText().toString();
        if (!NetworkAttributesActivity.validateIP(lNetmask)) {
            lNetmask = null;
        }
        return lNetmask;
    }

    private String getRouter() {
        EditText lRouterTextView = (EditText) findViewById(R.id.Router);
        String lRouter = lRouterTextView.getText().toString();
        if (!NetworkAttributesActivity.validateIP(lRouter)) {
            lRouter = null;
        }
        return lRouter;
    }

    private String getDNSServer() {
        EditText lDNSServerTextView = (EditText) findViewById(R.id.DNSServer);
        String lDNSServer = lDNSServerTextView.getText().toString();
        if (!NetworkAttributesActivity.validateIP(lDNSServer)) {
            lDNSServer = null;
        }
        return lDNSServer;
    }

    private String getProxyIP() {
        EditText lProxyIPTextView = (EditText) findViewById(R.id.ProxyIP);
        String lProxyIP = lProxyIPTextView.getText().toString();
        if (!NetworkAttributesActivity.validateIP(lProxyIP)) {
            lProxyIP = null;
        }
        return lProxyIP;
    }

    /**
     * Only parses the digits, so "8080" gives 8080 while "" or "80a" gives null. Any int value is
     * accepted; there is no range check.
     */
    private Integer getProxyPort() {
        Integer lResult = null;
        EditText lProxyPortTextView = (EditText) findViewById(R.id.ProxyPort);
        if (lProxyPortTextView.getText() != null && lProxyPortTextView.getText().length() > 0) {
            try {
                lResult = Integer.parseInt(lProxyPortTextView.getText().toString());
            } catch (NumberFormatException lException) {
            }
        }
        return lResult;
    }
}
