/*
 * Decides the first screen after launch: with initial configuration done and a stored login and
 * password, it logs in, loads the account's device associations and, when a device is selected,
 * computes the stream URL. Each of these steps is an async task that reports back to
 * doAfterWSExecution. Without those preconditions it opens the welcome screen after a short delay.
 * callbackState is the only link between the steps: each task start is paired with setting the
 * state that names its result, and doAfterWSExecution interprets a result by that state alone.
 * Success ends in the passcode check, which opens the monitor screen or closes this activity.
 */
package com.cyroren.withbaby.ui.activity.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.activity.login.WelcomeActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.fragment.PasscodeLockFragment;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.ComputeRtmpUrlAsyncTask;
import com.cyroren.withbaby.webservice.async.LoginAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

/**
 * Splash screen that logs in with stored credentials and chains web-service calls; callbackState
 * records which call's result doAfterWSExecution is waiting for (0 none, 1 login, 2
 * associations, 3 stream URL).
 */
public class SplashScreenActivity extends BaseFragmentActivity implements CallbackAfterExecutionListener<WSResponseData>
{
    // ==========================================================================
    // Constants
    // ==========================================================================

    private static final String TAG = "SplashActivity";    
    
	// ==========================================================================
	// Members
	// ==========================================================================
    private int                  callbackState = NOT_WAITING;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity; it only posts the delayed welcome-screen launch.
     */
    private Handler              mHandler;

    // ==========================================================================
    // Initialization
    // ==========================================================================

    public SplashScreenActivity()
    {
        super();
        mHandler = new Handler();
    }

	// ==========================================================================
	// LifeCycle
	// ==========================================================================

    @Override
	protected void onCreate(Bundle pSavedInstance)
    {
        super.onCreate(pSavedInstance);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash_screen);
        // Must run before authenticateUser, which reads the stored login and password through this
        // singleton.
        initSingletonsAndServices();
        authenticateUser();
    }

	@Override
    protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including a return from a screen this activity started, because
		// the splash is not finished after launching one.
		disableCustomProgressBar();
	}

    
    // ==========================================================================
    // Process
    // ==========================================================================    
    
	private void initSingletonsAndServices()
	{
		SharedPreferencesSingleton.initContext(getBaseContext());
	}
	
    // ==========================================================================
    // Operations, that this Activity is able to do
    // ==========================================================================

    private void authenticateUser()
    {
        Log.i(TAG, "authenticateUser()");
        // A login is attempted only when initial configuration is done and both values are
        // non-empty; any missing one leads to the delayed welcome screen.
        final String login = SharedPreferencesSingleton.getPropertyAsString("login");
        final String pass = SharedPreferencesSingleton.getPropertyAsString("_password_");
        if (Keys.InitialConfiguration.isInitialConfigDone()
                && !AppUtils.isNullOrEmpty(login)
                && !AppUtils.isNullOrEmpty(pass))
        {
            {
                // The activity itself is the listener, so the login result arrives in
                // doAfterWSExecution, where the state set below routes it to the login case.
                final LoginAsyncTask task = new LoginAsyncTask(this);
                task.execute(login, pass);
                showProgressBar();
                callbackState = WAITING_FOR_LOGIN_WS;
            }
        }
        else
        {
            // The 1500 ms delay keeps the splash visible before the welcome screen opens; the
            // Runnable runs on the handler's thread.
            mHandler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    startWelcomeScreen();
                }
            }, 1500);
        }
    }

    /**
     * Receives every task result. A result that showErrorPopupOnWsResult flags is never routed by
     * state: either a login retry is under way, or the chain stops at the welcome screen.
     * Otherwise the current callbackState picks the step, and each case either starts the next
     * task or ends the chain.
     */
    public void doAfterWSExecution(WSResponseContainer<WSResponseData> result)
    {
        // Default handling of errors
        if (AppUtils.showErrorPopupOnWsResult(this, result, false, false))
        {
            // When a retry is started, its answer must be read as a login result again, whichever
            // step failed.
            if (AppUtils.retryLoginOnWsResult(this, result))
            {
                callbackState = WAITING_FOR_LOGIN_WS;
                showProgressBar();
            }
            else
            {
                markNotWaiting();
                startWelcomeScreen();
            }
            return;
        }

        switch (callbackState)
        {
        case WAITING_FOR_LOGIN_WS:
            // The login task's entity must be a SessionInfo; an empty session id means no usable
            // session, so the user goes to the welcome screen instead of the association call.
            final SessionInfo entity = (SessionInfo) result.getEntity();
            String sessionId = entity.getSessionId();
            if (AppUtils.isNullOrEmpty(sessionId))
            {
                startWelcomeScreen();
            }
            else
            {
                {
                    final BMInfoAssociationsAsyncTask task = new BMInfoAssociationsAsyncTask(this);
                    task.execute();
                    showProgressBar();
                    callbackState = WAITING_FOR_ASSOCIATION_WS;
                }
            }
            return;
        case WAITING_FOR_ASSOCIATION_WS:
            // Zero associations shows the no-device alert. With one or more, the stream URL is
            // computed only if a device is already selected; otherwise the monitor screen opens
            // after the passcode check, without a stream, for the user to select a device.
            final int nrAssociations = Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
            if (nrAssociations >= 1)
            {
                if (Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected())
                {
                    {
                        // Reached only with a selected device; its result lands in the stream-URL
                        // case, which then runs the passcode check.
                        final ComputeRtmpUrlAsyncTask task = new ComputeRtmpUrlAsyncTask(this);
                        task.execute();
                        showProgressBar();
                        callbackState = WAITING_FOR_RTMP_INFO_WS;
                    }
                }
                else
                {
                    // No device is selected, so no stream URL is computed.
                    prepareFoStartingMainApp();
                    // Hides the progress bar and clears the state while the passcode screen is up;
                    // its outcome comes through mPasscodeListner, not through this callback.
                    markNotWaiting();
                }
            }
            else
            {
                // No device associated with this account
                AppUtils.showNoDeviceAssociationsAlert(this, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The main screen opens only after the user dismisses the alert.
                        dialog.dismiss();
                        startMainActivityForNoDeviceCase();
                    }

                });
                // The state is cleared right away, while the alert is still showing.
                markNotWaiting();
            }
            return;

        case WAITING_FOR_RTMP_INFO_WS:
            // The result itself is not read; reaching this state after the error check means the
            // URL step succeeded, so the passcode check starts.
            prepareFoStartingMainApp();
            markNotWaiting();
            break;

        // Successful results that arrive while no step is pending are ignored.
        default:
            break;
        }
    }

	/**
	 * Opens the video screen with a bare intent, the same target as startBabyMonitorScreen.
	 */
	private void startVideoActivity(){
		Intent videoActivityIntent = new Intent(this, BMVideoActivity.class);
		startActivity(videoActivityIntent);
	}

    /**
     * Shows the passcode lock; mPasscodeListner decides between the monitor screen and closing the
     * splash.
     */
    private void prepareFoStartingMainApp()
    {
        showPasscodeLock(mPasscodeListner);
    }

    /**
     * A successful check, or no passcode at all, opens the monitor screen; a failed check finishes
     * this activity; an installation report is ignored.
     */
    private PasscodeLockFragment.OnPasscodeListner mPasscodeListner = new PasscodeLockFragment.OnPasscodeListner()
    {

        @Override
        public void onPasscodeInstalled(boolean isSuccessful)
        {
        }

        @Override
        public void onPasscodeChecked(boolean isSuccessful)
        {
            if (isSuccessful)
            {
                startBabyMonitorScreen();
            }
            else
            {
                // Closes the splash without opening the monitor screen.
                finish();
            }

        }

        @Override
        public void onPasscodeNotInstalled()
        {
            startBabyMonitorScreen();
        }
    };

	

    
    // ====================
    // Welcome Screen
    // ====================   
    private void startWelcomeScreen()
    {
		// Reached on each path that ends without a session: missing credentials, an empty session
		// id, or a failed call that is not retried.
		Intent lIntent = new Intent(this, WelcomeActivity.class);
		startActivity(lIntent);
    }

    // ====================
    // Terms of Use Screen
    // ====================    
    private void startTermsOfUse()
    {
        startActivity(new Intent(this, TermsOfUseActivity.class));
    }
    
    // ====================
    // DeviceDiscovery Screen (BT pairing initial launch)
    // ====================
    private void startDeviceDiscovery()
    {
		Intent lBTDiscoveryScreenIntent = new Intent(this, BTDiscoveryActivity.class);
		// The discovery screen gets a title text from a string resource and the initial-discovery
		// operation mode as extras.
		lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.SETTINGS_SBM));
		lBTDiscoveryScreenIntent.putExtra("operationMode", BaseBTActivity.OPERATION_MODE_INITIAL_DISCOVERY);
		startActivity(lBTDiscoveryScreenIntent);
    }    

    // ====================
    // BabyProfile Screen
    // ====================    
    private void startBabyProfile()
    {
        final Intent i = new Intent(this, BabyProfileActivity.class);
        // Opens the profile screen with the account-creation flag set to true.
        i.putExtra("CREATION_OF_ACCOUNT", true);
        startActivity(i);
    }
    
    // ====================
    // Monitor Screen
    // ====================
    private void startBabyMonitorScreen()
    {
        // Target of both passcode outcomes that continue into the app.
        Intent babyMonitor = new Intent(this, BMVideoActivity.class);
        startActivity(babyMonitor);
    }

    private void startMainActivityForNoDeviceCase()
    {
		Intent mainActivity = new Intent(this, ActionBarActivity.class);
		// The flag is set because this activity has already shown the no-device alert.
		mainActivity.putExtra("NO_DEVICE_MESSAGE_TREATED", true);
		startActivity(mainActivity);
    }

    
    // ====================
    // WS Operations
    // ====================        
    private void markNotWaiting()
    {
        // Called where the chain ends in the passcode check, in the no-device alert, or in a
        // failed call without retry; hides the progress bar shown at each task start and returns
        // the state to idle.
        hideProgressBar();
        callbackState = NOT_WAITING;
    }    
    
}
