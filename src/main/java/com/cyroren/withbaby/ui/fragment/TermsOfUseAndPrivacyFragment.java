/*
 * Shows a terms page in a WebView and passes accept and reject button taps on to the host
 * activity. onCreateView inflates the layout and wires both buttons to the activity, but only when
 * it implements OnTermsOfUseListener. It then loads the URL the caller stored under the
 * RESOURCE_URL argument key.
 */
package com.cyroren.withbaby.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.cyroren.withbaby.R;

public class TermsOfUseAndPrivacyFragment extends BaseFragment {

    public static final String TAG = "TermsAndPrivacyFragment";

    /**
     * Argument key whose string value the WebView loads. The caller must put it in the fragment's
     * arguments before the view is created.
     */
    public static final String PAGE_READ_RESOURCE_URL = "RESOURCE_URL";

    /**
     * Implemented by the host activity to receive the user's choice, with one callback for each
     * button.
     */
    public interface OnTermsOfUseListener {
        void accepted();
        void rejected();
    }


    // =========================================================================================================
    // Override public methods
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_terms_and_privacy, container, false);
        WebView lHelpWebView = (WebView) view.findViewById(R.id.webViewTerms);
        Button acceptedButton = (Button) view.findViewById(R.id.buttonAccept);
        Button rejectedButton = (Button) view.findViewById(R.id.buttonCancel);

        final FragmentActivity activity = getActivity();
        // If the host does not implement the listener, neither button gets a click handler and
        // tapping them does nothing.
        if (activity instanceof OnTermsOfUseListener) {
            final OnTermsOfUseListener activityListener = (OnTermsOfUseListener) activity;
            acceptedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityListener.accepted();

                }
            });
            rejectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityListener.rejected();
                }
            });
        }

        // Loads whatever string the caller stored under PAGE_READ_RESOURCE_URL.
        lHelpWebView.loadUrl(getArguments().getString(PAGE_READ_RESOURCE_URL));
        return view;
    }
}
