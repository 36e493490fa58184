package com.cyroren.withbaby.ui.activity.bm.alert;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.rtmp.RtmpWrapper;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;

/**
 * An activity allowing to configure the alerts / thresholds.
 */
public class AlertThresholdsActivity extends BaseRTMPActivity implements AdapterView.OnItemClickListener {

    /**
     * Sets up the list of alerts and the action bar.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *                           then this Bundle contains the data it most recently supplied in
     *                           onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the four alert types; each row reports whether that alert is enabled in
        // RtmpWrapper and opens its own threshold screen.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_view);

        // set up the list view
        ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        lListView.setAdapter(new AlertThresholdsListAdapter());
        lListView.setOnItemClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ENABLE_ALERTS);
    }

    @Override
    protected void onResume() {
        // redraw the view
        ListView lListView = (ListView) findViewById(R.id.GenericActivityListView);
        // The adapter has no observers and reads RtmpWrapper state in getView, so rows are redrawn
        // here to show changes made in the threshold screens.
        lListView.invalidateViews();

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this will be a view provided
     *                 by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions match ListItem constants; position 0 matches none of them, so tapping it does
        // nothing.
        switch (position) {
        case ListItem.NOISE:
            Intent lNoiseActivityIntent = new Intent(this, NoiseAlertThresholdsActivity.class);
            startActivity(lNoiseActivityIntent);
            break;
        case ListItem.MOTION:
            Intent lMotionActivityIntent = new Intent(this, MotionAlertThresholdsActivity.class);
            startActivity(lMotionActivityIntent);
            break;
        case ListItem.TEMPERATURE:
            Intent lTemperatureActivityIntent = new Intent(this, TemperatureAlertThresholdsActivity.class);
            startActivity(lTemperatureActivityIntent);
            break;
        case ListItem.HUMIDITY:
            Intent lHumidityActivityIntent = new Intent(this, HumidityAlertThresholdsActivity.class);
            startActivity(lHumidityActivityIntent);
            break;
        }
    }

   /**
    * Called when the connection state changes.
    *
    * @param connectionState The new connection state.
    */
    @Override
    public void connectionStateCallback(final int connectionState) {
        // Has no special cases; every state goes to the base class.
        switch (connectionState) {
        default:
            super.connectionStateCallback(connectionState);
            break;
        }
    }

    @Override
    public void commandStateCallback(int transidId, int stateId) {
        super.commandStateCallback(transidId, stateId);
    }

    @Override
    public void requestStateCallback(int transidId, int stateId) {
        super.requestStateCallback(transidId, stateId);
    }

    /**
     * Values start at 1, so row 0 is an empty placeholder. ITEMS_NUMBER is HUMIDITY + 1 = 5: one
     * placeholder row plus four alert rows.
     */
    public static final class ListItem {
        public static final int NOISE = 1;
        public static final int MOTION = NOISE + 1;
        public static final int TEMPERATURE = MOTION + 1;
        public static final int HUMIDITY = TEMPERATURE + 1;

        public static final int ITEMS_NUMBER = HUMIDITY + 1;
    }

    /**
     * Static list with no backing data; the rows depend only on the position and on the current
     * RtmpWrapper flags.
     */
    class AlertThresholdsListAdapter implements ListAdapter {

        /**
         * Indicates whether all the items in this adapter are enabled. If the value returned by this
         * method changes, the listeners must be notified with a android.widget.Adapter
         *
         * @return <code>true</code> if all items are enabled, <code>false</code> otherwise.
         *
         * @see #isEnabled(int)
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns true if the item at the specified position is not a separator. (A separator is a
         * non-selectable, non-clickable item).
         *
         * @param position Index of the item
         *
         * @return True if the item is not a separator.
         *
         * @see #areAllItemsEnabled()
         */
        @Override
        public boolean isEnabled(int position) {
            // Every row is enabled, including the empty row 0, so it can still be clicked even
            // though nothing happens.
            return true;
        }

        /**
         * Register an observer that is called when changes happen to the data used by this adapter.
         *
         * @param observer The object that gets notified when the data set changes.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        /**
         * Unregister an observer that has previously been registered with this adapter via
         * #registerDataSetObserver.
         *
         * @param observer The object to unregister.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount() {
            // Includes placeholder row 0, so the count is 5 and not 4.
            return ListItem.ITEMS_NUMBER;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's data set.
         *
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         *
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Returns true if this one of the items in this adapter represents the same logical object than
         * the one given in parameter.
         *
         * @return <code>false</code> since it's nonsense in the current case.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view we
         *                    want.
         * @param convertView The old view to reuse, if possible.
         * @param parent      The parent that this view will eventually be attached to
         *
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater lInflator = getLayoutInflater();
            // A new row is inflated on every call and convertView is ignored, so refreshed flags
            // always show, at the cost of inflating a view each time.
            ViewGroup lRowView = (ViewGroup) lInflator.inflate(R.layout.listitem_icon_text_text, null);

            TextView lTextViewItemLabel = (TextView) lRowView.findViewById(R.id.ListItemTextView);
            TextView lTextViewItemYesNoLabel = (TextView) lRowView.findViewById(R.id.ListItemTextViewYesNo);

            ImageView lAlertIcon = (ImageView) lRowView.findViewById(R.id.ListItemIconImageView);

            CharSequence yesText = getText(R.string.YES);
            CharSequence noText = getText(R.string.NO);

            switch (position) {
            // Alert list
            case ListItem.NOISE:
                lTextViewItemLabel.setText(getResources().getText(R.string.BRUIT));
                lTextViewItemYesNoLabel.setText(RtmpWrapper.getInstance().c_noiseEvent_enabled ? yesText : noText);
                lAlertIcon.setImageResource(R.drawable.ic_alertsmenu_noise);
                break;
            case ListItem.MOTION:
                lTextViewItemLabel.setText(getResources().getText(R.string.MOUVEMENT));
                lTextViewItemYesNoLabel.setText(RtmpWrapper.getInstance().c_motionEvent_enabled ? yesText : noText);
                lAlertIcon.setImageResource(R.drawable.ic_alertsmenu_mvt);
                break;
            case ListItem.TEMPERATURE:
                lTextViewItemLabel.setText(getResources().getText(R.string.TEMPERATURE));
                lTextViewItemYesNoLabel.setText(RtmpWrapper.getInstance().c_temperatureAlert_enabled ? yesText : noText);
                lAlertIcon.setImageResource(R.drawable.ic_alertsmenu_temperature);
                break;
            case ListItem.HUMIDITY:
                lTextViewItemLabel.setText(getResources().getText(R.string.HUMIDITE));
                lTextViewItemYesNoLabel.setText(RtmpWrapper.getInstance().c_hygroAlert_enabled ? yesText : noText);
                lAlertIcon.setImageResource(R.drawable.ic_alertsmenu_humidity);
                break;

            default:
                // Only position 0 reaches this case; it replaces the row with an empty layout.
                lRowView = (ViewGroup) lInflator.inflate(R.layout.listitem_empty_view, null);
                break;
            }
            return lRowView;
        }

        /**
         * Indicates whether this adapter is empty.
         *
         * @return true if this adapter is empty, false otherwise.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Returns the number of types of Views that will be created by getView(int, View, ViewGroup).
         *
         * @return The number of types of Views that will be created by this adapter.
         */
        @Override
        public int getViewTypeCount() {
            // One view type is declared, but getItemViewType returns 1, which is outside the range
            // 0 to getViewTypeCount()-1 that ListView expects. This stays harmless only while
            // convertView is never reused.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

    }
}
