/*
 * Tests the TV player screen: what it shows for a station, a song and a podcast episode, the
 * suggestions row under the controls, and the four primary buttons. Helpers reach into the
 * PlaybackFragment's adapter, where item 0 is the PlaybackControlsRow and item 1 is the ListRow of
 * suggestions. A button is pressed by finding the view whose ImageView shows the action's icon.
 * Playback is checked through MediaService.sService. One test makes the server fail, to check the
 * suggestions shown without it.
 */
package com.garlano.ituner.tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.PlaybackControlsRow;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;
import java.util.TreeSet;

import host.Host;
import host.Tv;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TVPlayerFragmentTest {

    /** The network is up before the app starts, so its IP geolocation is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void stationPlayerShowsTheSongArtworkAndPodcastsAndItsButtonsStopPlayAndFavourite() {
        Host host = Tv.start("tv-player");
        Tv.select(host, "Pacific Pop FM");
        // A BitmapDrawable in the controls row and a known current song mean both have arrived;
        // the extra 500 ms runs before the screen is read.
        host.runUntil(20000, () -> controls(host).getImageDrawable() instanceof BitmapDrawable
                && MediaService.sService.getCurrentMusic() != null);
        host.run(500);
        String screen = host.shoot();
        // The screen text must contain "artist - title", the station name and a Suggestions
        // header, separated by "|"; the pattern does not fix which song.
        assertTrue(screen, screen.matches(".*TVPlayerActivity: [^|]+ - [^|]+ \\| Pacific Pop FM \\| Suggestions \\|.*"));
        assertEquals("Morning Brief, Tech Talk Weekly", suggestions(host));

        // Index 1 is play/pause: pressed while playing, it stops the service and its index becomes
        // INDEX_PLAY; pressed again, it plays and shows INDEX_PAUSE.
        press(host, 1);
        host.runUntil(5000, () -> MediaService.sService.isStoped());
        assertEquals(PlaybackControlsRow.PlayPauseAction.INDEX_PLAY, action(host, 1).getIndex());
        press(host, 1);
        host.runUntil(20000, () -> MediaService.sService.isPlaying());
        assertEquals(PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE, action(host, 1).getIndex());

        // Index 3 is the favourite action: the first press stores the playable as a favourite in
        // the DAO session and shows SOLID, and the second press shows OUTLINE again.
        press(host, 3);
        assertTrue(UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(),
                MediaService.sService.getCurrentPlayable()));
        assertEquals(TVPlayerFragment.FavoriteAction.SOLID, action(host, 3).getIndex());
        press(host, 3);
        assertEquals(TVPlayerFragment.FavoriteAction.OUTLINE, action(host, 3).getIndex());
    }

    @Test
    public void withoutTheServerAStationSuggestsTheTopStationsNearby() {
        Host host = Tv.start("tv-player-offline");
        // Failing is switched on only after the app has started, and finally switches it off for
        // the other tests that share the server.
        StandInServer.setFailing(true);
        try {
            Tv.select(host, "Golden Gate Rock");
            assertEquals("Pacific Pop FM, Golden Gate Rock", suggestions(host));
        } finally {
            StandInServer.setFailing(false);
        }
    }

    @Test
    public void aSongSuggestsTheChartAndAnEpisodeOtherPodcasts() {
        Host host = Tv.start("tv-player-songs");
        Tv.select(host, "Empire Skyline");
        host.runUntil(20000, () -> Tv.played.contains("Empire Skyline"));
        // The titles go into a TreeSet, so only the set of chart songs is compared, not their
        // order.
        Set<String> chart = new TreeSet<>();
        for (String title : suggestions(host).split(", ")) {
            chart.add(title);
        }
        assertEquals("[Blue Hour, Empire Skyline, Golden Road, Northern Soul Train, Ribeira Nights, Saudade Azul, "
                + "Summer Lights, Thames at Dawn]", chart.toString());

        host.current().finish();
        host.run(500);
        // Morning Brief opens the podcast, and its episode Morning Brief #3 is played; the
        // suggestions are then the other podcast only.
        Tv.select(host, "Morning Brief");
        Tv.select(host, "Morning Brief #3");
        host.runUntil(20000, () -> Tv.played.contains("Morning Brief #3"));
        assertEquals("Tech Talk Weekly", suggestions(host));
    }

    @Test
    public void skipPreviousGoesBackToTheStationSkippedFrom() {
        Host host = Tv.start("tv-player-skip");
        Tv.select(host, "Pacific Pop FM");
        // In the United Kingdom, Pacific Pop FM's genre leads to Manchester Beat.
        Preferences.setDefaultCountryCode("gb");
        // Index 2 is next and index 0 is previous: next picks Manchester Beat under the British
        // default country, and previous goes back to Pacific Pop FM.
        press(host, 2);
        assertEquals("Manchester Beat", MediaService.sService.getCurrentPlayable().getTitle(host.app()).toString());
        press(host, 0);
        assertEquals("Pacific Pop FM", MediaService.sService.getCurrentPlayable().getTitle(host.app()).toString());
    }

    /**
     * Finds the PlaybackFragment by R.id.player_fragment through the activity's platform
     * FragmentManager.
     */
    private static PlaybackFragment player(Host host) {
        return (PlaybackFragment) host.current().getFragmentManager().findFragmentById(R.id.player_fragment);
    }

    private static PlaybackControlsRow controls(Host host) {
        return (PlaybackControlsRow) player(host).getAdapter().get(0);
    }

    private static PlaybackControlsRow.MultiAction action(Host host, int index) {
        return (PlaybackControlsRow.MultiAction) controls(host).getPrimaryActionsAdapter().get(index);
    }

    /** Presses the control button (previous, play/pause, next, favourite) showing the action's icon. */
    private static void press(Host host, int index) {
        View button = button(host.current().getWindow().getDecorView(), (Action) controls(host).getPrimaryActionsAdapter().get(index));
        if (button == null) {
            // The failure message carries the host.shoot text, to show what was on screen.
            throw new AssertionError("no button " + index + " on " + host.shoot());
        }
        button.performClick();
        host.run(500);
    }

    /**
     * Depth-first search for the ImageView holding this exact Drawable instance; returns the
     * R.id.button view found from that ImageView's parent, or null when nothing matches.
     */
    private static View button(View view, Action action) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() == action.getIcon()) {
            return ((View) view.getParent()).findViewById(R.id.button);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), action);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins the suggestion titles with ", "; an empty row gives an empty string.
     */
    private static String suggestions(Host host) {
        ListRow row = (ListRow) player(host).getAdapter().get(1);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            text.append(i > 0 ? ", " : "").append(((NavigationEntityItem) row.getAdapter().get(i)).getTitle(host.app()));
        }
        return text.toString();
    }
}
