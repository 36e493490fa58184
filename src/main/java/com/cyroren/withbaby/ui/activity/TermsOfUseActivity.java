/*
 * Shows the short terms-of-use screen of the initial setup: a link opens the full terms and
 * privacy screen, and the agree button moves straight on to Bluetooth discovery. Both screens are
 * started for result with request code 0, and onActivityResult closes this screen whenever either
 * one returns RESULT_OK. Because of this, accepting from the full terms also removes this page
 * from the back stack.
 */
package com.cyroren.withbaby.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.fragment.TermsOfUseAndPrivacyFragment;
import com.cyroren.withbaby.ui.fragment.TermsOfUseFragment;
import com.cyroren.withbaby.ui.listener.TabListener;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.InitialConfiguration;

public class TermsOfUseActivity extends BaseFragmentActivity implements TermsOfUseAndPrivacyFragment.OnTermsOfUseListener
{
    private TabListener<TermsOfUseFragment> mTermsOfUseTabListener;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.fragment_terms_of_use);

        getSupportActionBar().setTitle(R.string.CGU_TITLE);
            disableCustomProgressBar();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        TextView readTerms = (TextView) findViewById(R.id.readTermsText);
        readTerms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Show the full terms of use and privacy policy
                startActivityForResult(new Intent(TermsOfUseActivity.this, TermsOfUseAndPrivacyActivity.class), 0);
            }
        });

        // Agreeing here skips the full terms screen and takes the same path as the accepted()
        // listener callback.
        Button iAgree = (Button) findViewById(R.id.iAgreeButton);
        iAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                accepted();
            }
        });
    }

    @Override
    public void accepted()
    {
        licenceAcceptedNextScreen();
    }

    @Override
    public void rejected()
    {}

    /**
     * Launches discovery in the initial-discovery operation mode with the settings title, then
     * records under CONFIGURATION_STEP_KEY that setup has reached the discovery step.
     */
    private void licenceAcceptedNextScreen()
    {
        // Start activity
        Intent lBTDiscoveryScreenIntent = new Intent(this, BTDiscoveryActivity.class);
        lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.SETTINGS_SBM));
        lBTDiscoveryScreenIntent.putExtra("operationMode", BaseBTActivity.OPERATION_MODE_INITIAL_DISCOVERY);
        startActivityForResult(lBTDiscoveryScreenIntent, 0);
        SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", InitialConfiguration.CONFIGURATION_STEP_DISCOVERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the result code is checked; both launches use request code 0, so RESULT_OK from the
        // terms screen or from discovery finishes this activity, while any other result leaves it
        // on screen.
        switch (resultCode)
        {
            case RESULT_OK:
                // Close the terms and conditions page
                finish();
                break;

            default:
                break;
        }
    }
}
