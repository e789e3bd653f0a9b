/*
 * Plays a station and waits until the song derived from its stream title reaches three places: the
 * service's current Music and metadata string, the lock screen's RemoteControlClient metadata with
 * 400-pixel artwork, and the views of the foreground notification. The RemoteControlClient is
 * reached by reflection through the service's compat wrapper. The notification layout is inflated
 * and passed to host.shoot.
 */
package com.garlano.ituner.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytunernews.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

/** The stream's ICY title is looked up on iTunes and shown with artwork in the notification and on the lock screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest {

    @Test
    @SuppressWarnings("deprecation")
    public void theStreamTitleBecomesTheSongInTheNotificationAndOnTheLockScreen() {
        Host host = new Host("now-playing");
        News.start(host);
        News.play(host, "Pacific Pop FM", MediaService.PLAYER_STATE_PLAYING);
        MediaService service = MediaService.sService;
        RemoteControlClient lockScreen = ((RemoteControlClientCompat) ReflectionHelpers.getField(service, "mRemoteControlClientCompat")).getActualRemoteControlClient();

        // Title and artwork are checked together in one condition; editMetadata(false) reads the
        // current values without starting from empty, and the artwork must be 400 pixels wide, the
        // same width the notification cover is checked for below.
        host.runUntil(30000, () -> {
            Music song = service.getCurrentMusic();
            RemoteControlClient.MetadataEditor shown = lockScreen.editMetadata(false);
            Bitmap artwork = shown.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
            return song != null && song.getName().equals(shown.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null))
                    && artwork != null && artwork.getWidth() == 400;
        });
        Music song = service.getCurrentMusic();
        // The message argument is the metadata string itself, so a failure prints what was shown.
        assertTrue(service.getCurrentMetadataString(), service.getCurrentMetadataString().contains(song.getName()));
        // On the lock screen the artist is stored under METADATA_KEY_ALBUMARTIST.
        assertEquals(song.getArtist(), lockScreen.editMetadata(false).getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, null));

        // The view is inflated after the wait, so it reflects the notification posted once the
        // song was known.
        View notification = shadowOf(service).getLastForegroundNotification().contentView.apply(host.app(), new FrameLayout(host.app()));
        host.shoot("Notification", notification, 320, 64);
        assertEquals(song.getName(), ((TextView) notification.findViewById(R.id.title)).getText().toString());
        assertEquals(song.getArtist(), ((TextView) notification.findViewById(R.id.subtitle)).getText().toString());
        Bitmap cover = ((BitmapDrawable) ((ImageView) notification.findViewById(R.id.coverart)).getDrawable()).getBitmap();
        assertEquals(400, cover.getWidth());
    }
}
