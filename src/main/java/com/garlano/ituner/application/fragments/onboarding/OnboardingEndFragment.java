package com.garlano.ituner.application.fragments.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;

/**
 * Last page of the onboarding flow. OnboardingActivity finishes as soon as it is selected, so it
 * is only seen while the content fades out during the swipe into it.
 */
public class OnboardingEndFragment extends Fragment {

    public static OnboardingEndFragment newInstance() {
        return new OnboardingEndFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_end, container, false);
    }
}
