/*
 * Tests TV search: the title orb opens the search activity, a query set in the leanback search
 * editor fills rows of stations and podcasts, and a picked station plays in the player. With
 * server requests failing, the same query still gives the Stations row but no Podcasts row.
 */
package com.garlano.ituner.tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.activities.TVSearchActivity;
import com.garlano.itunerlib.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.Tv;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TVSearchFragmentTest {

    /** The network is up before the app starts, so its IP geolocation is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void typedQueryListsStationsAndPodcastsAndPlaysAPick() {
        Host host = openSearch("tv-search");
        type(host, "rock");
        // The online result has a Podcasts row; the offline test below expects the same stations
        // without one.
        assertEquals("Stations: Golden Gate Rock, Thames Rock\nPodcasts: Rock Legends\n", Tv.rows(host));

        Tv.select(host, "Golden Gate Rock");
        assertTrue(host.current() instanceof TVPlayerActivity);
        host.runUntil(20000, () -> Tv.played.contains("Golden Gate Rock"));
    }

    @Test
    public void withoutTheServerSearchFindsTheStationsInTheDatabase() {
        Host host = openSearch("tv-search-offline");
        // Failing is reset in finally, so the class's other test sees the server answering.
        StandInServer.setFailing(true);
        try {
            type(host, "rock");
            assertEquals("Stations: Golden Gate Rock, Thames Rock\n", Tv.rows(host));
        } finally {
            StandInServer.setFailing(false);
        }
    }

    private static Host openSearch(String name) {
        Host host = Tv.start(name);
        host.current().findViewById(R.id.title_orb).performClick();
        host.run(500);
        assertTrue(host.current() instanceof TVSearchActivity);
        return host;
    }

    private static void type(Host host, String query) {
        EditText text = host.current().findViewById(R.id.lb_search_text_editor);
        // The query is set all at once with setText, not key by key, and 1000 ms of run time
        // follows before the screen is read.
        text.requestFocus();
        text.setText(query);
        host.run(1000);
        host.shoot();
    }
}
