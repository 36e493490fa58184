/*
 * Drives a progress indicator for subclasses, either as a view with id ActionBarProgress in the
 * host activity or as ActionBarSherlock's indeterminate window progress, and hides it whenever the
 * fragment pauses.
 */
package com.cyroren.withbaby.ui.fragment;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.utils.AppUtils;

public class BaseFragment extends SherlockFragment {

    protected boolean customProgressBar = false;
    private ProgressBar mActionBarProgressBar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

    @Override
    public void onPause() {
        // the action bar keeps its progress state, so hide it when leaving
        hideProgressBar();
        super.onPause();
    }

    /**
     * Subclasses set customProgressBar to choose the custom view. The view is looked up in the
     * activity's view tree and cached. If the id is absent, nothing is shown and the lookup is
     * repeated on the next call.
     */
    protected void showHideProgressBar(boolean show) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (customProgressBar) {
            if (mActionBarProgressBar == null) {
                mActionBarProgressBar = (ProgressBar) activity.findViewById(R.id.ActionBarProgress);
            }
            if (mActionBarProgressBar != null) {
                mActionBarProgressBar.setVisibility(AppUtils.getVisibility(show));
            }
        }
        else {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(show);
        }
    }

    protected void showProgressBar() {
    	showHideProgressBar(true);
    }

    protected void hideProgressBar() {
    	showHideProgressBar(false);
    }    
}
