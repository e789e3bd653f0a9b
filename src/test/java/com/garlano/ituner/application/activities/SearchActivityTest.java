package com.garlano.ituner.application.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.News;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.Taps;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {

    private Host host;

    @After
    public void serverBack() {
        StandInServer.setFailing(false);
    }

    @Test
    public void searchShowsServerResultsFallsBackToLocalStationsAndPlaysOne() {
        host = new Host("search");
        // A returning user opens the drawer screen from the widget and taps the toolbar's search.
        Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
        host.start(new Intent(host.app(), DrawerMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        Taps.tap(host.current().findViewById(R.id.action_search));
        host.run(500);
        assertTrue(host.current() instanceof SearchActivity);

        // The server finds stations of every country and podcasts.
        String screen = type("jazz");
        assertTrue(screen, screen.contains("Porto Jazz") && screen.contains("Jazz Stories"));

        // Without the server, the matching stations of the database, the default country's first
        // (the server would add the podcast "Rock Legends").
        StandInServer.setFailing(true);
        screen = type("rock");
        assertTrue(screen, screen.contains("rock | Golden Gate Rock | United States | Thames Rock"));
        assertFalse(screen, screen.contains("Rock Legends"));

        // A station picked plays, and the search closes.
        Taps.tap(host.current(), "Golden Gate Rock");
        host.runUntil(10000, () -> host.current() instanceof DrawerMainActivity && MediaService.sService.isPlaying());
        assertEquals(2L, MediaService.sService.getCurrentPlayable().getObjectId());
    }

    @Test
    public void suggestionsProviderAnswersTheSystemSearchAndASuggestionPlays() {
        host = new Host("search-suggestions");
        Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
        // What the system search asks of the searchable's authority as the user types.
        Cursor cursor = host.app().getContentResolver().query(
                Uri.parse("content://com.garlano.mytunernews.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50"),
                null, " ?", new String[]{"jazz"}, null);
        String picked = null;
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
                    + "/" + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            rows.append(title).append(' ').append(data).append(" | ");
            if ("Porto Jazz".equals(title)) {
                picked = data;
            }
        }
        cursor.close();
        assertTrue(rows.toString(), rows.toString().contains("Jazz Stories local_search/podcast/"));
        assertEquals("local_search/radio/5", picked);

        // The user picks the station: the system opens the searchable activity with its data.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(picked)).setClass(host.app(), SplashActivity.class));
        host.runUntil(10000, () -> host.current() instanceof DrawerMainActivity
                && MediaService.sService != null && MediaService.sService.getCurrentPlayable() != null);
        assertEquals(5L, MediaService.sService.getCurrentPlayable().getObjectId());
    }

    /** Types the words into the search field and waits out the search's pause and load. */
    private String type(String words) {
        News.find(host.current().getWindow().getDecorView(), SearchView.class).setQuery(words, false);
        host.run(1500);
        return host.shoot();
    }
}
