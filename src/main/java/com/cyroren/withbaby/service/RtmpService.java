/*
 * Runs an Android service that holds an RTMP link to a monitoring device and replays its media
 * through a local RTSP server into a MediaPlayer. A client binds, installs an IRtmpCallback with
 * setCallbackInterface and calls connectRtmp, which starts an RtmpPump thread; the pump reports
 * socket and handshake states to mRtmpConnectionHandler, while RtmpWrapper posts alerts, value
 * updates, connection states and screenshots to mRtmpResponseHandler, and both forward them to the
 * callback. Video follows the handleNewState state machine: start the RTSP server, buffer, prepare
 * the player, play, then stop and confirm. Alerts go to the callback in the foreground and become
 * system notifications once a broadcast marks the app as in background. The callback must be set
 * before RTMP messages arrive, because both handlers throw without it.
 */
package com.cyroren.withbaby.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.DeviceSettings;
import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.pushtotalk.PushToTalkWrapper;
import com.cyroren.withbaby.rtmp.RtmpPump;
import com.cyroren.withbaby.rtmp.RtmpCyrorenTrid;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.rtmp.RtspWrapper;
import com.cyroren.withbaby.ui.activity.splash.SplashScreenActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.WSLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class RtmpService extends Service implements IRtmpService, Contextable, SurfaceHolder.Callback {

    private static final String TAG = "RtmpService";

    /**
     * Intent extra read by onStartCommand and filled by getIntentToShowNotification; its string
     * value becomes the text of a simple notification.
     */
    public static final String MESSAGE_EXTRA_KEY = "message";

    /**
     * Filled by getMaxGain from the equalizer's band level range, lower bound first and upper
     * bound second.
     */
    private short minEQLevel;
    private short maxEQLevel;
    /**
     * String resource id returned by getConnectionError; the connection handler replaces it on
     * socket errors, fresh sockets and failed outbound handshakes.
     */
    private int connectionError = R.string.ERROR_PRESENCE_TITLE;

    /**
     * Notification ids: SIMPLE_MESSAGE is shared by every plain notification, so each replaces the
     * last; STICKY_MESSAGE is the ongoing background notification that several paths cancel.
     */
    private static final int SIMPLE_MESSAGE = 1;
    private static final int STICKY_MESSAGE = 2;

    /**
     * Current playback step, one of the RTSP_STATE_ values, owned by handleNewState; mRtspState
     * separately mirrors the last status reported by the RTSP server.
     */
    private int state = RTSP_STATE_SERVER_STOPPED;

    /**
     * Broadcast action that makes bcr call goingInBackground; the receiver is registered in
     * onCreate and unregistered in cleanup.
     */
    private IntentFilter backgroundIntentFilter = new IntentFilter("com.cyroren.withbaby.APP_IN_BACKGROUND");
    private BroadcastReceiver bcr;

    /**
     * Current pump thread; null until the first connect, and replaced by every startRTMPThread.
     */
    private RtmpPump mRtmpThread;

    private RtmpServiceBinder mServiceBinder;

    /**
     * Set by onStartCommand and cleared by cleanup; it only feeds log lines.
     */
    private boolean mRunning = false;

    private NotificationManager notificationManagerService;

    private SurfaceView rtspVideoView;
    private String url;
    private float[] mPoints;
    /**
     * Receives VIDEO_STATE_ messages for the visible player view; null when no view is registered,
     * and each send first checks for null.
     */
    private Handler mVideoViewHandler;
    /**
     * Last agc value from a device update, -1 until the first one arrives.
     */
    private float last_agc = -1.0f;
    private Visualizer mVisualizer;
    private ConnectionMonitor mConnectionReceiver = new ConnectionMonitor();

    /**
     * playback says a caller wants video; stopRequested records a stop that came before the player
     * reached the playing state; isInBackground picks notifications over callback popups.
     */
    private boolean playback = false;
    private boolean stopRequested = false;
    private boolean isInBackground = false;

    /**
     * Latest waveform and FFT captures from the Visualizer, read by getMaxAmplitude.
     */
    private byte[] mBytes;
    private byte[] mFFTBytes;

    private SurfaceHolder sh;
    private Rect mRect = new Rect();
    private MediaPlayer mMediaPlayer;
    private Equalizer mEqualizer;
    private int lastSoundLevel = 0;
    private int lastFFTLevel = 0;
    private int maxFFTLevel = 0;
    /**
     * mDeviceID is set by connectRtmp and stays -1 until then; mSelectedDeviceID is only stored
     * and returned.
     */
    private int mDeviceID = -1;
    private int mSelectedDeviceID = -1;
    /**
     * Whether ending playback should leave the RTMP link up: connectRtmp sets it, disconnectRtmp
     * clears it, and stopPlayback and the player error listener overwrite it.
     */
    private boolean mKeepRtmpAlive = false;
    /**
     * Set when the app goes to background during playback, so stopSelf waits for the
     * RTSP_STATE_STOP_CONFIRMED step instead of cutting the stream.
     */
    private boolean mShouldStopSelf = false;

    private IRtmpCallback mApplicationCallback;

    /**
     * Last state reported to the callback; isRtmpConnected and isRtmpConnecting also read it, so
     * it must track the pump's reports.
     */
    private int mRtmpState = IRtmpCallback.RESULT_RTMP_IDLE;
    private int mRtspState = RTSP_SERVER_STATUS_IDLE;
    /**
     * True while stopRTMPThread waits for the pump to end; the STOPPED_RTMP_CLIENT case reports
     * DISCONNECTED and cancels the sticky notification only when it is false.
     */
    private boolean mStartRtmpThreadPending = false;

    /**
     * Set when a VIDEO_STATE_RESTARTED request is sent; while true, reaching the playing state
     * skips VIDEO_STATE_STARTED and the playback-started callback; playRtspStream clears it for
     * each new player.
     */
    private boolean mRestartingVideoStreaming = false;
    /**
     * Time of the last set_NewCoordinatesX, from SystemClock.currentThreadTimeMillis;
     * onBufferingUpdate compares against it with the same clock.
     */
    private long mLastPTZTime;

    /**
     * Recent event ids that were already shown; isNewEvent keeps at most the 10 latest.
     */
    private ArrayList<Long> mAlreadyDisplayedId = new ArrayList<Long>(10);

    /**
     * Local stream address; its port 2454 and stream name live.mpg match the RTSPPort and Stream
     * lines written by updateFFSERVER_CFG_file.
     */
    private static final String RTSP_URL = "rtsp://127.0.0.1:2454/live.mpg";

    /**
     * A stalled buffer restarts the video only once playback has passed 8000 ms and the last
     * coordinates change is more than 6000 ms old.
     */
    public static final int MIN_PTZ_MILISECS_FOR_RESTART = 6000;
    public static final int MIN_PLAYBACK_MILISECS_FOR_RESTART = 8000;

    /**
     * Registered with RtmpWrapper in _startRTSPServer; each message's what is an RTSP server
     * status passed on to handleRTSPState.
     */
    private Handler mRtspResponseHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    final int state = msg.what;
	    WSLog.i(TAG, "mRtspResponseHandler what = " + state);
	    handleRTSPState(state);
	}
    };

    /**
     * Set on each new pump by startRTMPThread; it turns pump states into callback states and picks
     * the connectionError text.
     */
    Handler mRtmpConnectionHandler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
	    final int what = msg.what;
	    switch (what) {
		case RtmpPump.RTMPUMP_STATE_IDLE:
		    WSLog.i(TAG, "RTMPUMP_STATE_IDLE");
		    break;
		case RtmpPump.RTMPUMP_STATE_ERROR_ON_SOCKET:
		    WSLog.i(TAG, "RTMPUMP_STATE_ERROR_ON_SOCKET");
			setConnectionError(R.string.SBM_DISCONNECTION);
		    updateApplicationState(IRtmpCallback.RESULT_RTMP_CONNECTION_ERROR);
		    break;
		case RtmpPump.RTMPUMP_STATE_PENDING:
		    WSLog.i(TAG, "RTMPUMP_STATE_PENDING");
		    // falls through: pending is reported like a fresh socket
		case RtmpPump.RTMPUMP_STATE_GOT_SOCKET:
		    WSLog.i(TAG, "RTMPUMP_STATE_GOT_SOCKET");
		    updateApplicationState(IRtmpCallback.RESULT_RTMP_PENDING);
		    setConnectionError(R.string.ERROR_NO_PRESENCE);
		    break;
		case RtmpPump.RTMPUMP_STATE_HANDSHAKE_OUTBOUND:
		    WSLog.i(TAG, "RTMPUMP_STATE_HANDSHAKE_OUTBOUND");
		    updateApplicationState(IRtmpCallback.RESULT_RTMP_PENDING);
		    break;
		case RtmpPump.RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE:
		    WSLog.i(TAG, "RTMPUMP_STATE_ERROR_ON_OUTBOUND_HANDSHAKE");
			setConnectionError(R.string.ERROR_NO_PRESENCE);
		    updateApplicationState(IRtmpCallback.RESULT_RTMP_CONNECTION_ERROR);
		    break;
		// During a deliberate stop, with mStartRtmpThreadPending true, the pump's stop is not
		// reported as a disconnection.
		case RtmpPump.RTMPUMP_STATE_STOPPED_RTMP_CLIENT:
		    WSLog.i(TAG, "RTMPUMP_STATE_STOPPED_RTMP_CLIENT mStartRtmpThreadPending = " + mStartRtmpThreadPending);
		    if (!mStartRtmpThreadPending) {
			updateApplicationState(IRtmpCallback.RESULT_RTMP_DISCONNECTED);
			notificationManagerService.cancel(STICKY_MESSAGE);
		    }
		    break;
		// When the link drops mid-playback, playback is stopped with keepRtmpAlive false before
		// the interrupted state is sent; in both branches the popup follows.
		case RtmpPump.RTMPPUMP_STATE_CONNECTION_INTERRUPTED:
		    WSLog.i(TAG, "RTMPPUMP_STATE_CONNECTION_INTERRUPTED");
		    if (isMediaPlayerPlaying()) {
				if (mVideoViewHandler != null) {
				    stopPlayback(false);
				}
			updateApplicationState(IRtmpCallback.RESULT_RTMP_INTERRUPTED);
			notificationManagerService.cancel(STICKY_MESSAGE);
		    } else {
			updateApplicationState(IRtmpCallback.RESULT_RTMP_INTERRUPTED);
		    }
		    popupGenericAlert("__LIMIT CLIENT TITLE__", "__ERROR POPUP DISCONNECTED__");
		    break;
		default:
		    break;
	    }
	};
    };

    /**
     * Registered with RtmpWrapper in onCreate; it throws if no callback is set, and any unknown
     * message id also throws instead of being ignored.
     */
    Handler mRtmpResponseHandler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
	    if (mApplicationCallback == null) {
		throw new RuntimeException("RtmpService" + "mRtmpResponseHandler:ERROR Application callback not set via  setCallbackInterface() " + msg.what);
	    }
	    switch (msg.what) {
		case RtmpWrapper.RTMP_WRAPPER_ALERT: // alert posted by the device
		    // The alert bundle carries alert_name, alert_title and an int event_id; the id widens
		    // to long for the duplicate check in popupGenericAlert.
		    Bundle b = msg.getData();
		    String alert_name = b.getString("alert_name");
		    String title = b.getString("alert_title");
		    int evtid = b.getInt("event_id");
		    popupGenericAlert(title, alert_name, evtid);

		    break;
		case RtmpWrapper.RTMP_WRAPPER_TRID_UPDATE: // TRID value update
		    int trid_id = msg.getData().getInt("trid_id");
		    if (trid_id == RtmpCyrorenTrid.TRID_izone.tridID) {
			WSLog.i(TAG, "TRID_izone " + RtmpWrapper.getInstance().c_izone);
			mApplicationCallback.requestStateCallback(trid_id, IRtmpCallback.RESULT_REQUEST_UPDATED);
		    } else if (trid_id == RtmpCyrorenTrid.TRID_agcEvent.tridID) {
			WSLog.i(TAG, "TRID_agcEvent " + RtmpWrapper.getInstance().c_agc);
			mApplicationCallback.requestStateCallback(RtmpCyrorenTrid.TRID_noiseLevelValue.tridID, 1);
			last_agc = RtmpWrapper.getInstance().c_agc;
		    } else if (trid_id == RtmpCyrorenTrid.TRID_noiseLevelValue.tridID) {
			WSLog.i(TAG, "TRID_noiseLevelValue  mean = " + RtmpWrapper.getInstance().c_noise_mean + " peak = " + RtmpWrapper.getInstance().c_noise_peak);
		    } else if (trid_id == RtmpCyrorenTrid.TRID_rebootNeeded.tridID) {
			if (RtmpWrapper.getInstance().c_needReboot) {
			    mApplicationCallback.popupRebootRequiredAlert("__SBM_UPDATE_TITLE__",
								   "__REBOOT FOR UPGRADE POPUP__",
								   "__REBOOT FOR UPGRADE CANCEL__",
								   "__REBOOT FOR UPGRADE OK__");
			}
		    } else if (trid_id == RtmpCyrorenTrid.TRID_lidClosed.tridID) {
			WSLog.i(TAG, "TRID_lidClosed " + RtmpWrapper.getInstance().c_lidClosed + " isMediaPlayerPlaying " + isMediaPlayerPlaying() + " mVideoViewHandler "
				+ mVideoViewHandler);

			// When the lid opens during playback and the native server settings show video
			// disabled, a restart is requested so the stream comes back with video.
			if (!RtmpWrapper.getInstance().c_lidClosed && isMediaPlayerPlaying()) {
			    if (mVideoViewHandler != null) {
				int rtspSettings = RtspWrapper.naGetFFSERVERSettings();
				boolean isVideoEnabled = DeviceSettings.isVideoEnabled(rtspSettings);
				if (!isVideoEnabled) {
				    mRestartingVideoStreaming = true;
				    mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_RESTARTED);
				}
			    }
			}
			mApplicationCallback.requestStateCallback(trid_id, IRtmpCallback.RESULT_REQUEST_UPDATED);

		    } else {
			mApplicationCallback.requestStateCallback(trid_id, IRtmpCallback.RESULT_REQUEST_UPDATED);
		    }
		    break;
		case RtmpWrapper.RTMP_WRAPPER_CONNECTION_STATE: // connection state
		    int connection = msg.getData().getInt("connection_state");
		    WSLog.i(TAG, "mRtmpResponseHandler RTMP_WRAPPER_CONNECTION_STATE " + connection);

		    // A client-limit disconnection is reported to the callback as a plain disconnection,
		    // followed by a popup.
		    if (connection == IRtmpCallback.RESULT_RTMP_LIMIT_DISCONNECTION) {
			updateApplicationState(IRtmpCallback.RESULT_RTMP_DISCONNECTED);
			popupGenericAlert("__LIMIT CLIENT TITLE__", "__LIMIT CLIENT TEXT__");
		    } else if (connection == IRtmpCallback.RESULT_RTMP_DISCONNECTED) {
			WSLog.i(TAG, "mRtmpResponseHandler RESULT_RTMP_DISCONNECTED");
			updateApplicationState(connection);
		    } else {
			updateApplicationState(connection);
		    }
		    break;
		case RtmpWrapper.RTMP_WRAPPER_NEED_UPDATE:
		    mApplicationCallback.babyMonitorNeedUpdate();
		    break;
		case RtmpWrapper.RTMP_WRAPPER_SCREENSHOT: // screenshot available
		    mApplicationCallback.screenshotAvailableCallback(RtmpWrapper.getInstance().getNewScreenShot(), RtmpWrapper.getInstance().getLastScreenShot());
		    break;
		default:
		    throw new RuntimeException("RtmpService Received Unknown Message ID " + msg.what);
	    }
	}
    };

    /**
     * Attaches a Visualizer to the current player's audio session, so mMediaPlayer must exist;
     * each waveform capture calls updateVisualizer and each FFT capture replaces mFFTBytes.
     */
    private void setupVisualizerFx() {
	// Create the Visualizer object and attach it to our media player.
	int audioSessionID = mMediaPlayer.getAudioSessionId();
	WSLog.i(TAG, "setupVisualizerFx " + audioSessionID);

	mVisualizer = new Visualizer(audioSessionID);
	// Uses the smallest capture size the platform allows, and half the maximum capture rate below.
	mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
	mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
	    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
		updateVisualizer(bytes);
	    }

	    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
		mFFTBytes = bytes;
	    }
	}, Visualizer.getMaxCaptureRate() / 2, true, true);

	mVisualizer.setEnabled(true);
    }

    /**
     * Midpoint of the Visualizer's unsigned 8-bit waveform samples, used to centre them and to
     * scale the mean.
     */
    private static final int MAX_AMPLITUDE = 128;

    /**
     * Keeps the newest waveform and asks the callback to refresh the noise level, so a callback
     * must be set before capture starts.
     */
    public void updateVisualizer(byte[] bytes) {
	mBytes = bytes;

	mApplicationCallback.requestStateCallback(RtmpCyrorenTrid.TRID_noiseLevelValue.tridID, 1);
    }

    /**
     * Equalizer on the player's audio session at priority 0; getMaxGain reads it, so this must run
     * first.
     */
    private void setupEqualizerFx() {
	int priority = 0;
	mEqualizer = new Equalizer(priority, mMediaPlayer.getAudioSessionId());
    }

    /**
     * Turns the waveform into a mean deviation from silence: adding 128 and casting back to byte
     * yields the sample's distance from the midpoint, and abs makes it positive. Trace for bytes
     * -128, 0, 127, 5: -128 gives 0, 0 gives 128 cast to -128 so 128, 127 gives 255 cast to -1 so
     * 1; the loop stops before the last byte, total 129, divided by length 4 is 32, stored as
     * c_noise_mean 32/128 = 0.25.
     */
    private void getMaxAmplitude(int height) {
	if (mBytes != null) {
	    int total = 0;

	    for (int i = 0; i < mBytes.length - 1; i++) {
		int sum = (mBytes[i] + MAX_AMPLITUDE);
		total += Math.abs((int) ((byte) sum));
	    }

	    lastSoundLevel = total / mBytes.length;
	    RtmpWrapper.getInstance().c_noise_mean = ((float) lastSoundLevel) / MAX_AMPLITUDE;
	    if (mFFTBytes != null) {
		total = 0;
		// FFT level is the sum of the bytes read as unsigned 0..255, and the ceiling is length
		// times 255.
		for (int i = 0; i < mFFTBytes.length - 1; i++) {
		    total += mFFTBytes[i] & 0xFF;
		}

		lastFFTLevel = total;
		maxFFTLevel = mFFTBytes.length * 255;
	    }
	}
    }

    /**
     * Returns the highest current band level and the width of the allowed level range; max starts
     * at 0, so all-negative bands give 0. Example: range -1500..1500 gives width 3000, and bands
     * -300 and 200 give max 200. mEqualizer must be set.
     */
    private short[] getMaxGain() {
	short[] result = new short[2];
	short numberEQPreset = mEqualizer.getNumberOfBands();

	minEQLevel = mEqualizer.getBandLevelRange()[0];
	maxEQLevel = mEqualizer.getBandLevelRange()[1];

	short max = 0;
	short maxRange = (short) (maxEQLevel - minEQLevel);

	for (short i = 0; i < numberEQPreset; i++) {
	    short level = mEqualizer.getBandLevel(i);
	    WSLog.i(TAG, "getMaxGain i " + i + " level = " + level);

	    if (max < level) {
		max = level;
	    }
	}

	result[0] = max;
	result[1] = maxRange;

	return result;
    }

    public boolean isInBackground() {
	WSLog.d(TAG, "isInBackground " + isInBackground);
	return isInBackground;
    }

    /**
     * The sticky update is posted 500 ms later on mRtmpResponseHandler, so it runs on that
     * handler's thread after the flag has changed.
     */
    public void setInBackground(boolean isInBackground) {
	WSLog.i(TAG, "setInBackground() " + String.valueOf(isInBackground));
	this.isInBackground = isInBackground;
	mRtmpResponseHandler.postDelayed(new Runnable() {
	    public void run() {
		updateStickyNotification();
	    };
	}, 500);
    }

    /**
     * In background the sticky notification is shown only while connected with non-stop listening
     * on; otherwise nothing changes. In foreground it is always cancelled.
     */
    public void updateStickyNotification() {
	WSLog.i(TAG, "updateStickyNotification() isInBackgournd " + isInBackground() + " RTMPConnected " + isRtmpConnected() + " isNonStopListening() "
		+ isNonStopListeningEnabled());
	if (isInBackground()) {
	    if (isRtmpConnected() && isNonStopListeningEnabled()) {
		showStickyNotification(this.getString(R.string.BACKGROUND_SOUND));
	    }
	} else {
	    notificationManagerService.cancel(STICKY_MESSAGE);
	}
    }

    /**
     * Stores the state before reporting it, so getters called from inside the callback already see
     * the new value; throws with no callback.
     */
    private void updateApplicationState(int newState) {
	if (mApplicationCallback == null) {
	    throw new RuntimeException("RtmpService" + "updateApplicationState() Application callback not set via  setCallbackInterface() for update of new state " + newState);
	}

	mRtmpState = newState;
	WSLog.i(TAG, "updateApplicationState newState = " + newState);

	mApplicationCallback.connectionStateCallback(mRtmpState);
    }

    /**
     * Ids of zero or less always count as new and are not recorded. A new positive id is appended
     * and the oldest dropped past 10: after ids 1 to 10, id 11 evicts 1, so a later 1 shows again.
     * Synchronized so check and add happen together.
     */
    private synchronized boolean isNewEvent(Long evid) {

	boolean ret = true;
	if (evid > 0) {
	    for (Long id : mAlreadyDisplayedId) {
		if (id.equals(evid)) {
		    ret = false;
		    WSLog.d(TAG, "EVID " + evid + " already exist");
		    break;
		}
	    }
	} else {
	    WSLog.d(TAG, "EVID " + evid + " event is considered as new...");
	    return ret;
	}

	if (ret) {
	    WSLog.d(TAG, "EVID " + evid + " seems new...");
	    WSLog.d(TAG, mAlreadyDisplayedId.toString());
	    mAlreadyDisplayedId.add(evid);
	    if (mAlreadyDisplayedId.size() > 10) {
		mAlreadyDisplayedId.remove(0);
	    }
	    WSLog.d(TAG, mAlreadyDisplayedId.toString());
	}

	return ret;
    }

    /**
     * In background, an alert whose title is the ALERT_TITLE text id and whose message maps to one
     * of the listed event types becomes its own notification with a type icon; everything else
     * goes to the two-argument popupGenericAlert. Duplicate event ids are dropped before any of
     * this.
     */
    @Override
    public void popupGenericAlert(String title, String message, long eventID) {
	WSLog.d(TAG, "---------- RTMP popupGenericAlert  ------------");
	if (isNewEvent(eventID)) {
	    if (isInBackground() && title.equals(EventCaseEnum.ALERT_TITLE.getEventMessageTextId())) {
		EventCaseEnum type = EventCaseEnum.valueByTextId(message);
		if (type != null) {
		    // An empty messageid marks an event type with no mapping here, which falls through to
		    // the generic path with the default icon.
		    String messageid = "";
		    int imgResId = R.drawable.ic_tabbar_monitor;
		    if (type == EventCaseEnum.NOTIF_NOISE_ALERT) {
			messageid = EventCaseEnum.NOTIF_NOISE_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.NOISE_HIGH.getDrawableId();
		    } else if (type == EventCaseEnum.NOTIF_MOTION_ALERT) {
			messageid = EventCaseEnum.NOTIF_MOTION_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.MOTION_HIGH.getDrawableId();
		    } else if (type == EventCaseEnum.SBM_CONNECTION) {
			messageid = EventCaseEnum.SBM_CONNECTION.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.SBM_CONNECTION.getDrawableId();
		    } else if (type == EventCaseEnum.SBM_DISCONNECTION) {
			messageid = EventCaseEnum.SBM_DISCONNECTION.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.SBM_DISCONNECTION.getDrawableId();
		    } else if (type == EventCaseEnum.NOTIF_MAX_TEMPERATURE_ALERT) {
			messageid = EventCaseEnum.NOTIF_MAX_TEMPERATURE_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.TEMPERATURE_HIGH.getDrawableId();
		    } else if (type == EventCaseEnum.NOTIF_MIN_TEMPERATURE_ALERT) {
			messageid = EventCaseEnum.NOTIF_MIN_TEMPERATURE_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.TEMPERATURE_LOW.getDrawableId();
		    } else if (type == EventCaseEnum.NOTIF_MIN_HYDRO_ALERT) {
			messageid = EventCaseEnum.NOTIF_MIN_HYDRO_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.HUMIDITY_LOW.getDrawableId();
		    } else if (type == EventCaseEnum.NOTIF_MAX_HYDRO_ALERT) {
			messageid = EventCaseEnum.NOTIF_MAX_HYDRO_ALERT.getEventMessageTextId();
			imgResId = NotificationEventTypeEnum.HUMIDITY_HIGH.getDrawableId();
		    }

		    if (messageid.length() > 0) {
			WSLog.d(TAG, "showAlertNotification(" + EventCaseEnum.ALERT_TITLE.getEventMessageTextId() + ", " + messageid + ", " + imgResId + ", " + (int) eventID + ")");
			// The long event id is narrowed to int for the notification id. The duplicate check
			// already ran above, so the notification is shown directly.
			showNotification(EventCaseEnum.ALERT_TITLE.getEventMessage(this), type.getEventMessage(this), imgResId, (int) eventID);
			return;
		    }
		}
	    }

	    // Reached in foreground, for other titles, or for unmapped event types.
	    popupGenericAlert(title, message);
	}
    }

    /**
     * An empty message throws. In foreground the callback shows the popup and must be set; in
     * background the title and message are treated as text ids and resolved by
     * prepareNotification.
     */
    private void popupGenericAlert(String title, String message) {
	WSLog.d(TAG, "popupGenericAlert");
	if (message.length() == 0) {
	    throw new RuntimeException("RtmpService" + "popupGenericAlert() Received invalid message ");
	}
	if (!isInBackground()) {
	    if (mApplicationCallback == null) {
		throw new RuntimeException("RtmpService" + "popupGenericAlert() Application callback not set via  setCallbackInterface()");
	    }
	    mApplicationCallback.popupGenericAlert(title, message, true);
	} else {
	    prepareNotification(title, message, true);
	}
    }

    /**
     * Empty alert names are only logged and duplicate event ids are dropped. In foreground with a
     * callback the alert becomes a popup; otherwise known title and message ids become an event
     * notification with the given icon, and unknown ones are shown wrapped in Unknown Title or
     * Unknown Message Received under the shared SIMPLE_MESSAGE id.
     */
    @Override
    public void showAlertNotification(String title, String alertName, int imgResId, long eventID) {
	if (alertName.length() == 0) {
	    WSLog.e(TAG, "popupGenericAlert() Received invalid message ");
	} else {
	    if (isNewEvent(eventID)) {
		if (!isInBackground() && mApplicationCallback != null) {
		    popupGenericAlert(title, alertName);
		} else {
		    EventCaseEnum event_message = EventCaseEnum.valueByTextId(alertName);
		    EventCaseEnum event_title = EventCaseEnum.valueByTextId(title);
		    if (event_message != null && event_title != null) {
			String message = event_message.getEventMessage(this);
			String titleText = event_title.getEventMessage(this);
			showNotification(titleText, message, imgResId, eventID);
		    } else {
			showNotification(event_title == null && title.length() > 0 ? "Unknown Title:\"" + title + "\"" : event_title.getEventMessage(this), event_message == null ? "Unknown Message Received:   \""
				+ alertName + "\"" : event_message.getEventMessage(this));
		    }
		}

	    }
	}
    }

    /**
     * Falls back to NOTIF_ALERTE_TITLE for an empty title, appends the app name, and uses the
     * default white icon when imgResId is negative. The event id, cast to int, is the notification
     * id, so each event keeps its own entry and a repeat id replaces it.
     */
    private void showNotification(String title, String message, int imgResId, long eventId) {
	String displayTitle = (title != null && title.length() > 0 ? title : getString(R.string.NOTIF_ALERTE_TITLE)) + " " + getString(R.string.app_name);
	Notification n = createNotificationWithGivenIcon(message, imgResId < 0 ? R.drawable.ic_tabbar_monitor_white
		: imgResId, displayTitle, false);
	notificationManagerService.notify((int) eventId, n);
    }

    /**
     * With isStringResource false the texts are shown as given; otherwise they are resolved as
     * text ids, and unresolved ones are wrapped in Unknown labels.
     */
    private void prepareNotification(String title, String alertName, boolean isStringResource) {
	EventCaseEnum event_message = EventCaseEnum.valueByTextId(alertName);
	EventCaseEnum event_title = EventCaseEnum.valueByTextId(title);
	if (!isStringResource) {
	    showNotification(title, alertName);
	} else if (event_message != null && event_title != null) {
	    String message = event_message.getEventMessage(this);
	    String titleText = event_title.getEventMessage(this);

	    showNotification(titleText, message);
	} else {
	    showNotification(event_title == null && title.length() > 0 ? "Unknown Title:\"" + title + "\"" : event_title.getEventMessage(this), event_message == null ? "Unknown Message Received:   \""
		    + alertName + "\"" : event_message.getEventMessage(this));
	}
    }

    /**
     * A bound client means the app is in foreground.
     */
    @Override
    public IBinder onBind(Intent arg0) {
	WSLog.i(TAG, "onBind()");
	setInBackground(false);
	return this.mServiceBinder;
    }

    /**
     * Without non-stop listening the service ends: if the player is playing, playback stops first
     * and mShouldStopSelf defers stopSelf until the stop is confirmed; if not, it stops at once.
     * With non-stop listening the service stays and only marks itself in background.
     */
    private void goingInBackground() {
	if (!isNonStopListeningEnabled()) {
	    WSLog.i(TAG, "stopSelf()");
	    if (isMediaPlayerPlaying()) {
		// The flag is set after stopPlayback; the stop confirmation arrives later as an RTSP
		// status message, where the flag is read.
		stopPlayback(false);
		mShouldStopSelf = true;
	    } else {
		stopSelf();
	    }
	} else {
	    WSLog.i(TAG, "onUnbind() isInBackground = true");
	    setInBackground(true);
	}
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for later clients, so
     * setCallbackInterface is what clears the background flag on those binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
	WSLog.i(TAG, "onUnbind()");

	return true;
    }

    /**
     * The order matters: the response handler is registered before anything can post to it, assets
     * are copied before the config is written so the written file wins over a copied one of the
     * same name, and the paths reach the native side only after both exist.
     */
    @Override
    public void onCreate() {
	super.onCreate();
	mServiceBinder = new RtmpServiceBinder(this);
	notificationManagerService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	// Set callbacks
	RtmpWrapper.registerHandler(mRtmpResponseHandler);

	// Give access to the dir containing the config files for rtsp server
	ContextWrapper wrapper = new ContextWrapper(RtmpService.this);
	File mediaDir = wrapper.getDir("media", Context.MODE_PRIVATE);
	String media_dir = mediaDir.getAbsolutePath() + "/";
	copyAssets(media_dir);

	// Update cfg file with path to dummmy video for getting metadata
	updateFFSERVER_CFG_file(media_dir, "ffserver.cfg", "tempFileUsedForMetadata.mp4");
	RtmpWrapper.naPassLocalFilePaths(media_dir, "ffserver.cfg", "tempFileUsedForMetadata.mp4");

	// The preferences context must be set before this save and before any
	// isNonStopListeningEnabled read.
	SharedPreferencesSingleton.initContext(this.getApplicationContext());
	SharedPreferencesSingleton.savePropertyAsBoolean("BM_MONITORING_STATE", true);

	startMonitoringConnection();

	PushToTalkWrapper.startPushToTalkThread();

	bcr = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
		WSLog.i(TAG, "backgroundIntentFilter onReceive() ");
		goingInBackground();
	    }

	};

	registerReceiver(bcr, backgroundIntentFilter);

	DeviceSettings.init();

	WSLog.i(TAG, "onCreate()");
    }

    /**
     * Writes a server config with fixed ports, a live.mpg stream whose File line is aPath followed
     * directly by movFileName, so aPath must end in a slash, and a status stream with its access
     * lines. Any failure is logged, and the output stream is closed in finally.
     */
    private void updateFFSERVER_CFG_file(String aPath, String aFileName, String movFileName) {
	WSLog.i(TAG, "updateFFSERVER_CFG_file() dir  " + aPath + " configFileName " + aFileName + " videoFileName" + movFileName);
	OutputStream out = null;

	String PORT = "Port 2121\n";
	String RTSPPORT = "RTSPPort 2454\n";
	String BINDADD = "BindAddress localhost\n";
	String RTSPBINDADD = "RTSPBindAddress localhost\n";
	String MAXCLIENTS = "MaxClients 1000\n";
	String MAXBANDWITH = "MaxBandwidth 1000\n";
	String CUSTOMLOG = "CustomLog /sdcard/ffserver.log\n";

	String textToAdd = PORT +
		RTSPPORT +
		BINDADD +
		RTSPBINDADD +
		MAXCLIENTS +
		MAXBANDWITH +
		CUSTOMLOG +
		"<Stream live.mpg>\n" +
		"Format rtp\n" +
		"\n" +
		"File " + aPath + movFileName + "\n" +
		"</Stream>\n" +
		"<Stream stat.html>\n" +
		"Format status\n" +
		"ACL allow localhost\n" +
		"ACL allow 192.168.0.0 192.168.255.255\n" +
		"ACL allow 10.183.0.0 10.183.255.255\n" +
		"</Stream>";

	try {
	    InputStream in = new ByteArrayInputStream(textToAdd.getBytes("UTF-8"));
	    out = new FileOutputStream(aPath + aFileName);

	    copyFile(in, out);
	    in.close();
	    out.flush();
	} catch (Exception e) {
	    WSLog.e(TAG, e.getMessage(), e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException ioe) {
		    WSLog.e(TAG, ioe.getMessage(), ioe);
		}
	    }
	}
    }

    /**
     * Copies each file in the asset root into rtsp_dir under the same name; a failure on one file
     * is logged and the loop moves on to the next.
     */
    private void copyAssets(String rtsp_dir) {
	WSLog.i(TAG, "CopyAssets to " + rtsp_dir);
	AssetManager assetManager = getAssets();
	String[] files = null;
	try {
	    files = assetManager.list("");
	} catch (IOException e) {
	    WSLog.e("tag", e.getMessage());
	}
	for (String filename : files) {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
		in = assetManager.open(filename);
		out = new FileOutputStream(rtsp_dir + filename);
		copyFile(in, out);
		in.close();
		out.flush();
		out.close();
	    } catch (Exception e) {
		WSLog.e(TAG, e.getMessage(), e);
	    }

	}
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
	byte[] buffer = new byte[1024];
	int read;
	while ((read = in.read(buffer)) != -1) {
	    out.write(buffer, 0, read);
	}
    }

    public void setState(int state) {
	handleNewState(state);
    }

    /**
     * Records the status, then only READY, BUFFERING_FINISHED (unless a stop was requested) and
     * STOPPED_STREAMING move the state machine; the other statuses are only logged.
     */
    private void handleRTSPState(int newState) {
	mRtspState = newState;
	switch (newState) {
	    case RTSP_SERVER_STATUS_IDLE:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_IDLE");
		break;
	    case RTSP_SERVER_STATUS_UNDERFLOW:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_UNDERFLOW");
		break;
	    case RTSP_SERVER_STATUS_READY:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_READY");
		setState(RTSP_STATE_SERVER_STARTED);
		break;
	    case RTSP_SERVER_STATUS_BUFFERING_FINISHED:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_BUFFERING_FINISHED");

		if (!stopRequested) {
		    setState(RTSP_STATE_BUFFERING_FINISHED);
		}
		break;
	    case RTSP_SERVER_STATUS_STREAMING:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_STREAMING");
		break;
	    case RTSP_SERVER_STATUS_STOPPED_STREAMING:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_STOPPED_STREAMING");
		handleNewState(RTSP_STATE_STOP_CONFIRMED);
		break;
	    case RTSP_SERVER_STATUS_STOPPED_SERVER:
		WSLog.i(TAG, "RTSP_SERVER_STATUS_STOPPED_SERVER");
		break;
	}
    }

    /**
     * Playback state machine. A normal run: SERVER_STOPPED starts the server; READY gives
     * SERVER_STARTED, which buffers 1000 ms; BUFFERING_FINISHED starts the player; onPrepared
     * gives PLAYING. Stopping: with playback false PLAYING moves to STOP_INITIATED and halts
     * streaming; the server's STOPPED_STREAMING gives STOP_CONFIRMED, which releases the player.
     * Several cases overwrite state right after it is set, so the stored value can differ from
     * newState; unknown values throw.
     */
    private synchronized void handleNewState(int newState) {
	state = newState;
	switch (state) {
	    case RTSP_STATE_SERVER_STOPPED:
		WSLog.i(TAG, "RTSP_STATE_SERVER_STOPPED newState = " + newState + "playback " + playback);
		if (playback) {
		    _startRTSPServer();
		}
		break;
	    case RTSP_STATE_SERVER_STARTED:
		WSLog.i(TAG, "RTSP_STATE_SERVER_STARTED newState = " + newState + " playback " + playback);

		// Without a live RTMP link buffering cannot start, so the server is left idle in
		// SERVER_STARTED until the next startPlayback.
		if (playback && isRtmpConnected()) {
		    state = RTSP_STATE_BUFFERING_INITIATED;
		    _startBuffering(1000);
		} else {
		    WSLog.i(TAG, "RTSP_STATE_SERVER_STARTED Lost rtmp Connection");
		    state = RTSP_STATE_SERVER_STARTED;
		}
		break;
	    case RTSP_STATE_BUFFERING_INITIATED:
		WSLog.i(TAG, "RTSP_STATE_BUFFERING_INITIATED newState = " + newState + " playback " + playback + " mVideoViewHandler " + mVideoViewHandler);
		if (playback) {
		    if (mVideoViewHandler != null) {
			mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_PREPARING);
		    }
		} else {
		    state = RTSP_STATE_SERVER_STARTED;
		}
		break;
	    case RTSP_STATE_BUFFERING_FINISHED:
		WSLog.i(TAG, "RTSP_STATE_BUFFERING_FINISHED newState = " + newState + " playback " + playback);

		if (playback) {
		    if (!stopRequested) {
			state = RTSP_STATE_MEDIA_PLAYER_INITIATED;
			_startMediaPlayerStreaming(url, rtspVideoView);
		    } else {
			state = RTSP_STATE_SERVER_STARTED;
			playback = false;
			if (!mKeepRtmpAlive && isRtmpConnected()) {
			    disconnectRtmp();
			}
		    }
		}
		break;
	    case RTSP_STATE_MEDIA_PLAYER_INITIATED:
		WSLog.i(TAG, "RTSP_STATE_MEDIA_PLAYER_INITIATED newState = " + newState + " playback " + playback);
		// Reaching this step without playback is treated as a broken sequence and throws.
		if (!playback) {
		    throw new RuntimeException("handleNewState() BAD STATE RTSP_STATE_MEDIA_PLAYER_INITIATED when playback is false ");
		}
		break;
	    case RTSP_STATE_MEDIA_PLAYER_PLAYING:
		WSLog.i(TAG, "RTSP_STATE_MEDIA_PLAYER_PLAYING newState = " + newState + " playback = " + playback);
		if (playback) {
		    if (mVideoViewHandler != null && !mRestartingVideoStreaming) {
			mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_STARTED);
			mApplicationCallback.connectionStateCallback(IRtmpCallback.RESULT_RTMP_PLAYBACK_STARTED);
		    }
		} else {
		    state = RTSP_STATE_STOP_INITIATED;
		    _stopRTSPStreaming();
		}
		break;
	    case RTSP_STATE_STOP_INITIATED:
		WSLog.i(TAG, "RTSP_STATE_STOP_INITIATED newState = " + newState + " playback " + playback);

		// A new startPlayback while a stop was in progress restarts from SERVER_STARTED.
		if (playback) {
		    setState(RTSP_STATE_SERVER_STARTED);
		}
		break;
	    case RTSP_STATE_STOP_CONFIRMED:
		WSLog.i(TAG, "RTSP_STATE_STOP_CONFIRMED newState = " + newState + " playback " + playback + " mVideoViewHandler " + mVideoViewHandler + " mShouldStopSelf " + mShouldStopSelf);

		// Confirmed stop: release the player, drop RTMP unless kept alive, tell the view, and end
		// the service if going to background asked for it.
		if (!playback) {
		    _stopMediaPLayerStreaming();
		    if (!mKeepRtmpAlive && isRtmpConnected()) {
			disconnectRtmp();
		    }
		    if (mVideoViewHandler != null) {
			mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_STOPPED);
		    }

		    if (mShouldStopSelf) {
			stopSelf();
		    }
		} else {
		    setState(RTSP_STATE_SERVER_STARTED);
		}
		break;
	    default:
		throw new RuntimeException("handleNewState() UNKNOWN STATE ");
	}
    }

    @Override
    public boolean isMediaPlayerPlaying() {
	boolean res = false;
	WSLog.i(TAG, "isMediaPlayerPlaying() state = " + state);
	if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING && mMediaPlayer != null) {
	    WSLog.i(TAG, "mMediaPlayer initialized ");
	    res = true;
	}
	return res;
    }

    @Override
    public void registerVideoViewHandler(Handler h) {
	WSLog.i(TAG, "registerVideoViewHandler " + h);
	mVideoViewHandler = h;
    }

    @Override
    public void unregisterVideoViewHandler() {
	WSLog.i(TAG, "unregisterVideoViewHandler ");
	mVideoViewHandler = null;
	// Dropping the display keeps audio playing without a surface.
	if (isMediaPlayerPlaying()) {
	    mMediaPlayer.setDisplay(null);
	}
    }

    @Override
    public void startPlayback(SurfaceView videoView) {
	WSLog.i(TAG, "startPlayback() state " + state + " mRtspState " + mRtspState);
	if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING) {
	    throw new RuntimeException("startPlayback() called while playing");
	} else if (mRtspState == RTSP_SERVER_STATUS_STOPPED_STREAMING) {
	    state = RTSP_STATE_SERVER_STARTED;
	}

	url = RTSP_URL;
	rtspVideoView = videoView;
	playback = true;
	stopRequested = false;

	handleNewState(state);
    }

    @Override
    public void stopPlayback(boolean keepRtmpAlive) {
	WSLog.i(TAG, "stopPlayback() state = " + state + " playback " + playback + " keepRtmpAlive " + keepRtmpAlive + " mRtspState " + mRtspState);
	mKeepRtmpAlive = keepRtmpAlive;
	if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING) {
	    playback = false;
	    handleNewState(state);
	} else {
	    stopRequested = true;
	    if (state == RTSP_STATE_SERVER_STARTED) {
		if (!mKeepRtmpAlive && isRtmpConnected()) {
		    disconnectRtmp();
		}
	    }

	    if (state == RTSP_STATE_STOP_CONFIRMED) {
		if (!mKeepRtmpAlive && isRtmpConnected()) {
		    disconnectRtmp();
		}
	    }

	    if (state == RTSP_STATE_BUFFERING_INITIATED) {
		if (!mKeepRtmpAlive) {
		    state = RTSP_STATE_BUFFERING_FINISHED;
		    handleNewState(state);
		}
	    }
	}
    }

    @Override
    public int getCurrentPosition() {
	int res = 0;
	if (mMediaPlayer == null) {
	    res = -1;
	} else {
	    res = mMediaPlayer.getCurrentPosition();
	    WSLog.i(TAG, "getCurrentPosition() " + res + " ms ");
	}
	return res;
    }

    @Override
    public void seekTo(int msec) {
	if (mMediaPlayer != null) {
	    WSLog.i(TAG, "set_NewCoordinatesX playback time = " + mMediaPlayer.getCurrentPosition() + " playback duration" + mMediaPlayer.getDuration() + " isPlaying "
		    + mMediaPlayer.isPlaying());
	    mMediaPlayer.seekTo(msec);
	}
    }

    /**
     * The status handler is registered before the server starts so the READY status reaches
     * handleRTSPState.
     */
    private void _startRTSPServer() {
	WSLog.i(TAG, "_startRTSPServer()");

	RtmpWrapper.getInstance().registerRtspHandler(mRtspResponseHandler);
	RtmpWrapper.naSetIsStreamingFromFile(0);

	RtspWrapper.startServer();
    }

    private void _stopRTSPServer() {
	WSLog.i(TAG, "_stopRTSPServer()");

	RtspWrapper.stopServer();
    }

    private void _startBuffering(int buffered_ms) {
	WSLog.i(TAG, "_startBuffering() mVideoViewHandler " + mVideoViewHandler);
	RtmpWrapper.naStartBuffering(buffered_ms);
	if (mVideoViewHandler != null) {
	    mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_PREPARING);
	}
    }

    /**
     * Pushes server settings with video on unless the lid is closed, then marks streaming running.
     * With a view, this service becomes the surface callback, a fresh player is created, and the
     * view is shown 100 ms later so surfaceCreated prepares it; without a view the player is
     * prepared at once with no display.
     */
    private void _startMediaPlayerStreaming(String URL, SurfaceView vv) {
	boolean isVideoEnabled = !RtmpWrapper.getInstance().c_lidClosed;
	int settings = DeviceSettings.getFFServerSettings(isVideoEnabled);
	RtspWrapper.naUpdateFFSERVERSettings(settings);

	RtmpWrapper.naSetStreamingRunning(1);

	if (vv != null) {
	    SurfaceHolder sh = vv.getHolder();
	    sh.addCallback(this);
	    sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    sh.setFixedSize(512, 384);

	    playRtspStream(sh);

	    // Shows the view once; the view must be hidden when playback starts, since a visible view
	    // throws.
	    final class ViewController implements Runnable {
		View view;

		Runnable setView(View v) {
		    view = v;
		    return this;
		}

		public void run() {
		    if (view.getVisibility() == View.VISIBLE) {
			throw new RuntimeException("RTR View already Visible, will not create surface!!");
		    } else {
			WSLog.i(TAG, "setting mView " + view.getVisibility() + " to 0");
			view.setVisibility(View.VISIBLE);
		    }
		}
	    }

	    vv.postDelayed(new ViewController().setView(vv), 100);
	} else {
	    playRtspStream(null);
	    prepareMediaPlayer(null);
	}
    }

    private void _stopMediaPLayerStreaming() {
	stopMediaPlayer();
    }

    /**
     * Halts native streaming; the server's STOPPED_STREAMING status that follows drives
     * RTSP_STATE_STOP_CONFIRMED.
     */
    private void _stopRTSPStreaming() {
	RtmpWrapper.naSetStreamingRunning(0);
    }

    /**
     * Ongoing notification under STICKY_MESSAGE; each call replaces the previous one.
     */
    private void showStickyNotification(String message) {
	Notification n = createNotificationWithGivenIcon(message, R.drawable.ic_launcher, this.getString(R.string.app_name), true);
	notificationManagerService.notify(STICKY_MESSAGE, n);
    }

    @Override
    public void showNotification(String title, String message) {
	Notification n = createNotificationWithGivenIcon(message, R.drawable.ic_tabbar_monitor_white,
		title != null && title.length() > 0 ? title : getString(R.string.NOTIF_ALERTE_TITLE), false);
	notificationManagerService.notify(SIMPLE_MESSAGE, n);
    }

    @SuppressLint("NewApi")
    private Notification createNotificationWithGivenIcon(String message, int imgResId, String title, boolean isSticky) {
	Context c = getBaseContext();

	Notification n = new Notification.Builder(c).setSmallIcon(imgResId).setTicker(message).setOngoing(isSticky).setAutoCancel(!isSticky).setContentIntent(
		PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class), 0)).getNotification();

	if (!isSticky) {
	    n.defaults |= Notification.DEFAULT_SOUND;
	} else {
	    n.when = 0;
	}
	Intent mainActivity = new Intent(this, BMVideoActivity.class);
	mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	// Request code 0 and flags 0, so every notification shares the same PendingIntent.
	PendingIntent goBackToMainActivity = PendingIntent.getActivity(this, 0, mainActivity, 0);

	n.setLatestEventInfo(this, title, message, goBackToMainActivity);

	return n;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	WSLog.i(TAG, "onStartCommand() IN running =  " + mRunning);
	if (!mRunning) {
	    mRunning = true;
	}

	if (intent != null) {
	    String message = intent.getStringExtra(MESSAGE_EXTRA_KEY);
	    if (message != null) {
		showNotification("", message);
	    }
	}
	WSLog.i(TAG, "onStartCommand() OUT running =  " + mRunning);
	return START_STICKY;
    }

    /**
     * The display is attached only when the surface is valid and the lid is open; otherwise the
     * player plays with no display.
     */
    public void setURLandSurface(String aUrl, SurfaceHolder holder) {
	url = aUrl;
	sh = holder;

	if (mMediaPlayer != null) {
	    if (holder != null && holder.getSurface().isValid()) {
		WSLog.i(TAG, "setURLandSurface  surface = " + holder.getSurface() + " c_lidClosed " + RtmpWrapper.getInstance().c_lidClosed);
		if (RtmpWrapper.getInstance().c_lidClosed) {
		    mMediaPlayer.setDisplay(null);
		} else {
		    mMediaPlayer.setDisplay(holder);
		}
	    } else {
		WSLog.i(TAG, "setURLandSurface  surface = null");
		mMediaPlayer.setDisplay(null);
	    }
	}

    }

    public boolean isPlaying() {
	return mMediaPlayer != null && state == RTSP_STATE_MEDIA_PLAYER_PLAYING;
    }

    /**
     * Releases the equalizer, resets and releases the player, then the Visualizer; nulling the
     * player and Visualizer makes later checks see none.
     */
    public void stopMediaPlayer() {
	WSLog.i(TAG, "stopMediaPlayer() IN ");
	if (mVisualizer != null) {
	    WSLog.i(TAG, "stopMediaPlayer() mVisualizer is enabled ? " + mVisualizer.getEnabled());
	}
	if (mMediaPlayer != null) {
	    if (mEqualizer != null) {
		mEqualizer.release();
	    }
	    mMediaPlayer.reset();
	    mMediaPlayer.release();
	    mMediaPlayer = null;

	}
	if (mVisualizer != null) {
	    mVisualizer.release();
	    mVisualizer = null;
	}
	WSLog.i(TAG, "stopMediaPlayer() OUT ");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	WSLog.i(TAG, "surfaceChanged() format +" + format + " width " + width + " height " + height);
    }

    /**
     * Needs a player from playRtspStream. Sets the display, returns if already playing, sets the
     * data source with its errors only logged, tells the view it is preparing, and starts async
     * preparation with the listeners below.
     */
    private void prepareMediaPlayer(SurfaceHolder holder) {
	WSLog.i(TAG, "prepareMediaPlayer() isPlaying " + mMediaPlayer.isPlaying() + " state = " + state);
	setURLandSurface(url, holder);

	if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING) {
	    WSLog.e(TAG, "RTR surfaceCreated() MediaPlayer already playing, returning.. ");
	    return;
	}
	try {
	    mMediaPlayer.setDataSource(url);
	} catch (IllegalArgumentException e) {
	    WSLog.i(TAG, e.getMessage());
	} catch (IllegalStateException e) {
	    WSLog.i(TAG, e.getMessage());
	} catch (IOException e) {
	    WSLog.i(TAG, e.getMessage());
	}

	if (mVideoViewHandler != null) {
	    mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_PREPARING);
	}
	mMediaPlayer.prepareAsync();
	mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

	    @Override
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		WSLog.i(TAG, "onVideoSizeChanged " + width + " " + height);
	    }

	});
	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    public void onPrepared(MediaPlayer mp) {
		WSLog.i(TAG, "onPrepared()");
		// Playback starts before the surface may be active; the PLAYING step then notifies the
		// view.
		mMediaPlayer.start(); // This starts the video, but only
		// visible
		// after the surface is active.
		setState(RTSP_STATE_MEDIA_PLAYER_PLAYING);
	    }
	});
	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

	    @Override
	    public void onCompletion(MediaPlayer mp) {
		WSLog.i(TAG, "onCompletion()");
		stopPlayback(true);
		if (mVideoViewHandler != null) {
		    mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_STOPPED);
		}
		WSLog.i(TAG, "onCompletion OUT");
	    }
	});
	mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

	    @Override
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
		WSLog.i(TAG, "onInfo what = " + what + " extra = " + extra);
		// Returning false leaves info events unhandled by this listener.
		return false;
	    }

	});

	mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

	    @Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
		// An error ends playback as a stop that keeps RTMP alive does: streaming stops, then the
		// stop confirmation tears the player down and tells the view. Returning true marks the
		// error as handled, so onCompletion is not called for it.
		mKeepRtmpAlive = true;
		playback = false;
		handleNewState(RTSP_STATE_STOP_INITIATED);
		_stopRTSPStreaming();
		return true;
	    }
	});

	mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

	    @Override
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mVideoViewHandler != null) {
		    WSLog.i(TAG, "onBufferingUpdate state = " + state + " percent " + percent + " currentPosition() " + mMediaPlayer.getCurrentPosition());
		    if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING
			    && percent == 0
			    && !isInBackground()
			    && mMediaPlayer.getCurrentPosition() >= MIN_PLAYBACK_MILISECS_FOR_RESTART
			    && SystemClock.currentThreadTimeMillis() - mLastPTZTime > MIN_PTZ_MILISECS_FOR_RESTART) {
			WSLog.i(TAG, "onBufferingUpdate sending VIDEO_STATE_RESTARTED");
			mRestartingVideoStreaming = true;
			mVideoViewHandler.sendEmptyMessage(VIDEO_STATE_RESTARTED);
		    } else if (state == RTSP_STATE_MEDIA_PLAYER_PLAYING || state == RTSP_STATE_MEDIA_PLAYER_INITIATED) {
			Message m = mVideoViewHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean(IRtmpCallback.KEY_BUFFERING, state == RTSP_STATE_MEDIA_PLAYER_PLAYING);
			m.setData(b);
			if (percent < 100) {
			    m.what = VIDEO_STATE_PREPARING;
			} else {
			    m.what = VIDEO_STATE_STARTED;
			}
			mVideoViewHandler.sendMessage(m);
		    }
		}
	    }

	});
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
	WSLog.i(TAG, "surfaceCreated() isPlaying " + mMediaPlayer.isPlaying() + " state = " + state);
	prepareMediaPlayer(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
	WSLog.i(TAG, "surfaceDestroyed() ");
    }

    /**
     * Throws when the native server reports 0 for running or when no url is set.
     */
    public void playRtspStream(SurfaceHolder sh) {

	if (RtspWrapper.isServerRunning() == 0) {
	    throw new RuntimeException("RtspServer Not Running");
	}

	if (url == null) {
	    throw new RuntimeException("playRtspStream URL  not set");
	}

	playRtspStream(url, sh);
    }

    /**
     * Each call replaces the player and clears the restart flag; the display is attached later by
     * prepareMediaPlayer.
     */
    private void playRtspStream(String url, SurfaceHolder sh) {
	WSLog.i(TAG, "playRtspStream IN ");

	if (mMediaPlayer != null) {
	    WSLog.i(TAG, "playRtspStream mMediaPlayer reset() ");
	    mMediaPlayer.reset();
	    WSLog.i(TAG, "playRtspStream mMediaPlayer release() ");
	    mMediaPlayer.release();
	}
	mMediaPlayer = new MediaPlayer();

	mRestartingVideoStreaming = false;
	WSLog.i(TAG, "playRtspStream OUT -> surface created should be called ");
    }

    private synchronized void startMonitoringConnection() {
	IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	registerReceiver(mConnectionReceiver, aFilter);
    }

    private synchronized void stopMonitoringConnection() {
	unregisterReceiver(mConnectionReceiver);
    }

    @Override
    public void onDestroy() {
	WSLog.i(TAG, "onDestroy() ");
	super.onDestroy();
	cleanup();
    }

    /**
     * Cancels notifications, stops and joins the pump, unregisters the RTSP handler before
     * stopping the server, then stops push-to-talk. unregisterReceiver throws for a receiver not
     * registered, so this runs once per onCreate.
     */
    public void cleanup() {
	cancelNotifications();

	stopRTMPThread();
	mRunning = false;

	RtmpWrapper.getInstance().unregisterRtspHandler();
	stopMonitoringConnection();

	_stopRTSPServer();

	PushToTalkWrapper.stopPushToTalkThread();
	unregisterReceiver(bcr);

    }

    private void cancelNotifications() {
	notificationManagerService.cancel(SIMPLE_MESSAGE);
	notificationManagerService.cancel(STICKY_MESSAGE);
    }

    /**
     * Targets this service with the message extra; starting it runs onStartCommand, which shows
     * the message, and creates the service first if needed.
     */
    public static Intent getIntentToShowNotification(Activity launchingActivity, String message) {
	Intent notifIntent = getThisServiceIntent(launchingActivity);
	notifIntent.putExtra(MESSAGE_EXTRA_KEY, message);
	return notifIntent;
    }

    public static void showNotification(Activity launchingActivity, String message) {
	Intent intentToShowNotification = getIntentToShowNotification(launchingActivity, message);
	launchingActivity.startService(intentToShowNotification);
    }

    private static Intent getThisServiceIntent(Activity launchingActivity) {
	return new Intent(launchingActivity, RtmpService.class);
    }

    private void showEndOfService() {
	Toast.makeText(this, getString(R.string.main_service_stopped), Toast.LENGTH_SHORT).show();
    }

    /**
     * Any existing pump is stopped first. With url and file a full session pump is built;
     * otherwise the test form gets machine with the fixed values 1935 and 8 in place of port and
     * timeout. The handler is set before start so no state report is missed.
     */
    private void startRTMPThread(String machine, int port, String url, String file, int timeout, int account_id, String device_name, int device_id) {
	WSLog.i(TAG, "startRTMPThread() mRtmpThread " + mRtmpThread + " mStartRtmpThreadPending " + mStartRtmpThreadPending);
	if (mRtmpThread != null) {
	    WSLog.i(TAG, "startRTMPThread() " + "mRtmpThread exists calling stopRTMPThread()");
	    stopRTMPThread();
	}

	if (url != null && file != null) {
	    mRtmpThread = new RtmpPump(machine, port, url, file, timeout, account_id, device_name, device_id);
	} else {
	    mRtmpThread = new RtmpPump(machine, 1935, 8);
	}

	mRtmpThread.setHandler(mRtmpConnectionHandler);
	mRtmpThread.start();
    }

    /**
     * Stops only a pump that reports connected: the pending flag is raised, the client stopped,
     * and the caller blocks in join until the thread ends. Returns true only in that case; an
     * interrupt is logged.
     */
    private boolean stopRTMPThread() {
	boolean result = false;
	WSLog.i(TAG, "stopRTMPThread()");
	if (mRtmpThread != null && mRtmpThread.isRtmpConnected()) {
	    WSLog.i(TAG, "calling stopRtmpClient()");
	    result = true;
	    mStartRtmpThreadPending = true;
	    mRtmpThread.stopRtmpClient();
	    try {
		mRtmpThread.join();
	    } catch (InterruptedException e) {
		WSLog.d(TAG, "stopRTMPThread() " + e.getMessage());
	    }

	    WSLog.i(TAG, "calling stopRtmpClient() isAlive = " + mRtmpThread.isAlive());
	    mStartRtmpThreadPending = false;
	} else {
	    if (mRtmpThread != null) {
		WSLog.i(TAG, "rtmp Thread not running, not calling stop ");
	    }
	    result = false;
	}

	return result;
    }

    @Override
    public int disconnectRtmp() {
	int result = 0;
	mKeepRtmpAlive = false;
	WSLog.i(TAG, "disconnectRtmp()");

	boolean success = stopRTMPThread();
	if (success) {
	    notificationManagerService.cancel(STICKY_MESSAGE);
	}

	if (!success) {
	    result = 1;
	}
	return result;
    }

    @Override
    public int connectRtmp(String machine, int port, String url, String file, int timeout, int account_id, String device_name, int device_id) {
	int result = 0;
	mKeepRtmpAlive = true;
	WSLog.i(TAG, "connectRtmp()");
	mDeviceID = device_id;
	startRTMPThread(machine, port, url, file, timeout, account_id, device_name, device_id);
	return result;
    }

    @Override
    public int connectTestRtmp(String machine, int port, int timeout) {
	int result = 0;

	startRTMPThread(machine, port, null, null, timeout, 0, null, -1);
	return result;
    }

    @Override
    public int getCurrentDeviceId() {
	return mDeviceID;
    }

    @Override
    public void setSelectedDeviceId(int deviceID) {
	mSelectedDeviceID = deviceID;
    }
    
    @Override
    public int getSelectedDeviceId() {
	return mSelectedDeviceID;
    }

    @Override
    public boolean isRtmpConnecting() {
	boolean connecting = false;
	if (mRtmpThread != null) {
	    if (mRtmpThread.isRtmpConnecting()) {
		connecting = true;
	    } else if (mRtmpState == IRtmpCallback.RESULT_RTMP_PENDING) {
		connecting = true;
	    }
	}
	return connecting;
    }

    @Override
    public boolean isRtmpConnected() {
	return mRtmpThread != null && mRtmpThread.isRtmpConnected() && mRtmpState == IRtmpCallback.RESULT_RTMP_CONNECTED;
    }

    @Override
    public boolean isNonStopListeningEnabled() {
	return SharedPreferencesSingleton.getPropertyAsBoolean("BM_NON_STOP_LISTENING");
    }

    @Override
    public void setNonStopListeningEnabled(boolean enabled) {
	SharedPreferencesSingleton.savePropertyAsBoolean("BM_NON_STOP_LISTENING", enabled);
	WSLog.i(TAG, "setNonStopListeningEnabled enabled " + enabled + " isInBackground = " + isInBackground());

	if (!isInBackground() && !enabled) {
	    notificationManagerService.cancel(STICKY_MESSAGE);
	}
    }

    @Override
    public void setCallbackInterface(IRtmpCallback irc) {

	if (mRtmpState == IRtmpCallback.RESULT_RTMP_CONNECTION_ERROR) {
	    mRtmpState = IRtmpCallback.RESULT_RTMP_IDLE;
	}
	setInBackground(false);

	if (mApplicationCallback != irc) {
	    mApplicationCallback = irc;

	    if (mApplicationCallback != null) {
		updateApplicationState(mRtmpState);
	    }
	}
    }

    @Override
    public void requestUpdateAll() {
	if (!isRtmpConnected()) {
	    throw new RuntimeException("requestUpdateAll() Trying to update while the RTMP " + "connection is closed! ");
	}
	RtmpWrapper.naRequestBatchTRID();
	WSLog.i(TAG, "requestUpdateAll()");
    }

    /**
     * Throws when test differs from condition; the device commands below use it to require a live
     * RTMP link, while set_ToggleVideo skips silently instead.
     */
    private void ASSERT_EQ(boolean test, boolean condition, String failureMessage) {
	if (test != condition) {
	    throw new RuntimeException("ASSERT_EQ " + failureMessage);
	}
    }

    @Override
    public void request_Screenshot() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	WSLog.i(TAG, "request_Screenshot()");
	RtmpWrapper.naRequestScreenshot();
    }

    @Override
    public void request_iZone() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naRequestiZone();
	WSLog.i(TAG, "request_iZone()");
    }

    @Override
    public void request_Volume() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naRequestVolume();
	WSLog.i(TAG, "request_Volume()");
    }

    @Override
    public void request_SensorHumidity() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naRequestSensorHumidity();
	WSLog.i(TAG, "request_SensorHumidity()");
    }

    @Override
    public void request_SensorTemperature() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naRequestSensorTemperature();
	WSLog.i(TAG, "request_SensorTemperature()");
    }

    @Override
    public void request_Reboot() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	// c_version is cleared before asking the device to reboot.
	RtmpWrapper.getInstance().c_version = 0;
	RtmpWrapper.naRequestReboot();
	WSLog.i(TAG, "request_Reboot()");
    }

    @Override
    public void set_LedEnabled(boolean enabled, int seconds) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetLedEnabled(enabled, seconds);
	WSLog.i(TAG, "set_LedEnabled()");
    }

    @Override
    public void set_LedHue(float hue, float sat, float val) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetLedHue(hue, sat, val);
	WSLog.i(TAG, "set_LedHue()");
    }

    @Override
    public void set_LedVal(float val) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetLedVal(val);
	WSLog.i(TAG, "set_LedVal()");
    }

    @Override
    public void set_LedCycling(boolean val) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetLedCycling(val);
	WSLog.i(TAG, "set_LedCycling()");
    }

    @Override
    public void set_BWLimiting(boolean limit) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetBWLimiting(limit);
    }

    @Override
    public void set_FPS(int val) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetFPS(val);
    }

    @Override
    public void set_NightMode(boolean nightMode) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetNightMode(nightMode);
    }

    @Override
    public void set_Volume(float val) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	WSLog.i(TAG, "set_Volume " + val);
	RtmpWrapper.naSetVolume(val);
    }

    @Override
    public void set_NoiseEventLevel(float level) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetNoiseEventLevel(level);
    }

    @Override
    public void set_NoiseEventEnabled(boolean enabled) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetNoiseEventEnabled(enabled);
    }

    @Override
    public void set_NoiseEventDuration(int duration) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetNoiseEventDuration(duration);
    }

    @Override
    public void set_MotionEventLevel(float level) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetMotionEventLevel(level);
    }

    @Override
    public void set_MotionEventEnabled(boolean enabled) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetMotionEventEnabled(enabled);
    }

    @Override
    public void set_MotionEventDuration(int duration) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetMotionEventDuration(duration);
    }

    @Override
    public void set_TemperatureAlertMin(float min,
	    float max){
	
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetTemperatureAlertMin(min, max);
    }

    @Override
    public void set_TemperatureAlertEnabled(boolean enabled) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetTemperatureAlertEnabled(enabled);
    }

    @Override
    public void set_HygroAlertMin(float min, float max) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	WSLog.i(TAG, "set_HygroAlertMin min "+min+" max "+max);
	RtmpWrapper.naSetHygroAlertMin(min, max);
    }

    @Override
    public void set_HygroAlertEnabled(boolean enabled) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naSetHygroAlertEnabled(enabled);
    }

    @Override
    public void set_ToggleVideo(boolean enabled) {
	if (isRtmpConnected()) {
	    WSLog.i(TAG, "set_ToggleVideo() IN ");
	    RtmpWrapper.naSetToggleVideo(enabled);
	    WSLog.i(TAG, "set_ToggleVideo() OUT ");
	}
    }

    @Override
    public void playCurrentLullaby(boolean play, int seconds) {
	WSLog.i(TAG, "playCurrentLullaby " + play + " seconds " + seconds);
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	RtmpWrapper.naPlayCurrentLullaby(play, seconds);
    }

    @Override
    public void playLullaby(boolean play, int slot, int seconds) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	WSLog.i(TAG, "playLullaby " + play + " slot " + slot + " seconds " + seconds);
	RtmpWrapper.naPlayLullaby(play, slot, seconds);
    }

    @Override
    public void set_NewCoordinatesX(int x, int y, int w) {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");
	WSLog.i(TAG, "set_NewCoordinatesX x " + x + " y " + y + " w " + w);
	RtmpWrapper.naSetNewCoordinatesX(x, y, w);
	// Recorded after sending so onBufferingUpdate can hold off restarts right after a coordinates
	// change.
	mLastPTZTime = SystemClock.currentThreadTimeMillis();
    }

    @Override
    public int[] getAudioLevel() {
	// Returns the agc value truncated to int and the fixed value 40.
	int result[] = { (int) RtmpWrapper.getInstance().c_agc, 40 };
	return result;
    }

    @Override
    public void request_NoiseLevel() {
	ASSERT_EQ(isRtmpConnected(), true, "Cannot Send Commands while RTMP NOT CONNECTED !");

	WSLog.i(TAG, "request_NoiseLevel");
	RtmpWrapper.naRequestNoiseLevel();
    }

    @Override
    public int getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(int connectionError) {
        this.connectionError = connectionError;
    }

    /**
     * On connectivity changes, tells RtmpWrapper whether the network is mobile (setGSM true) or
     * Wi-Fi (false); other types and lost connectivity leave the setting as it was.
     */
    private class ConnectionMonitor extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		NetworkInfo aNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (!noConnectivity) {
		    if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			RtmpWrapper.getInstance().setGSM(false);
		    } else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			RtmpWrapper.getInstance().setGSM(true);
		    }
		} else {
		    if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
		    } else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		    }
		}
	    }
	}
    }
}
