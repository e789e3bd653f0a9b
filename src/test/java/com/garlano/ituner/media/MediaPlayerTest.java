/*
 * Checks that a stored equalizer preset reaches each new media player: the preference is written
 * before the app starts, then two stations are played in turn, and each player's equalizer is read
 * by reflection.
 */
package com.garlano.ituner.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

/** The equalizer preset the user chose shapes each new player, not only after the setting changes. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Test
    public void eachStationPlaysWithTheStoredEqualizerPreset() {
        Host host = new Host("equalizer");
        // The preset is stored as the string "3", and the assertion below expects the numeric
        // preset 3.
        Preferences.setStringSetting(R.string.pref_key_eq, "3");
        News.start(host);
        for (String station : new String[]{"Pacific Pop FM", "Golden Gate Rock"}) {
            News.play(host, station, MediaService.PLAYER_STATE_PLAYING);
            // The player is read again on each pass, so if the second station gets a new player,
            // that player is checked as well.
            MediaPlayer player = ReflectionHelpers.getField(MediaService.sService, "mMediaPlayer");
            Equalizer equalizer = ReflectionHelpers.getField(player, "mEqualizer");
            assertTrue(equalizer.getEnabled());
            assertEquals(3, equalizer.getCurrentPreset());
        }
    }
}
