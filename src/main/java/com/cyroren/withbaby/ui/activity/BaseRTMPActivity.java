/*
 * Starts and binds the RTMP service for every screen built on it, keeps the monitoring switch in
 * shared preferences (cached in a static field), and once bound works out the RTMP URL and
 * connects. The web-service results for the URL lookup, a login retry and the association refresh
 * all arrive in doAfterWSExecution, which tells them apart only by callbackState, so only one such
 * chain can run at a time. mBaseRTMPState follows the URL lookup and is saved across recreation.
 * Service callbacks become alert dialogs, a reboot prompt, or a jump to the update screen.
 */
package com.cyroren.withbaby.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ToggleButton;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.service.IRtmpCallback;
import com.cyroren.withbaby.service.IRtmpService;
import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.service.RtmpServiceBinder;
import com.cyroren.withbaby.ui.activity.splash.WaitForUpdateActivity;
import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WSLog;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.ComputeRtmpUrlAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.RtmpUrlComponents;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

/**
 * The base activity for all activities that keep alive the communication session with the server provided by the BabyMonitor. Starts and
 * binds to the RtmpService and connects to the RTMP server while monitoring is enabled.
 */
public class BaseRTMPActivity extends BaseFragmentActivity implements IRtmpCallback,Contextable, CallbackAfterExecutionListener<WSResponseData> {

    private int mDialogID = -1;

	private static final String TAG = "BaseRTMPActivity";
	
    /**
     * Static, so every instance shares it; it is a cache of the BM_MONITORING_STATE preference
     * that isMonitoringEnabled refreshes on each call.
     */
    private static boolean mEnableMonitoring = false;
    
    private Dialog mLastDialog;

    /**
     * Read from the NO_DEVICE_MESSAGE_TREATED extra; when true, doAfterWSExecution skips the
     * no-device alert.
     */
    protected boolean noDeviceMesssageShown;
    protected boolean noDeviceToConnectCase;
    /**
     * Static and set only by babyMonitorNeedUpdate here; while true, popupGenericAlert and
     * popupRebootRequiredAlert show nothing.
     */
    public static boolean isUpdating = false;

    /**
     * Null until the binder arrives in onServiceConnected, so each use before binding must check
     * it.
     */
    protected IRtmpService mService;
	
	/**
	 * Set true only after the activity's onServiceConnected returns, and false on disconnect;
	 * onDestroy unbinds only when it is true.
	 */
	protected boolean isServiceBound = false;
	
	/**
	 * Bundle key that carries mBaseRTMPState across recreation. A URL computation still under way
	 * is not carried, since its result reaches only the old instance.
	 */
	private static final String KEY_BASE_RTMP_STATE = "base_rtmp_state";
	private static final int BASE_RTMP_STATE_IDLE=0;
	private static final int BASE_RTMP_STATE_URL_COMPONENTS_START=1;
	private static final int BASE_RTMP_STATE_URL_COMPONENTS_FAIL=2;
	private static final int BASE_RTMP_STATE_URL_COMPONENTS_SUCCESS=3;
	/**
	 * Moves to START in doConnectRTMP, back to IDLE when the URL result is handled, then to
	 * SUCCESS or FAIL in connectToRtmp or on a login failure.
	 */
	private int mBaseRTMPState = BASE_RTMP_STATE_IDLE;
	
	/**
	 * Set true before updateToggleMonitoringState changes the checked state from code; nothing in
	 * this class clears it.
	 */
	protected boolean isFakeClick = false;

	/**
	 * Reads the preference on every call instead of trusting the static cache, so a change saved
	 * by another instance is seen.
	 */
	public	boolean isMonitoringEnabled() {
		mEnableMonitoring =  SharedPreferencesSingleton.getPropertyAsBoolean("BM_MONITORING_STATE");

		return mEnableMonitoring;
	}
	
	public boolean isPushEnabled() {
		mEnableMonitoring = SharedPreferencesSingleton.getPropertyAsBoolean("BM_MONITORING_STATE");
		return mEnableMonitoring;
	}

	/**
	 * The checked state is read as it was before the change: an unchecked button registers and
	 * stores monitoring as on, while a checked one only unregisters and leaves the stored flag as
	 * it was.
	 */
	public synchronized void 		setGCMEnabled(ToggleButton tb) {
		if (! tb.isChecked()) {
			WSLog.i(TAG, "Registering GCM");
	        
            SharedPreferencesSingleton.savePropertyAsBoolean("BM_MONITORING_STATE", true);
            AppUtils.registerCloudService(this);
                	
        } else 	if (tb.isChecked() ) {
			WSLog.i(TAG, "Unregistering GCM");
			AppUtils.unregisterCloudService(this);
		}
	}

	/**
	 * setIntent must come first so assignExtraValues reads the extras of the new intent, not of
	 * the one that first launched the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    setIntent(intent);
	    assignExtraValues();
	    super.onNewIntent(intent);
	}
	

	/**
	 * Sets the monitoring state and stores it in the preferences.
	 * 
	 * @param enabled
	 *            the new enabled state
	 */
	public synchronized void setEnableMonitoring(final boolean enabled) {
		WSLog.i(TAG, "setEnableMonitoring mEnableMonitoring = " + mEnableMonitoring + " enabled = " + enabled);
		mEnableMonitoring = enabled;
		SharedPreferencesSingleton.savePropertyAsBoolean("BM_MONITORING_STATE", enabled);

	}

	@Override
	protected void onCreate(final Bundle savedInstance) {

		super.onCreate(savedInstance);
		init(savedInstance);
	}
	
	/**
	 * The preferences context is set before anything else, since the service connection and
	 * doConnectRTMP read preferences.
	 */
	private void init(final Bundle savedBundle)
	{
		 SharedPreferencesSingleton.initContext(getApplicationContext());

		// Restores the URL lookup state only when it was saved. A fresh start keeps IDLE, and so
		// does a lookup still running, as its result goes to the old instance.
		if (savedBundle != null && savedBundle.containsKey(KEY_BASE_RTMP_STATE)
				&& savedBundle.getInt(KEY_BASE_RTMP_STATE) != BASE_RTMP_STATE_URL_COMPONENTS_START) {
			mBaseRTMPState = savedBundle.getInt(KEY_BASE_RTMP_STATE);
		}
        
        startMainService();
        assignExtraValues();
        
	}
	
	/**
	 * Once noDeviceToConnectCase is true it stays true, even if a later intent lacks the extra and
	 * clears noDeviceMesssageShown.
	 */
	private void assignExtraValues() {
	    noDeviceMesssageShown = getIntent().getBooleanExtra("NO_DEVICE_MESSAGE_TREATED", false);
	    if (noDeviceMesssageShown) {
	        noDeviceToConnectCase = true;
	    }
	}
	
	@Override
	protected void onDestroy() 
	{
	    WSLog.i(TAG, "onDestroy activityCount " + getActivityCount());
		super.onDestroy();

        WSLog.i(TAG, "onDestroy mService = " + mService + " isServiceBound " + isServiceBound);
        
	    // Unbinds whenever the bind completed, a recreation included, so no connection is left
	    // behind. Otherwise the connection reference is dropped instead.
	    if (mService != null && isServiceBound) {
            unbindService(rtmpServiceConnection);
		}
		else {
		    rtmpServiceConnection = null;
		}
		
	}
	
	/**
	 * Points the service's callbacks at this activity on every resume; on the first start mService
	 * is still null and onServiceConnected does this instead.
	 */
	@Override
	protected void onResume()
	{
        super.onResume();
	    WSLog.i(TAG, "onResume() activityCount " + getActivityCount());
	    
	    if(mService != null) {
	    	mService.setCallbackInterface(this);
        }
		
		enableCustomProgressBar();
		
	}

	/**
	 * Only when the activity is not finishing does the service get marked as in the background;
	 * the cast requires the bound service to be an RtmpService.
	 */
	@Override
	protected void onPause() {
        WSLog.i(TAG, "onPause()  activityCount " + getActivityCount());
		if (isFinishing()) {
			WSLog.i(TAG, "isFinishing() !!!");
		}
		else {
			WSLog.i(TAG, "is NOT Finishing() !!!");
            if (mService != null) {
				((RtmpService) mService).setInBackground(true);
			}
		}
		
		super.onPause();

		
	}
	
    @Override
    protected void onStop() {
        WSLog.i(TAG, "onStop() activityCount " + getActivityCount());
        super.onStop();
    }
	
	/**
	 * When getActivityCount() returns 0 on restart, monitoring is switched back on and stored.
	 */
	@Override
	protected void onRestart() {
	    WSLog.i(TAG, "onRestart() activityCount " + getActivityCount());
	    super.onRestart();

        if (getActivityCount() == 0) {
			setEnableMonitoring(true);
		}
		
	}
	
	@Override
	protected void onStart() {
        WSLog.i(TAG, "onStart() activityCount " + getActivityCount());
		
		super.onStart();
		
	}
	
	/**
	 * Bound in startMainService; the activity's onServiceConnected runs before isServiceBound
	 * turns true, so if it throws the flag stays false.
	 */
	protected ServiceConnection 	rtmpServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			WSLog.i(TAG, "onServiceDisconnected()");
			isServiceBound = false;
		}

		@Override
		public void onServiceConnected(final ComponentName name, IBinder service) {
			WSLog.i(TAG, "onServiceConnected()");
		
			BaseRTMPActivity.this.onServiceConnected(name,service);
			isServiceBound = true;
		}
	};
	

	
	/**
	 * Says which result doAfterWSExecution expects next: 1 a login retry, 2 the associations task,
	 * 3 the URL computation, and 0 none, which matches no case.
	 */
	private int callbackState = 0;
	/**
	 * Acts only on an enabled button and disables it while the checked state is set from code.
	 * With monitoring on, the button shows mService.isRtmpConnected(), so the service must already
	 * be bound; with monitoring off it is unchecked.
	 */
	protected void 		updateToggleMonitoringState(ToggleButton tb) {
		WSLog.i(TAG, "updateToggleMonitoringState() enabled " + tb.isEnabled() + " checked " + tb.isChecked() + "isMonitoringEnabled()  " + isMonitoringEnabled());
		if (tb.isEnabled()) {
			tb.setEnabled(false);
			isFakeClick = true;
			if (isMonitoringEnabled()) {
                WSLog.i(TAG, "updateToggleMonitoringState() isRtmpConnected() = " + mService.isRtmpConnected());
                tb.setChecked(mService.isRtmpConnected());
			}
			else
				tb.setChecked(false);
			
			tb.setEnabled(true);
		}
	}
	
	/**
	 * The monitoring flag is settled before doConnectRTMP runs, because that method does nothing
	 * unless monitoring is on. An existing connection forces it on, and so does a missing
	 * preference on first run.
	 */
	protected void onServiceConnected(final ComponentName name, IBinder service) 
	{
		RtmpServiceBinder serviceBinder = (RtmpServiceBinder) service;
		mService =	serviceBinder.getRtmpService();
     
        WSLog.i(TAG, "onServiceConnected() isRtmpCOnnected " + mService.isRtmpConnected() + " isMonitoringEnabled " + isMonitoringEnabled());
        if (mService.isRtmpConnected()) {
			setEnableMonitoring(true);
		}
		
		if (! SharedPreferencesSingleton.hasProperty("BM_MONITORING_STATE")) {
			setEnableMonitoring(true);
			WSLog.i(TAG, "onServiceConnected first time, set BM_MONITORING_STATE true");
		}
		
		doConnectRTMP();
        
		if(mService != null) {
			mService.setCallbackInterface(this);
        }
	}
	
	/**
	 * No null check: the service must already be bound.
	 */
	public void 		doDisconnectRTMP() {
	    mService.disconnectRtmp();
	}

	public void doSetNonStopListening(boolean enabled) {
	    if(mService != null) {
	        mService.setNonStopListeningEnabled(enabled);
        }
    }

	/**
	 * Starts the URL lookup only when monitoring is on, the service is bound but neither
	 * connecting nor connected, no lookup is under way, and a device is selected. With no device
	 * selected it only clears the progress bar. The stored URL components are read for logging
	 * only, so RTMP_URL_INFO must return an object here.
	 */
	public void 		doConnectRTMP()
	{	
		final RtmpUrlComponents rtmpUrl = SharedPreferencesSingleton.Keys.RTMP_URL_INFO.getRtmpUrl();
		final int association_id = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedAssociationId();
		SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
		final String device_name = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceName();
        
		WSLog.i(TAG, "doConnectRTMP()" +
		        " IP " + rtmpUrl.getIpToUse() +
		        " PORT " + rtmpUrl.getPortToUse() +
                " HASH " + rtmpUrl.getHashToUse() +
                " FILE " + rtmpUrl.getFile() +
                " association_id " + association_id +
                " device_name " + device_name); 

		if (mService != null) 
		{
		    WSLog.i(TAG, "service rtmp connected " + mService.isRtmpConnected() + " connecting  " + mService .isRtmpConnecting());
        }
        
        if (isMonitoringEnabled()) 
        {
            if (rtmpNotConnectingOrConnected()) 
			{
                WSLog.i(TAG, "doConnectRTMP() mBaseRTMPState " + mBaseRTMPState + " isDeviceSelected() " +
                        SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected());
				// Guards against starting a second ComputeRtmpUrlAsyncTask while one is already
				// running.
				if( mBaseRTMPState != BASE_RTMP_STATE_URL_COMPONENTS_START) {	    		
					if (SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected())
					{
			    		
			    		WSLog.i(TAG, "Starting ComputeRtmpUrlAsyncTask" +
			    		        ",  ; --- ts: " + System.currentTimeMillis());
			    		
			    		final ComputeRtmpUrlAsyncTask computeTask = new ComputeRtmpUrlAsyncTask(this);
			    		computeTask.execute();
	
                        // Marking START right after the task is launched stops a second call from
                        // starting another lookup, and callbackState 3 sends the result to the
                        // connect branch.
                        onRtmpUrlComponentsStart();
                        showProgressBar();
                        callbackState = 3;
			    	}
			    	else {
                        markNotWaiting();
			    	}
				}
			}		
			else if (mService != null && mService.isRtmpConnected()) 
			{
                if (mService.getCurrentDeviceId() != mService.getSelectedDeviceId()) {
				}
			}
			
		}
		
	}

	
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

	
	/**
	 * Stopping alone may leave the service running while an activity is still bound to it.
	 */
	protected void 		stopMainService() {
		final Intent intent = new Intent(this, RtmpService.class);
		
		stopService(intent);
	}
	
	/**
	 * Starting the service before binding keeps it alive after every binding is gone;
	 * BIND_AUTO_CREATE creates it if it is not running yet.
	 */
	protected void 		startMainService() {
		
    	final Intent intent = new Intent(this, RtmpService.class);
		
		startService(intent);
		
		bindService(intent, rtmpServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * keepRtmpAlive matters only when stopping; starting passes null to the service.
	 */
	protected void 		setPlaybackEnabled(boolean enabled, boolean keepRtmpAlive) {
	    if(enabled){
	        mService.startPlayback(null);
        }
        else {
            mService.stopPlayback(keepRtmpAlive);
        }
    }
	

	
	/**
	 * Only the connection-error state is handled: monitoring is stored as off, so later
	 * doConnectRTMP calls do not reconnect, and an alert is shown using text ids.
	 */
	@Override
	public void connectionStateCallback(int state) 
	{
		switch(state)
		{
		// too many simultaneous connections
		case RESULT_RTMP_CONNECTION_ERROR: 
			setEnableMonitoring(false);
			popupGenericAlert(EventCaseEnum.ERROR_PRESENCE_TITLE.getEventMessageTextId(), EventCaseEnum.SBM_DISCONNECTION.getEventMessageTextId(), true);
			break;
			
		default:
			break;
		}
		
	}

	@Override
	public void commandStateCallback(int command, int state)
	{
	}

	@Override
	public void requestStateCallback(int trid_id, int state)
	{
	}


	/**
	 * Posted to the UI thread because the dialog must be built there. If isStringResource is
	 * false, title and alertName are shown as given. Otherwise both are looked up as text ids, and
	 * any id not found is shown raw behind an "Unknown" prefix, so one known and one unknown id
	 * still produce a dialog.
	 */
	@Override
	public void popupGenericAlert(final String title, final String alertName, final boolean isStringResource) {
		if(!isUpdating){
			runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					String message = null;
					String title_message = null;
					final EventCaseEnum event_message = EventCaseEnum.valueByTextId(alertName);
					final EventCaseEnum event_title = EventCaseEnum.valueByTextId(title);
					
					if (! isStringResource) {
						AppUtils.showAlertDialog(BaseRTMPActivity.this,title, alertName);
					}
					else {
						if ( event_message != null && event_title != null) {
							message = event_message.getEventMessage(BaseRTMPActivity.this);
							title_message = event_title.getEventMessage(BaseRTMPActivity.this);
							WSLog.i(TAG, "popupGenericAlert found message " + message + " for id = " + alertName);
							AppUtils.showAlertDialog(BaseRTMPActivity.this,title_message, message);
								
						}
						else {
							WSLog.i(TAG, "popupGenericAlert could not find message for id  " + alertName );
							AppUtils.showAlertDialog(BaseRTMPActivity.this,
									(event_title == null) ? ("Unknown Title:\"" + title + "\"") : (event_title.getEventMessage(BaseRTMPActivity.this)),
									(event_message == null) ? ("Unknown Message Received:   \"" + alertName + "\"") :  (event_message.getEventMessage(BaseRTMPActivity.this)));
						}
					}
				}
			});
		}

	}

	@Override
	public void screenshotAvailableCallback(final Bitmap b, Bitmap oldB) {
        WSLog.i(TAG, "screenshotAvailableCallback Bitmap " + b + " old B " + oldB);
	}

	/**
	 * Each of the four ids becomes its message text, or "UNKNOWN ID " followed by the id when the
	 * lookup fails. The first listener asks the service to reboot if it is bound, and the second
	 * only dismisses the dialog.
	 */
	@Override
	public void popupRebootRequiredAlert(final String title, final String message, final String later_message, final String ok_message) {
		if(!isUpdating){
			final String decodedTitle, decodedMessage, decodedOkMessage;
			if (EventCaseEnum.valueByTextId(title) != null) decodedTitle = EventCaseEnum.valueByTextId(title).getEventMessage(this); else decodedTitle = "UNKNOWN ID " + title;
			if (EventCaseEnum.valueByTextId(message) != null) decodedMessage = EventCaseEnum.valueByTextId(message).getEventMessage(this); else decodedMessage = "UNKNOWN ID " + message;
			if (EventCaseEnum.valueByTextId(ok_message) != null) decodedOkMessage = EventCaseEnum.valueByTextId(ok_message).getEventMessage(this); else decodedOkMessage = "UNKNOWN ID " + ok_message;
			AppUtils.showRebootDialog(this, decodedTitle, decodedMessage, decodedOkMessage, (EventCaseEnum.valueByTextId(later_message) != null) ? EventCaseEnum.valueByTextId(later_message).getEventMessage(this) : "UNKNOWN ID " + later_message, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if (mService != null) mService.request_Reboot();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * An error result either starts a login retry, after which callbackState 1 routes the next
	 * result to the association refresh, or ends the chain with the lookup marked FAIL. Example:
	 * the URL task fails and the login retry succeeds, so the flow runs 1 → associations (2) → one
	 * or more associations with a device selected → URL task again (3) → connectToRtmp.
	 */
	@Override
	public void doAfterWSExecution(WSResponseContainer<WSResponseData> result) {
		if (AppUtils.showErrorPopupOnWsResult(this,result, R.string.ERROR_TOO_MANY_PRESENCE, R.string.ERROR_PRESENCE_TITLE)) {
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = 1;
				showProgressBar();
			}
			else {
				markNotWaiting();
				onRtmpUrlComponentsFail();
			}
		}
		else {
			switch(callbackState){
			
			//Called after a login retry
			case 1:
				// The login retry succeeded; the associations are refreshed before the URL is
				// computed again, since the selected device may have changed.
				final BMInfoAssociationsAsyncTask associationsAsyncTask = new BMInfoAssociationsAsyncTask(this) ;
				associationsAsyncTask.execute();
				showProgressBar();
				callbackState = 2;
				break;
			//Called after BMInfoAssociationsAsyncTask
			case 2:
				// With one or more associations and a selected device, the URL computation
				// restarts; otherwise the chain stops here with the progress bar hidden.
				int nrAssociations = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
				
				if (nrAssociations >= 1) {
					if(SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected()) {
						
						final ComputeRtmpUrlAsyncTask computeTask = new ComputeRtmpUrlAsyncTask(this);
						computeTask.execute();
						showProgressBar();
						callbackState = 3;
					}
					else{
						markNotWaiting();
					}

				}
				 else {
				    // The no-device dialog is skipped if the launching intent said that message
				    // was already dealt with.
				    if (! noDeviceMesssageShown) {
	                    AppUtils.showAlertDialog(this, getString(R.string.NO_SBM_TITLE), getString(R.string.NO_SBM_MESSAGE));
	                    
				    }
					markNotWaiting();
				}
				break;
			//Called after ComputeRtmpUrlAsyncTask
			case 3:
				// Connects only when monitoring is still on and nothing is connecting or
				// connected, since either may have changed while the task ran. The lookup is over
				// and the progress bar is cleared in every case.
				onRtmpUrlComponentsIdle();
				if (isMonitoringEnabled())  {
					if( rtmpNotConnectingOrConnected()) {
						connectToRtmp(result);
					}
				}
				markNotWaiting();
					break;
			}
		}
	}

	
	/**
	 * Returns false while the service is unbound, so callers never connect without a service.
	 */
	private boolean rtmpNotConnectingOrConnected() {
		return mService != null  && ! mService.isRtmpConnected() && !mService.isRtmpConnecting();
	}

	/**
	 * The returned entity is only checked with isNotSet; the connection itself uses the components
	 * read back from preferences. The state becomes SUCCESS before connectRtmp is called, so it
	 * records that the URL was found, not that the connection worked.
	 */
	private void connectToRtmp(WSResponseContainer<WSResponseData> result) {
		final RtmpUrlComponents RtmpResult = (RtmpUrlComponents)result.getEntity();
		if (RtmpResult.isNotSet()){
			AppUtils.showErrorDialog(BaseRTMPActivity.this, "Error " + RtmpResult.isNotSet());
			onRtmpUrlComponentsFail();
		}
		else{
			final RtmpUrlComponents rtmpUrl = SharedPreferencesSingleton.Keys.RTMP_URL_INFO.getRtmpUrl();
			final int association_id = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedAssociationId();
			final int device_id = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
			final String device_name = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceName();
			
			WSLog.i(TAG, "connectToRtmp() IP " + rtmpUrl.getIpToUse() +
			    " PORT " + rtmpUrl.getPortToUse()
				+ " HASH " + rtmpUrl.getHashToUse() +
				" FILE " + rtmpUrl.getFile() +
				" association_id " + association_id +
				" device_name " + device_name + " ; --- ts: " + System.currentTimeMillis());
			onRtmpUrlComponentsSuccess();
			mService.connectRtmp(rtmpUrl.getIpToUse(), 
					rtmpUrl.getPortToUse(), 
					rtmpUrl.getHashToUse(), 
					rtmpUrl.getFile(),8, 
					association_id,
					device_name,
					device_id);
		}
	}
	
	/**
	 * Sets the RTMP URL components state back to idle.
	 */
	public void 	onRtmpUrlComponentsIdle() {
		WSLog.i(TAG,"onRtmpUrlComponentsIdle()");
		mBaseRTMPState = BASE_RTMP_STATE_IDLE;
	}

	/**
	 * Like the other three state setters, this is public and is replayed by refreshBaseRtmpState,
	 * so an override sees the current state again.
	 */
	public void 	onRtmpUrlComponentsFail() {
		WSLog.i(TAG,"onRtmpUrlComponentsFail()");
		mBaseRTMPState = BASE_RTMP_STATE_URL_COMPONENTS_FAIL;
		
	}

	public void 	onRtmpUrlComponentsSuccess()	{
		WSLog.i(TAG,"onRtmpUrlComponentsSuccess()");
		mBaseRTMPState = BASE_RTMP_STATE_URL_COMPONENTS_SUCCESS;
	}

	
	public void 	onRtmpUrlComponentsStart() {
		WSLog.i(TAG,"onRtmpUrlComponentsStart()");
		mBaseRTMPState = BASE_RTMP_STATE_URL_COMPONENTS_START;
		
	}
	
	/**
	 * The state is always saved, but init discards a saved START, since the lookup result would
	 * reach only the old instance.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putInt(KEY_BASE_RTMP_STATE, mBaseRTMPState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Sends the current state back through its own setter without changing it.
	 */
	protected void refreshBaseRtmpState() {
		WSLog.i(TAG,"refreshBaseRtmpState");
		onUpdateBaseRtmpState(mBaseRTMPState);
	}

	/**
	 * Only the four state constants are valid; any other value throws, which shows the field was
	 * corrupted.
	 */
	private void onUpdateBaseRtmpState(final int state) {
		switch(state) {
			case BASE_RTMP_STATE_IDLE:
				onRtmpUrlComponentsIdle();
				break;
			
			case BASE_RTMP_STATE_URL_COMPONENTS_START:
				onRtmpUrlComponentsStart();
				break;
			
			case BASE_RTMP_STATE_URL_COMPONENTS_FAIL:
				onRtmpUrlComponentsFail();
				break;
			
			case BASE_RTMP_STATE_URL_COMPONENTS_SUCCESS:
				onRtmpUrlComponentsSuccess();
				break;
				
			default:
				throw new RuntimeException("onUpdateBaseRtmpState STATE UNKNOWN " + state);
		}
	}
	
	/**
	 * Resetting callbackState to 0 makes any late web-service result match no case in
	 * doAfterWSExecution.
	 */
	private void markNotWaiting() {
		hideProgressBar();
        callbackState = 0;
	}

	/**
	 * isUpdating is set before the update screen starts, so alerts and further redirects stop at
	 * once; finish removes this screen from the back stack.
	 */
	@Override
	public void babyMonitorNeedUpdate(){
		if(getClass() != WaitForUpdateActivity.class && !isUpdating){ //do not restart the update screen from itself
			isUpdating = true;
			Intent intent = new Intent();
			intent.setClass(BaseRTMPActivity.this, WaitForUpdateActivity.class);
			startActivity(intent);
			finish();
		}
		
	}

}
