package com.cyroren.withbaby.common.debug;

/** Contains debug flags used in the codebase. */
public class DebugFlags {

    /** Debug flag. */
    public static final boolean DEBUG = false;

    /** Shows the firmware update button. */
    public static final boolean DEBUG_FIRMWARE_UPDATE_BUTTON_ENABLED = false;
    /** Shows details about the WS requests and responses (data, time to answer). */
    public static final boolean DEBUG_WS_SERVICE_ENABLED = true;
    /** Shows details about the RTMP streams and states. */
    public static final boolean DEBUG_RTMP_SERVICE_ENABLED = true;
    /** point to point test feature management */
    public static final boolean P2T_DEBUGGING_FEATURE_ENABLED = false;
    /** If true, the video will NOT be loaded in user's MediaPlayer. */
    public static final boolean DEBUG_SKIP_LOADING_VIDEO = false;
    /** If true, the video VU-Meter will be shown. */
    public static final boolean DEBUG_VU_METER_ENABLED = false;
    /** If true, audio stream will be ADTS in P2T, not raw tcp. */
    public static final boolean DEBUG_P2T_USE_ADTS = true;
    /** Change application behavior for easier GCM testing. */
    public static final boolean DEBUG_GOOGLE_CLOUD_MESSAGING_ENABLED = true;

    /**
     * When true, videos are loaded; read together with DEBUG_SKIP_LOADING_VIDEO, which also
     * governs video loading.
     */
    public static final boolean DEBUG_LOAD_VIDEO_ENABLED = true;

    public static final boolean DEBUG_RTMP_TEST_BABY_MONITOR = false;

    /**
     * When true, web service calls are meant to be skipped; it defaults to false so normal
     * requests go out.
     */
    public static final boolean IGNORE_WS = false;

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private DebugFlags() {
    }
}
