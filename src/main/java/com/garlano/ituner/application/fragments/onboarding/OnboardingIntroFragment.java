package com.garlano.ituner.application.fragments.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;

/**
 * First page of the onboarding flow: the welcome screen shown before the radios page.
 */
public class OnboardingIntroFragment extends Fragment {

    public static OnboardingIntroFragment newInstance() {
        return new OnboardingIntroFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
    }
}
