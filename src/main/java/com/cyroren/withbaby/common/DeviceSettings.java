package com.cyroren.withbaby.common;

import android.os.Build;

import com.cyroren.withbaby.rtmp.RtspWrapper;

/**
 * Facts about the phone the app runs on, and the settings of the local RTSP server (ffserver) that
 * plays the monitor's stream.
 */
public final class DeviceSettings {

	private static final String MOTOROLA_MANUFACTURER = "motorola";

	/**
	 * Read once when the class loads and again by init().
	 */
	private static boolean sMotorolaDevice = isManufacturer(MOTOROLA_MANUFACTURER);

	private DeviceSettings() {
	}

	/**
	 * Reads the phone's facts again; the service calls it when it starts.
	 */
	public static void init() {
		sMotorolaDevice = isManufacturer(MOTOROLA_MANUFACTURER);
	}

	/**
	 * The server always streams the audio and answers PLAY at once; the video is streamed only when
	 * asked for.
	 */
	public static int getFFServerSettings(boolean video) {
		// The flags are bits ORed into one mask, so each can be tested on its own, as
		// isVideoEnabled does.
		int settings = RtspWrapper.FFSERVER_SETTING_PLAY_RESPONSE_IMMEDIATE | RtspWrapper.FFSERVER_SETTING_STREAM_AUDIO_ENABLED;
		if (video) {
			settings |= RtspWrapper.FFSERVER_SETTING_STREAM_VIDEO_ENABLED;
		}
		return settings;
	}

	/**
	 * True when the server settings mask streams the video.
	 */
	public static boolean isVideoEnabled(int settings) {
		// Other bits in the mask do not change the answer.
		return (settings & RtspWrapper.FFSERVER_SETTING_STREAM_VIDEO_ENABLED) != 0;
	}

	/**
	 * True on the phones whose video player jumps and needs the repaint loop even on old Android
	 * versions; no such phone is known, so it is false.
	 */
	public static boolean deviceHasVideoLeap() {
		return false;
	}

	public static boolean isMotorolaDevice() {
		return sMotorolaDevice;
	}

	private static boolean isManufacturer(String manufacturer) {
		// The constant is the receiver, so a null Build.MANUFACTURER gives false instead of
		// throwing. Case is ignored, so "Motorola" matches too.
		return manufacturer.equalsIgnoreCase(Build.MANUFACTURER);
	}
}
