/*
 * Drives the playing media service from outside, the way the system would: by clicking views
 * inflated from the foreground notification's RemoteViews, by broadcasting media-button key events
 * and Bluetooth headset state changes, and by calling the audio focus listener the service last
 * registered. Each test starts the app, plays one station and keeps the service taken from
 * MediaService.sService. It then checks isPlaying or isStoped after each input. The player's
 * volume is read by reflection. Two tests leave the app first and wait for sService to be cleared.
 */
package com.garlano.ituner.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytunernews.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

/** The notification's buttons, headset keys, Bluetooth headsets and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {

    @Test
    public void theNotificationStopsPlaysAndClosesForGood() {
        Host host = new Host("controls-notification");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        MediaService service = MediaService.sService;

        // The same button pauses and resumes, so the test waits for isStoped between the two
        // clicks.
        notificationButton(host, service, R.id.play_pause).performClick();
        host.runUntil(5000, service::isStoped);
        notificationButton(host, service, R.id.play_pause).performClick();
        host.runUntil(20000, service::isPlaying);

        notificationButton(host, service, R.id.close).performClick();
        // Close must both stop playback and remove notification id 2, the id that
        // shownNotification reads.
        host.runUntil(5000, () -> service.isStoped() && shownNotification(host) == null);
        // the station's artwork arriving after Close
        EventsHelper.sendEvent(host.app(), "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED");
        host.run(500);
        assertNull(shownNotification(host));
        // isForegroundStopped shows that the service also left the foreground, and did more than
        // hide the notification.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void headsetKeysAndBluetoothHeadsetsStopPlayAndSkip() {
        Host host = new Host("controls-headset");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        MediaService service = MediaService.sService;

        // PLAY_PAUSE pauses while playing, and HEADSETHOOK then resumes from stopped, so both keys
        // toggle.
        mediaKey(host, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.runUntil(5000, service::isStoped);
        mediaKey(host, KeyEvent.KEYCODE_HEADSETHOOK);
        host.runUntil(20000, service::isPlaying);
        mediaKey(host, KeyEvent.KEYCODE_MEDIA_NEXT);
        // NEXT moves from Pacific Pop FM to Golden Gate Rock; contentEquals compares the
        // CharSequence title with no conversion to String.
        host.runUntil(20000, () -> service.isPlaying() && "Golden Gate Rock".contentEquals(service.getCurrentPlayable().getTitle(host.app())));

        // A headset disconnecting stops playback, and connecting again resumes the station last
        // played, Golden Gate Rock.
        headset(host, BluetoothProfile.STATE_DISCONNECTED);
        host.runUntil(5000, service::isStoped);
        headset(host, BluetoothProfile.STATE_CONNECTED);
        host.runUntil(20000, () -> service.isPlaying() && "Golden Gate Rock".contentEquals(service.getCurrentPlayable().getTitle(host.app())));
    }

    @Test
    public void aLostFocusStopsTheRadioUntilItComesBackAndDuckingLowersTheVolume() {
        Host host = new Host("controls-focus");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        MediaService service = MediaService.sService;
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss stops playback, and AUDIOFOCUS_GAIN starts it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.runUntil(5000, service::isStoped);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.runUntil(20000, service::isPlaying);

        // Ducking keeps playing but sets the player's mVolume to 0.1, checked after 500 ms; gain
        // brings it back to 1.0, checked after 1500 ms.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.run(500);
        assertTrue(service.isPlaying());
        assertEquals(0.1f, volume(service), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(1500);
        assertEquals(1.0f, volume(service), 0.001f);
    }

    /** Another app taking the sound for good, after the user left the app, lets the service go. */
    @Test
    public void aFocusLostForGoodLetsTheServiceGo() {
        Host host = new Host("controls-focus-lost");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) host.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        host.current().onBackPressed();
        host.run(500);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.runUntil(40000, () -> MediaService.sService == null);
    }

    /** Leaving the app and closing playback lets the service go; a headset connecting later finds no dead service to drive. */
    @Test
    public void afterTheServiceHasGoneNothingDrivesTheDeadInstance() {
        Host host = new Host("controls-gone");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        // The reference is kept so the instance can still be checked after sService has been
        // cleared.
        MediaService service = MediaService.sService;

        host.current().onBackPressed();
        host.run(500);
        // Back alone leaves the radio playing; only the Close click below stops it.
        assertTrue(service.isPlaying());
        notificationButton(host, service, R.id.close).performClick();
        host.runUntil(40000, () -> MediaService.sService == null);

        // In the headset test a connection resumed playback; here the old instance must stay
        // stopped.
        headset(host, BluetoothProfile.STATE_CONNECTED);
        host.run(1000);
        assertTrue(service.isStoped());
    }

    /**
     * Inflates the content view of the latest foreground notification into a throwaway
     * FrameLayout, so its buttons can be clicked like real views.
     */
    private static View notificationButton(Host host, MediaService service, int id) {
        return shadowOf(service).getLastForegroundNotification().contentView
                .apply(host.app(), new FrameLayout(host.app())).findViewById(id);
    }

    /**
     * Reads notification id 2 from the NotificationManager shadow; null means it is no longer
     * shown.
     */
    private static android.app.Notification shownNotification(Host host) {
        return shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    /**
     * Sends a full press, down then up, as two broadcasts addressed explicitly to
     * MediaButtonIntentReceiver.
     */
    private static void mediaKey(Host host, int code) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClass(host.app(), MediaButtonIntentReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
    }

    private static void headset(Host host, int state) {
        host.app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    /**
     * Reads the volume through the service's mMediaPlayer field and the player's mVolume field, so
     * renaming either field breaks these tests.
     */
    private static float volume(MediaService service) {
        Object player = ReflectionHelpers.getField(service, "mMediaPlayer");
        return ReflectionHelpers.getField(player, "mVolume");
    }
}
