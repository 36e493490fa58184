/*
 * Shows and edits the humidity alert settings as a four-row list. Row 1 holds an on/off toggle,
 * row 3 holds the humidity range, and rows 0 and 2 fall to an empty view. Each resume reads the
 * values from the RtmpWrapper singleton into fields, and the adapter builds its rows from those
 * fields. Edits from the toggle or the range picker dialog update the fields, and are sent through
 * the inherited mService only when it exists and reports an RTMP connection.
 */
package com.cyroren.withbaby.ui.activity.bm.alert;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.common.component.RangePickerDialogFragment;

/**
 * Displays the hygrometer alert threshold settings.
 * <ul>
 * <li>Hygro alert activate/deactivate button.</li>
 * <li>Hygro value between which the alert occurs.</li>
 * </ul>
 *
 */
public class HumidityAlertThresholdsActivity extends BaseRTMPActivity implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, RangePickerDialogFragment.OnRangeSetListener {
    /**
     * Positions list for the items. 
     *
     */
    class ListItem {
        /**
         * Row positions are list indexes. Positions without a constant (0 and 2) get the adapter's
         * default empty row, and ITEMS_NUMBER must stay one past the highest used position.
         */
        public static final int HUMIDITY_ALERT = 1;

        public static final int HUMIDITY_RANGE = 3;

        public static final int ITEMS_NUMBER = 4;
    }

    /**
     * Adapter over fixed rows that reads the activity fields each time a row is built. Its
     * observer methods do nothing, so changes are shown by calling invalidateViews on the list.
     */
    class HumidityAlertListAdapter implements ListAdapter {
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
            // convertView is not reused, so each call inflates a fresh row that reflects the
            // current field values.
            View lRowView;
            switch (position) {
                case ListItem.HUMIDITY_ALERT:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_label_toggle_btn, null);
                    final TextView lTextView = (TextView) lRowView.findViewById(R.id.ToggleButtonLabel);
                    lTextView.setText(getResources().getText(R.string.ALERTE_HYGRO_ENABLED));
                    final ToggleButton lToggleButton = (ToggleButton) lRowView.findViewById(R.id.ListItemToggleButton);
                    // The checked state is set before the listener is attached, so filling the row
                    // does not fire onCheckedChanged or resend the value to the service.
                    lToggleButton.setChecked(mHumidityAlertEnabled);
                    lToggleButton.setOnCheckedChangeListener(HumidityAlertThresholdsActivity.this);
                    break;
                case ListItem.HUMIDITY_RANGE:
                    lRowView = getLayoutInflater().inflate(R.layout.listitem_text_text, null);
                    final TextView lTextView2 = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    final TextView lAuxiliarTextView = (TextView) lRowView.findViewById(R.id.ListItemAuxiliarTextView);
                    lTextView2.setText(getResources().getText(R.string.ALERTE_HYGRO_RANGE));
                    final String lHumidityMeasureUnit = getResources().getString(
                            R.string.ALERT_HUMIDITY_RANGE_MEASURE_UNIT);
                    // For example, min 30 and max 60 are shown as "30<unit> - 60<unit>", with the
                    // unit taken from a string resource.
                    lAuxiliarTextView.setText(mHumidityRangeMin + lHumidityMeasureUnit + " - " + mHumidityRangeMax
                            + lHumidityMeasureUnit);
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
            // Only the range row is clickable, so onItemClick is reached only from that row and
            // does not check the position.
            return position == ListItem.HUMIDITY_RANGE;
        }
    }

    /**
     * Working copies of the alert state, filled in initControls and changed by the toggle and
     * picker callbacks.
     */
    private boolean mHumidityAlertEnabled = false;

    private int mHumidityRangeMax;

    private int mHumidityRangeMin;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_list_view);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so every return to the activity re-reads the current values
        // and sets a new adapter.
        initControls();
        super.onResume();
    }

    private void initControls() {
        // Fill the alert current values from the RTMPwrapper static instance
        mHumidityAlertEnabled = RtmpWrapper.getInstance().c_hygroAlert_enabled;
        // The casts drop any fractional part of the stored limits.
        mHumidityRangeMin = (int) RtmpWrapper.getInstance().c_hygroAlert_min;
        mHumidityRangeMax = (int) RtmpWrapper.getInstance().c_hygroAlert_max;
        // -1 marks an unset minimum, which is replaced by the lowest value of the resource range.
        if (mHumidityRangeMin == -1) {
            mHumidityRangeMin = getResources().getInteger(R.integer.alert_humidity_range_min);
        }
        // An unset or zero maximum is placed one above the minimum, keeping max above min; for
        // example, min 30 gives max 31.
        if ((mHumidityRangeMax == -1) || (mHumidityRangeMax == 0)) {
            mHumidityRangeMax = mHumidityRangeMin + 1;
        }

        final ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        lListView.setAdapter(new HumidityAlertListAdapter());
        lListView.setOnItemClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.HUMIDITE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The dialog bounds come from resources, while its initial selection is the current min
        // and max.
        final int lRangeMin = getResources().getInteger(R.integer.alert_humidity_range_min);
        final int lRangeMax = getResources().getInteger(R.integer.alert_humidity_range_max);
        final String lTitle = (String) getText(R.string.ALERTE_HYGRO_RANGE);
        final RangePickerDialogFragment lRangePicker = RangePickerDialogFragment.newInstance(lTitle, lRangeMin,
                lRangeMax, mHumidityRangeMin, mHumidityRangeMax, 0, this);
        lRangePicker.show(getSupportFragmentManager(), "RangePickerFragment");
    }

    @Override
    public void onRangeSet(final int minRangeValue, final int maxRangeValue) {
        // The fields change even when the service is missing or disconnected. In that case the new
        // range is only shown locally until the next resume re-reads RtmpWrapper.
        mHumidityRangeMin = minRangeValue;
        mHumidityRangeMax = maxRangeValue;
        if (null != mService) {
            if (mService.isRtmpConnected()) {
                // Both limits are sent in this one call.
                mService.set_HygroAlertMin(mHumidityRangeMin, mHumidityRangeMax);
            }
        }
        final ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        // Rebuilds the visible rows through getView so the range text shows the new values.
        lListView.invalidateViews();
    }

    @Override
    public void onRangeSetCancelled() {
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The field keeps the toggle state for the next row rebuild; the value reaches the device
        // only while the service is connected.
        mHumidityAlertEnabled = isChecked;
        if (null != mService) {
            if (mService.isRtmpConnected()) {
                mService.set_HygroAlertEnabled(isChecked);
            }
        }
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
