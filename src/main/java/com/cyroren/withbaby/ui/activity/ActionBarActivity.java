/*
 * Main tabbed screen: builds four action bar tabs (baby monitor, history, settings, help) and a
 * custom video button, and routes list selections from the monitor and settings fragments to their
 * own activities. Once the streaming service binds, it registers itself as the callback and lets
 * the base class refresh its state. A monitoring toggle in the baby monitor fragment drives
 * connect, disconnect and playback calls through handleToggleVideo. The service's connection
 * callbacks then feed back into that toggle, the progress bar and the stored monitoring flag. Each
 * toggle update first looks up the fragment by the tag "BMFragment" and skips the work when the
 * fragment or its toggle is absent.
 */
package com.cyroren.withbaby.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.service.RtmpServiceBinder;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.ChooseNetworkActivity;
import com.cyroren.withbaby.ui.activity.bm.alert.AlertThresholdsActivity;
import com.cyroren.withbaby.ui.activity.bm.lullaby.LullabyActivity;
import com.cyroren.withbaby.ui.activity.bm.night_light.NightLightActivity;
import com.cyroren.withbaby.ui.activity.settings.account.AuthorizedAccountsActivity;
import com.cyroren.withbaby.ui.activity.settings.account.SettingsAccountActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_monitors.BabyMonitorsListActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.fragment.babymonitor.BabyMonitorFragment;
import com.cyroren.withbaby.ui.fragment.help.HelpFragment;
import com.cyroren.withbaby.ui.fragment.history.HistoryListFragment;
import com.cyroren.withbaby.ui.fragment.settings.SettingsFragment;
import com.cyroren.withbaby.ui.listener.TabListener;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

/**
 * Implements both fragment item listeners so the fragments can call back into it; the connection
 * callbacks it overrides are inherited through BaseRTMPActivity, which is also where the
 * unqualified RESULT_RTMP constants come from.
 */
public class ActionBarActivity extends BaseRTMPActivity implements BabyMonitorFragment.OnBMItemSelectedListener,

SettingsFragment.OnSettingsItemSelectedListener {

    /**
     * Tab listeners live in fields and are only created when null, so a second call to
     * initActionBarParams reuses them instead of making new ones.
     */
    protected TabListener<BabyMonitorFragment> mBMTabListener;
    protected TabListener<HistoryListFragment> mHistoryTabListener;
    protected TabListener<SettingsFragment>    mSettingsTabListener;
    protected TabListener<HelpFragment>        mHelpTabListener;

    private static final String                TAG = ActionBarActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_action_bar);

        initActionBarParams(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);

        // Runs on every creation, including recreation after a configuration change, so the stored
        // configuration step is written again each time.
        SharedPreferencesSingleton.Keys.InitialConfiguration.saveStep(4);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // no activity left in the foreground: show the video screen
        if (getActivityCount() == 0 && BaseFragmentActivity.getActivityCount() == 0) {
            // Both counters, this class's and BaseFragmentActivity's, must be zero; while any
            // tracked activity is still counted, the restart just resumes this screen.
            Intent lBMVideoActivityIntent = new Intent(this, BMVideoActivity.class);
            startActivity(lBMVideoActivityIntent);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableCustomProgressBar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the inherited noDeviceToConnectCase flag is set, a new intent delivered to this
        // existing instance hides the progress bar.
        if (noDeviceToConnectCase) {
            hideProgressBar();
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the service returns a RtmpServiceBinder; any other IBinder throws
        // ClassCastException here.
        RtmpServiceBinder serviceBinder = (RtmpServiceBinder) service;
        mService = serviceBinder.getRtmpService();

        // The callback is registered before super.onServiceConnected and refreshBaseRtmpState run,
        // so callbacks fired during those calls already reach this activity.
        if (mService != null) {
            mService.setCallbackInterface(this);
        }
        super.onServiceConnected(className, service);
        refreshBaseRtmpState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void initActionBarParams(Bundle savedInstanceState) {
        final ActionBar lActionBar = getSupportActionBar();
        lActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setUpVideoAction();
        // BM Fragment
        if (mBMTabListener == null) {
            // The "BMFragment" string given here is the same one the toggle and callback methods
            // pass to findFragmentByTag, so the two must stay in step.
            mBMTabListener = new TabListener<BabyMonitorFragment>(this, "BMFragment",
                    BabyMonitorFragment.class, savedInstanceState);
        }

        // History Fragment
        if (mHistoryTabListener == null) {
            mHistoryTabListener = new TabListener<HistoryListFragment>(this, "HistoryFragment",
                    HistoryListFragment.class, savedInstanceState);
        }

        // Settings Fragment
        if (mSettingsTabListener == null) {
            mSettingsTabListener = new TabListener<SettingsFragment>(this, "SettingsFragment",
                    SettingsFragment.class, savedInstanceState);
        }

        // Help Fragment
        if (mHelpTabListener == null) {
            mHelpTabListener = new TabListener<HelpFragment>(this, "HelpFragment", HelpFragment.class,
                    savedInstanceState);
        }

        // BM Tab creation & listener attach
        ActionBar.Tab lBMTab = lActionBar.newTab();
        lBMTab.setContentDescription(R.string.BABYMONITOR).setIcon(R.drawable.ic_tabbar_monitor)
                .setTabListener(mBMTabListener);

        // History Tab creation & listener attach
        ActionBar.Tab lHistoryTab = lActionBar.newTab();
        lHistoryTab.setContentDescription(R.string.TAB_HISTORY).setIcon(R.drawable.ic_tabbar_history)
                .setTabListener(mHistoryTabListener);

        // Settings Tab creation & listener attach
        ActionBar.Tab lSettingsTab = lActionBar.newTab();
        lSettingsTab.setContentDescription(R.string.TAB_SETTINGS).setIcon(R.drawable.ic_tabbar_settings)
                .setTabListener(mSettingsTabListener);

        // help Tab creation & listener attach
        ActionBar.Tab lHelpTab = lActionBar.newTab();
        lHelpTab.setContentDescription(R.string.TAB_HELP).setIcon(R.drawable.ic_tabbar_info)
                .setTabListener(mHelpTabListener);

        // Fragment tabs added
        lActionBar.addTab(lBMTab);
        lActionBar.addTab(lHistoryTab);
        lActionBar.addTab(lSettingsTab);
        lActionBar.addTab(lHelpTab);
    }

    protected void setUpVideoAction() {

        // Custom view display has to be on, or the inflated button bar set below is not shown.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Inflated with a null parent, so layout params from the XML root are dropped; the
        // ActionBar.LayoutParams built below supply them instead.
        ViewGroup lVideoActionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_video_refresh_action,
                null);

        final Button button = (Button) lVideoActionBar.findViewById(R.id.VideoButton);
        // Opens the video screen on each tap, the same target onRestart uses when no other
        // activity is counted.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent lBMVideoActivityIntent = new Intent(ActionBarActivity.this, BMVideoActivity.class);
                startActivity(lBMVideoActivityIntent);

            }
        });

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(1);
        // The margin is in pixels and keeps the button slightly off the right edge of the bar.
        layoutParams.rightMargin = 5;
        getSupportActionBar().setCustomView(lVideoActionBar, layoutParams);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        // Ignores the argument and always passes false, so the bar never becomes indeterminate
        // through this activity.
        super.setSupportProgressBarIndeterminate(false);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        // Drives this layout's own ActionBarProgress view instead of the base implementation; when
        // the layout has no such view the call does nothing, and GONE frees its space.
        ProgressBar lActionBarProgressBar = (ProgressBar) findViewById(R.id.ActionBarProgress);
        if (lActionBarProgressBar != null) {
            if (visible) {
                lActionBarProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                lActionBarProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBMItemSelected(int aBMItemIdentefier) {
        // Handling the Baby Monitor items
        switch (aBMItemIdentefier) {
        case BabyMonitorFragment.ListItem.SET_LULLABY:
            Intent lLullabyActivityIntent = new Intent(this, LullabyActivity.class);
            startActivity(lLullabyActivityIntent);
            break;
        case BabyMonitorFragment.ListItem.SET_LIGHT:
            Intent lNightLightActivityIntent = new Intent(this, NightLightActivity.class);
            startActivity(lNightLightActivityIntent);
            break;
        case BabyMonitorFragment.ListItem.SET_ALERT:
            Intent lAlertThresholdsIntent = new Intent(this, AlertThresholdsActivity.class);
            startActivity(lAlertThresholdsIntent);
            break;
        }
    }

    @Override
    public void onSettingsItemSelected(int aSettingsItemIdentefier) {
        // Handling the Baby Settings items
        switch (aSettingsItemIdentefier) {
        case SettingsFragment.ListItem.ACCOUNT:
            Intent lSettingsAccountIntent = new Intent(this, SettingsAccountActivity.class);
            startActivity(lSettingsAccountIntent);
            break;

        case SettingsFragment.ListItem.BABY_PROFILE:
            Intent lBabyProfileIntent = new Intent(this, BabyProfileActivity.class);
            startActivity(lBabyProfileIntent);
            break;
        case SettingsFragment.ListItem.MY_BM:
            Intent lBabyMonitorsListIntent = new Intent(this, BabyMonitorsListActivity.class);
            startActivity(lBabyMonitorsListIntent);
            break;
        case SettingsFragment.ListItem.AUTHORIZED_ACCCOUNTS:
            Intent lAutorizedAccountsIntent = new Intent(this, AuthorizedAccountsActivity.class);
            startActivity(lAutorizedAccountsIntent);
            break;
        case SettingsFragment.ListItem.CHANGE_BM_CONFIGURATION:
            // With no bound service or no live connection the user goes through Bluetooth
            // discovery in standard mode; with a connection the network picker opens directly.
            if (mService == null || !mService.isRtmpConnected()) {
                Intent lBTDiscoveryScreenIntent = new Intent(ActionBarActivity.this, BTDiscoveryActivity.class);
                lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.SETTINGS_SBM));
                lBTDiscoveryScreenIntent.putExtra(BaseBTActivity.OPERATION_MODE_KEY, BaseBTActivity.OPERATION_MODE_STANDARD);
                startActivity(lBTDiscoveryScreenIntent);

            }
            else {
                Intent lChooseNetworkIntent = new Intent(ActionBarActivity.this, ChooseNetworkActivity.class);
                startActivity(lChooseNetworkIntent);
            }
            break;
        }

    }

    @Override
    public void setEnableMonitoring(boolean mEnableMonitoring) {
        super.setEnableMonitoring(mEnableMonitoring);
    }

    /**
     * Returns early when the fragment or its toggle is missing, or before the service is bound;
     * the stored choice is then applied when the service connects.
     */
    private void handleToggleRequest(boolean isChecked) {

        BabyMonitorFragment lBMFragment = (BabyMonitorFragment) getSupportFragmentManager().findFragmentByTag(
                "BMFragment");
        // Every branch below queries the service, so nothing happens until the service is bound
        // and the fragment's toggle exists.
        if (!isMonitoringToggleMissing(lBMFragment) && mService != null) {
            Log.i(TAG, "handleToggleRequest isChecked " + isChecked + " isRtmpConnected() " + mService.isRtmpConnected()
                    + " isRtmpConnecting() " + mService.isRtmpConnecting());
            // Example: turning on while disconnected and not connecting fails the first check,
            // passes the second, locks the toggle and starts a connection.
            if (isChecked) {
                if (mService.isRtmpConnected() && !mService.isMediaPlayerPlaying()) {
                    // stop and restart the stream
                    setPlaybackEnabled(true, true);
                }
                else if ((!mService.isRtmpConnected() || !mService.isMediaPlayerPlaying()) && !mService.isRtmpConnecting()) {
                    lBMFragment.getToggleButtonMonitoring().setEnabled(false);
                    doConnectRTMP();
                }
            }
            else {
                // Turning off goes one step at a time: stop playback if playing, else disconnect
                // if connected.
                if (mService.isMediaPlayerPlaying()) {
                    setPlaybackEnabled(false, false);
                }
                else if (mService.isRtmpConnected()) {
                    doDisconnectRTMP();
                }
                else if (!mService.isRtmpConnecting()) {
                    // Re-enabling only when nothing is pending keeps the toggle locked while a
                    // connection attempt is still running.
                    lBMFragment.getToggleButtonMonitoring().setEnabled(true);
                }
            }
        }
    }

    public void handleToggleVideo(boolean isChecked) {
        // The flag is stored before the request is handled, so handleToggleRequest and later
        // connection callbacks see the new choice.
        setEnableMonitoring(isChecked);
        handleToggleRequest(isChecked);
    }

    @Override
    public void connectionStateCallback(int state) {

        BabyMonitorFragment lBMFragment = (BabyMonitorFragment) getSupportFragmentManager().findFragmentByTag(
                "BMFragment");
        // Without the toggle no branch runs, including the base class call, so the base only sees
        // connection states while the fragment's toggle exists.
        if (!isMonitoringToggleMissing(lBMFragment)) {
            isMonitoringEnabled();
            switch (state) {
            case RESULT_RTMP_IDLE: {
                Log.i(TAG, "RESULT_RTMP_IDLE");
                break;
            }
            case RESULT_RTMP_PENDING: {
                Log.i(TAG, "RESULT_RTMP_PENDING");
                // Pending shows the spinner and locks the toggle until a later state unlocks it.
                setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
                lBMFragment.getToggleButtonMonitoring().setEnabled(false);
                break;
            }
            case RESULT_RTMP_CONNECTED: {
                Log.i(TAG, "RESULT_RTMP_CONNECTED");
                // Without a service the method returns before the base class call and the toggle
                // redraw.
                if (mService != null) {
                    // re-enables the streaming disabled by the disconnected and interrupted states
                    setEnableMonitoring(true);
                    // Feeds the stored flag back into handleToggleRequest; when it is true and
                    // nothing is playing, the connected state makes that call restart playback.
                    handleToggleRequest(isMonitoringEnabled());
                    lBMFragment.getToggleButtonMonitoring().setEnabled(isMonitoringEnabled());
                    setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
                }
                else {
                    return;
                }
                break;
            }
            // Disconnection and connection error get the same handling: reset the URL components,
            // hide the spinner and unlock the toggle.
            case RESULT_RTMP_DISCONNECTED: {
                Log.i(TAG, "RESULT_RTMP_DISCONNECTED");
                onRtmpUrlComponentsIdle();
                setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
                lBMFragment.getToggleButtonMonitoring().setEnabled(true);
                break;
            }
            case RESULT_RTMP_CONNECTION_ERROR: {
                Log.i(TAG, "RESULT_RTMP_CONNECTION_ERROR");
                onRtmpUrlComponentsIdle();
                setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
                lBMFragment.getToggleButtonMonitoring().setEnabled(true);
                break;
            }
            case RESULT_RTMP_INTERRUPTED: {
                Log.i(TAG, "RESULT_RTMP_INTERRUPTED");
                // Interruption is the only case here that also clears the monitoring flag.
                onRtmpUrlComponentsIdle();
                setEnableMonitoring(false);
                setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

                lBMFragment.getToggleButtonMonitoring().setEnabled(true);
            }
                break;
            default:
                // Any code not handled above, such as RESULT_RTMP_PLAYBACK_STARTED, changes nothing
                // on this screen.
                Log.i(TAG, "connectionStateCallback() state " + state);
                break;
            }
            // The base class handles the state after the local switch, and the toggle is redrawn
            // last so it reflects both.
            super.connectionStateCallback(state);

            updateToggleMonitoringState(lBMFragment.getToggleButtonMonitoring());
        }
    }

    /**
     * True when the toggle cannot be reached, meaning callers must skip UI work.
     */
    private boolean isMonitoringToggleMissing(BabyMonitorFragment lBMFragment) {
        return lBMFragment == null || lBMFragment.getToggleButtonMonitoring() == null;
    }

    @Override
    public void onRtmpUrlComponentsIdle() {
        super.onRtmpUrlComponentsIdle();
    }

    @Override
    public void onRtmpUrlComponentsFail() {
        super.onRtmpUrlComponentsFail();
        // On failure the monitoring flag is cleared and the toggle unlocked, then redrawn from the
        // new state so the user can try again.
        setEnableMonitoring(false);

        BabyMonitorFragment lBMFragment = (BabyMonitorFragment) getSupportFragmentManager().findFragmentByTag(
                "BMFragment");
        if (!isMonitoringToggleMissing(lBMFragment)) {
            lBMFragment.getToggleButtonMonitoring().setEnabled(true);
            updateToggleMonitoringState(lBMFragment.getToggleButtonMonitoring());

        }
    }

    @Override
    public void onRtmpUrlComponentsSuccess() {
        // Success and start only redraw the toggle from current state; neither changes the
        // monitoring flag nor locks the toggle.
        super.onRtmpUrlComponentsSuccess();

        BabyMonitorFragment lBMFragment = (BabyMonitorFragment) getSupportFragmentManager().findFragmentByTag(
                "BMFragment");
        if (!isMonitoringToggleMissing(lBMFragment)) {
            updateToggleMonitoringState(lBMFragment.getToggleButtonMonitoring());
        }
    }

    @Override
    public void onRtmpUrlComponentsStart() {
        super.onRtmpUrlComponentsStart();

        BabyMonitorFragment lBMFragment = (BabyMonitorFragment) getSupportFragmentManager().findFragmentByTag(
                "BMFragment");
        if (!isMonitoringToggleMissing(lBMFragment)) {
            updateToggleMonitoringState(lBMFragment.getToggleButtonMonitoring());
        }
    }

    @Override
    public void commandStateCallback(int trid_id, int state) {
        // Command and request callbacks go straight to the base class, with no UI work on this
        // screen.
        super.commandStateCallback(trid_id, state);
    }

    @Override
    public void requestStateCallback(int trid_id, int state) {
        super.requestStateCallback(trid_id, state);
    }

}
