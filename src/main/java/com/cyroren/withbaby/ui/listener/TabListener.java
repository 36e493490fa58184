package com.cyroren.withbaby.ui.listener;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Shows one fragment per action bar tab: the fragment is added under the tag on first selection
 * (so the activity can look it up by tag), then attached and detached as the tab is selected and
 * unselected. The Bundle becomes the fragment's arguments.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

    private final FragmentActivity mActivity;
    private final String           mTag;
    private final Class<T>         mClass;
    private final Bundle           mArgs;
    private Fragment               mFragment;

    public TabListener(FragmentActivity activity, String tag, Class<T> clz, Bundle args) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        mArgs = args;

        // A fragment restored from a saved state is reused; it starts detached, as its tab is not
        // selected yet.
        mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
        if (mFragment != null && !mFragment.isDetached()) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.detach(mFragment);
            // Committed here, outside any tab transaction, because no tab is selected while the
            // listener is built.
            ft.commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment == null) {
            // Fragment.instantiate needs a public no-argument constructor in T; mArgs become the
            // fragment's arguments.
            mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
            // Added under mTag, so after a restore the constructor finds the same fragment by that
            // tag.
            ft.add(android.R.id.content, mFragment, mTag);
        }
        else {
            // Attaching again rebuilds the view of the fragment that was kept.
            ft.attach(mFragment);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Nothing to detach when the tab is unselected before it was ever selected.
        if (mFragment != null) {
            ft.detach(mFragment);
        }
    }

    /**
     * Selecting the tab again does nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
