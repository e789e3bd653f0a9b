/*
 * Drives the watch app's menu through WatchHost, each step waiting for text from the phone side:
 * one test walks Top Stations, Podcasts, a podcast's episodes and Top Songs and checks that song
 * artwork gets loaded, the other taps Open on phone and waits for the phone to log its splash
 * screen.
 */
package com.garlano.itunerwear.activities;

import static org.junit.Assert.assertTrue;

import android.support.wearable.activity.ConfirmationActivity;
import android.widget.ImageView;

import com.garlano.itunerwear.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.WatchHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {

    private final WatchHost watch = new WatchHost();

    @After
    public void leave() {
        watch.close();
    }

    /**
     * Taps an entry, waits up to 15 seconds for the given text, then takes a screenshot, so every
     * later step starts on a loaded list.
     */
    private void open(String menuItem, String shows) {
        watch.tap(menuItem);
        watch.runUntil(15000, () -> watch.text().contains(shows));
        watch.shoot();
    }

    @Test
    public void menuOpensThePhonesTopStationsPodcastsEpisodesAndTopSongs() {
        watch.launch();
        watch.runUntil(5000, () -> watch.text().contains("Favorites"));

        open("Top Stations", "Pacific Pop FM");
        watch.back();
        open("Podcasts", "Morning Brief");
        open("Morning Brief", "Morning Brief #3");
        // Two backs: from the episodes list, then from the podcasts list, to the menu.
        watch.back();
        watch.back();
        open("Top Songs", "Empire Skyline");
        ImageView artwork = (ImageView) watch.current().findViewById(R.id.list_view).findViewById(R.id.image);
        watch.runUntil(15000, () -> artwork.getDrawable() != null);
        String screen = watch.shoot();
        assertTrue(screen, screen.contains("Summer Lights"));
    }

    @Test
    public void openOnPhoneOpensThePhoneApp() {
        watch.launch();
        watch.runUntil(5000, () -> watch.text().contains("Favorites"));
        int since = watch.phoneLines();

        watch.tap("Open on phone");
        assertTrue(watch.current() instanceof ConfirmationActivity);
        watch.runUntil(15000, () -> watch.phoneSaid(since, "-SplashActivity"));
    }
}
