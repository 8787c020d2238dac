/*
 * Builds one onboarding page whose title and description are carried in the fragment's arguments
 * bundle, so a fragment the framework recreates still finds both in onCreateView.
 */
package com.cyvofen.android.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvofen.android.R;

/**
 * One onboarding page: its title and description.
 */
public class RBPOnboardingContentFragment extends Fragment {
    private static String ARG_TITLE = "title";
    private static String ARG_DESCRIPTION = "description";

    public static RBPOnboardingContentFragment newInstance(int page, String title, String description) {
        RBPOnboardingContentFragment fragment = new RBPOnboardingContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        // The arguments bundle is kept by the framework and given back to a recreated fragment,
        // which fields set on the instance would not survive.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager adds it to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_onboarding_content, container, false);
        Bundle args = getArguments();

        ((TextView) view.findViewById(R.id.onboardingTitleText)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.onboardingDescriptionText)).setText(args.getString(ARG_DESCRIPTION));
        return view;
    }
}
