/*
 * Shows a short terms screen with a link to the full text and an agree button. Tapping the
 * readTerms text starts TermsOfUseAndPrivacyActivity for a result. If that activity returns
 * RESULT_OK, the host activity is finished. The agree button reports acceptance through the host's
 * OnTermsOfUseListener, and it is wired only when the host implements that interface.
 */
package com.cyroren.withbaby.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.TermsOfUseAndPrivacyActivity;

public class TermsOfUseFragment extends BaseFragment {

    public static final String TAG = "TermsAndPrivacyFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
        TextView readTerms = (TextView) view.findViewById(R.id.readTermsText);
        // Captured once so the click listener below can build the Intent with it.
        final FragmentActivity activity = getActivity();
        readTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrivacyAndTermsActivity(activity);
            }

            private void startPrivacyAndTermsActivity(FragmentActivity activity) {
                Intent intent = new Intent(activity, TermsOfUseAndPrivacyActivity.class);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult. Request code 0 is not checked there.
                startActivityForResult(intent, 0);
            }
        });

        Button iAgree = (Button) view.findViewById(R.id.iAgreeButton);
        // If the host lacks the listener interface, the agree button gets no handler.
        if (activity instanceof TermsOfUseAndPrivacyFragment.OnTermsOfUseListener) {
            final TermsOfUseAndPrivacyFragment.OnTermsOfUseListener listenerActivity = (TermsOfUseAndPrivacyFragment.OnTermsOfUseListener) getActivity();
            iAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listenerActivity.accepted();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK closes the host activity whatever the request code. Any other result, such as
        // a cancel, leaves this screen showing.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
}
