/*
 * Shows and edits the motion alert settings as a six-row list. Row 1 holds an on/off toggle, rows
 * 3 and 4 a level header and slider, row 5 the alert duration, and rows 0 and 2 are empty views.
 * The toggle and duration are read from the RtmpWrapper singleton once in onCreate, while the
 * slider reads the level threshold each time its row is built. Changes from the toggle, the slider
 * and the duration picker dialog go to the inherited mService only when it exists and reports an
 * RTMP connection.
 */
package com.cyroren.withbaby.ui.activity.bm.alert;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.component.ValuePickerDialogFragment;

/**
 * Displays the motion alert settings.
 * <ul>
 * <li>Alert activation button</li>
 * <li>Motion level</li>
 * <li>Motion duration</li>
 * </ul>
 *
 */
public class MotionAlertThresholdsActivity extends BaseRTMPActivity implements AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
        ValuePickerDialogFragment.OnValueSelectedListener {
    /**
     * Positions list for the items. 
     *
     */
    public static final class ListItem {
        /**
         * ITEMS_NUMBER is one past the highest used position, and the unlisted positions 0 and 2
         * render as empty rows.
         */
        public static final int ITEMS_NUMBER = 6;

        public static final int MOTION_ALERT_ON_OFF = 1;

        public static final int MOTION_LEVEL_HEADER = 3;

        public static final int MOTION_LEVEL_SLIDER = 4;

        public static final int MOTION_DURATION = 5;
    }

    /**
     * Fixed-row adapter that reads the activity fields and RtmpWrapper on each getView call. Its
     * observer methods do nothing, so refreshes go through invalidateViews.
     */
    class MotionListAdapter implements ListAdapter {
        @Override
        public int getCount() {
            return ListItem.ITEMS_NUMBER;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public int getItemViewType(final int position) {
            return 1;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // convertView is not reused, so each call inflates a new row.
            View lRowView = null;
            switch (position) {
                case ListItem.MOTION_ALERT_ON_OFF:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_label_toggle_btn, null);
                    final TextView lTextView = (TextView) lRowView.findViewById(R.id.ToggleButtonLabel);
                    lTextView.setText(getResources().getText(R.string.MOUVEMENT));
                    final ToggleButton lToggleButton = (ToggleButton) lRowView.findViewById(R.id.ListItemToggleButton);
                    // The state is set before the listener is attached, so building the row does
                    // not send a command.
                    lToggleButton.setChecked(mMotionAlertEnabled);
                    lToggleButton.setOnCheckedChangeListener(MotionAlertThresholdsActivity.this);
                    break;
                case ListItem.MOTION_LEVEL_HEADER:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_text_text, null);
                    final TextView lTextView2 = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    lTextView2.setText(getResources().getText(R.string.ALERTE_MOUVEMENT_MIN));
                    break;
                case ListItem.MOTION_LEVEL_SLIDER:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_slider, null);
                    final SeekBar lSeekBar = (SeekBar) lRowView.findViewById(R.id.slider);
                    lSeekBar.setMax(getResources().getInteger(R.integer.alert_motion_slider_max));
                    // Scales the stored threshold onto the slider range; for example, threshold
                    // 0.25 with slider max 100 gives progress 25, and the int cast truncates any
                    // remainder.
                    final int lMotionLevel = (int) (RtmpWrapper.getInstance().c_motionEvent_threshold * getResources()
                            .getInteger(R.integer.alert_motion_slider_max));
                    // setProgress runs before the listener is attached, so restoring the position
                    // does not send the level back.
                    lSeekBar.setProgress(lMotionLevel);
                    lSeekBar.setOnSeekBarChangeListener(MotionAlertThresholdsActivity.this);
                    break;
                case ListItem.MOTION_DURATION:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_text_text, null);
                    final TextView lTextView3 = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    final TextView lAuxiliarTextView = (TextView) lRowView.findViewById(R.id.ListItemAuxiliarTextView);
                    lTextView3.setText(getResources().getText(R.string.ALERTE_DUREE));
                    // Shows the label chosen in initControls or onValueSelected.
                    lAuxiliarTextView.setText(mCurrentDuration);
                    break;
                default:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_empty_view, null);
                    break;
            }
            return lRowView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Only the duration row is clickable, so onItemClick opens the duration picker without
            // checking the position.
            return position == ListItem.MOTION_DURATION;
        }
    }

    /**
     * Label of the current duration, taken from the string array at the same index as the seconds
     * array.
     */
    private String mCurrentDuration = null;

    /**
     * Toggle state kept across row rebuilds, because getView reads it each time.
     */
    private boolean mMotionAlertEnabled = false;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_list_view);
        initControls();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Finds the stored duration in the seconds array by linear search, and preselects index 0
        // if no entry matches. For example, a stored 30 with a seconds array of {10, 30, 60} gives
        // index 1.
        final int lCurrentDurationSec = (int) RtmpWrapper.getInstance().c_motionEvent_duration;
        final int[] lDurationArraySec = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);
        int lCurrentDurationIndex = 0;
        for (int i = 0; i < lDurationArraySec.length; ++i) {
            if (lDurationArraySec[i] == lCurrentDurationSec) {
                lCurrentDurationIndex = i;
                break;
            }
        }
        final String[] lItems = getResources().getStringArray(R.array.noise_motion_alert_duration_strings);
        final String lDialogTitle = getResources().getString(R.string.ALERTE_DUREE);
        final ValuePickerDialogFragment lValuePickerDialog = ValuePickerDialogFragment.newInstance(lDialogTitle,
                lItems, 0, lItems.length - 1, lCurrentDurationIndex, this);
        lValuePickerDialog.show(getSupportFragmentManager(), "ValuePickerFragment");
        // The listener is set again after show, in addition to the one passed to newInstance.
        lValuePickerDialog.setOnValueSelectedListener(this);
    }

    @Override
    public void onValueSelected(final int valueIndex) {
        // valueIndex indexes both arrays. The label is kept for display even without a service,
        // while the seconds value is sent only when connected.
        mCurrentDuration = getResources().getStringArray(R.array.noise_motion_alert_duration_strings)[valueIndex];
        final int[] lDurationArraySec = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);
        if (null != mService) {
            if (mService.isRtmpConnected()) {
                mService.set_MotionEventDuration(lDurationArraySec[valueIndex]);
                Log.d("info", "set duration: " + lDurationArraySec[valueIndex]);
            }
        }
        final ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        // Rebuilds the rows so the duration row picks up the new label.
        lListView.invalidateViews();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (null != mService) {
            if (mService.isRtmpConnected()) {
                // Converts progress back to a fraction; for example, progress 25 of max 100 gives
                // 0.25. The float cast avoids integer division, which would give 0 for any
                // progress below max.
                mService.set_MotionEventLevel((float) progress
                        / getResources().getInteger(R.integer.alert_motion_slider_max));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The field is updated first whatever the connection state, and both branches then send
        // the checked value.
        mMotionAlertEnabled = isChecked;
        if (isChecked) {
            if (null != mService) {
                if (mService.isRtmpConnected()) {
                    mService.set_MotionEventEnabled(true);
                }
            }
        } else {
            if (null != mService) {
                if (mService.isRtmpConnected()) {
                    mService.set_MotionEventEnabled(false);
                }
            }
        }
    }

    private void initControls() {
        // Create adapter for ListView
        final ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);

        // The adapter is set before the fields are filled, because rows are built later when the
        // list lays out, after onCreate returns.
        lListView.setAdapter(new MotionListAdapter());
        lListView.setOnItemClickListener(this);

        // Fill the alert current values from the RTMPwrapper static instance
        mMotionAlertEnabled = RtmpWrapper.getInstance().c_motionEvent_enabled;
        // Same index lookup as onItemClick: if nothing matches, the index stays 0 and the first
        // label is shown.
        final int lCurrentDurationSec = (int) RtmpWrapper.getInstance().c_motionEvent_duration;
        final int[] lDurationArraySec = getResources().getIntArray(R.array.noise_motion_alert_duration_sec);
        int lCurrentDurationIndex = 0;
        for (int i = 0; i < lDurationArraySec.length; ++i) {
            if (lDurationArraySec[i] == lCurrentDurationSec) {
                lCurrentDurationIndex = i;
                break;
            }
        }
        final String[] lDurationStringArray = getResources().getStringArray(R.array.noise_motion_alert_duration_strings);
        // The length check keeps the lookup inside the label array when that array is shorter than
        // the seconds array.
        if ((lCurrentDurationIndex != -1) && (lCurrentDurationIndex < lDurationStringArray.length)) {
            mCurrentDuration = getResources().getStringArray(R.array.noise_motion_alert_duration_strings)[lCurrentDurationIndex];
        }
        // Enables the action bar home button, which onOptionsItemSelected handles by finishing the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.MOUVEMENT);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void connectionStateCallback(final int state) {
        // Every state falls to the default branch, which delegates to the base class.
        switch (state) {
            default:
                super.connectionStateCallback(state);
                break;
        }
    }

    @Override
    public void commandStateCallback(final int command, final int state) {
        super.commandStateCallback(command, state);
    }

    @Override
    public void requestStateCallback(final int trid_id, final int state) {
        super.requestStateCallback(trid_id, state);
    }

}
