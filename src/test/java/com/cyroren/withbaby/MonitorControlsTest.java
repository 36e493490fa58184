/*
 * Exercises the monitor's controls from the video screen and from the menu screens that
 * MonitorRun.menu opens, then reads the results back from the Monitor object. Covered are lullaby
 * and night-light state, the noise, motion, temperature and humidity alert settings, and the
 * push-to-talk packet and session counters. Helpers reach into private fields of the custom
 * controls with ReflectionHelpers and drive list rows, picker dialogs and touch events directly.
 * Host.settle after each action lets posted work run, and the talk tests also sleep in real time
 * so the recording can reach the monitor.
 */
package com.cyroren.withbaby;

import static com.cyroren.withbaby.MonitorRun.texts;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.pushtotalk.NamedPipeMediaRecorder;
import com.cyroren.withbaby.stubs.device.Monitor;
import com.cyroren.withbaby.stubs.host.Host;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;
import com.cyroren.withbaby.ui.common.component.ColorPickerView;
import com.cyroren.withbaby.ui.common.component.MultistateControlView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 7: lullaby, night light, the four alert-threshold screens and push-to-talk, read back on the monitor. */
@RunWith(RobolectricTestRunner.class)
public class MonitorControlsTest {

	private static View button(Activity a, int control) {
		// Returns the control's inner state button, which is the part the tests click and touch.
		return (View) ReflectionHelpers.getField(a.findViewById(control), "mStateIndicatorButton");
	}

	private static View row(Activity a, int row) {
		// getChildAt counts laid-out children, so row numbers are positions among the rows
		// currently shown.
		return ((ListView) a.findViewById(R.id.GenericActivityListView)).getChildAt(row);
	}

	private static void toggleRow(Activity a, int row) {
		row(a, row).findViewById(R.id.ListItemToggleButton).performClick();
		Host.settle();
	}

	private static Dialog picker(Activity a, int row, String tag) {
		ListView list = (ListView) a.findViewById(R.id.GenericActivityListView);
		// The row number serves as both position and id of the item click. The dialog is then
		// found through the tag of the fragment the click shows.
		list.performItemClick(row(a, row), row, row);
		Host.settle();
		return ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** What scrolling a picker to a value does: the value changes and its listener hears it. */
	private static void scroll(Dialog d, int picker, int value) {
		// The second argument true makes the picker notify its listener. The range pickers need
		// that, because min and max react to each other, as unsetRange... shows when max moves to
		// 76.
		ReflectionHelpers.callInstanceMethod(d.findViewById(picker), "setValueInternal", ClassParameter.from(int.class, value),
				ClassParameter.from(boolean.class, true));
	}

	private static void ok(Dialog d) {
		d.findViewById(R.id.PositiveButton).performClick();
		Host.settle();
	}

	private static Activity alertScreen(int row) {
		// Menu item 2 opens the alert list. The text check pins its initial state: noise and
		// motion on, temperature and humidity off.
		Activity thresholds = MonitorRun.menu(MonitorRun.startAtVideo(), 2);
		assertEquals("[Noise, Yes, Motion, Yes, Temperature, No, Humidity, No, Alerts]", texts(thresholds.getWindow().getDecorView()));
		// The row passed in picks the alert screen: 1 noise, 2 motion, 3 temperature, 4 humidity.
		return MonitorRun.clickRow(thresholds, row);
	}

	@Test
	public void lullabyTimerOnTheVideoThenPlayStopTrackAndVolume() {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		button(video, R.id.LullabyControl).performClick(); // off -> 3 minutes
		Host.settle();
		assertTrue(m.lullaby);
		// 180 seconds is the 3 minutes of the first timer step.
		assertEquals(180, m.lullabyTimer);

		// Menu item 4 opens the lullaby screen, which shows the state the timer press set.
		Activity lullaby = MonitorRun.menu(video, 4);
		ToggleButton play = (ToggleButton) lullaby.findViewById(R.id.LullabyPlayToggleButton);
		SeekBar volume = (SeekBar) lullaby.findViewById(R.id.SliderBar);
		assertTrue(play.isChecked());
		assertEquals(50, volume.getProgress());
		assertTrue(texts(lullaby.getWindow().getDecorView()).contains("Brahms' lullaby, Twinkle, twinkle, little star, Ocean waves"));
		play.performClick();
		Host.settle();
		assertFalse(m.lullaby);
		((ListView) lullaby.findViewById(R.id.LullabyTrackList)).getChildAt(2).performClick();
		Host.settle();
		assertTrue(m.lullaby && play.isChecked());
		assertEquals(2, m.lullabySlot);
		volume.setProgress(30);
		Host.settle();
		// Progress 30 of 100 reaches the monitor as volume 0.3.
		assertEquals(0.3f, m.volume, 1e-6f);
	}

	@Test
	public void lightTimerOnTheVideoThenColourBrightnessRainbowAndOff() {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		button(video, R.id.LightControl).performClick();
		button(video, R.id.LightControl).performClick(); // off -> 3 -> 15 minutes
		Host.settle();
		assertTrue(m.light);
		// 900 seconds is the 15 minutes of the second timer step.
		assertEquals(900, m.lightTimer);

		// Menu item 5 opens the night-light screen, which must show the light on at brightness 80.
		Activity light = MonitorRun.menu(video, 5);
		assertTrue(((ToggleButton) light.findViewById(R.id.NightLightButton)).isChecked());
		assertEquals(80, ((SeekBar) light.findViewById(R.id.SliderBar)).getProgress());
		View wheel = light.findViewById(R.id.colorPickerView);
		float c = ((Number) ReflectionHelpers.getField(wheel, "CENTER_X")).floatValue();
		long t = SystemClock.uptimeMillis();
		// CENTER_X is the wheel's private centre coordinate. A tap at (c, 1.8c) lies straight
		// below it and must give hue 0.75, that is 270 of 360 degrees.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c * 1.8f, 0)); // below the centre
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c, c * 1.8f, 0));
		((SeekBar) light.findViewById(R.id.SliderBar)).setProgress(40);
		light.findViewById(R.id.ListItemToggleButton).performClick();
		Host.settle();
		assertEquals(0.75f, m.hue, 0.01f);
		assertEquals(0.4f, m.val, 1e-6f);
		assertTrue(m.lightCycle);
		light.findViewById(R.id.NightLightButton).performClick();
		Host.settle();
		assertFalse(m.light);
	}

	@Test
	public void stoppingTheRainbowKeepsTheColourItReached() {
		Host.install();
		Monitor m = Monitor.get();
		Activity light = MonitorRun.menu(MonitorRun.startAtVideo(), 5);
		ColorPickerView wheel = (ColorPickerView) light.findViewById(R.id.colorPickerView);
		light.findViewById(R.id.ListItemToggleButton).performClick(); // rainbow on
		Host.settle(3000);
		float[] reached = new float[3];
		// The colour at the wheel's current rotation is turned into HSV, with the hue in degrees.
		// A hue above 1 shows the rainbow has moved during the 3000 settle.
		Color.colorToHSV(wheel.getColorForAngle((Float) ReflectionHelpers.getField(wheel, "mRotationAngle")), reached);
		assertTrue(reached[0] > 1f);
		light.findViewById(R.id.ListItemToggleButton).performClick(); // rainbow off
		Host.settle();
		assertFalse(m.lightCycle);
		// The monitor's hue is a fraction, so the degrees reached are divided by 360.
		assertEquals(reached[0] / 360f, m.hue, 1e-6f);
	}

	@Test
	public void lightStateGivenWhileTheControlIsOffTheScreenShowsWhenItIsBack() {
		Host.install();
		BMVideoActivity video = MonitorRun.startAtVideo();
		MultistateControlView light = (MultistateControlView) video.findViewById(R.id.LightControl);
		ViewGroup panel = (ViewGroup) light.getParent();
		int at = panel.indexOfChild(light);
		// The control is taken out of its panel, given its state while detached and put back at
		// the same index.
		panel.removeView(light);
		light.setInitialControlAttributes(true, 900, 900, 600); // on for 15 minutes, 10 left
		panel.addView(light, at);
		Host.settle();
		assertEquals(2, (int) ReflectionHelpers.getField(light, "mStateCount"));
		// Two states and a label of "10" follow from 600 seconds left, which is 10 minutes.
		assertEquals("10", ((TextView) ReflectionHelpers.getField(light, "mTimerLabel")).getText().toString());
	}

	@Test
	public void noiseAlertOnOffLevelAndDuration() {
		Host.install();
		Monitor m = Monitor.get();
		Activity noise = alertScreen(1);
		assertEquals(50, ((SeekBar) row(noise, 4).findViewById(R.id.slider)).getProgress()); // 60 between 40 and 80
		assertTrue(texts(noise.getWindow().getDecorView()).contains("30 seconds"));
		// Row 1's toggle switches the noise alert, which starts on, to off.
		toggleRow(noise, 1);
		((SeekBar) row(noise, 4).findViewById(R.id.slider)).setProgress(75);
		Dialog d = picker(noise, 5, "ValuePickerFragment");
		((NumberPicker) d.findViewById(R.id.ValuePicker)).setValue(1);
		ok(d);
		assertFalse(m.noiseAlert);
		assertEquals(70f, m.noiseThreshold, 0f);
		assertEquals(5, m.noiseDuration);
		assertTrue(texts(noise.getWindow().getDecorView()).contains("5 seconds"));
	}

	@Test
	public void motionAlertOnOffLevelAndDuration() {
		Host.install();
		Monitor m = Monitor.get();
		Activity motion = alertScreen(2);
		assertEquals(50, ((SeekBar) row(motion, 4).findViewById(R.id.slider)).getProgress());
		toggleRow(motion, 1);
		((SeekBar) row(motion, 4).findViewById(R.id.slider)).setProgress(20);
		Dialog d = picker(motion, 5, "ValuePickerFragment");
		((NumberPicker) d.findViewById(R.id.ValuePicker)).setValue(4);
		ok(d);
		assertFalse(m.motionAlert);
		assertEquals(0.2f, m.motionThreshold, 1e-6f);
		assertEquals(60, m.motionDuration);
	}

	@Test
	public void durationPickedAfterTheScreenIsRecreatedIsSent() {
		Host.install();
		Monitor m = Monitor.get();
		Activity noise = alertScreen(1);
		picker(noise, 5, "ValuePickerFragment");
		noise = Host.controller(noise).recreate().get(); // rotated with the dialog open
		Host.settle();
		// The dialog is looked up again in the recreated screen's fragment manager, so the value
		// picked there must still be sent.
		Dialog d = ((DialogFragment) ((FragmentActivity) noise).getSupportFragmentManager().findFragmentByTag("ValuePickerFragment")).getDialog();
		((NumberPicker) d.findViewById(R.id.ValuePicker)).setValue(1);
		ok(d);
		assertEquals(5, m.noiseDuration);
	}

	@Test
	public void temperatureAlertOnAndRangeInCelsius() {
		Host.install();
		Monitor m = Monitor.get();
		Activity temperature = alertScreen(3);
		// 16 °C and 26 °C show as 61°F and 79°F: 16 × 1.8 + 32 = 60.8 and 26 × 1.8 + 32 = 78.8,
		// rounded.
		assertTrue(texts(temperature.getWindow().getDecorView()).contains("61°F - 79°F")); // 16-26 °C
		toggleRow(temperature, 1);
		// Confirming without changes must keep exactly 16 and 26 °C, not values converted back
		// from the rounded Fahrenheit figures.
		ok(picker(temperature, 3, "RangePickerFragment")); // in °F, untouched
		assertEquals(16f, m.temperatureMin, 0f);
		assertEquals(26f, m.temperatureMax, 0f);
		Dialog d = picker(temperature, 3, "RangePickerFragment");
		d.findViewById(R.id.RadioBtnCelsius).performClick();
		// Switching to Celsius must show the stored minimum of 16 unchanged.
		assertEquals(16, ((NumberPicker) d.findViewById(R.id.MinRangePicker)).getValue());
		scroll(d, R.id.MinRangePicker, 18);
		scroll(d, R.id.MaxRangePicker, 24);
		ok(d);
		assertTrue(m.temperatureAlert);
		assertEquals(18f, m.temperatureMin, 0f);
		assertEquals(24f, m.temperatureMax, 0f);
		assertTrue(texts(temperature.getWindow().getDecorView()).contains("18°C - 24°C"));
	}

	@Test
	public void humidityAlertOnAndRange() {
		Host.install();
		Monitor m = Monitor.get();
		Activity humidity = alertScreen(4);
		assertTrue(texts(humidity.getWindow().getDecorView()).contains("30% - 70%"));
		toggleRow(humidity, 1);
		Dialog d = picker(humidity, 3, "RangePickerFragment");
		scroll(d, R.id.MinRangePicker, 40);
		scroll(d, R.id.MaxRangePicker, 60);
		ok(d); // with °F chosen for temperatures, humidity stays in %
		assertTrue(m.humidityAlert);
		assertEquals(40f, m.humidityMin, 0f);
		assertEquals(60f, m.humidityMax, 0f);
	}

	@Test
	public void unsetRangeOpensAtTheDefaultsAndTheMaxStaysAboveTheMin() {
		Host.install();
		Monitor m = Monitor.get();
		m.humidityMin = -1;
		m.humidityMax = 0;
		Activity humidity = alertScreen(4);
		// A minimum of -1 and a maximum of 0 are treated as unset, and the screen shows its
		// defaults of 10% and 11%.
		assertTrue(texts(humidity.getWindow().getDecorView()).contains("10% - 11%"));
		Dialog d = picker(humidity, 3, "RangePickerFragment");
		scroll(d, R.id.MinRangePicker, 75);
		// Scrolling the minimum to 75 pushes the maximum to 76, one above it.
		assertEquals(76, ((NumberPicker) d.findViewById(R.id.MaxRangePicker)).getValue());
		ok(d);
		assertEquals(75f, m.humidityMin, 0f);
		assertEquals(76f, m.humidityMax, 0f);
	}

	@Test
	public void unsetTemperatureRangeOpensAtTheDefaults() {
		Host.install();
		Monitor m = Monitor.get();
		m.temperatureMin = 0;
		m.temperatureMax = 0;
		Activity temperature = alertScreen(3);
		assertTrue(texts(temperature.getWindow().getDecorView()).contains("50°F - 52°F")); // 10-11 °C
	}

	@Test
	public void holdingTheTalkControlStreamsToTheMonitorUntilReleasedAtEachPress() throws InterruptedException {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		View talk = button(video, R.id.VoiceControl);
		// Each press must open and close its own talk session, so after press n both counters
		// equal n.
		for (int press = 1; press <= 2; press++) {
			int before = m.aacPackets;
			long t = SystemClock.uptimeMillis();
			talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// Waits up to 40 × 50 = 2000 ms for at least three more AAC packets to reach the
			// monitor while the control is held.
			for (int i = 0; i < 40 && m.aacPackets < before + 3; i++)
				Thread.sleep(50);
			assertTrue(m.talking);
			assertTrue("press " + press, m.aacPackets >= before + 3);
			talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
			Host.settle();
			Thread.sleep(500); // the recording's last frames reach the monitor
			assertFalse(m.talking);
			assertEquals(press, m.talkSessionsOpened);
			assertEquals(press, m.talkSessionsClosed);
		}
	}

	@Test
	public void aTalkPressCancelledAfterTheControlLeftTheScreenStopsTalking() throws InterruptedException {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		View control = video.findViewById(R.id.VoiceControl);
		View talk = button(video, R.id.VoiceControl);
		long t = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Waits up to 2000 ms for the monitor to report talking.
		for (int i = 0; i < 40 && !m.talking; i++)
			Thread.sleep(50);
		assertTrue(m.talking);
		((ViewGroup) control.getParent()).removeView(control);
		Host.settle(1000); // the control's icon timer runs on while it is detached
		// The press ends with ACTION_CANCEL rather than ACTION_UP, and talking must still stop.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		Host.settle();
		Thread.sleep(500);
		assertFalse(m.talking);
	}

	@Test
	public void withoutItsPipeTheTalkReaderEndsWithoutACrash() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread, including the packetizer's, are collected here
		// instead of ending the run. The finally block restores the previous handler for later
		// tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// With streamPipe null, prepare must throw IllegalStateException.
			ReflectionHelpers.setStaticField(NamedPipeMediaRecorder.class, "streamPipe", null);
			try {
				new NamedPipeMediaRecorder().prepare(); // no pipe made
				fail();
			} catch (IllegalStateException expected) {
			}
			// Points streamPipe at a path that cannot be opened, so the packetizer thread meets
			// the failure on its own.
			ReflectionHelpers.setStaticField(NamedPipeMediaRecorder.class, "streamPipe", new File("/nonexistent/pipeSource"));
			new NamedPipeMediaRecorder.ADTSPacketizer().start(); // the pipe cannot be opened
			Thread.sleep(500);
			// After 500 ms the packetizer thread must have ended without any uncaught exception.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void losingTheMonitorWhileTalkingEndsTheTalk() throws InterruptedException {
		Host.install();
		Monitor m = Monitor.get();
		BMVideoActivity video = MonitorRun.startAtVideo();
		long t = SystemClock.uptimeMillis();
		button(video, R.id.VoiceControl).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 300 ms real-time wait lets the talk session open before the monitor drops.
		Thread.sleep(300);
		assertTrue(m.talking);
		m.drop();
		Host.settle();
		assertFalse(m.talking);
		// Dropping the monitor ends the talk and closes its one session.
		assertEquals(1, m.talkSessionsClosed);
	}
}
