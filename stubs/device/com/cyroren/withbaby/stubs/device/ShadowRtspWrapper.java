/*
 * Stand-in for the baby monitor behind the native libraries rtmp-cyroren/ffmpeg, for tests and the launcher:
 * the RTSP relay natives of RtspWrapper, kept on the Monitor model; starting the relay serves the monitor's stream
 * where the phone's player opens it (Robolectric's media player) and reports READY.
 */
package com.cyroren.withbaby.stubs.device;

import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.rtmp.RtspWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(value = RtspWrapper.class, isInAndroidSdk = false)
public class ShadowRtspWrapper {

	/** Where the relay serves the live stream: its fixed RTSP port 2454 on the phone. */
	static final String STREAM = "rtsp://127.0.0.1:2454/live.mpg";

	@Implementation protected static void startServer() {
		Monitor.get().relayRunning = true;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		RtmpWrapper.getInstance().notifyRTSPStatus(2); // READY
	}

	@Implementation protected static int isServerRunning() {
		return Monitor.get().relayRunning ? 1 : 0;
	}

	@Implementation protected static void stopServer() {
		Monitor.get().relayRunning = false;
	}

	@Implementation protected static void naUpdateFFSERVERSettings(int settings) {
		Monitor.get().relaySettings = settings;
	}

	@Implementation protected static int naGetFFSERVERSettings() {
		return Monitor.get().relaySettings;
	}
}
