/*
 * Runs the live baby-monitor video screen. It shows the RTSP video view, a control panel (light,
 * lullaby, push-to-talk, screenshot) and a statistics chart, and keeps them in step with an RTMP
 * service. Once the service binds in onServiceConnected, its connectionStateCallback,
 * requestStateCallback and screenshotAvailableCallback calls update the video toggle, the loading
 * and pending views, the sensor readings and the preview image, mostly from values cached in the
 * RtmpWrapper singleton. The action bar toggles and the control listeners are set up in each
 * onResume, so connectionStateCallback ignores states that arrive while the toggles are still
 * null. Push-to-talk uses either an ADTS pipe recorder or an MPEG-4 file recorder, chosen by
 * device. The panel choice and the chart histories are carried across recreation in the
 * saved-instance Bundle.
 */
package com.cyroren.withbaby.ui.activity.video;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.common.DeviceSettings;
import com.cyroren.withbaby.common.enums.TimerStateEnum;
import com.cyroren.withbaby.pushtotalk.AACStream;
import com.cyroren.withbaby.pushtotalk.NamedPipeMediaRecorder;
import com.cyroren.withbaby.pushtotalk.PushToTalkRecorder;
import com.cyroren.withbaby.pushtotalk.PushToTalkWrapper;
import com.cyroren.withbaby.rtmp.RtmpCyrorenTrid;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.service.RtmpService;
import com.cyroren.withbaby.service.RtmpServiceBinder;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.animation.DropDownAnimation;
import com.cyroren.withbaby.ui.common.component.ControlPanelButton;
import com.cyroren.withbaby.ui.common.component.LongPressControlView;
import com.cyroren.withbaby.ui.common.component.MultistateControlView;
import com.cyroren.withbaby.ui.common.component.StatisticChartView;
import com.cyroren.withbaby.ui.common.component.TimerView;
import com.cyroren.withbaby.ui.common.component.VolumeLevelIndicator;
import com.cyroren.withbaby.ui.video.RtspVideoView;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Handles four event sources itself: clicks on the video surface and the screenshot button, light
 * and lullaby state changes, talk press and release, and check changes of the statistics toggle.
 */
public class BMVideoActivity extends BaseRTMPActivity implements View.OnClickListener, MultistateControlView.OnStateChangedListener, LongPressControlView.OnTalkStateChangedListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "BMVideoActivity";
    /**
     * Message codes for mToggleButtonHandler: a message whose what equals TOGGLE_VIDEO_BUTTON_ON
     * turns video on, and any other value, TOGGLE_VIDEO_BUTTON_OFF included, turns it off.
     */
    private static final int TOGGLE_VIDEO_BUTTON_ON = 0x00000100;
    private static final int TOGGLE_VIDEO_BUTTON_OFF = 0x00000200;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    final static String VIDEO_ENABLED_TAG = "video_enabled";
    final static String STATISTIC_VISIBLE_TAG = "statistic_visible";
    final static String STATISTIC_AUDIO_TAG = "audio_statistic_array";
    final static String STATISTIC_MOTION_TAG = "motion_statistic_array";


    /**
     * Talk-indicator icons, in indicator order; setUpControls copies them into a new ArrayList
     * before passing them to the voice control.
     */
    private final static List<Integer> LABEL_TALK_RES_IDS_LIST = Arrays.asList(R.drawable.label_talk0, R.drawable.label_talk1, R.drawable.label_talk2, R.drawable.label_talk3, R.drawable.label_talk4);
    public static final int STRING_ID_CONNECTING_BM = R.string.CONNECTING;
    public static final int STRING_ID_FETCHING_BM_INFO = R.string.GET_PRESENCE;
    private RtspVideoView mRtspView;
    private boolean mFullscreenMode = false;
    private ToggleButton mToggleVideo;
    /**
     * True when the statistics chart fills the panel instead of the controls; switchPanels, the
     * full-screen animations and setControlPanelVisible all read it.
     */
    private boolean mStatisticViewVisible = false;
    private View mScreenShotButton;
    /**
     * Set by a screenshot-button click and cleared by the next screenshotAvailableCallback, which
     * then writes that bitmap to a file; while it is set, further clicks send no new request.
     */
    private boolean mSaveScreenshotToFile = false;
    private Handler mSetUpControlsHandler = new Handler();
    /**
     * Posted one second after each onResume to load the light and lullaby state and re-enable the
     * panel; invalidateTimers removes it if the activity pauses first.
     */
    private ControlSetUpTimer mControlSetUpRunable = new ControlSetUpTimer();


    private ToggleButton mToggleStatistics;
    /**
     * Created on the first ADTS talk press and reused by every later press in this activity
     * instance.
     */
    private NamedPipeMediaRecorder mAACStream;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back never reaches the superclass; it leaves through handleBackAndMenuPress, which
        // replaces this screen with ActionBarActivity.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackAndMenuPress();
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Posted with a delay from onResume: it loads the first light and lullaby values from
     * RtmpWrapper, then enables each child of the control panel that disableControlPanel turned
     * off.
     */
    protected class ControlSetUpTimer implements Runnable {

        public ControlSetUpTimer() {
        }

        @Override
        public void run() {
            setLightControlInitialParams();
            setLullabyControlInitialParams();
            enableControlPanel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_bm_video);

        // The same view is found again as a ViewGroup to take click listening, so a tap on the
        // video reaches onClick with R.id.BMVideoScreen.
        mRtspView = (RtspVideoView) findViewById(R.id.BMVideoScreen);

        ViewGroup lBMVideoLayout = (ViewGroup) findViewById(R.id.BMVideoScreen);
        lBMVideoLayout.setOnClickListener(this);


        // The panel, the noise meter and the ear icon start hidden; the panel appears through
        // setMonitoringUIEnabled once monitoring runs.
        setControlPanelVisible(false);
        VolumeLevelIndicator lCurrentNoiseLevel = (VolumeLevelIndicator) findViewById(R.id.VolumeLevelIndicator);
        lCurrentNoiseLevel.setVisibility(View.GONE);
        View earIcon = findViewById(R.id.EarIcon);
        earIcon.setVisibility(View.GONE);

        // The refresh loop is skipped only on API 14 or lower when DeviceSettings reports no video
        // leap. For example, API 19 always runs it, and API 10 runs it only on a device with video
        // leap. When it runs, mUpdate reposts itself every 100 ms until onDestroy calls
        // setUpdateRunning(false).
        if (Build.VERSION.SDK_INT <= 14 && !DeviceSettings.deviceHasVideoLeap())
        {
            WSLog.d(TAG, "onCreate() Video Leap workaround DISABLED ");
        } else {
            WSLog.d(TAG, "onCreate() Video Leap workaround ENABLED ");
            setUpdateRunning(true);
            updateView.post(mUpdate);
        }

        // This class writes VIDEO_ENABLED_TAG on every save, true or false alike, so the key's
        // presence only means the state was saved here. The cached sensor coordinates and
        // screenshots are then shown as a preview.
        if (savedInstance != null) {
            if(savedInstance.containsKey(VIDEO_ENABLED_TAG)){
                mRtspView.onNewSensorCoords(RtmpWrapper.getInstance().c_izone);
                mRtspView.onImageReceived(RtmpWrapper.getInstance().getNewScreenShot(), RtmpWrapper.getInstance().getLastScreenShot());
                mRtspView.setPreviewImage(true);
                // restore which panel (statistics or controls) was shown
                if (savedInstance.containsKey(STATISTIC_VISIBLE_TAG)) {
                    mStatisticViewVisible = savedInstance.getBoolean(STATISTIC_VISIBLE_TAG);
                    switchPanels(mStatisticViewVisible);
                }
            }
            // The chart histories saved in the Bundle are restored through the setters, which
            // reverse their order before charting.
            if(savedInstance.containsKey(STATISTIC_AUDIO_TAG)){
                setNoiseStatisticEvents(savedInstance.getFloatArray(STATISTIC_AUDIO_TAG));
            }
            if(savedInstance.containsKey(STATISTIC_MOTION_TAG)){
                setMotionStatisticEvents(savedInstance.getFloatArray(STATISTIC_MOTION_TAG));
            }
        }
        // The screen starts with the connecting label; onRtmpUrlComponentsStart swaps in the
        // fetching label while URL components load.
        setLoadingLabel(getResources().getString(STRING_ID_CONNECTING_BM));
    }

    /**
     * Locks mUpdate, the same monitor that mUpdate.run holds, so a loop pass sees the new flag
     * before it decides whether to repost.
     */
    public void setUpdateRunning(boolean enabled){
        synchronized (mUpdate) {
            isUpdateRunning = enabled;
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        WSLog.i(TAG, "onServiceConnected()");
        // The activity registers itself as the callback interface before the superclass handles
        // the connection, so callbacks raised during that handling can reach it.
        mService = ((RtmpServiceBinder) service).getRtmpService();
        if(mService != null) {
            mService.setCallbackInterface(this);
        }
        super.onServiceConnected(className, service);
        RtmpServiceBinder binder = (RtmpServiceBinder) service;
        mService = binder.getRtmpService();
        // The view gets the bound service, and its clicks are routed back to this activity's
        // onClick.
        mRtspView.setRtmpService((RtmpService) mService);
        mRtspView.setOnClickListenerInterface(this);
        refreshBaseRtmpState();
        // Asks for a fresh screenshot only when already connected; the reply arrives in
        // screenshotAvailableCallback and, with no save pending, only updates the preview.
        if (mService.isRtmpConnected()) {
            mService.request_Screenshot();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }


        // the action bar is rebuilt, so keep the statistics toggle state across it
        boolean statisticsChecked = mToggleStatistics.isChecked();
        boolean statisticsEnabled = mToggleStatistics.isEnabled();

        // setUpVideoActionBar inflates new toggle buttons and replaces mToggleVideo and
        // mToggleStatistics, so the statistics toggle state read above is copied onto the new
        // button afterwards.
        setUpVideoActionBar();
        updateToggleMonitoringState(mToggleVideo);

        // The video view is re-laid out and passed the new configuration.
        mRtspView.refreshDrawableState();
        mRtspView.requestLayout();
        mRtspView.handleOnConfigurationChanged(newConfig);

        mToggleStatistics.setChecked(statisticsChecked);
        mToggleStatistics.setEnabled(statisticsEnabled);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Entering full screen hides the action bar, shrinks PanelView to the small height and hides
     * the visible panel as the animation starts. Leaving full screen shows the bar, grows
     * PanelView to the big height and shows the chosen panel only when the animation ends.
     */
    private void toggleFullScreenMode() {
        mFullscreenMode = !mFullscreenMode;
        if (mFullscreenMode) {
            // hideActionBar also moves the progress bar to offset 0, and showActionBar moves it
            // down by the bar's height.
            hideActionBar();
            final View lView = findViewById(R.id.PanelView);
            DropDownAnimation lDropDownAnimation = new DropDownAnimation(lView, getResources().getDimensionPixelSize(R.dimen.control_panel_view_small_height), true);
            lDropDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mStatisticViewVisible)
                        hideStatisticView();
                    else
                        hideControlView();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            lView.startAnimation(lDropDownAnimation);
        } else {
            showActionBar();
            final View lView = findViewById(R.id.PanelView);
            DropDownAnimation lDropDownAnimation = new DropDownAnimation(lView, getResources().getDimensionPixelSize(R.dimen.control_panel_view_big_height), false);
            lDropDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mStatisticViewVisible)
                        showStatisticView();
                    else
                        showControlView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            lView.startAnimation(lDropDownAnimation);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BMVideoScreen: {
                // A tap on the video toggles full screen only while the video toggle is checked;
                // with video off the tap does nothing.
                if (mToggleVideo.isChecked()) {
                    toggleFullScreenMode();
                }
                break;
            }
            case R.id.ShotControl: {
                // The button is kept so screenshotAvailableCallback can re-enable it. Disabling it
                // together with setting the flag keeps at most one save request outstanding.
                mScreenShotButton = view;
                if (!mSaveScreenshotToFile) {
                    mSaveScreenshotToFile = true;
                    mScreenShotButton.setEnabled(false);
                    mService.request_Screenshot();
                }
                break;
            }
        }
    }

    @Override
    public void onStateChangedListener(View view, int state) {
        // state is a TimerStateEnum id. For example, an enum value with the LED enabled and 600
        // seconds sends set_LedEnabled(true, 600) for the light control, and the same pair goes to
        // playCurrentLullaby for the lullaby control. Nothing is sent while disconnected or when
        // valueById returns null.
        boolean isRtmpConnected = isRtmpConnected();
        TimerStateEnum lTimerState = TimerStateEnum.valueById(state);
        if (isRtmpConnected && lTimerState != null) {
            final boolean isLedOn = lTimerState.isLedEnabled();
            final int offsetInSeconds = lTimerState.getTimeInSeconds();
            if (view.getId() == R.id.LightControl) {
                mService.set_LedEnabled(isLedOn, offsetInSeconds);
            } else if (view.getId() == R.id.LullabyControl) {
                mService.playCurrentLullaby(isLedOn, offsetInSeconds);
            }
        }
    }

    private boolean isRtmpConnected() {
        // False when the service is not bound yet.
        return mService != null && mService.isRtmpConnected();
    }

    /**
     * MPEG-4 recorder used where isADTSEnabled is false; a new one replaces it on each talk press.
     */
    private PushToTalkRecorder recorder = null;

    private void startMPEG4Recorder() {
        WSLog.d(TAG, "startMPEG4Recorder()");

        // A recorder left from an earlier press is stopped before the new one is made; an
        // IOException there is only printed.
        if (recorder != null) {
          try {
            recorder.stopRecording();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Start failures are only printed, and startRecording still opens a push-to-talk session
        // afterwards.
        recorder = new PushToTalkRecorder("cyroren", MediaRecorder.OutputFormat.MPEG_4, BMConstants.PushToTalkConstants.AUTODELETE_AUDIO_FILES);
        try {
          recorder.startRecording();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    private void startADTSRecorder() {
        WSLog.d(TAG, "startADTSRecorder()");

        AACStream.setAACSupported(true);

        // The pipe is created and initialised once; later presses only prepare and start it again.
        if (mAACStream == null)
        {
            mAACStream = new NamedPipeMediaRecorder();
            mAACStream.initPipe(this);
        }

        if (mAACStream != null)
        {
            try
            {
                // A failed prepare is logged, and start is still called on the pipe.
                mAACStream.prepare();
            }
            catch (IllegalStateException e) {WSLog.e(TAG, e.getMessage());} catch (IOException e) {WSLog.e(TAG, e.getMessage());}

            WSLog.d(TAG, "recording thread started!");
            mAACStream.start();
        }
    }

    private void  stopMPEG4Recorder()
    {
        WSLog.d(TAG, "stopMPEG4Recorder()");

        try
        {
            if (recorder != null) {
                recorder.stopRecording();
            }
        }
        catch (IOException ioe)
        {
            WSLog.e(TAG, "stopRecordingDelayed " + ioe.getMessage());
        }
    }

    private void stopADTSRecorder()
    {
        WSLog.d(TAG, "stopADTSRecorder()");
        // Stops the pipe but keeps the object, so the next talk press prepares the same instance
        // again.
        mAACStream.stop();
    }

    // Update objects data and graphics
    Handler updateView = new Handler();
    /**
     * Guarded by the mUpdate monitor and written through setUpdateRunning.
     */
    private boolean isUpdateRunning = false;
    /**
     * Inside run, this is the Runnable itself, the monitor setUpdateRunning also locks. Each pass
     * reposts itself 100 ms later while the flag is set, so clearing the flag ends the loop at the
     * next pass.
     */
    private Runnable mUpdate = new Runnable() {
        public void run() {
            synchronized (this) {
                if (isUpdateRunning) {

                    mRtspView.refreshDrawableState();
                    mRtspView.requestLayout();

                    updateView.postDelayed(this, 100);
                }
            }
        }
    };



    // ADTS streaming is used from API 14 on, except on Motorola devices running exactly API 14
    private boolean isADTSEnabled()
    {
        // Examples: API 15 on any device gives true, API 14 on a Motorola device gives false, API
        // 14 elsewhere gives true, and API 13 gives false.
        return Build.VERSION.SDK_INT >= 14 && (Build.VERSION.SDK_INT != 14 || !DeviceSettings.isMotorolaDevice());
    }

    /**
     * Picks the recorder by isADTSEnabled, then opens the push-to-talk session; it returns true in
     * every case.
     */
    private boolean startRecording()
    {
        WSLog.d(TAG, "startRecording()");
        if(isADTSEnabled())
        {
            startADTSRecorder();
        }
        else
        {
            startMPEG4Recorder();
        }

        WSLog.d(TAG, "startRecording() start a P2T session");
        PushToTalkWrapper.startPushToTalkSession();
        return true;

    }

    /**
     * Uses the same isADTSEnabled test as startRecording, so it stops the same kind of recorder
     * that was started, then closes the session; it returns false in every case.
     */
    private boolean stopRecording() {

        if (isADTSEnabled())
        {
            stopADTSRecorder();
        }
        else
        {
            stopMPEG4Recorder();
        }
        PushToTalkWrapper.stopPushToTalkSession();
        return false;
    }

    @Override
    public void onTalkStateChangedListener(int state) {
        // A press maps to startRecording and a release to stopRecording; other state values are
        // ignored.
        switch (state) {
            case LongPressControlView.TALK_STATE_ON: {

                WSLog.d("info", "talk on");
                startRecording();
                break;
            }
            case LongPressControlView.TALK_STATE_OFF: {
                WSLog.d("info", "talk off");
                stopRecording();
                break;
            }
        }
    }

    /**
     * Inflates a new custom action bar on each call, so both toggle fields and their listeners are
     * reassigned here. The statistics toggle is checked when the controls panel shows, the inverse
     * of mStatisticViewVisible.
     */
    private void setUpVideoActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ViewGroup lVideoActionBar = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_video_mode, null);
        ToggleButton lMenuItemStatistic = (ToggleButton) lVideoActionBar.findViewById(R.id.MenuItemStatistic);
        lMenuItemStatistic.setChecked(!mStatisticViewVisible);
        lMenuItemStatistic.setOnCheckedChangeListener(this);
        final ToggleButton lToggleOnOff = (ToggleButton) lVideoActionBar.findViewById(R.id.EnableMonitoringButton);
        mToggleVideo = lToggleOnOff;
        mToggleStatistics = lMenuItemStatistic;
        // Clicks also pass the button to setGCMEnabled, separately from the check-change listener
        // below.
        lToggleOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGCMEnabled(lToggleOnOff);
            }
        });

        lToggleOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WSLog.i(TAG, "ON/OFF onCheckedChanged " + isChecked + " isEnabled " + buttonView.isEnabled());
                // The tap's new check state is undone at once and passed on only as a request. The
                // setChecked call re-enters this listener, but the button is already disabled, so
                // that pass does nothing. The button stays disabled until handleToggleRequest or a
                // connection callback enables it again.
                if (buttonView.isEnabled()) {
                    buttonView.setEnabled(false);
                    buttonView.setChecked(!isChecked);
                    handleToggleVideo(isChecked);
                }

            }
        });
        Button viewMenu = (Button) lVideoActionBar.findViewById(R.id.viewMenu);

        // The in-bar menu button leaves the screen the same way as Back.
        viewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAndMenuPress();
            }
        });

        getSupportActionBar().setCustomView(lVideoActionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void handleBackAndMenuPress() {
        // Finishes this activity and opens ActionBarActivity in its place.
        Intent babyMonitor = new Intent(BMVideoActivity.this, ActionBarActivity.class);
        finish();
        startActivity(babyMonitor);

    }



    /**
     * On request: if connected, the video view starts; if idle, the toggle is disabled and a
     * connection starts; while connecting, nothing happens. Off request: if connected, the view
     * stops; if idle, the toggle is re-enabled; while connecting, nothing happens.
     */
    private void handleToggleRequest(boolean isChecked) {
        WSLog.i(TAG, "handleToggleRequest " + isChecked + " isRtmpConnected() " + mService.isRtmpConnected() + " isRtmpConnecting() " + mService.isRtmpConnecting());
        if (isChecked) {
            if (mService.isRtmpConnected()) {
                mRtspView.setViewEnabled(true, true);
            } else if (!mService.isRtmpConnecting()) {
                mToggleVideo.setEnabled(false);
                doConnectRTMP();
            }
        } else {
            if (mService.isRtmpConnected()) {
                mRtspView.setViewEnabled(false, false);
            } else if (!mService.isRtmpConnecting()){
                mToggleVideo.setEnabled(true);
            }
        }
    }



    private void showActionBar() {
        getSupportActionBar().show();
        // The progress bar is placed below the action bar, at its current height.
        mRtspView.layoutProgressBarView(getSupportActionBar().getHeight());
    }

    private void hideActionBar() {
        getSupportActionBar().hide();
        mRtspView.layoutProgressBarView(0);
    }

    /**
     * Called from each onResume. It wires the panel listeners and loads the chart histories and
     * the current noise, temperature and humidity from RtmpWrapper's cache.
     */
    private void setUpControls() {
        LongPressControlView lVoiceControl = (LongPressControlView) findViewById(R.id.VoiceControl);
        lVoiceControl.setIndicatorButtonBackground(R.drawable.talk_control);
        lVoiceControl.setOnTalkStateChangedListener(this);
        ArrayList<Integer> lStateResources = new ArrayList<Integer>();
        // Arrays.asList gives a fixed-size list, so its items are copied into the ArrayList the
        // voice control takes.
        lStateResources.addAll(LABEL_TALK_RES_IDS_LIST);
        lVoiceControl.addStateIndicatorIconResources(lStateResources);

        MultistateControlView lLightControl = (MultistateControlView) findViewById(R.id.LightControl);
        MultistateControlView lLullabyControl = (MultistateControlView) findViewById(R.id.LullabyControl);

        lLightControl.setOnStateChangedListener(this);
        lLullabyControl.setOnStateChangedListener(this);
        lLightControl.addStates(TimerStateEnum.LIGHT_STATES_ARRAY);
        lLullabyControl.addStates(TimerStateEnum.LULLABY_STATES_ARRAY);

        ControlPanelButton lShotControl = (ControlPanelButton) findViewById(R.id.ShotControl);
        lShotControl.setOnControlClickListener(this);
        lShotControl.setBackgroundImageResource(R.drawable.shot_control);

        setNoiseStatisticEvents(RtmpWrapper.getInstance().c_audioLevelHistory);
        setMotionStatisticEvents(RtmpWrapper.getInstance().c_motionLevelHistory);


        setCurrentNoiseLevel(RtmpWrapper.getInstance().c_noise_mean);

        setCurrentTemperature(RtmpWrapper.getInstance().c_temp);

        setCurrentHumidity(RtmpWrapper.getInstance().c_hygro);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity and still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The toggle is inverted: checked shows the controls and unchecked shows the statistics.
        mStatisticViewVisible = !isChecked;
        switchPanels(mStatisticViewVisible);
    }

    /**
     * Swaps the two panels with INVISIBLE rather than GONE, so the hidden one keeps its layout
     * space.
     */
    private void switchPanels(boolean statisticViewVisible) {
        WSLog.i(TAG, "switchPanels() " + statisticViewVisible);
        final View lControlPanel = findViewById(R.id.ControlPanel);
        ViewGroup lStatisticLayout = (ViewGroup) findViewById(R.id.StatisticChartLayout);
        if (statisticViewVisible) {
            lControlPanel.setVisibility(View.INVISIBLE);
            lStatisticLayout.setVisibility(View.VISIBLE);
        } else {
            lControlPanel.setVisibility(View.VISIBLE);
            lStatisticLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void hideStatisticView() {
        WSLog.i(TAG, "hideStatisticView()");
        ViewGroup lStatisticLayout = (ViewGroup) findViewById(R.id.StatisticChartLayout);
        lStatisticLayout.setVisibility(View.INVISIBLE);
    }

    private void showStatisticView() {
        WSLog.i(TAG, "showStatisticView()");
        ViewGroup lStatisticLayout = (ViewGroup) findViewById(R.id.StatisticChartLayout);
        lStatisticLayout.setVisibility(View.VISIBLE);
    }

    private void hideControlView() {
        WSLog.i(TAG, "hideControlView()");
        findViewById(R.id.ControlPanel).setVisibility(View.INVISIBLE);
    }

    private void showControlView() {
        WSLog.i(TAG, "showControlView()");
        findViewById(R.id.ControlPanel).setVisibility(View.VISIBLE);
    }

    /**
     * Showing makes only the selected panel visible and leaves the other as it was. Hiding clears
     * any running drop-down animation on PanelView before collapsing it.
     */
    private void setControlPanelVisible(boolean visibility) {
        if (visibility) {
            WSLog.i(TAG, "showControlPanel()");
            ViewGroup lControlPanelParent = (ViewGroup) findViewById(R.id.ControlPanelParent);
            lControlPanelParent.setVisibility(View.VISIBLE);
            View lControlPanel = findViewById(R.id.ControlPanel);
            ViewGroup lPanelView = (ViewGroup) findViewById(R.id.PanelView);
            ViewGroup lStatisticLayout = (ViewGroup) findViewById(R.id.StatisticChartLayout);
            lPanelView.setVisibility(View.VISIBLE);
            if (mStatisticViewVisible) {
                lStatisticLayout.setVisibility(View.VISIBLE);
            } else {
                lControlPanel.setVisibility(View.VISIBLE);
            }
        } else {
            WSLog.i(TAG, "hideControlPanel()");
            ViewGroup lControlPanelParent = (ViewGroup) findViewById(R.id.ControlPanelParent);
            lControlPanelParent.setVisibility(View.INVISIBLE);
            View lControlPanel = findViewById(R.id.ControlPanel);
            ViewGroup lPanelView = (ViewGroup) findViewById(R.id.PanelView);
            lPanelView.clearAnimation();
            ViewGroup lStatisticLayout = (ViewGroup) findViewById(R.id.StatisticChartLayout);
            lControlPanel.setVisibility(View.GONE);
            lStatisticLayout.setVisibility(View.INVISIBLE);
            lPanelView.setVisibility(View.GONE);
        }
    }

    /**
     * The statistics toggle is disabled while the pending view shows. Showing it also leaves full
     * screen, so the pending view is not left under a hidden action bar.
     */
    private void showPendingView(boolean show) {
        WSLog.i(TAG, "showPendingView() " + show);
        View lPendingView = findViewById(R.id.PendingView);
        mToggleStatistics.setEnabled(!show);
        if (show) {
            lPendingView.setVisibility(View.VISIBLE);
        } else {
            lPendingView.setVisibility(View.GONE);
        }

        if (show && mFullscreenMode)
            toggleFullScreenMode();
    }

    /**
     * Monitoring on hides the pending view and shows the panel; monitoring off does the reverse.
     */
    private void setMonitoringUIEnabled(boolean monitoringEnabled) {
        WSLog.i(TAG, "setMonitoringUIEnabled " + monitoringEnabled);
        showPendingView(!monitoringEnabled);
        setControlPanelVisible(monitoringEnabled);
    }

    /**
     * The unit comes from the TEMPERATURE_RANGE_MEASURE preference: 1 shows the input value in
     * Celsius, and 2 converts it with AppUtils.celsiusToFahrenheit. Any other setting matches no
     * case, so the defaults above stay.
     */
    public void setCurrentTemperature(float currentTemperature) {
        String lTemperatureUnit = null;
        float lCurentTemp = 0;

        int tempMeasureUnit = SharedPreferencesSingleton.getPropertyAsInt("TEMPERATURE_RANGE_MEASURE");
        switch (tempMeasureUnit) {
            case 1: {
                lTemperatureUnit = getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_CELSIUS);
                lCurentTemp = currentTemperature;
                break;
            }
            case 2: {
                lTemperatureUnit = getString(R.string.ALERT_TEMPERATURE_RANGE_MEASURE_FAHRENHEIT);
                lCurentTemp = AppUtils.celsiusToFahrenheit(currentTemperature);
                break;
            }
        }
        // The value is rounded to one decimal, for example 21.46 gives "21.5", followed by the
        // unit text.
        String temperatureFormat = String.format("%.1f", lCurentTemp);
        TextView lCurrentTemperature = (TextView) findViewById(R.id.CurrentTemperatureText);
        lCurrentTemperature.setText(" " + temperatureFormat + lTemperatureUnit);
    }

    public void setLightControlInitialParams() {
        MultistateControlView lLightControl = (MultistateControlView) findViewById(R.id.LightControl);
        // Passes RtmpWrapper's cached light state, timer and remaining-time values to the control
        // unchanged; the lullaby setter below does the same with the lullaby values.
        lLightControl.setInitialControlAttributes(RtmpWrapper.getInstance().c_veilleuse, RtmpWrapper.getInstance().c_veilleuse_timer, RtmpWrapper.getInstance().c_veilleuse_timerRemaining_base, RtmpWrapper.getInstance().c_veilleuse_timerRemaining);
    }

    public void setLullabyControlInitialParams() {
        MultistateControlView lLullabyControl = (MultistateControlView) findViewById(R.id.LullabyControl);
        lLullabyControl.setInitialControlAttributes(RtmpWrapper.getInstance().c_berceuse, RtmpWrapper.getInstance().c_berceuse_timer, RtmpWrapper.getInstance().c_berceuse_timerRemaining_base, RtmpWrapper.getInstance().c_berceuse_timerRemaining);
    }

    public void setCurrentHumidity(float currentHumidity) {
        TextView lCurrentHumidity = (TextView) findViewById(R.id.CurrentHumidityText);
        String lHumidityUnit = getString(R.string.ALERT_HUMIDITY_RANGE_MEASURE_UNIT);
        // Humidity is rounded to a whole number, for example 54.6 gives " 55" plus the unit.
        lCurrentHumidity.setText(" " + Math.round(currentHumidity) + lHumidityUnit);
    }


    public void setCurrentNoiseLevel(float currentNoiseLevel) {
        VolumeLevelIndicator lCurrentNoiseLevel = (VolumeLevelIndicator) findViewById(R.id.VolumeLevelIndicator);
        lCurrentNoiseLevel.setVolumeLevel(currentNoiseLevel);
    }

    /**
     * Reverses the array before charting: for example, [a, b, c] becomes [c, b, a]. The array must
     * not be null, because its length is read. A WrongParamsException from the chart is only
     * printed.
     */
    public void setNoiseStatisticEvents(float[] noiseEventsArray) {
        ArrayList<Float> lNoiseEventsArrayList = new ArrayList<Float>();
        for (int i = noiseEventsArray.length - 1; i >= 0; i--) {
            lNoiseEventsArrayList.add(noiseEventsArray[i]);
        }

        StatisticChartView lStatisticChartView = (StatisticChartView) findViewById(R.id.StatisticView);

        try {
            lStatisticChartView.setNoiseEvents(lNoiseEventsArrayList);
        } catch (StatisticChartView.WrongParamsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses the array in the same way as setNoiseStatisticEvents before handing it to the
     * chart's motion series.
     */
    public void setMotionStatisticEvents(float[] motionEventsArray) {
        ArrayList<Float> lMotionEventsArrayList = new ArrayList<Float>();
        for (int i = motionEventsArray.length - 1; i >= 0; i--) {
            lMotionEventsArrayList.add(motionEventsArray[i]);
        }

        StatisticChartView lStatisticChartView = (StatisticChartView) findViewById(R.id.StatisticView);

        try {
            lStatisticChartView.setMotionEvents(lMotionEventsArrayList);
        } catch (StatisticChartView.WrongParamsException e) {
            e.printStackTrace();
        }
    }

    protected void setLoadingViewVisible(boolean visible) {
        WSLog.i(TAG, "setLoadingViewVisible " + visible);
        View lLoadingView = findViewById(R.id.LoadingView);
        if (visible) {
            lLoadingView.setVisibility(View.VISIBLE);
        } else {
            lLoadingView.setVisibility(View.GONE);
        }
    }

    protected void setLoadingLabel(String loadingLabel) {
        TextView lLoadingLabel = (TextView) findViewById(R.id.ProgressLoadingLabel);
        lLoadingLabel.setText(loadingLabel);
        lLoadingLabel.invalidate();
        WSLog.i(TAG, "setLoadingLabel text  = " + loadingLabel);
    }

    /**
     * Only direct children of ControlPanel are enabled or disabled; nested views are left as they
     * are.
     */
    protected void enableControlPanel() {
        ViewGroup lControlPanel = (ViewGroup) findViewById(R.id.ControlPanel);
        for (int i = 0; i < lControlPanel.getChildCount(); i++) {
            lControlPanel.getChildAt(i).setEnabled(true);
        }
    }

    protected void disableControlPanel() {
        ViewGroup lControlPanel = (ViewGroup) findViewById(R.id.ControlPanel);
        for (int i = 0; i < lControlPanel.getChildCount(); i++) {
            lControlPanel.getChildAt(i).setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        WSLog.i(TAG, "onDestroy()");
        // The video view is torn down before the superclass, and the refresh loop is stopped
        // afterwards.
        mRtspView.handleOnDestroy();
        super.onDestroy();
        setUpdateRunning(false);

    }

    @Override
    protected void onPause() {
        WSLog.i(TAG, "onPause() isFinishing() " + isFinishing());
        // Cancels the control timers and the pending delayed panel setup, so they do not fire
        // while the activity is paused.
        mRtspView.handleOnPause();
        invalidateTimers();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Unless non-stop listening is on or the activity is finishing, stopping it also turns the
        // video view off, keeping its pending flag set.
        invalidateTimers();
        mRtspView.handleOnStop();
        super.onStop();
        WSLog.i(TAG, "onStop() isFinishing() " + isFinishing() + " activityCount " + getActivityCount());
        if (!isNonStopListeningEnabled() && !isFinishing())
            mRtspView.setViewEnabled(false, true);
    }

    private boolean isNonStopListeningEnabled() {
        return mService != null && mService.isNonStopListeningEnabled();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After focus changes, the progress bar is placed again, under the action bar when it
        // shows and at 0 otherwise.
        mRtspView.layoutProgressBarView(getSupportActionBar().isShowing() ? getSupportActionBar().getHeight() : 0);
    }

    @Override
    protected void onResume() {
        WSLog.i(TAG, "onResume()");
        // The action bar and controls are rebuilt before super.onResume. The panel stays disabled
        // until mControlSetUpRunable enables it one second later.
        mRtspView.handleOnResume(mService);

        setUpVideoActionBar();
        setUpControls();

        mSetUpControlsHandler.postDelayed(mControlSetUpRunable, 1000);
        disableControlPanel();

        super.onResume();

        // If the view was playing when the app went to the background, it is marked pending and
        // switched off so playback restarts. If it was off while monitoring is enabled, video is
        // requested again.
        if (mRtspView.isViewEnabled() && mService != null && mService.isMediaPlayerPlaying()) {
            WSLog.i(TAG, "coming back from background while playing, should trigger a restart..");
            mRtspView.setPendingEnabled(true);
            mRtspView.setViewEnabled(false, true);
        } else if (!mRtspView.isViewEnabled() && mService != null && isMonitoringEnabled()) {
            handleToggleRequest(true);
        }
        if (mService != null) {
            updateToggleMonitoringState(mToggleVideo);
        }
    }

    @Override
    protected void onStart() {
        WSLog.i(TAG, "onStart()");

        mRtspView.handleOnStart();

        super.onStart();
    }

    private void handleToggleVideo(boolean isChecked) {
        // Saves the choice in the BM_VIDEO_STATE preference before acting on it; turning it off
        // also hides the panel, the pending view and the loading view.
        SharedPreferencesSingleton.savePropertyAsBoolean("BM_VIDEO_STATE", isChecked);
        setEnableMonitoring(isChecked);
        handleToggleRequest(isChecked);
        if (!isChecked) {
            setMonitoringUIEnabled(false);
            setLoadingViewVisible(false);
        }
    }

    /**
     * Turns a posted message into a toggle request, using the code constants above.
     */
    Handler mToggleButtonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            handleToggleVideo(msg.what == (TOGGLE_VIDEO_BUTTON_ON));
        }
    };

    @Override
    public void connectionStateCallback(int state) {

        WSLog.i(TAG, "connectionStateCallback monitoring = " + isMonitoringEnabled() + " mToggleVideo " + mToggleVideo +" mRtspView " + mRtspView);

        // The toggles exist only after setUpVideoActionBar in onResume; states that arrive earlier
        // are dropped, and even the superclass does not see them.
        if (mToggleVideo == null || mRtspView == null)
            return;

        switch (state) {
            case RESULT_RTMP_IDLE: {
                WSLog.i(BMVideoActivity.class.getSimpleName(), "RESULT_RTMP_IDLE");
                break;
            }
            case RESULT_RTMP_PENDING:
            {
                mToggleVideo.setEnabled(false);
                WSLog.i(BMVideoActivity.class.getSimpleName(), "RESULT_RTMP_PENDING");
                break;
            }

            case RESULT_RTMP_CONNECTED:
            {

                WSLog.i(TAG, "RESULT_RTMP_CONNECTED");
                // Connected and playback-started handle the state the same way, except for the
                // loading view: it shows while connected and hides once playback starts. The
                // toggle is enabled only when monitoring is enabled.
                onRtmpUrlComponentsIdle();
                setEnableMonitoring(true);
                setLoadingViewVisible(true);
                setMonitoringUIEnabled(isMonitoringEnabled());
                handleToggleRequest(isMonitoringEnabled());
                mToggleVideo.setEnabled(isMonitoringEnabled());
                break;
            }

            case RESULT_RTMP_DISCONNECTED:
            {
                WSLog.i(TAG, "RESULT_RTMP_DISCONNECTED");
                // Disconnected and connection-error both re-enable the toggle and hide the
                // monitoring UI, but leave the monitoring flag unchanged.
                onRtmpUrlComponentsIdle();
                setLoadingViewVisible(false);
                mToggleVideo.setEnabled(true);
                setMonitoringUIEnabled(false);
                break;
            }

            case RESULT_RTMP_INTERRUPTED:
            {
                WSLog.i(TAG, "RESULT_RTMP_INTERRUPTED");
                onRtmpUrlComponentsIdle();
                // An interruption also clears the monitoring flag and switches the video view off.
                setEnableMonitoring(false);
                setLoadingViewVisible(false);
                mToggleVideo.setEnabled(true);
                setMonitoringUIEnabled(false);
                // Either recorder set means push-to-talk was used, so its stream and session stop.
                if (recorder != null || mAACStream != null) {
                  stopRecording();
                }
                mRtspView.setViewEnabled(false, false);
                break;
            }

            case RESULT_RTMP_PLAYBACK_STARTED:
            {
                WSLog.i(TAG, "RESULT_RTMP_PLAYBACK_STARTED");
                onRtmpUrlComponentsIdle();
                setEnableMonitoring(true);
                setLoadingViewVisible(false);
                setMonitoringUIEnabled(isMonitoringEnabled());
                handleToggleRequest(isMonitoringEnabled());
                mToggleVideo.setEnabled(isMonitoringEnabled());
                break;
            }
            case RESULT_RTMP_CONNECTION_ERROR:
            {
                WSLog.i(TAG, "RESULT_RTMP_CONNECTION_ERROR");
                onRtmpUrlComponentsIdle();
                mToggleVideo.setEnabled(true);
                setLoadingViewVisible(false);
                setMonitoringUIEnabled(false);
                break;
            }
        }
        // Runs for every state that gets past the null check above, matched or not, before the
        // superclass sees it.
        updateToggleMonitoringState(mToggleVideo);
        super.connectionStateCallback(state);
    }

    @Override
    public void commandStateCallback(int cmdID, int cmdStatus) {
        super.commandStateCallback(cmdID, cmdStatus);
    }

    @Override
    public void requestStateCallback(int trid_id, int trid_status) {
        super.requestStateCallback(trid_id, trid_status);
        // Each request id refreshes only the part of the screen its data affects; the sensor id
        // refreshes all three readings and both chart histories.
        if (trid_id == RtmpCyrorenTrid.TRID_izone.tridID) {
            mRtspView.onNewSensorCoords(RtmpWrapper.getInstance().c_izone);
        } else if (trid_id == RtmpCyrorenTrid.TRID_videoIdle.tridID) {
            mRtspView.onTridResponse();
        } else if (trid_id == RtmpCyrorenTrid.TRID_noiseLevelValue.tridID) {
            // The noise level is the service's audio-level ratio, element 0 over element 1: for
            // example, 30 and 60 give 0.5. Float division by 0 gives Infinity or NaN rather than
            // throwing.
            float level = (float) mService.getAudioLevel()[0] / (float) mService.getAudioLevel()[1];
            setCurrentNoiseLevel(level);
            WSLog.d("info", "trid noise " + level);
        } else if (trid_id == RtmpCyrorenTrid.TRID_temperatureAlertLevel.tridID) {
            setCurrentTemperature(RtmpWrapper.getInstance().c_temp);
        } else if (trid_id == RtmpCyrorenTrid.TRID_hygroAlertLevel.tridID) {
            setCurrentHumidity(RtmpWrapper.getInstance().c_hygro);
        } else if (trid_id == RtmpCyrorenTrid.TRID_sensor.tridID) {
            WSLog.d("info", "trid senzor");
            setCurrentNoiseLevel(RtmpWrapper.getInstance().c_noise_mean);
            setCurrentTemperature(RtmpWrapper.getInstance().c_temp);
            setCurrentHumidity(RtmpWrapper.getInstance().c_hygro);
            setNoiseStatisticEvents(RtmpWrapper.getInstance().c_audioLevelHistory);
            setMotionStatisticEvents(RtmpWrapper.getInstance().c_motionLevelHistory);
        } else if (trid_id == RtmpCyrorenTrid.TRID_led.tridID) {
            setLightControlInitialParams();
        } else if (trid_id == RtmpCyrorenTrid.TRID_lullaby.tridID) {
            setLullabyControlInitialParams();
        }

    }

    @Override
    public void screenshotAvailableCallback(Bitmap newBitmap, Bitmap oldBitmap) {
        super.screenshotAvailableCallback(newBitmap, oldBitmap);
        // The flag is cleared first, so only the first screenshot after a click is saved. On every
        // path the button is enabled again.
        if (mSaveScreenshotToFile) {
            mSaveScreenshotToFile = false;
            String path = Environment.getExternalStorageDirectory().toString();
            // The file is named from the current time in yyyyMMdd_HHmmss form, so two saves within
            // the same second share a name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String currentDateandTime = sdf.format(new Date());
            String imageName = "WithBaby_" + currentDateandTime + ".jpg";
            File cyrorenDirectory = new File(path + "/WithBaby/");
            // The folder is created under external storage if it is missing.
            cyrorenDirectory.mkdirs();
            File file = new File(cyrorenDirectory, imageName);
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                // Compresses the bitmap to JPEG at quality 100.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                WSLog.e(TAG, "screenshotAvailableCallback " + e.getMessage());
                popupGenericAlert("__ERROR__", "Could not save the Image to SDCard", false);
                mScreenShotButton.setEnabled(true);
                return;
            } catch (IOException e) {
                WSLog.e(TAG, "screenshotAvailableCallback " + e.getMessage());
                try {
                    fOut.close();
                } catch (IOException closeFailure) {
                }
                popupGenericAlert("__ERROR__", "Could not write the Image to SDCard", false);
                mScreenShotButton.setEnabled(true);
                return;
            }
            // Only a successful save shows the tip alert and then updates the preview.
            popupGenericAlert("__PHOTO TIP TITLE__", "__PHOTO TIP TEXT__", true);
            mScreenShotButton.setEnabled(true);
            mRtspView.onImageReceived(newBitmap, oldBitmap);

        } else {
            mRtspView.onImageReceived(newBitmap, oldBitmap);
        }
    }

    /**
     * Stops the timers of the voice, light, lullaby and volume views and cancels the delayed panel
     * setup.
     */
    protected void invalidateTimers() {
        LongPressControlView lVoiceControl = (LongPressControlView) findViewById(R.id.VoiceControl);
        MultistateControlView lLightControl = (MultistateControlView) findViewById(R.id.LightControl);
        MultistateControlView lLullabyControl = (MultistateControlView) findViewById(R.id.LullabyControl);
        VolumeLevelIndicator lVolumeIndicator = (VolumeLevelIndicator) findViewById(R.id.VolumeLevelIndicator);

        invalidateTimersForViews(lVoiceControl, lLightControl, lLullabyControl, lVolumeIndicator);

        mSetUpControlsHandler.removeCallbacks(mControlSetUpRunable);
    }

    private void invalidateTimersForViews(TimerView... timerViews) {
        for (TimerView timerView : timerViews) {
            // A view missing from the layout is skipped rather than dereferenced.
            if (timerView != null)
                timerView.invalidateTimers();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether video was on, which panel was chosen and RtmpWrapper's current histories,
        // for onCreate to restore.
        outState.putBoolean(VIDEO_ENABLED_TAG, mRtspView.isViewEnabled());
        outState.putBoolean(STATISTIC_VISIBLE_TAG, mStatisticViewVisible);
        outState.putFloatArray(STATISTIC_AUDIO_TAG, RtmpWrapper.getInstance().c_audioLevelHistory);
        outState.putFloatArray(STATISTIC_MOTION_TAG, RtmpWrapper.getInstance().c_motionLevelHistory);
    }

    /*************************
     *  RTMP URL COMPONENTS  *
     *************************/

    @Override
    public void onRtmpUrlComponentsSuccess() {
        WSLog.i(TAG, "onRtmpUrlComponentsSuccess()");
        super.onRtmpUrlComponentsSuccess();
        // URL components are ready: the pending view is hidden and the connecting label is shown.
        showPendingView(false);
        setLoadingLabel(getResources().getString(STRING_ID_CONNECTING_BM));
        setLoadingViewVisible(true);
        updateToggleMonitoringState(mToggleVideo);
    }

    @Override
    public void onRtmpUrlComponentsStart() {
        WSLog.i(TAG, "onRtmpUrlComponentsStart()");
        super.onRtmpUrlComponentsStart();
        // URL components are loading: the pending view is hidden and the fetching label is shown.
        showPendingView(false);
        setLoadingLabel(getResources().getString(STRING_ID_FETCHING_BM_INFO));
        setLoadingViewVisible(true);
        updateToggleMonitoringState(mToggleVideo);
    }

    @Override
    public void onRtmpUrlComponentsFail() {
        WSLog.i(TAG, "onRtmpUrlComponentsFail()");
        super.onRtmpUrlComponentsFail();
        // Failure shows the pending view, clears the monitoring flag and enables the toggle again
        // so the user can retry.
        showPendingView(true);
        setLoadingViewVisible(false);
        setEnableMonitoring(false);
        mToggleVideo.setEnabled(true);
        updateToggleMonitoringState(mToggleVideo);
    }

    @Override
    public void onRtmpUrlComponentsIdle() {
        WSLog.i(TAG, "onRtmpUrlComponentsIdle()");
        super.onRtmpUrlComponentsIdle();
    }

    @Override
    protected void refreshBaseRtmpState() {
        WSLog.i(TAG, "refreshBaseRtmpState");
        super.refreshBaseRtmpState();
    }
}
