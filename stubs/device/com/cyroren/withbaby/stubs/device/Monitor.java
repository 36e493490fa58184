/*
 * Stand-in for the baby monitor behind the native libraries rtmp-cyroren/ffmpeg, for tests and the launcher.
 * A small model of the monitor (and of the RTSP relay and push-to-talk sink the libraries hold): the shadows
 * ShadowRtmpWrapper, ShadowRtspWrapper and ShadowPushToTalkWrapper change this state and answer through
 * RtmpWrapper's callbacks as a monitor does. Tests and the launcher use it as the handle on the monitor:
 * read its state, raise an alert, set the firmware version, push new readings, drop the connection. Back from a
 * reboot, it reconnects to the web service, which records that connection (WebServiceStub).
 */
package com.cyroren.withbaby.stubs.device;

import android.os.Handler;
import android.os.Looper;

import com.cyroren.withbaby.common.enums.NotificationEventTypeEnum;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.stubs.server.WebServiceStub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

public class Monitor {
	public static final int FIRMWARE_LATEST = 90, INSTALL_MILLIS = 3000, REBOOT_MILLIS = 1000;
	public static final String ALERT_TITLE = "__NOTIF ALERTE TITLE__";
	public static final String NOISE = "__NOTIF ALERTE NOISE__", MOTION = "__NOTIF ALERTE MOTION__",
			TEMPERATURE_MIN = "__NOTIF ALERTE TEMPERATURE MIN__", TEMPERATURE_MAX = "__NOTIF ALERTE TEMPERATURE MAX__",
			HUMIDITY_MIN = "__NOTIF ALERTE HYGRO MIN__", HUMIDITY_MAX = "__NOTIF ALERTE HYGRO MAX__";
	static final int HISTORY = 15;

	private static Monitor sMonitor = new Monitor();

	public static Monitor get() {
		return sMonitor;
	}

	/**
	 * A fresh monitor for the next test or run (Host.install calls it): the last one's session is dropped, the
	 * reports it leaves for the last test's app are cleared from the main queue, and RtmpWrapper's copy is reset.
	 */
	public static void reset() {
		Monitor old = sMonitor;
		sMonitor = new Monitor();
		Thread client = old.client;
		if (old.connected() && client != Thread.currentThread()) {
			old.drop();
			try { client.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		}
		RtmpWrapper w = RtmpWrapper.getInstance();
		w.c_lullabyList = null;
		w.c_izone = null;
		sMonitor.transferTo(w);
	}

	// sensors (°C, %, levels 0-1) and their histories, oldest first
	public float temperature = 21.5f, humidity = 45f, noise = 0.2f, motion = 0.1f;
	public float[] noiseHistory = new float[HISTORY], motionHistory = new float[HISTORY];
	// night light; timers in seconds: 0 off, -1 no limit, else the countdown
	public boolean light, lightCycle;
	public float hue = 0.6f, sat = 1f, val = 0.8f;
	public int lightTimer;
	private long lightSince;
	// lullaby
	public final String[] lullabies = { "__LULLABY BRAHMS__", "__LULLABY TWINKLE__", "__LULLABY OCEAN__" };
	public boolean lullaby;
	public int lullabySlot, lullabyTimer;
	private long lullabySince;
	public float volume = 0.5f;
	// alert settings (noise threshold absolute, motion 0-1, durations in seconds, ranges in °C and %)
	public boolean noiseAlert = true, motionAlert = true, temperatureAlert, humidityAlert;
	public float noiseThreshold = 60, motionThreshold = 0.5f, temperatureMin = 16, temperatureMax = 26, humidityMin = 30, humidityMax = 70;
	public int noiseDuration = 30, motionDuration = 30;
	// firmware, lid, camera, zoom zone (sensor space 1024x768)
	public int firmware = FIRMWARE_LATEST;
	public boolean updateInstalled, needReboot, lidClosed, videoIdle;
	public int reboots, zoneX, zoneY, zoneW = 1024;
	// its network link: the Wi-Fi network it joined over Bluetooth (BluetoothMonitor), or null on the Ethernet cable
	public String wifi;
	// RTMP session; an unreachable monitor (switched off, out of the network) refuses the socket
	public boolean reachable = true;
	public String host;
	public int port, connections, screenshots, deviceId;
	private volatile CountDownLatch session;
	private Thread client;
	private int eventId = 1000;
	// RTSP relay on the phone (rtmp-cyroren's ffserver)
	public boolean relayRunning, streaming;
	public int relaySettings;
	// push-to-talk sink
	public boolean talkThread, talking;
	public int talkSessionsOpened, talkSessionsClosed, aacPackets, aacBytes;

	public boolean connected() {
		return session != null;
	}

	/** Runs inside naRtmpClient2: reports CONNECTED, pushes the state, blocks until stopped or dropped. */
	int serve(String host, int port, int deviceId) {
		CountDownLatch latch = new CountDownLatch(1);
		this.host = host;
		this.port = port;
		this.deviceId = deviceId;
		client = Thread.currentThread();
		session = latch;
		connections++;
		RtmpWrapper w = RtmpWrapper.getInstance();
		w.notifyUpdatedState(2, 258);
		w.initLullabyList();
		for (int i = 0; i < lullabies.length; i++)
			w.addLullaby(i, lullabies[i]);
		zone(zoneX, zoneY, zoneW);
		sensors();
		send(12);
		send(16);
		send(47);
		while (latch.getCount() > 0) {
			try { latch.await(); } catch (InterruptedException e) { /* only stop or drop ends the session */ }
		}
		session = null;
		return 0;
	}

	/** The monitor is lost (or rebooting): the session ends without the app asking. */
	public void drop() {
		CountDownLatch latch = session;
		if (latch != null)
			latch.countDown();
	}

	/** Sends a TRID update as the monitor does: RtmpWrapper pulls the state through naTransferRtmpInfo. */
	void send(int trid) {
		if (connected())
			RtmpWrapper.getInstance().notifyUpdatedState(1, trid);
	}

	void zone(int x, int y, int w) {
		zoneX = x;
		zoneY = y;
		zoneW = w;
		if (connected()) {
			RtmpWrapper.getInstance().setSensorCoords(x, y, w, w * 3 / 4, 0);
			send(10);
		}
	}

	void sensors() {
		if (!connected())
			return;
		RtmpWrapper.getInstance().setHistoryAudioLevel(HISTORY, noiseHistory.clone());
		RtmpWrapper.getInstance().setHistoryMotionLevel(HISTORY, motionHistory.clone());
		send(15);
	}

	/** New readings from the monitor's sensors: the histories move on, TRID 15 and the agc event follow. */
	public void readings(float temperature, float humidity, float noise, float motion) {
		this.temperature = temperature;
		this.humidity = humidity;
		this.noise = noise;
		this.motion = motion;
		System.arraycopy(noiseHistory, 1, noiseHistory, 0, HISTORY - 1);
		System.arraycopy(motionHistory, 1, motionHistory, 0, HISTORY - 1);
		noiseHistory[HISTORY - 1] = noise;
		motionHistory[HISTORY - 1] = motion;
		sensors();
		if (connected()) {
			RtmpWrapper.getInstance().c_agc = noise * 40; // the native side writes c_agc itself for agcEvent
			RtmpWrapper.getInstance().notifyUpdatedState(1, 36);
		}
	}

	/** Raises an alert (message: one of the EventCaseEnum text ids above); returns its event id. */
	public int alert(String message) {
		int id = ++eventId;
		if (connected())
			RtmpWrapper.getInstance().popupGenericAlert(ALERT_TITLE, message, id);
		return id;
	}

	/** The version the monitor reports from its next update on. */
	public void setFirmware(int version) {
		firmware = version;
	}

	/** Installs the update, which takes the monitor INSTALL_MILLIS of the app's clock, then asks for a reboot. */
	void updateFirmware() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				updateInstalled = true;
				needReboot = true;
				send(45);
			}
		}, INSTALL_MILLIS);
	}

	void reboot() {
		reboots++;
		if (updateInstalled)
			firmware = FIRMWARE_LATEST;
		updateInstalled = needReboot = false;
		videoIdle = false;
		drop();
		Thread boot = new Thread(() -> {
			try {
				Thread.sleep(REBOOT_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			if (sMonitor == this) // up again: its connection reaches the web service
				WebServiceStub.get().addEvent(deviceId, NotificationEventTypeEnum.SBM_CONNECTION.getId(), System.currentTimeMillis() / 1000, -1);
		}, "monitor reboot");
		boot.setDaemon(true);
		boot.start();
	}

	void light(boolean on, int seconds) {
		light = on;
		lightTimer = on ? seconds : 0;
		lightSince = System.currentTimeMillis();
		send(16);
	}

	void lullaby(boolean play, int seconds) {
		lullaby = play;
		lullabyTimer = play ? seconds : 0;
		lullabySince = System.currentTimeMillis();
		send(12);
	}

	private static int remaining(int timer, long since) {
		return timer > 0 ? Math.max(0, timer - (int) ((System.currentTimeMillis() - since) / 1000)) : 0;
	}

	/** What naTransferRtmpInfo copies into RtmpWrapper's c_ fields. */
	void transferTo(RtmpWrapper w) {
		w.c_version = firmware;
		w.c_APIVersion = 1;
		w.c_needReboot = needReboot;
		w.c_lidClosed = lidClosed;
		w.c_videoIdle = videoIdle;
		w.c_net_connected = true;
		w.c_net_ip = "127.0.0.1";
		w.c_net_ssid = wifi;
		w.c_net_iftype = wifi == null ? 1 : 2;
		w.c_agc = noise * 40;
		w.c_noise_mean = noise;
		w.c_noise_peak = noise;
		w.c_temp = temperature;
		w.c_hygro = humidity;
		w.c_veilleuse = light;
		w.c_veilleuse_cycle = lightCycle;
		w.c_veilleuseHue = hue;
		w.c_veilleuseSat = sat;
		w.c_veilleuseVal = val;
		w.c_veilleuse_timer = lightTimer;
		w.c_veilleuse_timerRemaining_base = Math.max(lightTimer, 0);
		w.c_veilleuse_timerRemaining = remaining(lightTimer, lightSince);
		w.c_berceuse = lullaby;
		w.c_berceuseSlot = lullabySlot;
		w.c_volumeBerceuse = volume;
		w.c_berceuse_timer = lullabyTimer;
		w.c_berceuse_timerRemaining_base = Math.max(lullabyTimer, 0);
		w.c_berceuse_timerRemaining = remaining(lullabyTimer, lullabySince);
		w.c_noiseEvent_enabled = noiseAlert;
		w.c_noiseEvent_threshold = noiseThreshold;
		w.c_noiseEvent_duration = noiseDuration;
		w.c_motionEvent_enabled = motionAlert;
		w.c_motionEvent_threshold = motionThreshold;
		w.c_motionEvent_duration = motionDuration;
		w.c_temperatureAlert_enabled = temperatureAlert;
		w.c_temperatureAlert_min = temperatureMin;
		w.c_temperatureAlert_max = temperatureMax;
		w.c_hygroAlert_enabled = humidityAlert;
		w.c_hygroAlert_min = humidityMin;
		w.c_hygroAlert_max = humidityMax;
	}

	/** The camera's current picture as a JPEG (a plain scene tinted by the night light). */
	byte[] screenshot() {
		screenshots++;
		BufferedImage image = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(light ? Color.getHSBColor(hue, sat * 0.5f, val) : Color.DARK_GRAY);
		g.fillRect(0, 0, 512, 384);
		g.setColor(Color.WHITE);
		g.fillOval(192, 128, 128, 128);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
