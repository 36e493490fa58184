/*
 * Puts the host activity's ActionBarSherlock action bar into a visible, tab-navigation state each
 * time the fragment resumes. It registers for the options menu in onCreate. It carries the same
 * progress-indicator handling as BaseFragment, and onPause hides that indicator.
 */
package com.cyroren.withbaby.ui.fragment;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.utils.AppUtils;

public class BaseTabFragment extends SherlockFragment {

    protected boolean customProgressBar = false;
    private ProgressBar mActionBarProgressBar;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//check if item exist!!!!
		if (menu != null) {
			if (menu.findItem(R.id.menu_video) == null) {
			}
		}		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		// Each change is made only when the bar is not already in that state, and both changes
		// happen before super.onResume().
		if (!getSherlockActivity().getSupportActionBar().isShowing()) {
			this.showActionBar();
		}
		if (getSherlockActivity().getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			this.showActionBarTabs();
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// the action bar keeps its progress state, so hide it when leaving
		this.hideProgressBar();
		super.onPause();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_video) {
        }      
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this call, this fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
	}
	

    /**
     * With customProgressBar set, the ActionBarProgress view is looked up once and cached;
     * otherwise the window's indeterminate progress is toggled.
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

    /**
     * Aliases of showProgressBar and hideProgressBar; which indicator they drive depends on
     * customProgressBar.
     */
    protected void startProgressBarIndeterminate() {
        this.showProgressBar();
    }

    protected void stopProgressBarIndeterminate() {
        this.hideProgressBar();
    }
	
	/**
	 * Custom display is switched off first, so any custom view on the bar is not shown together
	 * with the tabs.
	 */
	protected void showActionBarTabs() {
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	protected void showActionBar() {
		getSherlockActivity().getSupportActionBar().show();
	}

	protected void hideActionBar() {
		getSherlockActivity().getSupportActionBar().hide();
	}
}
