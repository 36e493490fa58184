/*
 * Drives the screen shown while a network configuration goes to the device over Bluetooth and the
 * device finishes its association. Once the base Bluetooth service connects, it creates a
 * Bluetooth context, then sends the stored network configuration and handles the Wi-Fi connect
 * reply. An error reply only hides the progress indicator, ws_assoc 0 runs an association context
 * enquiry, and a blind-code reply sends a blind association request that ends in the same finish
 * step. From there, standard operation returns to ChooseNetworkActivity, while other modes go to
 * profile creation and record configuration step 3.
 */
package com.cyroren.withbaby.ui.activity.bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.wpp.WPP;
import com.cyroren.wpp.WifiConnectReply;

public class ConfigurationActivity extends BaseBTActivity {

    public static final String TAG = "ConfigurationActivity";

    TextView configurationText;
    TextView configurationExplainText;
    Button mButtonCancel;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_configuration);
        configurationText = (TextView) findViewById(R.id.ConfigurationText);
        configurationExplainText = (TextView) findViewById(R.id.ConfigurationExplainText);
        setUpVideoActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the progress bar again on each resume.
        enableCustomProgressBar();
    }

    private void setUpVideoActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(R.string.CONFIG);
        ViewGroup lConfigurationActionBar = (ViewGroup) getLayoutInflater().inflate(
                R.layout.action_bar_configuration_mode, null);
        mButtonCancel = (Button) lConfigurationActionBar.findViewById(R.id.cancelButton);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setCustomView(lConfigurationActionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    }

    /**
     * Toggles the progress view inside the custom action bar layout, and does nothing when that
     * view is not found.
     */
    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        ProgressBar lActionBarProgressBar = (ProgressBar) findViewById(R.id.ActionBarProgress);
        if (lActionBarProgressBar != null) {
            if (visible) {
                lActionBarProgressBar.setVisibility(View.VISIBLE);
            } else {
                lActionBarProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**********************************************/
    /***** Specific version of the BTActivity *****/
    /**********************************************/

    @Override
    protected void onBaseServiceConnected() {
        super.onBaseServiceConnected();
        // A Bluetooth context is created only once the base service is available; the status text
        // is posted to the UI thread.
        if (mBTService != null) {
            createBtContext();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    configurationText.setText("\n\n" + getString(R.string.CONFIG_SEND_TEST_CONNECT));
                }
            });
        }

    }

    /*********************************/
    /** BT context and notification **/
    /*********************************/

    @Override
    protected void onCreateAssociationContext(long contextID) {
        super.onCreateAssociationContext(contextID);
        // wapc_content comes from the base class; the configuration is sent only after the
        // association context exists.
        sendNetworkConfig(wapc_content);
        configurationExplainText.setText(getResources().getString(R.string.ASSOCIATION_MESSAGE_0));
    }

    @Override
    protected void onWifiConnectReplyReceived(WifiConnectReply wcr) {
        super.onWifiConnectReplyReceived(wcr);
        // Publishes the reply through a static field on NetworkAttributesActivity before it is
        // classified.
        NetworkAttributesActivity.wcr = wcr;
        // A reply that is neither an error, nor ws_assoc 0, nor the blind-code value leads to no
        // further step.
        if (isWifiConnectReplyError(wcr)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setSupportProgressBarIndeterminateVisibility(false);
                }

            });
        } else if (wcr.ws_assoc == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    configurationExplainText.setText(getResources().getString(R.string.ASSOCIATION_MESSAGE_2));
                }
            });
            associationContextEnquiry();
        } else if (wcr.ws_assoc == WPP.WPP_WIFI_CONNECT_RESULT_WSASSOC_BLINDCODE) {
            runOnUiThread(new Runnable() {
                public void run() {
                    configurationExplainText.setText(getResources().getString(R.string.ASSOCIATION_MESSAGE_1));
                }
            });
            blindAssociationRequest(wcr.blindcode);
        }
    }

    @Override
    protected void onFinishBlindAssociationRequest() {
        super.onFinishBlindAssociationRequest();
        // Sends the blind-code path into the same navigation as the enquiry path.
        onFinishAssociationContextEnquiry();
    }

    /** ************************** Between Associations ****************************** */

    @Override
    protected void onFinishAssociationContextEnquiry() {
        super.onFinishAssociationContextEnquiry();
        if (isStandardOperation()) {
            Intent intent = new Intent(this, ChooseNetworkActivity.class);
            // CLEAR_TOP removes the activities above an existing ChooseNetworkActivity in the
            // task, so that screen comes back carrying these extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isNetworkAvailable", isNetworkAvailable);
            intent.putExtra("isConfigDone", true);
            intent.putExtra("operationMode", mOperationMode);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, BabyProfileActivity.class);
            intent.putExtra("isNetworkAvailable", isNetworkAvailable);
            intent.putExtra("isConfigDone", true);
            intent.putExtra("CREATION_OF_ACCOUNT", true);
            intent.putExtra("operationMode", mOperationMode);
            startActivity(intent);
            // The same step value that ChooseNetworkActivity stores after a full device
            // association in initial discovery.
            SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", 3);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
