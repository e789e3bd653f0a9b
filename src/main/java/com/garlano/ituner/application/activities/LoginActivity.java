/*
 * Runs the login flow in one container. LoginFragment is placed on create, the recovery and
 * recovery-confirmation fragments are pushed onto the back stack through the
 * LoginNavigationListener callbacks, and onCancel pops the top one. The activity finishes when the
 * close button is tapped, when a logged-in broadcast arrives while it is started, or at creation
 * if the user is already logged in.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.garlano.ituner.application.fragments.login.LoginFragment;
import com.garlano.ituner.application.fragments.login.LoginNavigationListener;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryConfirmationFragment;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryFragment;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginNavigationListener {
    /**
     * Registered for three login actions, but only LOGIN_LOGGEDIN acts; the other two are ignored.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                        LoginActivity.this.finish();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LoginUtils.isLogged()) {
            // finish() does not return early, so the layout and first fragment are still set up
            // before the activity is torn down.
            finish();
        }

        setContentView(R.layout.activity_login);

        ImageButton ibClose = (ImageButton) findViewById(R.id.btn_close);
        if (ibClose != null) {
            ibClose.setOnClickListener(this);
        }
        // The initial fragment is placed without a back stack entry, so a back press from it
        // leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance())
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(this, mLoginReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN", "com.garlano.mytuner.events.LOGIN_LOGGEDOUT", "com.garlano.mytuner.events.LOGIN_IN_PROGRESS" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mLoginReceiver);
    }

    /**
     * Every fragment shown this way is added to the back stack under the given tag, using the
     * slide animations for enter and pop and no exit animation.
     */
    private void showFragment(Fragment fragment, String fragTag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragTag);
        transaction.setCustomAnimations(R.anim.slide_in_left, 0,
                R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    public void onCancel() {
        // Takes the most recent back stack entry and pops it inclusively by id, returning to the
        // fragment shown before it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.BackStackEntry stackEntry = fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        if (stackEntry != null) {
            getSupportFragmentManager().popBackStack(
                    stackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onNavigateToRecovery(String username) {
        showFragment(PasswordRecoveryFragment.newInstance(username), "onNavigateToRecovery");
    }

    @Override
    public void onNavigateToRecoveryConfirmation(String email) {
        showFragment(PasswordRecoveryConfirmationFragment.newInstance(email), "onNavigateToRecoveryConfirmation");
    }

}
