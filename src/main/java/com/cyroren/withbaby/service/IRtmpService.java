/*
 * Declares what the app's streaming service offers its screens: opening and closing an RTMP
 * connection, playing the stream into a SurfaceView, requesting sensor readings and screenshots,
 * and pushing device settings such as alert thresholds, LED color, volume and frame rate. A screen
 * gets it from RtmpServiceBinder and then calls setCallbackInterface so that state changes reach
 * an IRtmpCallback. The request_ and set_ methods return nothing, so callers learn outcomes from
 * that callback or from queries such as isRtmpConnected, as ActionBarActivity does.
 */
package com.cyroren.withbaby.service;

import android.os.Handler;
import android.view.SurfaceView;

public interface IRtmpService {
    //@formatter:off
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILURE = 1;
    
    /**
     * RTSP states are numbered 0 to 7 in listed order, from server start through buffering and
     * media player playback to a confirmed stop.
     */
    static final int RTSP_STATE_SERVER_STOPPED = 0;
    static final int RTSP_STATE_SERVER_STARTED = 1;
    static final int RTSP_STATE_BUFFERING_INITIATED = 2;
    static final int RTSP_STATE_BUFFERING_FINISHED = 3;
    static final int RTSP_STATE_MEDIA_PLAYER_INITIATED = 4;
    static final int RTSP_STATE_MEDIA_PLAYER_PLAYING = 5;
    static final int RTSP_STATE_STOP_INITIATED = 6;
    static final int RTSP_STATE_STOP_CONFIRMED = 7;
    
    /**
     * VIDEO_STATE_RESTARTED is its own value, so a check against STARTED alone does not match a
     * restart.
     */
    static final int VIDEO_STATE_IDLE = 0;
    static final int VIDEO_STATE_PREPARING = 1;
    static final int VIDEO_STATE_STARTED = 2;
    static final int VIDEO_STATE_STOPPED = 3;
    static final int VIDEO_STATE_RESTARTED = 4;
    
    static final int RTSP_SERVER_STATUS_IDLE = 0;
    static final int RTSP_SERVER_STATUS_UNDERFLOW = 1;
    static final int RTSP_SERVER_STATUS_READY = 2;
    static final int RTSP_SERVER_STATUS_BUFFERING_FINISHED = 3;
    static final int RTSP_SERVER_STATUS_STREAMING = 4;
    static final int RTSP_SERVER_STATUS_STOPPED_STREAMING = 5;
    static final int RTSP_SERVER_STATUS_STOPPED_SERVER = 6;
    
    //@formatter:on
    public int connectRtmp(String aStreamingHost, int aStreamingPort, String aStreamName, String aFile,
                    int aTimeout, int aAccountId, String aDeviceName, int aDeviceId);

    public int disconnectRtmp();

    public int getConnectionError();

    /**
     * Connected and connecting are separate queries; ActionBarActivity checks both so its toggle
     * handler does not start a second connection while one is still pending.
     */
    public boolean isRtmpConnected();

    public boolean isRtmpConnecting();

    public void setCallbackInterface(IRtmpCallback aRtmpCallback);

    public int getCurrentPosition();

    public void seekTo(int msec);

    public void request_Reboot();

    public void request_SensorTemperature();

    public void request_SensorHumidity();

    public void request_Screenshot();

    public void request_NoiseLevel();

    public void request_Volume();

    public void requestUpdateAll();

    public void request_iZone();

    public int[] getAudioLevel();

    /**
     * Takes the x, y and width of the sensor window, in that argument order.
     */
    public void set_NewCoordinatesX(int aX, int aY, int aWidth);

    public void startPlayback(SurfaceView aSurfaceView);

    /**
     * The flag tells whether the RTMP connection is kept once playback has stopped.
     */
    public void stopPlayback(boolean keepRtmpAlive);

    public void registerVideoViewHandler(Handler inVideoViewHandler);

    public void unregisterVideoViewHandler();

    public void set_Volume(float _Volume);

    public void set_NightMode(boolean _State);

    public void playCurrentLullaby(boolean inPlay, int inTimer);

    public void playLullaby(boolean inPlay, int inId, int inTimer);

    public boolean isMediaPlayerPlaying();

    public void set_TemperatureAlertEnabled(boolean aState);

    /**
     * Takes the lower bound and then the upper bound of the temperature alert range;
     * set_HygroAlertMin has the same shape for the hygro alert.
     */
    public void set_TemperatureAlertMin(float aMin, float aMax);

    public void set_HygroAlertEnabled(boolean aState);

    public void set_HygroAlertMin(float aMin, float aMax);

    public void set_MotionEventEnabled(boolean aState);

    public void set_MotionEventLevel(float aLevel);

    public void set_MotionEventDuration(int aLevel);

    public void set_NoiseEventEnabled(boolean aState);

    public void set_NoiseEventLevel(float aLevel);

    public void set_NoiseEventDuration(int aLevel);

    public void set_LedCycling(boolean aOnOff);

    public void set_LedHue(float aHue, float aSaturation, float aBrightness);

    public void set_LedVal(float aLight);

    public void set_ToggleVideo(boolean aOnOff);

    public void set_LedEnabled(boolean aOnOff, int aSeconds);

    public void set_FPS(int aFPS);

    public void set_BWLimiting(boolean aOnOff);

    public void setNonStopListeningEnabled(boolean _val);

    public boolean isNonStopListeningEnabled();

    /**
     * Takes an event id, unlike the callback's popupGenericAlert, which takes a kill flag instead.
     */
    public void popupGenericAlert(String aTitle, String aText, long aEventId);

    public int getCurrentDeviceId();

    public void setSelectedDeviceId(int deviceId);

    public int getSelectedDeviceId();

    public void showNotification(String message, String title);

    public void showAlertNotification(String title, String alertName, int imgResId, long eventId);

    /**
     * Needs only an address, port and timeout, none of the stream, account or device details that
     * connectRtmp takes.
     */
    int connectTestRtmp(String inIPAdress, int inPort, int inTimeout);
}
