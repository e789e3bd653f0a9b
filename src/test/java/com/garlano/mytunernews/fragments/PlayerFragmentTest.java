/*
 * Drives the news app's player bar. The settings button toggles a preferences panel in the main
 * container, and the volume bar and mute button stay in step with the system music stream. A
 * seekable song preview shows its duration, and releasing the bar seeks. The panel helper treats
 * the radios grid in the container as no panel.
 */
package com.garlano.mytunernews.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.mytuner.dataprovider.api.AppleSongsAPI;
import com.garlano.mytunernews.News;
import com.garlano.mytunernews.R;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The player bar's settings button, volume bar, mute button, progress and seek. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerFragmentTest {

    @Test
    public void settingsSlideInAndOutVolumeFollowsAndMuteToggles() {
        Host host = new Host("player-bar");
        MainActivity main = News.start(host);
        // The audio manager reads the system volume back after each change made through the bar.
        AudioManager audio = (AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE);

        main.findViewById(R.id.news_player_ib_settings).performClick();
        host.run(500);
        // The first click shows PreferencesFragment in the container; the second brings back the
        // grid, which panel reports as null.
        assertTrue(panel(main) instanceof PreferencesFragment);
        host.shoot();
        main.findViewById(R.id.news_player_ib_settings).performClick();
        host.run(500);
        assertNull(panel(main));

        SeekBar volume = (SeekBar) main.findViewById(R.id.news_player_sb_volume);
        // Setting the bar to 3 sets the music stream volume to 3.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the hardware keys: the system changes the volume and its setting
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // Posts the settings change the system makes for the music volume, so that 100 ms later
        // the bar must show 9.
        host.app().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        host.run(100);
        assertEquals(9, volume.getProgress());

        // The volume button mutes the music stream on the first click and unmutes it on the
        // second.
        main.findViewById(R.id.news_player_ib_volume).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        main.findViewById(R.id.news_player_ib_volume).performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** A song preview (as Wear or Auto open it) shows its progress, and releasing the bar seeks. */
    @Test
    public void aSeekableItemShowsItsProgressAndTheBarSeeks() {
        Host host = new Host("player-bar-seek");
        MainActivity main = News.start(host);
        // Opens song preview 1001 for "us" with the source tag used by Wear, so the item can be
        // seeked.
        MediaService.sService.open(AppleSongsAPI.getSongInfo(1001L, "us"), "ANDROID_WEAR");
        host.runUntil(20000, () -> MediaService.sService.isPlaying());

        SeekBar progress = (SeekBar) main.findViewById(R.id.news_player_progress);
        // The bar's max stays 0 until the duration is known; then it equals the duration, shown as
        // 00:30.
        host.runUntil(5000, () -> progress.getMax() > 0);
        assertEquals(MediaService.sService.getDuration(), progress.getMax());
        assertEquals("00:30", ((TextView) main.findViewById(R.id.news_player_total_time)).getText().toString());

        // The shadow hands back the fragment's listener, so the test can call the touch callbacks
        // a drag would fire.
        SeekBar.OnSeekBarChangeListener user = shadowOf(progress).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(progress);
        // Seeks to 2000 ms. The position must be at least 2000 right after the touch is released,
        // and 200 ms later the elapsed label reads 00:02.
        progress.setProgress(2000);
        user.onStopTrackingTouch(progress);
        assertTrue(MediaService.sService.getCurrentPosition() >= 2000);
        host.run(200);
        assertEquals("00:02", ((TextView) main.findViewById(R.id.news_player_ellapsed_time)).getText().toString());
        host.shoot();
    }

    /**
     * Returns the fragment shown in the main container, or null when it is the radios grid.
     */
    private static Fragment panel(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.cr_main_container);
        return shown instanceof RadiosFragment ? null : shown;
    }
}
