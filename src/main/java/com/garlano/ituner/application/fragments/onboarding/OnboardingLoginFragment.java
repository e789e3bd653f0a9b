/*
 * Hosts the login flow of onboarding inside a child container, starting with LoginFragment and
 * stacking password recovery screens on top when the login screens ask for them through the
 * LoginNavigationListener callbacks. While the fragment is started, it listens for login
 * broadcasts. When a logged-in event arrives, it records onboarding as finished, reports it, and
 * closes the hosting activity.
 */
package com.garlano.ituner.application.fragments.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.login.LoginFragment;
import com.garlano.ituner.application.fragments.login.LoginNavigationListener;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryConfirmationFragment;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class OnboardingLoginFragment extends Fragment implements LoginNavigationListener {

    public static OnboardingLoginFragment newInstance() {
        return new OnboardingLoginFragment();
    }

    public OnboardingLoginFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_login, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again after every onStop, so the login screen is only inserted when the
        // container is empty; otherwise a recovery screen the user had opened would be replaced on
        // return.
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstance()).commit();
        }
        // The receiver is registered here and unregistered in onStop, so login events are only
        // handled while the fragment is visible; only the logged-in action changes anything, and
        // the other two are accepted but ignored.
        EventsHelper.registerReceiver(getContext(), mLoginReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.LOGIN_IN_PROGRESS");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mLoginReceiver);
    }

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                        // The activity is checked because the broadcast can arrive when the
                        // fragment is not attached; the preference is written before finish so
                        // onboarding is marked complete before the activity goes away.
                        if (getActivity() != null) {
                            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "COMPLETED_ONBOARDING", "", 0L);
                            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
                            getActivity().finish();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Each screen is added to the child back stack under its tag so that onCancel or the back
     * button can return to the previous screen.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(tag);
        // Enter slides in from the left, exit has no animation, and on pop the returning screen
        // slides in from the right while the leaving one slides out to the left.
        transaction.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public void onCancel() {
        FragmentManager fm = this.getChildFragmentManager();
        // Takes the topmost back stack entry, the last screen pushed by showFragment, and pops it
        // inclusively so that the screen shown before it comes back.
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() -1);
        if (entry != null) {
            getChildFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onNavigateToRecovery(String email) {
        showFragment(PasswordRecoveryFragment.newInstance(email), "onNavigateToRecovery");
    }

    @Override
    public void onNavigateToRecoveryConfirmation(String email) {
        showFragment(PasswordRecoveryConfirmationFragment.newInstance(email),"onNavigateToRecoveryConfirmation");
    }

}
