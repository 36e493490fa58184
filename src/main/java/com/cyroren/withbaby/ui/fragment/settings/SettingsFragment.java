/*
 * Shows a fixed nine-row settings list and passes row taps to the host activity, which must
 * implement OnSettingsItemSelectedListener. onAttach stores that listener, and onActivityCreated
 * attaches SettingsListAdapter and this fragment as the click listener. Later onStart calls redraw
 * the rows so they re-read stored state. Text rows report their position through onItemClick. The
 * passcode row holds a ToggleButton whose changes go to onCheckedChanged, which opens a
 * PasscodeLockFragment and flips the button in code only when that dialog reports success;
 * mIgnoreCheck and mLockEnabled are shared between getView, onCheckedChanged and the dialog
 * callbacks.
 */
package com.cyroren.withbaby.ui.fragment.settings;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.fragment.BaseTabFragment;
import com.cyroren.withbaby.ui.fragment.PasscodeLockFragment;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

public class SettingsFragment extends BaseTabFragment implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener
{
    public static final String TAG = "SettingsFragment";
    

    /**
     * Row positions in the list, used both as getView cases and as the index passed to the
     * listener. Positions 0, 5 and 7 have no constant and render as empty rows, and ITEMS_NUMBER
     * is the row count rather than a row.
     */
    public static final class ListItem
    {
        public static final int AUTHORIZED_ACCCOUNTS = 1;
        public static final int BABY_PROFILE = 2;
        public static final int CHANGE_BM_CONFIGURATION = 3;
        public static final int ITEMS_NUMBER = 9;
        public static final int MY_BM = 4;
        public static final int ACCOUNT = 6;
        public static final int PASS_LOCK = 8;
    }

    public interface OnSettingsItemSelectedListener
    {
        /**
         * Receives the list position of a tapped row; only positions the adapter reports as
         * enabled (1, 2, 3, 4 and 6) reach it.
         */
        void onSettingsItemSelected(int pIdx);
    }
    
    OnSettingsItemSelectedListener mSettingsItemSelectedListener = null;
    /**
     * Raised just before a passcode callback toggles the button in code, so the onCheckedChanged
     * call caused by that toggle only clears the flag instead of opening another dialog.
     */
    protected boolean mIgnoreCheck;
    protected PasscodeLockFragment mLock;
    /**
     * Toggle of the passcode row, reassigned each time getView builds row 8, so callbacks act on
     * whichever instance was built last.
     */
    protected ToggleButton mLockEnabled;

    /**
     * False until the first onStart after onActivityCreated, so the initial start skips the
     * refresh and only later starts redraw the rows.
     */
    private boolean refreshScreenIsNeeded;
    @Override
    public void onAttach(Activity activity)
    {
        // Fails at attach time with a message naming the activity, rather than on the first tap.
        try
        {
            mSettingsItemSelectedListener = (OnSettingsItemSelectedListener) activity;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsItemSelectedListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(final Bundle pSavedInstanceState)
    {
        final ListView lListView = (ListView) getActivity().findViewById(R.id.GenericActivityListView);
        lListView.setAdapter(new SettingsListAdapter());
        lListView.setOnItemClickListener(this);

        super.onActivityCreated(pSavedInstanceState);
        refreshScreenIsNeeded = false;
    }
    
    @Override
    public void onStart() 
    {
    	if(refreshScreenIsNeeded)
    	{
    		refreshSettingsOptions();
    	}
    	
    	refreshScreenIsNeeded = true;
    	
    	super.onStart();
    }
    
    private void refreshSettingsOptions()
    {
    	ListView lListView = (ListView) getActivity().findViewById(R.id.GenericActivityListView);
    	// invalidateViews rebuilds each visible row through getView, which re-reads the
    	// association count and PasscodeLockFragment.isEnabled(). This path is used because the
    	// adapter keeps no data-set observers to notify.
    	lListView.invalidateViews();
    }

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState)
    {
        return pInflater.inflate(R.layout.activity_list_view, pContainer, false);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    {
        // The tag is the Integer row constant set in getView; only the passcode row sets one, and
        // any other value falls through the switch with no effect.
        switch ((Integer) buttonView.getTag()) 
        {
        case ListItem.PASS_LOCK :
            if (mIgnoreCheck)
            {
                mIgnoreCheck = false;
            }
            else
            {
                // A new dialog is created for each user tap; when the user is switching the lock
                // off, setEnabled(false) is applied to it before it is shown.
                mLock = new PasscodeLockFragment();
                if (isChecked == false)
                    mLock.setEnabled(false);
                buttonView.setChecked(!isChecked);
        
                mLock.setOnPasscodeListner(new PasscodeLockFragment.OnPasscodeListner()
                {
                    @Override
                    public void onPasscodeChecked(boolean success)
                    {
                        // Raise mIgnoreCheck before toggling so the resulting onCheckedChanged
                        // call is absorbed by the first branch.
                        if (success)
                        {
                            mIgnoreCheck = true;
                            mLockEnabled.toggle();
                        }
                    }

                    @Override
                    public void onPasscodeInstalled(boolean success)
                    {
                        // Same handling once a new passcode has been installed successfully.
                        if (success)
                        {
                            mIgnoreCheck = true;
                            mLockEnabled.toggle();
                        }
                    }

                    @Override
                    public void onPasscodeNotInstalled()
                    {
                    }
                });
                
                mLock.show(getSherlockActivity().getSupportFragmentManager(),
                        "com.cyroren.withbaby.ui.fragment.PasscodeLockFragment");
            }
            break;
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Closes a passcode dialog that is still attached when the fragment pauses; the isAdded
        // check skips dialogs already closed or never shown.
        if (mLock != null && mLock.isAdded())
            mLock.dismiss();
    }

    class SettingsListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return ListItem.ITEMS_NUMBER;
        }

        @Override
        public Object getItem(final int pPosition)
        {
            return null;
        }

        @Override
        public long getItemId(final int pPosition)
        {
            return 0;
        }

        /**
         * Must stay below getViewTypeCount, which is 1, so every row is of type 0.
         */
        @Override
        public int getItemViewType(final int pPosition)
        {
            return 0;
        }

        @Override
        public View getView(final int pPosition, final View pConvertView, final ViewGroup pParentView)
        {
            View lRowView;
            // convertView is ignored and every row is inflated fresh, so a recycled toggle row is
            // never reused for a text row even though all rows share view type 0.
            LayoutInflater lInflator = getActivity().getLayoutInflater();
            switch (pPosition)
            {
                case ListItem.BABY_PROFILE:
                    lRowView = lInflator.inflate(R.layout.listitem_text, null);
                    final TextView lBPTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    lBPTextView.setText(R.string.SETTINGS_BABY_PROFILE);
                    break;
                case ListItem.AUTHORIZED_ACCCOUNTS:
                    lRowView = lInflator.inflate(R.layout.listitem_text, null);
                    final TextView lAAcctTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    lAAcctTextView.setText(R.string.SETTINGS_SHARED_ACCOUNTS);
                    break;
                case ListItem.CHANGE_BM_CONFIGURATION:
                    lRowView = lInflator.inflate(R.layout.listitem_text, null);
                    final TextView lReconfigTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    lReconfigTextView.setText(R.string.RECONFIG_SBM);
                    break;
                case ListItem.MY_BM:
                    lRowView = lInflator.inflate(R.layout.listitem_text, null);
                    final TextView lBMTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    // The label is MY_SBM when AppUtils.isSingular holds for the stored
                    // association count and MY_SBMs otherwise; because rows are rebuilt on
                    // refresh, the label follows later changes to that count.
                    final int nrBMs = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
                    lBMTextView.setText(AppUtils.isSingular(nrBMs) ? R.string.MY_SBM : R.string.MY_SBMs);
                    break;
                case ListItem.ACCOUNT:
                    lRowView = lInflator.inflate(R.layout.listitem_text, null);
                    final TextView lAcctTextView = (TextView) lRowView.findViewById(R.id.ListItemTextView);
                    lAcctTextView.setText(R.string.ACCOUNT);
                    break;
                case ListItem.PASS_LOCK:
                default:
                    // This inner switch separates the passcode row (8) from the untitled positions
                    // 0, 5 and 7, which get an empty view.
                    switch (pPosition)
                    {
                        case ListItem.PASS_LOCK :
                            lRowView = lInflator.inflate(R.layout.listitem_label_toggle_btn, null);
                            
                            TextView lLabel = (TextView) lRowView.findViewById(R.id.ToggleButtonLabel);
                            mLockEnabled = (ToggleButton) lRowView.findViewById(R.id.ListItemToggleButton);
                            mLockEnabled.setTag(ListItem.PASS_LOCK);
                            lLabel.setText(R.string.LOCKING_CODE);
                            
                            // The checked state comes from the stored lock state and is set before
                            // the listener is attached, so this initial setChecked never reaches
                            // onCheckedChanged.
                            boolean isEnabled = PasscodeLockFragment.isEnabled();
                            mLockEnabled.setChecked(isEnabled);
                            mLockEnabled.setOnCheckedChangeListener(SettingsFragment.this);
                            break;
                        default:
                            lRowView = lInflator.inflate(R.layout.listitem_empty_view, null);
                            break;
                    }
                    break;
            }

            return lRowView;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        /**
         * Only the five text rows are clickable. The passcode row, driven by its own toggle, and
         * the empty rows return false, so ListView never reports them to onItemClick.
         */
        @Override
        public boolean isEnabled(final int pPosition)
        {
            final boolean lIsEnabled;

            switch (pPosition)
            {
                case ListItem.AUTHORIZED_ACCCOUNTS:
                case ListItem.BABY_PROFILE:
                case ListItem.CHANGE_BM_CONFIGURATION:
                case ListItem.ACCOUNT:
                case ListItem.MY_BM:
                    lIsEnabled = true;
                break;
                default:
                    lIsEnabled = false;
                break;
            }

            return lIsEnabled;
        }

        /**
         * No observers are kept, so data-set change notifications reach nobody;
         * refreshSettingsOptions redraws through invalidateViews instead.
         */
        @Override
        public void registerDataSetObserver(final DataSetObserver pObserver)
        {
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver pObserver)
        {
        }

        /**
         * Returning false makes ListView consult isEnabled for each position, which keeps rows 0,
         * 5, 7 and 8 from being clicked.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, final int pPosition, long pId)
    {
        // Forwards the raw position, which equals a ListItem constant for every clickable row, to
        // the host activity.
        mSettingsItemSelectedListener.onSettingsItemSelected(pPosition);
    }
}
