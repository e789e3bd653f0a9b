/*
 * Tests the badge shown when a task is done. Using the favourite star on the player unlocks the
 * Collector badge once, its snackbar's "See progress" opens the badges screen, and repeating the
 * action shows no badge. The helpers tap and then return the host.shoot text, which the assertions
 * search.
 */
package com.garlano.ituner.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.Taps;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgesHelpersTest {

    private Host host;

    @Test
    public void aTaskDoneShowsItsBadgeOnceAndTheSnackbarOpensTheProgress() {
        host = new Host("badges");
        // Onboarding is marked finished before the activity starts.
        Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
        host.start(new Intent(host.app(), DrawerMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);

        // Adding the playing station to the favourites is the collector's task.
        tap("Pacific Pop FM");
        // The player's centre is tapped before favourite looks up the R.id.ib_sp_station_favs
        // star.
        Taps.tap(host.current().findViewById(R.id.player_center_wrapper));
        host.run(1000);
        String screen = favourite();
        assertTrue(screen, screen.contains("Badge unlocked: Collector | See progress"));
        screen = tap("See progress");
        // Eight tasks are expected to be left once Collector is done.
        assertTrue(screen, screen.contains("BadgesActivity: 8 tasks left"));
        host.current().onBackPressed();
        host.run(1000);

        // The task done again (here: the station taken out again) unlocks nothing new.
        screen = favourite();
        // The app stays on DrawerMainActivity, so no badge screen opened.
        assertTrue(host.current() instanceof DrawerMainActivity);
        assertFalse(screen, screen.contains("Badge unlocked"));
    }

    private String tap(String text) {
        Taps.tap(host.current(), text);
        host.run(1500);
        return host.shoot();
    }

    /** Taps the player's star; a snackbar would show at once. */
    private String favourite() {
        Taps.tap(host.current().findViewById(R.id.ib_sp_station_favs));
        host.run(300);
        return host.shoot();
    }
}
