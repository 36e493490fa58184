/*
 * Shows the lullaby settings screen, with a volume slider, a play toggle and a track list. The
 * controls are filled from fields of the `RtmpWrapper` singleton, and user changes go to
 * `mService` only while it reports an RTMP connection. `setUpControls` sets each control's value
 * before attaching its listener, so filling the screen sends nothing back to the service. When a
 * request callback for the lullaby transaction arrives, the listeners are detached and
 * `setUpControls` runs again, so the screen matches the refreshed wrapper values without echoing
 * them to the service.
 */
package com.cyroren.withbaby.ui.activity.bm.lullaby;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.error.EventCaseEnum;
import com.cyroren.withbaby.rtmp.Lullaby;
import com.cyroren.withbaby.rtmp.RtmpCyrorenTrid;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.adapter.EditableListAdapter;
import com.cyroren.withbaby.ui.common.Contextable;

import java.util.ArrayList;

public class LullabyActivity extends BaseRTMPActivity implements CompoundButton.OnCheckedChangeListener,
EditableListAdapter.OnBMItemSelectedListener, SeekBar.OnSeekBarChangeListener, Contextable {

    /**
     * Stays null when the wrapper's lullaby list is null or empty. In that case no adapter is set
     * on the track list.
     */
    EditableListAdapter mLullabyTrackListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        // `mService` may not be bound yet at this point. `onServiceConnected` repeats the callback
        // registration done in `setUpControls`.
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_lullaby);
        setUpControls();
    }

    /**
     * This method is called from `onCreate` and again from `requestStateCallback`. Each call
     * rebuilds the track adapter from the current wrapper list.
     */
    private void setUpControls() {
        ((ImageView) this.findViewById(R.id.SliderBarMinValueIcon)).setImageResource(R.drawable.ic_settings_lullaby_volume_min);
        ((ImageView) this.findViewById(R.id.SliderBarMaxValueIcon)).setImageResource(R.drawable.ic_settings_lullaby_volume_max);
        SeekBar lLullabyVolumeSlider = ((SeekBar) this.findViewById(R.id.SliderBar));
        lLullabyVolumeSlider.setMax(getResources().getInteger(R.integer.lullaby_volume_slider_max));
        float lLullabyVolume = RtmpWrapper.getInstance().c_volumeBerceuse;
        // The stored volume is a fraction of the slider maximum. For example, with a maximum of
        // 100 and a stored volume of 0.35, the progress becomes 35.
        lLullabyVolumeSlider.setProgress((int) (getResources().getInteger(R.integer.lullaby_volume_slider_max) * lLullabyVolume));


        // The listener is attached after `setProgress`, so the initial value does not trigger
        // `set_Volume`.
        lLullabyVolumeSlider.setOnSeekBarChangeListener(this);

        ToggleButton lPlayToggleButton = ((ToggleButton) this.findViewById(R.id.LullabyPlayToggleButton));
        lPlayToggleButton.setChecked(RtmpWrapper.getInstance().c_berceuse);
        lPlayToggleButton.setOnCheckedChangeListener(this);

        ArrayList<Lullaby> lLullabyList = RtmpWrapper.getInstance().c_lullabyList;
        if (lLullabyList != null && lLullabyList.size() != 0) {
            ArrayList<String> lLullabyTitleList = new ArrayList<String>();
            for (Lullaby lLullaby : lLullabyList) {
            	// Titles are added in list order, so an adapter position equals the index in
            	// `c_lullabyList`. That position is what `onBMItemSelected` passes to
            	// `playLullaby`.
            	EventCaseEnum lLullabyKeyName  = EventCaseEnum.valueByTextId(lLullaby.getkLullaby_keyName());
            	lLullabyTitleList.add(lLullabyKeyName.getEventMessage(this));
            }
            mLullabyTrackListAdapter = new EditableListAdapter(this, R.layout.editable_list_item, lLullabyTitleList);
            // Highlights the slot the wrapper currently holds in `c_berceuseSlot`.
            mLullabyTrackListAdapter.setSelectedItem(RtmpWrapper.getInstance().c_berceuseSlot);
            mLullabyTrackListAdapter.setOnBMItemSelectedListener(this);
            ListView lTrackList = ((ListView) this.findViewById(R.id.LullabyTrackList));
            lTrackList.setAdapter(mLullabyTrackListAdapter);
        } else {
            Log.d("info", "Lullaby list empty");
        }

        if (mService != null) {
            mService.setCallbackInterface(this);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.SET_LULLABY);
    }

    /**
     * Detaches the toggle and slider listeners so the next `setUpControls` can set their values
     * without sending commands. The track list is not touched because `setUpControls` builds a new
     * adapter.
     */
    private void removeControlListeners() {
        ToggleButton lPlayToggleButton = ((ToggleButton) this.findViewById(R.id.LullabyPlayToggleButton));
        lPlayToggleButton.setOnCheckedChangeListener(null);
        SeekBar lLullabyVolumeSlider = ((SeekBar) this.findViewById(R.id.SliderBar));
        lLullabyVolumeSlider.setOnSeekBarChangeListener(null);
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        if (mService != null) {
            mService.setCallbackInterface(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mService != null && mService.isRtmpConnected()) {
                // Starting sends -1 as the second argument, and stopping sends 0. Nothing is sent
                // unless the RTMP link is up.
                mService.playCurrentLullaby(true, -1);
            }
        } else {
            if (mService != null && mService.isRtmpConnected()) {
                mService.playCurrentLullaby(false, 0);
            }
        }

    }

    public void onBMItemSelected(int itemPosition) {
        if (mService != null && mService.isRtmpConnected()) {
            // When the play toggle is off, `setChecked(true)` below fires `onCheckedChanged`
            // through the registered listener. That call sends `playCurrentLullaby(true, -1)`
            // after this `playLullaby` call.
            mService.playLullaby(true, itemPosition, -1);

            ToggleButton lPlayToggleButton = ((ToggleButton) this.findViewById(R.id.LullabyPlayToggleButton));
            boolean lIsPlaying = lPlayToggleButton.isChecked();

            if(!lIsPlaying){
                lPlayToggleButton.setChecked(true);
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mService != null && mService.isRtmpConnected()) {
            // Converts progress back to a fraction of the maximum. For example, progress 50 of 100
            // gives 0.5. `fromUser` is not checked, so any progress change with a listener
            // attached is sent.
            float volume = (float) progress / getResources().getInteger(R.integer.lullaby_volume_slider_max);
            Log.d("info", "set volume: " + volume);
            mService.set_Volume((float) progress / getResources().getInteger(R.integer.lullaby_volume_slider_max));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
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
        // Only the lullaby transaction refreshes the controls. Every other id is just passed to
        // the superclass.
        if (trid_id == RtmpCyrorenTrid.TRID_lullaby.tridID) {
            removeControlListeners();
            setUpControls();
        }
        super.requestStateCallback(trid_id, state);
    }
}
