/*
 * Stand-in for the baby monitor behind the native libraries rtmp-cyroren/ffmpeg, for tests and the launcher:
 * the RTSP relay natives of RtspWrapper, kept on the Monitor model; starting the relay reports READY.
 */
package com.cyroren.withbaby.stubs.device;

import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.rtmp.RtspWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RtspWrapper.class, isInAndroidSdk = false)
public class ShadowRtspWrapper {

	@Implementation protected static void startServer() {
		Monitor.get().relayRunning = true;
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
