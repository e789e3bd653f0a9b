/*
 * Hosts the main screen. On creation it binds to a background service through Utils, seeds the
 * favorites once, inflates the layout and shows the radio list fragment. The start, stop, resume,
 * pause and destroy callbacks are passed on in matching pairs to the billing, analytics and ad
 * singletons. A preferences fragment can be slid over the list, and a flag tracks it that back
 * navigation also clears. When the service binding connects, a local broadcast tells other
 * components in the process.
 */
package com.garlano.mytunernews.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytunernews.R;
import com.garlano.mytunernews.fragments.RadiosFragment;

import java.util.List;

public class MainActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * True while the preferences fragment sits on the back stack; togglePreferences and
     * onBackPressed keep it in step with that stack.
     */
    private boolean mOnPreferences = false;

    public final static String CONNECTED_TO_SERVICE = "com.garlano.mytunernews.connectedtoservice";

    /**
     * Token returned by Utils.bindToService, kept so the same binding can be released in
     * onDestroy.
     */
    private Utils.ServiceToken mServiceToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        // The activity passes itself as the ServiceConnection, so onServiceConnected runs once the
        // service is bound.
        mServiceToken = Utils.bindToService(this, this);

        setupFonts();

        setContentView(R.layout.activity_main);
        openRadiosList();
        AdManager.getInstance().onCreate(this, R.id.cr_banner_container);
    }

    /**
     * Runs only while the preference flag is false: every radio of the default country becomes a
     * favorite, or the top 3 radios if that country has none. Then the flag is set so later
     * launches skip this. Example: a country with no radios leaves the user with three top radios
     * as favorites.
     */
    private void setupFonts() {
        if( !Preferences.getBooleanSetting(R.string.pref_key_other_fonts_configured, false) ){
            Country country = Preferences.getDefaultCountry();
            List<Radio> radios = Radio.getAllForCountry(MyApplication.getInstance().getDaoSession(), country.getId());
            if( radios == null || radios.isEmpty() ) { //country has no fonts...
                radios = Radio.getTop(MyApplication.getInstance().getDaoSession(), 3);
            }
            if( radios != null ){
                for( Radio radio : radios ){
                    UserSelectedEntity.createFavorite(this, MyApplication.getInstance().getDaoSession(), radio);
                }
            }
            // The flag is set even when radios is null, so seeding is never retried.
            Preferences.setBooleanSetting(R.string.pref_key_other_fonts_configured, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        Utils.unbindFromService(mServiceToken);
        AdManager.getInstance().onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BillingManager.getInstance().onStart(this);
        MyApplication.getInstance().startUpdateService();
        AnalyticsManager.getInstance().onMainActivityStart(this);
        AdManager.getInstance().onStart(this, R.id.cr_banner_container);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BillingManager.getInstance().onStop();
        AnalyticsManager.getInstance().onMainActivityStop(this);
        AdManager.getInstance().onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().onActivityPause(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Replaces whatever fragment occupies the main container. commitAllowingStateLoss lets this
     * run after state was saved, but the transaction can then be lost if the activity is restored.
     */
    public void openRadiosList() {
        RadiosFragment radiosFragment = RadiosFragment.create();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cr_main_container, radiosFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Opening adds the preferences fragment over the list (add, not replace) and records it on the
     * back stack. popBackStack in the other branch, or the back key, removes it and shows the list
     * again.
     */
    public void togglePreferences() {
        if (!mOnPreferences) {
            PreferenceFragment preferenceFragment = new PreferencesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Arguments are enter, exit, pop-enter and pop-exit animations, so closing plays the
            // reverse slide.
            transaction.setCustomAnimations(R.anim.slide_in_bot, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bot);

            transaction.addToBackStack(null);
            transaction.add(R.id.cr_main_container, preferenceFragment).commitAllowingStateLoss();
            mOnPreferences = true;
        } else {
            getSupportFragmentManager().popBackStack();
            mOnPreferences = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag here keeps it matching the back stack when the back key, not
        // togglePreferences, pops the preferences.
        if (mOnPreferences) {
            mOnPreferences = false;
        }
        super.onBackPressed();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The broadcast carries only the action. Receivers registered with LocalBroadcastManager
        // for CONNECTED_TO_SERVICE learn that the service is bound.
        Intent i = new Intent();
        i.setAction(CONNECTED_TO_SERVICE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
