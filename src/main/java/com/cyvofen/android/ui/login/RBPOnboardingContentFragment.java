package com.cyvofen.android.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvofen.android.R;

/**
 * One onboarding page: its title, description and, when a drawable named "onboarding_<page>"
 * exists, its image. Pages are numbered from 1.
 */
public class RBPOnboardingContentFragment extends Fragment {
    private static String ARG_PAGE = "page";
    private static String ARG_TITLE = "title";
    private static String ARG_DESCRIPTION = "description";

    public static RBPOnboardingContentFragment newInstance(int page, String title, String description) {
        RBPOnboardingContentFragment fragment = new RBPOnboardingContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_content, container, false);
        Bundle args = getArguments();

        ((TextView) view.findViewById(R.id.onboardingTitleText)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.onboardingDescriptionText)).setText(args.getString(ARG_DESCRIPTION));

        ImageView imageView = (ImageView) view.findViewById(R.id.onboardingImage);
        int resId = getResources().getIdentifier("onboarding_" + args.getInt(ARG_PAGE), "drawable", getActivity().getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setVisibility(View.GONE);
        }

        return view;
    }
}
