/*
 * Inflates the help tab's layout and loads the page whose address is held in a string resource
 * into its WebView.
 */
package com.cyroren.withbaby.ui.fragment.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.fragment.BaseTabFragment;

/**
 * Help tab: shows the help page in a WebView.
 */
public class HelpFragment extends BaseTabFragment {

    public static final String TAG = "HelpFragment";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // False leaves the view unattached, since the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        WebView lHelpWebView = (WebView) view.findViewById(R.id.webViewHelp);
        // The page is loaded again each time the view is recreated, for example when the tab's
        // fragment is attached again after a detach.
        lHelpWebView.loadUrl(getString(R.string.HELP_PAGE_URI));
        return view;
    }
}
