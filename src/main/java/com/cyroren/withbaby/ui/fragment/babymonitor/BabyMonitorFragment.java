/*
 * Builds a fixed ten-row baby-monitor settings list and passes user actions to the host activity.
 * onAttach casts the host to BaseRTMPActivity and to OnBMItemSelectedListener. onActivityCreated
 * then installs the inner adapter on the list view, and the adapter keeps references to the
 * monitoring toggle and to the alert, lullaby and night-light rows as it builds them.
 * onCheckedChanged handles toggle changes by the row constant stored in each button's tag: it
 * saves state, calls the host, and enables or disables the remembered rows. Row taps go straight
 * to the host's onBMItemSelected with their position.
 */
package com.cyroren.withbaby.ui.fragment.babymonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseRTMPActivity;
import com.cyroren.withbaby.ui.fragment.BaseTabFragment;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

@SuppressLint("NewApi")
public class BabyMonitorFragment extends BaseTabFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "BMFragment";

    /**
     * Host activity, set in onAttach. Its isMonitoringEnabled() decides which rows are enabled and
     * sets the toggle's initial state.
     */
    BaseRTMPActivity mBaseRtmpActivity;

    /**
     * Rows remembered by getView so onCheckedChanged can enable or disable them. Each stays null
     * until its row has been built.
     */
    View mAlertThresholds;
    View mNightLight;
    View mLullaby;

    /**
     * The most recently built monitoring toggle, returned by getToggleButtonMonitoring. It is null
     * before row 1 is first drawn.
     */
    ToggleButton mToggleMonitoring;

    Boolean mMonitoringEnabled = false;

    /**
     * Row positions in the list. Positions 3 and 6 have no constant, so they fall into the default
     * branches: they show as empty rows and are never enabled. getCount returns ITEMS_NUMBER as
     * the row count.
     */
    public static final class ListItem {
        public static final int ITEMS_NUMBER = 10;
        public static final int HEADER_TEXT = 0;
        public static final int ENABLE_MONITORING = 1;
        public static final int SET_ALERT = 2;
        public static final int SET_LULLABY = 4;
        public static final int SET_LIGHT = 5;
        public static final int SET_NONSTOP_LISTENING = 7;
        public static final int FOOTER_TEXT = 8;
        public static final int PUSH_TO_TALK_BUTTON = 9;
    }

    // Container Activity must implement this interface
    public interface OnBMItemSelectedListener {
        public void onBMItemSelected(int position);
    }

    BabyMonitorListAdapter mListAdapter = null;

    OnBMItemSelectedListener mBMItemSelectedListener = null;

    @Override
    public void onAttach(Activity activity) {
        // This cast runs before the listener check, so a host of another type fails here with the
        // plain ClassCastException.
        mBaseRtmpActivity = (BaseRTMPActivity) activity;
        try {
            // Rethrown with a message that names the host, so a missing interface is easy to spot.
            mBMItemSelectedListener = (OnBMItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBMItemSelectedListener");
        }


        super.onAttach(activity);
    }

    public ToggleButton getToggleButtonMonitoring() {
        return mToggleMonitoring;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looked up through the activity rather than through getView(), so the first view with
        // this id in the window receives the adapter.
        ListView lListView = ((ListView) getActivity().findViewById(R.id.GenericActivityListView));
        mListAdapter = new BabyMonitorListAdapter();
        lListView.setAdapter(mListAdapter);
        lListView.setOnItemClickListener(this);

        // Hides the action bar's up affordance while this tab is shown.
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.activity_list_view, container, false);
    }


    /**
     * Static adapter with no data set behind it. Each position maps to a ListItem constant, and
     * getView builds that row's view from scratch.
     */
    class BabyMonitorListAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean lIsEnabled;

            // Only the alert, lullaby and light rows can be tapped, and only while the host
            // reports monitoring on. For example, with monitoring off, a tap on position 2
            // produces no onItemClick.
            switch (position) {

                case ListItem.ENABLE_MONITORING:
                case ListItem.FOOTER_TEXT:
                case ListItem.HEADER_TEXT:
                case ListItem.PUSH_TO_TALK_BUTTON:
                case ListItem.SET_NONSTOP_LISTENING:
                    lIsEnabled = false;
                    break;
                case ListItem.SET_LIGHT:
                case ListItem.SET_LULLABY:
                case ListItem.SET_ALERT:
                    lIsEnabled = mBaseRtmpActivity.isMonitoringEnabled();
                    break;

                default:
                    lIsEnabled = false;

            }

            return lIsEnabled;
        }

        @Override
        public int getCount() {

            return ListItem.ITEMS_NUMBER;
        }

        @Override
        public Object getItem(int position) {
            // There are no backing items: getItem returns null and every id is 0, so onItemClick
            // relies only on the position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a new view and re-stores the
            // remembered row fields.
            LayoutInflater lInflator = getActivity().getLayoutInflater();

            View lView = null;
            final ToggleButton lToggleButton;

            TextView lTextView;

            switch (position) {

                case ListItem.HEADER_TEXT:

                    lView = lInflator.inflate(R.layout.listitem_text_view, null);
                    lTextView = (TextView) lView.findViewById(R.id.ListItemTextView);

                    // The header shows the first name of the currently selected baby profile.
                    String deviceName = SharedPreferencesSingleton.Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedFirstname();
                    lTextView.setText(deviceName);

                    break;

                case ListItem.ENABLE_MONITORING:

                    lView = lInflator.inflate(R.layout.listitem_label_toggle_btn, null);

                    lTextView = (TextView) lView.findViewById(R.id.ToggleButtonLabel);
                    lToggleButton = (ToggleButton) lView.findViewById(R.id.ListItemToggleButton);

                    lTextView.setText(getResources().getText(R.string.ENABLE_WATCH));

                    // onCheckedChanged switches on this Integer tag, so every toggle that uses
                    // this fragment as its listener must carry one.
                    lToggleButton.setTag(ListItem.ENABLE_MONITORING);
                    // A user tap asks the host to update GCM from this toggle. This path is
                    // separate from the checked-change listener set below.
                    lToggleButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((ActionBarActivity) mBaseRtmpActivity).setGCMEnabled(lToggleButton);
                        }
                    });

                    lToggleButton.setOnCheckedChangeListener(BabyMonitorFragment.this);
                    // Overwritten each time row 1 is rebuilt, so it refers to the newest toggle
                    // view.
                    mToggleMonitoring = lToggleButton;

                    Log.i(TAG, "ListItem.ENABLE_MONITORING() " + mBaseRtmpActivity.isMonitoringEnabled());


                    {
                        // disable while setting the state so onCheckedChanged does not trigger the toggle action
                        boolean wasEnabled = mToggleMonitoring.isEnabled();

                        mToggleMonitoring.setEnabled(false);
                        mToggleMonitoring.setChecked(mBaseRtmpActivity.isMonitoringEnabled());

                        // Restoring the flag makes the toggle tappable again. The setChecked above
                        // still reaches onCheckedChanged, but isEnabled() is false there, so the
                        // host call is skipped.
                        mToggleMonitoring.setEnabled(wasEnabled);
                    }


                    break;

                case ListItem.SET_ALERT:

                    lView = lInflator.inflate(R.layout.listitem_text, null);

                    lTextView = (TextView) lView.findViewById(R.id.ListItemTextView);
                    lTextView.setText(getResources().getText(R.string.SET_ALERTS));
                    // Greyed out while monitoring is off, matching what isEnabled returns for this
                    // position.
                    lView.setEnabled(mBaseRtmpActivity.isMonitoringEnabled());

                    mAlertThresholds = lView;

                    break;

                case ListItem.SET_LULLABY:

                    lView = lInflator.inflate(R.layout.listitem_icon_text, null);
                    lView.setEnabled(false);

                    ImageView lImageView = (ImageView) lView.findViewById(R.id.ListItemIconImageView);
                    lImageView.setImageResource(R.drawable.ic_mainmenu_lullaby);


                    lTextView = (TextView) lView.findViewById(R.id.ListItemTextView);
                    lTextView.setText(getResources().getText(R.string.SET_LULLABY));
                    lView.setEnabled(mBaseRtmpActivity.isMonitoringEnabled());

                    mLullaby = lView;

                    break;

                case ListItem.SET_LIGHT:

                    lView = lInflator.inflate(R.layout.listitem_icon_text, null);
                    lImageView = (ImageView) lView.findViewById(R.id.ListItemIconImageView);
                    lImageView.setImageResource(R.drawable.ic_mainmenu_nightlight);

                    lTextView = (TextView) lView.findViewById(R.id.ListItemTextView);
                    lTextView.setText(getResources().getText(R.string.SET_LIGHT));
                    lView.setEnabled(mBaseRtmpActivity.isMonitoringEnabled());

                    mNightLight = lView;

                    break;

                case ListItem.SET_NONSTOP_LISTENING:

                    lView = lInflator.inflate(R.layout.listitem_label_toggle_btn, null);

                    lTextView = (TextView) lView.findViewById(R.id.ToggleButtonLabel);
                    lTextView.setText(getResources().getText(R.string.BACKGROUND_SOUND));

                    lToggleButton = (ToggleButton) lView.findViewById(R.id.ListItemToggleButton);
                    lToggleButton.setTag(ListItem.SET_NONSTOP_LISTENING);
                    // The initial state comes from the BM_NON_STOP_LISTENING preference. It is set
                    // before the listener is attached, so restoring it does not call the host.
                    lToggleButton.setChecked(SharedPreferencesSingleton.getPropertyAsBoolean("BM_NON_STOP_LISTENING"));
                    lToggleButton.setOnCheckedChangeListener(BabyMonitorFragment.this);

                    break;

                case ListItem.FOOTER_TEXT:

                    lView = lInflator.inflate(R.layout.listitem_text_view, null);
                    lTextView = (TextView) lView.findViewById(R.id.ListItemTextView);
                    lTextView.setText(getResources().getText(R.string.BACKGROUND_SOUND_DESCR));

                    break;


                // Push-to-talk and the unnamed positions 3 and 6 all show the empty placeholder.
                case ListItem.PUSH_TO_TALK_BUTTON:
                default:
                    lView = lInflator.inflate(R.layout.listitem_empty_view, null);
                    break;

            }


            return lView;

        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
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

        /**
         * Observers are not stored, so notifyDataSetChanged does not reach the list. Rows refresh
         * only when the list draws them again.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Picks the branch from the ListItem constant that getView stored as the tag.
        switch ((Integer) buttonView.getTag()) {

            case  (ListItem.ENABLE_MONITORING):


                Log.i(TAG, "onCheckedChanged() isChecked" + isChecked + " buttonView.isEnabled() " + buttonView.isEnabled() + " buttonView.isChecked() " + buttonView.isChecked());
                // Saved on every change, including the programmatic ones made while the button is
                // disabled.
                SharedPreferencesSingleton.savePropertyAsBoolean("BM_MONITORING_STATE", isChecked);

                ListView view = ((ListView) getActivity().findViewById(R.id.GenericActivityListView));


                Log.i(TAG, "onCheckChanged isEnabled" + buttonView.isEnabled() + " isChecked " + buttonView.isChecked());

                // An enabled button means the change is treated as a user request. The toggle is
                // disabled, flipped back, and the requested state goes to handleToggleVideo. For
                // example, a user turning it on gives isChecked true: the button is unchecked and
                // disabled, then handleToggleVideo(true) runs. The flip re-enters this method
                // while the button is disabled, so it saves false, skips this branch and disables
                // the three rows.
                if (buttonView.isEnabled()) {
                    buttonView.setEnabled(false);
                    buttonView.setChecked(!isChecked);

                    ((ActionBarActivity) mBaseRtmpActivity).handleToggleVideo(isChecked);
                }
                // The null checks cover rows that have not been built yet.
                if (mAlertThresholds != null) mAlertThresholds.setEnabled(isChecked);
                if (mLullaby != null) mLullaby.setEnabled(isChecked);
                if (mNightLight != null) mNightLight.setEnabled(isChecked);


                break;

            case ListItem.SET_NONSTOP_LISTENING:

                // Forwards only while the button is enabled. Row restores in getView happen before
                // this listener is attached.
                if (buttonView.isEnabled()) {
                    mBaseRtmpActivity.doSetNonStopListening(isChecked);

                }

                break;
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only rows that isEnabled allows reach this point, and the raw position is passed on
        // unchanged.
        mBMItemSelectedListener.onBMItemSelected(position);

    }

}
