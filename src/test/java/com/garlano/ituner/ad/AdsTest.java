package com.garlano.ituner.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytunernews.activities.MainActivity;
import com.garlano.itunerlib.R;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.Taps;
import standin.StandInServer;

/**
 * Ads for a free user of the app's main screen and the drawer screen: banners over the networks in the server's order, the
 * in-house banners, interstitials on zapping; a paid user sees none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    private Host host;

    @Before
    public void newProcess() {
        // A run is a new process: no ad manager, no ad settings of an earlier run
        ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AdManager.class, "mInterstitialPriorities", ReflectionHelpers.getStaticField(AdManager.class, "INTERSTITIAL_PRIORITIES"));
        ReflectionHelpers.setStaticField(AdManager.class, "mBannerPriorities", ReflectionHelpers.getStaticField(AdManager.class, "BANNER_PRIORITIES"));
    }

    @After
    public void networksBack() {
        MobileAds.sFailLoads = false;
        com.facebook.ads.AdError.sFailLoads = false;
        StandInServer.setAdSettings(null);
    }

    @Test
    public void bannerComesFromTheFirstNetworkThatLoads() {
        // The server's order is AdMob, then Facebook; AdMob has nothing to show
        MobileAds.sFailLoads = true;
        host = new Host("ads-waterfall");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity && banner() instanceof com.facebook.ads.AdView);
        host.shoot();
    }

    @Test
    public void inHouseBannerShowsWhileNoNetworkHasAnAdAndOpensItsLink() {
        MobileAds.sFailLoads = true;
        com.facebook.ads.AdError.sFailLoads = true;
        host = new Host("ads-in-house");
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        host.runUntil(5000, () -> banner() instanceof ImageView && ((ImageView) banner()).getDrawable() != null);
        host.shoot();
        Taps.tap(banner());
        assertEquals("http://127.0.0.1:18080/", shadowOf(host.app()).peekNextStartedActivity().getDataString());

        // After a round where every network failed, the rotation tries again 20 s later
        MobileAds.sFailLoads = false;
        host.runUntil(25000, () -> banner() instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void zappingShowsAnInterstitialAfterTenMinutesAndThenEveryThirdPlay() {
        host = new Host("ads-zapping");
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        host.run(2000);
        zap(3);
        assertNull("no interstitial in the first ten minutes", shownDialog());

        firstLaunchedMinutesAgo(11);
        zap(1);
        Dialog interstitial = shownDialog();
        assertTrue(interstitial != null);
        interstitial.onBackPressed();
        host.run(500);

        // A minute on, the cooldown is over; the click count starts over
        Preferences.setLongSetting(R.string.pref_key_other_last_interstitial_dismissed, System.currentTimeMillis() - 61000L);
        zap(2);
        assertNull(shownDialog());
        zap(1);
        assertTrue(shownDialog() != null);
    }

    @Test
    public void adSettingsWithoutAnInterstitialOrderKeepTheDefaultOneAndTheirClickCount() {
        StandInServer.setAdSettings("{\"error_code\":0,\"ad_network_priorities\":{\"banners\":[\"facebook\"]},"
                + "\"ad\":{\"show_interstitial_every\":1}}");
        host = new Host("ads-partial-settings");
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        host.runUntil(5000, () -> banner() instanceof com.facebook.ads.AdView);

        firstLaunchedMinutesAgo(11);
        zap(1);
        Dialog interstitial = shownDialog();
        assertTrue(interstitial != null);
        interstitial.onBackPressed();
        host.run(500);

        // Due at every play, but none within a minute of the last one
        zap(1);
        assertNull(shownDialog());
        zap(1);
        assertNull(shownDialog());
    }

    @Test
    public void aBannerNetworkTheAppDoesNotKnowIsSkipped() {
        StandInServer.setAdSettings("{\"error_code\":0,\"ad_network_priorities\":{\"banners\":[\"newnetwork\"]}}");
        host = new Host("ads-unknown-network");
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        host.run(3000);
        assertTrue(host.current() instanceof DrawerMainActivity);
    }

    @Test
    public void paidUserSeesNoAds() {
        host = new Host("ads-paid");
        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        host.run(2000);
        assertEquals(View.GONE, host.current().findViewById(R.id.banner_container).getVisibility());

        firstLaunchedMinutesAgo(11);
        zap(3);
        assertNull(shownDialog());
        assertFalse(host.shoot().isEmpty());
    }

    /** The banner of the drawer screen or of the news app's main screen. */
    private View banner() {
        View drawer = host.current().findViewById(R.id.banner_container);
        ViewGroup container = (ViewGroup) (drawer != null ? drawer : host.current().findViewById(R.id.cr_banner_container));
        if (container == null) {
            return null;
        }
        return container.getVisibility() == View.VISIBLE && container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    /** Plays the home grid's stations in turn, as someone zapping through them. */
    private void zap(int times) {
        for (int i = 0; i < times; i++) {
            Taps.tap(host.current(), i % 2 == 0 ? "Pacific Pop FM" : "Golden Gate Rock");
            host.run(500);
        }
    }

    /** As if the app had been started first that long ago (the app's clock is the real one). */
    private static void firstLaunchedMinutesAgo(int minutes) {
        Preferences.setLongSetting(R.string.pref_key_first_launch_time, System.currentTimeMillis() - minutes * 60000L);
    }

    /** The interstitial on screen (the first-run country list is another dialog). */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog) ? dialog : null;
    }
}
