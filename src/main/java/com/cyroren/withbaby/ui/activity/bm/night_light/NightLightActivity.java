/*
 * Shows the night light settings screen, with an on/off toggle, a rainbow toggle, a brightness
 * slider and a color picker. Their values come from fields of the `RtmpWrapper` singleton, and
 * changes go to `mService` only while it reports an RTMP connection. Stored hue, saturation and
 * value are turned into a color for the picker. Picker colors are turned back into HSV, with hue
 * scaled to the 0..1 range. Unlike the toggles and slider, the picker receives its color after its
 * listener is attached. A request callback for the LED transaction only logs the wrapper's state
 * and does not refresh the controls.
 */
package com.cyroren.withbaby.ui.activity.bm.night_light;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpCyrorenTrid;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.component.ColorPickerView;

public class NightLightActivity extends BaseRTMPActivity implements CompoundButton.OnCheckedChangeListener, ColorPickerView.OnColorChangedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Holds the last color reported by the picker. It is written only in `colorChanged`, and it is
     * written whether or not the service is connected.
     */
    int mColor = 0;

    /**
     * Mirrors the rainbow toggle and is kept in step by `setRainbowMode`.
     */
    private boolean mRainbowMode = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_night_light);
        setUpControls();
    }

    private void setUpControls() {
        ((ImageView) this.findViewById(R.id.SliderBarMinValueIcon)).setImageResource(R.drawable.ic_settings_nightlight_brightness_min);
        ((ImageView) this.findViewById(R.id.SliderBarMaxValueIcon)).setImageResource(R.drawable.ic_settings_nightlight_brightness_max);

        TextView lRainbowTextView = (TextView) this.findViewById(R.id.ToggleButtonLabel);
        lRainbowTextView.setText(getResources().getString(R.string.ARC_EN_CIEL));
        ToggleButton lRainbowToggleButton = (ToggleButton) this.findViewById(R.id.ListItemToggleButton);
        // The stored cycling flag is applied to both the toggle and the picker before the listener
        // is attached, so no `set_LedCycling` is sent during setup.
        mRainbowMode = RtmpWrapper.getInstance().c_veilleuse_cycle;
        lRainbowToggleButton.setChecked(mRainbowMode);
        setRainbowMode(mRainbowMode);
        lRainbowToggleButton.setOnCheckedChangeListener(this);

        SeekBar lNightLightSlider = ((SeekBar) this.findViewById(R.id.SliderBar));
        // The brightness slider reuses the lullaby volume maximum resource as its scale.
        lNightLightSlider.setMax(getResources().getInteger(R.integer.lullaby_volume_slider_max));
        float lNightLightIntensity = RtmpWrapper.getInstance().c_veilleuseVal;
        // The stored value is a fraction of that maximum. For example, 0.8 with a maximum of 100
        // gives progress 80.
        lNightLightSlider.setProgress((int) (getResources().getInteger(R.integer.lullaby_volume_slider_max) * lNightLightIntensity));
        lNightLightSlider.setOnSeekBarChangeListener(this);

        ColorPickerView cpView = (ColorPickerView) findViewById(R.id.colorPickerView);
        cpView.setOnColorChangedListener(this);
        setColorPickerColor();

        ToggleButton lNightLightToggleButton = ((ToggleButton) this.findViewById(R.id.NightLightButton));
        lNightLightToggleButton.setChecked(RtmpWrapper.getInstance().c_veilleuse);
        lNightLightToggleButton.setOnCheckedChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SET_LIGHT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The connection is checked once, and both toggles share this listener, told apart by
        // view id.
        boolean rtmpServiceConnected = (mService != null && mService.isRtmpConnected());

        switch (buttonView.getId()) {
            case R.id.NightLightButton:
                // When turned on, -1 is sent as the second argument. When turned off, 0 is
                // sent. Only while connected.
                if (rtmpServiceConnected) {
                    mService.set_LedEnabled(isChecked, isChecked ? -1 : 0);
                }
                break;
            case R.id.ListItemToggleButton:
                // The picker's rainbow state changes even when disconnected. `setRtmpLedCycling`
                // only sends while connected.
                setRainbowMode(isChecked);
                setRtmpLedCycling(isChecked);
                break;
        }
    }

    /**
     * Sends the cycling flag only when the service exists and reports an RTMP connection.
     * Otherwise the change stays local to the picker.
     */
    private void setRtmpLedCycling(boolean rainbowEnabled) {
        if (mService != null && mService.isRtmpConnected()) {
            mService.set_LedCycling(rainbowEnabled);
            Log.d("info", "led cycling " + (rainbowEnabled ? "on" : "off"));
        }
    }

    private void setRainbowMode(boolean rainbowEnabled) {
        ColorPickerView cpView = (ColorPickerView) findViewById(R.id.colorPickerView);
        cpView.setRainbow(rainbowEnabled);
        mRainbowMode = rainbowEnabled;
    }

    /**
     * Converts the picked RGB color to HSV before sending it. For example, pure green (0, 255, 0)
     * gives hue 120, saturation 1 and value 1. That is sent as hue 0.333.
     */
    public void colorChanged(int color) {
        mColor = color;
        float[] lHSVColor = new float[3];
        Color.RGBToHSV(Color.red(mColor), Color.green(mColor), Color.blue(mColor), lHSVColor);
        if (mService != null && mService.isRtmpConnected()) {
            // `RGBToHSV` returns hue in degrees from 0 to 360. Dividing by 360 gives the 0..1
            // range, which is the inverse of the multiplication in `setColorPickerColor`.
            float hueCoeficient = lHSVColor[0] / 360.f;
            mService.set_LedHue(hueCoeficient, lHSVColor[1], lHSVColor[2]);
            Log.d("info", "h: " + hueCoeficient + " s: " + lHSVColor[1] + " v: " + lHSVColor[2]);
        }
    }

    @Override
    public void connectionStateCallback(int state) {
        switch (state) {
            // State 259 closes the screen. `super.connectionStateCallback` still runs afterwards.
            case 259:
                finish();
                break;
            case 258:
                if (mService != null && mService.isRtmpConnected()) {
                }
                break;
            default:
                break;
        }
        super.connectionStateCallback(state);
    }

    @Override
    public void commandStateCallback(final int command, int state) {
        super.commandStateCallback(command, state);
    }

    @Override
    public void requestStateCallback(final int trid_id, int state) {
        // For the LED transaction only the wrapper's `c_veilleuse` flag is logged. The controls
        // are not rebuilt here.
        if (trid_id == RtmpCyrorenTrid.TRID_led.tridID) {
            Log.d("info", "led trid: " + RtmpWrapper.getInstance().c_veilleuse);
        }
        super.requestStateCallback(trid_id, state);
    }

    @Override
    public void popupGenericAlert(String title, String alertName,
                                  boolean isStringResource) {
        // Adds nothing to the superclass behaviour.
        super.popupGenericAlert(title, alertName, isStringResource);

    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mService != null && mService.isRtmpConnected()) {
            // Sends progress as a fraction of the shared maximum. For example, progress 25 of 100
            // sends 0.25. `fromUser` is not checked.
            mService.set_LedVal((float) progress / getResources().getInteger(R.integer.lullaby_volume_slider_max));
            Log.d("info", "led value set: " + (float) progress / getResources().getInteger(R.integer.lullaby_volume_slider_max));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Builds the picker color from the stored HSV fields. Stored hue is a 0..1 fraction multiplied
     * by 360, so 0.5 becomes 180 degrees. With saturation 1 and value 1, that gives cyan. The
     * value component reuses `c_veilleuseVal`, the same field that positions the brightness
     * slider.
     */
    private void setColorPickerColor() {
        float hueFinalColor = RtmpWrapper.getInstance().c_veilleuseHue * 360;
        float colorSaturation = RtmpWrapper.getInstance().c_veilleuseSat;
        float colorIntensityValue = RtmpWrapper.getInstance().c_veilleuseVal;
        float[] lHSVColor = {hueFinalColor, colorSaturation, colorIntensityValue};
        int lCurrentColor = Color.HSVToColor(lHSVColor);
        ColorPickerView cpView = (ColorPickerView) findViewById(R.id.colorPickerView);
        cpView.setColor(lCurrentColor);
    }
}
