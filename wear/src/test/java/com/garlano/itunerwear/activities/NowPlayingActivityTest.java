/*
 * Plays a favourite station from the watch, then checks the Now Playing screen: its title, artwork
 * and filled favourite icon, that two favourite taps switch the icon off and on again, and that
 * stop and play swap the visible button. Every change is awaited with runUntil, since each one
 * shows only after a delay.
 */
package com.garlano.itunerwear.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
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
public class NowPlayingActivityTest {

    private final WatchHost watch = new WatchHost();

    @After
    public void leave() {
        watch.close();
    }

    private boolean shown(int id) {
        return watch.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int favouriteIcon() {
        // Identifies the icon by the drawable resource it was created from, read through
        // Robolectric's shadow, instead of comparing Drawable objects.
        return shadowOf(((ImageButton) watch.current().findViewById(R.id.ib_player_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedStationPlaysOnThePhoneAndTheButtonsActThere() {
        watch.launch();
        watch.runUntil(5000, () -> watch.text().contains("Favorites"));
        watch.tap("Favorites");
        watch.runUntil(15000, () -> watch.text().contains("Golden Gate Rock"));
        watch.tap("Golden Gate Rock");
        // Waits until a ListActivity is in front again before going back to the menu, where Now
        // Playing is tapped.
        watch.runUntil(5000, () -> watch.current() instanceof ListActivity);
        watch.back();

        watch.tap("Now Playing");
        watch.runUntil(15000, () -> shown(R.id.ib_player_stop) && watch.text().contains("Golden Gate Rock"));
        ImageView artwork = (ImageView) watch.current().findViewById(R.id.iv_metadata);
        watch.runUntil(15000, () -> artwork.getDrawable() != null);
        // The station was picked from Favorites, so it starts with the filled icon.
        assertEquals(R.drawable.action_favorites_filled, favouriteIcon());

        watch.tap(R.id.ib_player_fav);
        watch.runUntil(15000, () -> favouriteIcon() == R.drawable.action_favorites);
        watch.tap(R.id.ib_player_fav);
        watch.runUntil(15000, () -> favouriteIcon() == R.drawable.action_favorites_filled);

        watch.tap(R.id.ib_player_stop);
        watch.runUntil(15000, () -> shown(R.id.ib_player_play) && !shown(R.id.ib_player_stop));
        watch.tap(R.id.ib_player_play);
        watch.runUntil(15000, () -> shown(R.id.ib_player_stop));
        watch.shoot();
    }
}
