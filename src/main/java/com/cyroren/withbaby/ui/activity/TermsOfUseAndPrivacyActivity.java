/*
 * Shows the full terms of use and the privacy policy as two action-bar tabs, with an Accept button
 * in a custom action-bar view. Both tabs use the same fragment type, each given a different
 * RESOURCE_URL. Accepting sets RESULT_OK, starts Bluetooth discovery in initial mode, records the
 * discovery configuration step and closes this screen. The Up button sets RESULT_CANCELED and just
 * closes it, so the calling terms screen can tell whether it should close as well.
 */
package com.cyroren.withbaby.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.fragment.TermsOfUseAndPrivacyFragment;
import com.cyroren.withbaby.ui.listener.TabListener;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.InitialConfiguration;

public class TermsOfUseAndPrivacyActivity extends BaseFragmentActivity implements TermsOfUseAndPrivacyFragment.OnTermsOfUseListener
{
    private TabListener<TermsOfUseAndPrivacyFragment> mTermsTabListener;
    private TabListener<TermsOfUseAndPrivacyFragment> mPrivacyTabListener;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_action_bar);
        getSupportActionBar().setTitle(R.string.CGU_TITLE);
            disableCustomProgressBar();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The two argument bundles differ only in the URL, so the shared fragment class shows the
        // terms in one tab and the privacy policy in the other.
        Bundle termsArgs = new Bundle();
        termsArgs.putString("RESOURCE_URL", getString(R.string.TERMS_OF_USE_URL));
        Bundle privacyArgs = new Bundle();
        privacyArgs.putString("RESOURCE_URL", getString(R.string.PRIVACY_URL));

        if (mTermsTabListener == null)
        {
            mTermsTabListener = new TabListener<TermsOfUseAndPrivacyFragment>(this, "TermsAndPrivacyFragment", TermsOfUseAndPrivacyFragment.class, termsArgs);
        }

        if (mPrivacyTabListener == null)
        {
            mPrivacyTabListener =
                    new TabListener<TermsOfUseAndPrivacyFragment>(this, "TermsAndPrivacyFragment2", TermsOfUseAndPrivacyFragment.class, privacyArgs);
        }

        ActionBar.Tab mTermsTab = getSupportActionBar().newTab();
        mTermsTab.setText(getString(R.string.CGU_TAB_CGU)).setTabListener(mTermsTabListener);
        ActionBar.Tab mPrivacyTab = getSupportActionBar().newTab();
        mPrivacyTab.setText(getString(R.string.CGU_TAB_PRIVACY)).setTabListener(mPrivacyTabListener);

        // Terms are added first, so they sit leftmost and, as the first tab added to the action
        // bar, become the selected tab.
        getSupportActionBar().addTab(mTermsTab);
        getSupportActionBar().addTab(mPrivacyTab);
        // Runs after the tabs are added; it only sets the custom view and the home settings,
        // leaving the tabs in place.
        setupActionBar();
    }

    public void setupActionBar()
    {
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Inflated with a null parent because the view is handed to the action bar together with
        // its own layout params below.
        ViewGroup lVideoActionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_terms_and_conditions, null);

        Button buttonAccept = (Button) lVideoActionBar.findViewById(R.id.AcceptButton);
        buttonAccept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                accepted();
            }
        });
        // Centres the Accept view horizontally, with a 5-pixel right margin.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.CENTER_HORIZONTAL);
        layoutParams.rightMargin = 5;
        getSupportActionBar().setCustomView(lVideoActionBar, layoutParams);

        // With home-as-up enabled, tapping the app icon delivers android.R.id.home to
        // onOptionsItemSelected, where it counts as rejection.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up counts as declining: the caller receives RESULT_CANCELED and stays open.
            case android.R.id.home:
                rejected();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void accepted()
    {
        // The result has to be set before finish() runs in licenceAcceptedNextScreen, so that the
        // caller receives RESULT_OK and closes itself too.
        setResult(RESULT_OK);
        licenceAcceptedNextScreen();
    }

    @Override
    public void rejected()
    {
        setResult(RESULT_CANCELED);
        licenceRejectedFinishApp();
    }

    private void licenceAcceptedNextScreen()
    {
        // Start activity
        Intent lBTDiscoveryScreenIntent = new Intent(TermsOfUseAndPrivacyActivity.this, BTDiscoveryActivity.class);
        lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.SETTINGS_SBM));
        lBTDiscoveryScreenIntent.putExtra("operationMode", BaseBTActivity.OPERATION_MODE_INITIAL_DISCOVERY);
        // Started without asking for a result, because this activity finishes right after and the
        // discovery result is not routed back here.
        startActivity(lBTDiscoveryScreenIntent);
        SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", InitialConfiguration.CONFIGURATION_STEP_DISCOVERY);

        finish();
    }

    private void licenceRejectedFinishApp()
    {
        finish();
    }
}
