/*
 * Stand-in for the baby monitor behind the native libraries rtmp-cyroren/ffmpeg, for tests and the launcher:
 * the natives of RtmpWrapper that the app calls, implemented on the Monitor model. Setters change the
 * monitor's state and answer with the TRID update a monitor sends; naRtmpClient2 holds the session.
 */
package com.cyroren.withbaby.stubs.device;

import com.cyroren.withbaby.rtmp.RtmpWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RtmpWrapper.class, isInAndroidSdk = false)
public class ShadowRtmpWrapper {

	private static Monitor m() {
		return Monitor.get();
	}

	// connection (RtmpPump)
	@Implementation protected static void naInit() {}

	@Implementation protected static int naRtmpCreateSocket(String host, int port, int type) {
		return m().reachable && host != null && !host.isEmpty() ? 1 : -1;
	}

	@Implementation protected static void naGetRtmpHandshake() {}

	@Implementation protected static int naDoRtmpHandshake() {
		return 0;
	}

	@Implementation protected static int naRtmpClient2(String host, int port, String app, String playpath, int type, int timeout, String swfUrl, String tcUrl) {
		return m().serve(host, port, Integer.parseInt(tcUrl));
	}

	@Implementation protected static void naStopRtmpClient() {
		m().drop();
	}

	@Implementation protected static void naTransferRtmpInfo(RtmpWrapper value) {
		m().transferTo(value);
	}

	// RTSP relay feeding the local player
	@Implementation protected static void naPassLocalFilePaths(String videoExternalPath, String anyFolder, String fileIndex) {}

	@Implementation protected static void naSetIsStreamingFromFile(int flag) {}

	@Implementation protected static void naStartBuffering(int thumbnailWidth) {
		RtmpWrapper.getInstance().notifyRTSPStatus(3); // BUFFERING_FINISHED
	}

	@Implementation protected static void naSetStreamingRunning(int flag) {
		m().streaming = flag != 0;
		if (flag == 0)
			RtmpWrapper.getInstance().notifyRTSPStatus(5); // STOPPED_STREAMING
	}

	// camera
	@Implementation protected static void naRequestScreenshot() {
		byte[] jpeg = m().screenshot();
		RtmpWrapper.getInstance().onImageData_callback(jpeg.length, jpeg);
	}

	@Implementation protected static void naSetToggleVideo(boolean on) {
		m().videoIdle = !on;
		m().send(40);
	}

	@Implementation protected static void naSetNewCoordinatesX(int x, int y, int size) {
		m().zone(x, y, size);
	}

	// firmware
	@Implementation protected static void naUpdateFirmware() {
		m().updateFirmware();
	}

	@Implementation protected static void naRequestReboot() {
		m().reboot();
	}

	// night light
	@Implementation protected static void naSetLedEnabled(boolean enabled, int seconds) {
		m().light(enabled, seconds);
	}

	@Implementation protected static void naSetLedHue(float hue, float sat, float val) {
		m().hue = hue;
		m().sat = sat;
		m().val = val;
		m().send(16);
	}

	@Implementation protected static void naSetLedVal(float val) {
		m().val = val;
		m().send(16);
	}

	@Implementation protected static void naSetLedCycling(boolean cycle) {
		m().lightCycle = cycle;
		m().send(16);
	}

	// lullaby
	@Implementation protected static void naSetVolume(float level) {
		m().volume = level;
		m().send(13);
	}

	@Implementation protected static void naPlayCurrentLullaby(boolean play, int seconds) {
		m().lullaby(play, seconds);
	}

	@Implementation protected static void naPlayLullaby(boolean play, int slot, int seconds) {
		m().lullabySlot = slot;
		m().lullaby(play, seconds);
	}

	// alert settings
	@Implementation protected static void naSetNoiseEventLevel(float threshold) {
		m().noiseThreshold = threshold;
		m().send(20);
	}

	@Implementation protected static void naSetNoiseEventEnabled(boolean enabled) {
		m().noiseAlert = enabled;
		m().send(21);
	}

	@Implementation protected static void naSetMotionEventLevel(float threshold) {
		m().motionThreshold = threshold;
		m().send(22);
	}

	@Implementation protected static void naSetMotionEventEnabled(boolean enabled) {
		m().motionAlert = enabled;
		m().send(23);
	}

	@Implementation protected static void naSetNoiseEventDuration(int duration) {
		m().noiseDuration = duration;
		m().send(26);
	}

	@Implementation protected static void naSetMotionEventDuration(int duration) {
		m().motionDuration = duration;
		m().send(27);
	}

	@Implementation protected static void naSetTemperatureAlertMin(float min, float max) {
		m().temperatureMin = min;
		m().temperatureMax = max;
		m().send(30);
	}

	@Implementation protected static void naSetTemperatureAlertEnabled(boolean enabled) {
		m().temperatureAlert = enabled;
		m().send(31);
	}

	@Implementation protected static void naSetHygroAlertMin(float min, float max) {
		m().humidityMin = min;
		m().humidityMax = max;
		m().send(33);
	}

	@Implementation protected static void naSetHygroAlertEnabled(boolean enabled) {
		m().humidityAlert = enabled;
		m().send(34);
	}
}
