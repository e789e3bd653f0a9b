package com.garlano.mytuner.dataprovider.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PendingOperation;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    /**
     * App codename passed to every call that takes one.
     */
    private static final String CODENAME = "news";

    private Context context;
    private DaoSession session;

    @Before
    public void setUp() throws Exception {
        // The server is started before API.init and the database setup, so every test has both a
        // server and a session.
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        API.init(context);
        DatabaseManager.initializeDatabase(context);
        session = DatabaseManager.createSession(context);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails midway, so the next test never starts with a failing server.
        StandInServer.setFailing(false);
    }

    @Test
    public void searchGivesLocalRadiosAndServerPodcasts() {
        List<NavigationEntityItem> results = API.search(session, "jazz", CODENAME, "us", "en");

        boolean radio = false;
        boolean podcast = false;
        // The flags only ever go from false to true, so a match anywhere in the results counts, in
        // any order.
        for (NavigationEntityItem item : results) {
            radio |= item instanceof Radio && "Porto Jazz".equals(((Radio) item).getName());
            podcast |= item instanceof Podcast && "Jazz Stories".equals(((Podcast) item).getName());
        }
        assertTrue(radio);
        assertTrue(podcast);
    }

    @Test
    public void episodesKnowTheirPodcast() {
        // Episodes are fetched for the first podcast of the "pt" list.
        Podcast podcast = API.getPodcasts("pt").get(0);
        List<PodcastEpisode> episodes = API.getPodcastEpisodes(podcast);

        assertFalse(episodes.isEmpty());
        for (PodcastEpisode episode : episodes) {
            assertEquals(podcast, episode.getPodcast());
            // Each episode's first stream must resolve to a URL on the server's streams path.
            assertTrue(episode.getUrls().get(0).getNextUnresolved().getNextURL().contains("/streams/"));
        }
    }

    @Test
    public void signUpThenLoginAndWrongPassword() throws Exception {
        // A random address means sign-up never meets an account left by an earlier run.
        String email = UUID.randomUUID() + "@example.org";
        // get blocks until the future completes, so the three calls run in order.
        APIResponse.Login signUp = API.registerUserWithEmail(email, "secret", CODENAME, "device").get();
        APIResponse.Login login = API.loginWithEmail(email, "secret", CODENAME, "device").get();
        APIResponse.Login wrong = API.loginWithEmail(email, "wrong", CODENAME, "device").get();

        // An error code of 0 means success, and login must give back the same token as sign-up.
        assertEquals(0, signUp.mErrorCode);
        assertEquals(signUp.mUserToken, login.mUserToken);
        // A wrong password gives a nonzero code and no token.
        assertNotEquals(0, wrong.mErrorCode);
        assertNull(wrong.mUserToken);
    }

    @Test
    public void favouritesRoundTripThroughTheServer() throws Exception {
        String email = UUID.randomUUID() + "@example.org";
        // Stores the new user's token so that the favourite sync below acts for this user.
        PreferencesHelpers.setUserToken(context,
                API.registerUserWithEmail(email, "secret", CODENAME, "device").get().mUserToken);
        Radio radio = Radio.get(session, 2);

        UserSelectedEntity.createFavoriteAndSync(context, session, CODENAME, radio);
        assertTrue(importedFavourite(radio, true));

        UserSelectedEntity.deleteFavoriteAndSync(context, session, CODENAME, radio);
        assertTrue(importedFavourite(radio, false));
    }

    /** Clears the local favourites and imports the server's until the radio is there (or gone). */
    private boolean importedFavourite(Radio radio, boolean expected) throws InterruptedException {
        // Tries up to 50 times with 100 ms pauses, about five seconds, because the sync started by
        // create or delete finishes in the background.
        for (int i = 0; i < 50; i++) {
            // Local favourites are wiped on each try, so isFavorite reflects only what the import
            // brought back from the server.
            UserSelectedEntity.deleteAllFavorites(context, session);
            API.syncAndImportFavorites(session, CODENAME);
            if (UserSelectedEntity.isFavorite(session, radio) == expected) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void topSongsAreTheCountrysOwn() {
        // The first chart entry differs by country, which shows the country code reaches the
        // request.
        assertEquals("Thames at Dawn", AppleSongsAPI.getCharts("gb").get(0).getName());
        assertEquals("Saudade Azul", AppleSongsAPI.getCharts("pt").get(0).getName());
    }

    @Test
    public void catalogueUpdateAddsAStation() {
        // Station 9 is absent before the update, so finding it afterwards shows the update added
        // it.
        assertNull(Radio.get(session, 9));

        API.updateRadios(session, 0, CODENAME, "1.0", "en");

        Radio added = Radio.get(session, 9);
        assertEquals("http://127.0.0.1:18080/streams/direct.mp3",
                added.getUrls().get(0).getNextUnresolved().getNextURL());
    }

    @Test
    public void statisticsUploadEmptiesTheEventTablesOnlyWhenTheServerTakesThem() {
        // One successful playback of station 1's first stream and one session start put a row in
        // each event table.
        StreamWrapper stream = Radio.get(session, 1).getUrls().get(0);
        stream.setStartDateToNow();
        stream.reportSuccess(session);
        AppUsageEvent.createSessionStartupEvent(session, "session", new Date());

        // An upload that the server refuses must leave the events in place.
        StandInServer.setFailing(true);
        API.sendStatistics(session, CODENAME, "1.0", "device", null);
        // The playback row is still there after the refused upload.
        assertEquals(1, AppPlaybackEvent.getAll(session).size());

        StandInServer.setFailing(false);
        // After the server accepts the upload, both event tables are empty.
        API.sendStatistics(session, CODENAME, "1.0", "device", null);
        assertTrue(AppPlaybackEvent.getAll(session).isEmpty());
        assertTrue(AppUsageEvent.getAll(session).isEmpty());
    }

    @Test
    public void serverErrorGivesTheCallersFailurePath() throws InterruptedException {
        StandInServer.setFailing(true);

        // On a server error both calls return null rather than an empty list.
        assertNull(API.search(session, "jazz", CODENAME, "us", "en"));
        assertNull(API.getPodcasts("us"));

        UserSelectedEntity.createFavoriteAndSync(context, session, CODENAME, Radio.get(session, 3));
        long queued = 0;
        // Waits up to 50 times at 100 ms for the background sync to fail and queue an operation,
        // stopping as soon as the count is nonzero.
        for (int i = 0; i < 50 && queued == 0; i++) {
            Thread.sleep(100);
            queued = session.getGDAOOperationDao().count();
        }
        // Exactly one operation is queued, not one per retry.
        assertEquals(1, queued);

        // A sync while the server still fails keeps the queued operation.
        API.syncAndImportFavorites(session, CODENAME);
        assertEquals(1, PendingOperation.getAll(session).size());
    }
}
