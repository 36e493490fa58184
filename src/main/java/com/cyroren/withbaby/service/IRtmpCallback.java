/*
 * Defines the listener a screen hands to the streaming service through
 * IRtmpService.setCallbackInterface to hear about connection changes, command and request
 * progress, new screenshots, update needs and alerts. ActionBarActivity registers itself this way
 * when the service binds, and it answers connectionStateCallback by updating its monitoring
 * toggle, its progress bar and the stored monitoring flag.
 */
package com.cyroren.withbaby.service;

import android.graphics.Bitmap;

public interface IRtmpCallback {
    //@formatter:off
    // PROTOCOL
    public static final int RESULT_REQUEST_PENDING             = 0X00000301;
    public static final int RESULT_REQUEST_UPDATED             = 0X00000302;
    public static final int RESULT_REQUEST_UNAVAILABLE         = 0X00000303;
    // COMMAND RESULT
    public static final int RESULT_COMMAND_PENDING             = 0X00000201;
    public static final int RESULT_COMMAND_SUCCESSFUL          = 0X00000202;
    public static final int RESULT_COMMAND_ERROR               = 0X00000203;
    // RTMP CONNECTION RESULT
    public static final int RESULT_RTMP_IDLE                   = 0X00000100;
    public static final int RESULT_RTMP_PENDING                = 0X00000101;
    public static final int RESULT_RTMP_CONNECTED              = 0X00000102;
    public static final int RESULT_RTMP_DISCONNECTED           = 0X00000103;
    public static final int RESULT_RTMP_CONNECTION_ERROR       = 0X00000104;
    public static final int RESULT_RTMP_LIMIT_DISCONNECTION    = 0X00000105;
    public static final int RESULT_RTMP_INTERRUPTED            = 0X00000106;
    public static final int RESULT_RTMP_PLAYBACK_STARTED       = 0X00000107;

    public static final String KEY_BUFFERING = "key_buffering";
    //@formatter:on

    public void commandStateCallback(int command, int state);

    public void requestStateCallback(int trid_id, int state);

    public void screenshotAvailableCallback(Bitmap screenshot, Bitmap previousScreenshot);

    public void babyMonitorNeedUpdate();

    public void connectionStateCallback(int state);

    public void popupGenericAlert(String title, String text, boolean kill);

    public void popupRebootRequiredAlert(String title, String text, String laterButton, String okButton);
}
