/*
 * Base activity that drives an action-bar progress indicator and shows a passcode lock again when
 * the app returns from the background or from screen off. A static counter goes up in onStart and
 * down in onStop to track started activities, and a broadcast announces the background when that
 * counter reaches zero. onPause records whether the app is going to the background, and onResume
 * reads that flag to decide whether to show the lock. Every startActivity call goes through
 * startActivityForResult, so a wrong-code result from a child finishes each activity down the
 * stack.
 */
package com.cyroren.withbaby.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMApplicationContext;
import com.cyroren.withbaby.ui.fragment.PasscodeLockFragment;
import com.cyroren.withbaby.utils.AppContextSingleton;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

public class BaseFragmentActivity extends SherlockFragmentActivity {

    private static final String TAG = "BaseFragmentActivity";

    /**
     * Action of the broadcast sent from onStop once activityCount falls to zero.
     */
    public static final String BACKGOROUND_ACTION = "com.cyroren.withbaby.APP_IN_BACKGROUND";

    public static final String TITLE = "TITLE";
    /**
     * When false, passlockPrepareAndCheck skips the lock entirely and leaves the background and
     * screen-off flags untouched.
     */
    private boolean mRequiresPasscodeLock = true;

    /**
     * Static, so it is shared by every subclass instance. Example: A starts (1), B starts (2), A
     * stops (1), B stops (0), and the background broadcast is sent.
     */
    private static int activityCount = 0;

    private ProgressBar mActionBarProgressBar;
    private PasscodeLockFragment mLock;
    
    /**
     * Result code that makes each receiving activity finish, passing the code on to its own
     * caller.
     */
    public static final int PASS_LOCK_WRONG_CODE = 100;
    public static final int CHECK_FOR_PASS_LOCK = 101; 
    
    protected String getTitleFromExtra() {
        return getIntent().getStringExtra(TITLE);
    }
    
    /**
     * Default listener for the lock shown on resume; only a failed check does anything.
     */
    private PasscodeLockFragment.OnPasscodeListner mDefaultPasscodeListner = new PasscodeLockFragment.OnPasscodeListner() {

        @Override
        public void onPasscodeInstalled(boolean success) {
        }

        @Override
        public void onPasscodeChecked(boolean success) {
            if (!success) {
                // The caller started this activity through startActivity, so it gets this code in
                // onActivityResult and finishes too.
                setResult(PASS_LOCK_WRONG_CODE);
                finish();
                Log.i(TAG, "onPasscodeChecked finish called " );
            }
        }

        @Override
        public void onPasscodeNotInstalled() {
        }
    };

    protected boolean customProgressBar = false;

    /**
     * Hides the indicator before switching modes so the old indicator is not left visible.
     */
    protected void disableCustomProgressBar() {
        if (customProgressBar) {
            hideProgressBar();
            customProgressBar = false;
        }
    }

    protected void enableCustomProgressBar() {
        if (!customProgressBar) {
            hideProgressBar();
            customProgressBar = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Window features must be requested before setContentView, so subclasses should set
        // content only after super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar();
        hideProgressBar();
        SharedPreferencesSingleton.initContext(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageView homeButton = (ImageView) findViewById(android.R.id.home);
        if (homeButton != null) {
            // Adds the dimension to the right padding of the home icon; nothing happens if the
            // icon view is not found.
            int padding = (int) getResources().getDimension(R.dimen.action_bar_home_margin_right);
            homeButton.setPadding(
                    homeButton.getPaddingLeft(),
                    homeButton.getPaddingTop(),
                    homeButton.getPaddingRight() + padding,
                    homeButton.getPaddingBottom());
        }
    }

    protected void showHideProgressBar(boolean show) {
        if (customProgressBar) {
            // Looked up lazily and cached; if the layout has no such view, it stays null and
            // nothing is shown.
            if (mActionBarProgressBar == null) {
                mActionBarProgressBar = (ProgressBar) findViewById(R.id.ActionBarProgress);
            }
            if (mActionBarProgressBar != null) {
                mActionBarProgressBar.setVisibility(AppUtils.getVisibility(show));
            }
        }
        else {
            super.setSupportProgressBarIndeterminateVisibility(show);
        }
    }

    protected void showProgressBar() {
        showHideProgressBar(true);
    }

    protected void hideProgressBar() {
        showHideProgressBar(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferencesSingleton.initContext(this);
        activityCount++;
    }
    
    public static int getActivityCount() {
        return activityCount;
    }

    @Override
    protected void onPause() {
        hideProgressBar();
        // Evaluated before super.onPause; the flag is read by the next onResume in any activity.
        BMApplicationContext.setComingFromBackground(AppContextSingleton.isApplicationBroughtToBackground(this));
        super.onPause();
        // The lock is dismissed on pause; onResume shows a new one if it is still needed.
        if (mLock != null && mLock.isAdded())
            mLock.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityCount--;
        if (activityCount == 0) {
            // Last visible activity stopped: announce the app went to background
            Intent intent = new Intent();
            intent.setAction(BACKGOROUND_ACTION);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        passlockPrepareAndCheck();
    }

    private void passlockPrepareAndCheck() {
        // Both flags true means no lock is shown, even after returning from the background.
        boolean isVideoOn = SharedPreferencesSingleton.getPropertyAsBoolean("BM_VIDEO_STATE");
        boolean isNonStopListening = SharedPreferencesSingleton.getPropertyAsBoolean("BM_NON_STOP_LISTENING");
        // No passcode lock while video and non-stop listening are both on
        boolean isPasscodeLockAvailable = !(isVideoOn && isNonStopListening);
        if (mRequiresPasscodeLock && isPasscodeLockAvailable) {
            boolean isComingFromBackground = BMApplicationContext.isComingFromBackground();
            boolean isComingFromScreenOff = BMApplicationContext.isComingFromScreenOff();
            if (isComingFromBackground || isComingFromScreenOff) {
                // Only the screen-off flag is cleared here. The background flag is cleared just
                // below, so showing the lock consumes both flags.
                BMApplicationContext.setComingFromScreenOff(false);
                showPasscodeLock(mDefaultPasscodeListner);
            }
            if (isComingFromBackground) {
                Log.i(TAG, "Comming from background.");
                BMApplicationContext.setComingFromBackground(false);
            }
            if (isComingFromScreenOff) {
                Log.i(TAG, "Comming from screen off.");
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The base passes a result on to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data);
        // A child rejected the passcode, so this activity reports the same code upward and
        // finishes as well.
        if(resultCode == PASS_LOCK_WRONG_CODE){
            setResult(PASS_LOCK_WRONG_CODE);
            Log.i(TAG, "onActivityResult finish called ");
            finish();
        }
    }

    protected void setRequiresPasscodeLock(boolean requiresPasscodeLock) {
        mRequiresPasscodeLock = requiresPasscodeLock;
    }

    protected void showPasscodeLock(PasscodeLockFragment.OnPasscodeListner onPasscodeListner) {
        // When no passcode is enabled, no dialog is created, and the listener still gets
        // onPasscodeNotInstalled.
        if (PasscodeLockFragment.isEnabled()) {
            mLock = new PasscodeLockFragment();
            mLock.setOnPasscodeListner(onPasscodeListner);
            mLock.show(getSupportFragmentManager(), "com.cyroren.withbaby.ui.fragment.PasscodeLockFragment");
        } else {
            /*
             * Raise the event even if the passcode is not installed
             */
            onPasscodeListner.onPasscodeNotInstalled();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch uses CHECK_FOR_PASS_LOCK so that a child's wrong-code result reaches
        // onActivityResult here.
        startActivityForResult(intent, CHECK_FOR_PASS_LOCK);
    }
}
