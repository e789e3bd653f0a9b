/*
 * Exercises the TV browse screen in a 960x540 landscape television configuration: the rows shown
 * at start, opening the player from a row, the mini player's favourite button, the genre grids and
 * the country choice. The server is started once for the class, before any app starts. Screen
 * contents are checked through the text of rows and cards and the text returned by host.shoot.
 */
package com.garlano.ituner.tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.ituner.tv.activities.TVCountryChoiceActivity;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.itunerlib.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

import host.Host;
import host.Tv;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TVBrowseFragmentTest {

    /** The network is up before the app starts, so its IP geolocation is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void rowsShowTheCatalogueAndAPickedStationPlaysInThePlayer() {
        Host host = Tv.start("tv-browse");
        String rows = Tv.rows(host);
        // Only the first Top songs title is fixed; the rest of that row and the rows after it are
        // left open, except the final Settings row.
        assertTrue(rows, rows.startsWith("Top stations: Pacific Pop FM, Golden Gate Rock\n"
                + "Stations: Top stations, By genre, By country, By city, By state, Near me\n"
                + "Podcasts: Morning Brief, Tech Talk Weekly\n"
                + "Top songs: Empire Skyline, "));
        assertTrue(rows, rows.endsWith("Settings: Country\n"));

        Tv.select(host, "Pacific Pop FM");
        assertTrue(host.current() instanceof TVPlayerActivity);
        host.runUntil(20000, () -> Tv.played.contains("Pacific Pop FM"));
    }

    @Test
    public void miniPlayerFavouriteAddsAndRemovesTheFavouritesRow() {
        Host host = Tv.start("tv-favourite");
        Tv.select(host, "Golden Gate Rock");
        // Finishing the player activity returns to the browse screen, whose R.id.ib_icon_fav
        // button is clicked next.
        host.current().finish();
        host.run(500);

        host.current().findViewById(R.id.ib_icon_fav).performClick();
        host.run(500);
        // After adding, a Favorites row comes first, ahead of Recents, and both hold Golden Gate
        // Rock.
        assertTrue(host.shoot(), host.shoot().contains("Favorites | Recents | Top stations"));
        assertTrue(Tv.rows(host), Tv.rows(host).startsWith("Favorites: Golden Gate Rock\nRecents: Golden Gate Rock\n"));

        host.current().findViewById(R.id.ib_icon_fav).performClick();
        host.run(500);
        String screen = host.shoot();
        // After removing, Recents directly follows the screen's colon, so Favorites is gone, and
        // the second check rejects a doubled Settings header.
        assertTrue(screen, screen.contains(": Recents | Top stations |"));
        assertFalse(screen, screen.contains("Settings | Settings"));
    }

    @Test
    public void stationsMenuOpensGridsDownToAStation() {
        Host host = Tv.start("tv-grid");
        Tv.select(host, "By genre");
        assertTrue(host.current() instanceof TVNavigationGridActivity);
        assertTrue(host.shoot(), host.shoot().contains("Genres in United States"));
        // Cards are joined with " / ", the last one included, so the expected text ends with a
        // separator.
        assertEquals("News / Pop / Rock / ", Tv.cards(host));

        Tv.select(host, "Rock");
        assertEquals("Golden Gate Rock / ", Tv.cards(host));
        Tv.select(host, "Golden Gate Rock");
        assertTrue(host.current() instanceof TVPlayerActivity);
        host.runUntil(20000, () -> Tv.played.contains("Golden Gate Rock"));
    }

    @Test
    public void countryChoiceChangesTheDefaultCountryAndTheRows() {
        Host host = Tv.start("tv-country");
        Tv.select(host, "Country");
        assertTrue(host.current() instanceof TVCountryChoiceActivity);
        assertTrue(host.shoot(), host.shoot().contains("Portugal | United Kingdom | United States"));

        Tv.select(host, "Portugal");
        assertTrue(host.current() instanceof TVActivity);
        // Choosing Portugal stores "pt" as the default country, and the Top stations row switches
        // to that country's stations.
        assertEquals("pt", Preferences.getDefaultCountry().getCode());
        assertTrue(Tv.rows(host), Tv.rows(host).startsWith("Top stations: Rádio Tejo, Porto Jazz\n"));
    }
}
