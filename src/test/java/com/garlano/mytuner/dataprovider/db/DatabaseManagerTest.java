/*
 * Checks the bundled SQLite catalogue that DatabaseManager installs. The tests cover the file on
 * disk, a favourite that survives a second initialization, and queries on countries, states,
 * cities, genres, nearest stations, radio lists and stream order. setUp initializes the database
 * before opening a session, for every test. One test edits a city's longitude with raw SQL to
 * check distances across the date line.
 */
package com.garlano.mytuner.dataprovider.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private Context context;
    private DaoSession session;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The database is initialized before a session is created from it.
        DatabaseManager.initializeDatabase(context);
        session = DatabaseManager.createSession(context);
    }

    @Test
    public void installsBundledDatabaseAndKeepsFavouritesOnNextStart() throws Exception {
        // The bundled database sits under this file name in the app's database directory.
        assertTrue(context.getDatabasePath("ituner.sqlite").exists());
        // Marks radio 5 as a user favourite, so the next start can be checked for it.
        UserSelectedEntity.create(context, session, 5, UserSelectedEntity.TYPE_RADIO,
                UserSelectedEntity.SUBTYPE_FAVORITE, 0);
        // Closing the database lets the second initialization and session start from the file on
        // disk, as on the next app start.
        session.getDatabase().close();

        DatabaseManager.initializeDatabase(context);
        DaoSession again = DatabaseManager.createSession(context);

        // The favourite from the first session is still there, and it is the only one.
        assertTrue(UserSelectedEntity.isUserSelectedEntity(again, 5, UserSelectedEntity.TYPE_RADIO,
                UserSelectedEntity.SUBTYPE_FAVORITE));
        assertEquals(1, UserSelectedEntity.getFavoriteCount(again));
    }

    @Test
    public void answersCatalogueQueries() {
        List<String> countries = new ArrayList<>();
        for (Country country : Country.getAll(session)) {
            countries.add(country.getCode());
        }
        // The list comparison checks order as well as content.
        assertEquals(List.of("pt", "gb", "us"), countries);

        Country us = Country.getByCountryCode(session, "us");
        // The United States has 3 radios, 2 states and 3 cities with radios.
        assertEquals(3, Radio.getAllForCountry(session, us.getId()).size());
        assertEquals(2, State.getAllForCountry(session, us.getId()).size());
        assertEquals(3, City.getAllWithRadiosForCountry(session, us.getId()).size());
        // The same count queries also take a country id directly.
        assertEquals(2, City.getAllWithRadiosForCountry(session, 3).size());
        assertEquals(3, Genre.getAllWithRadiosForCountry(session, 2).size());

        // Coordinates near Porto; the first result is taken as the closest station.
        Radio closest = Radio.getClosest(session, 41.15, -8.62, 1).get(0);
        assertEquals("Porto Jazz", closest.getName());
        // Coordinates in London give the United Kingdom as the closest country.
        assertEquals("United Kingdom", Country.getClosestCountry(session, 51.5, -0.12).getName());

        RadioList featured = RadioList.getAll(session).get(0);
        List<String> listed = new ArrayList<>();
        for (Radio radio : Radio.getAllForRadioList(session, featured.getId())) {
            listed.add(radio.getName());
        }
        // Stations of the first radio list, in the order the query returns them.
        assertEquals(List.of("Pacific Pop FM", "Rádio Tejo", "Thames Rock", "London Jazz Live"), listed);
    }

    @Test
    public void findsTheClosestStationAcrossTheDateLine() {
        // A city just west of the date line, and a listener just east of it.
        session.getDatabase().execSQL("UPDATE city SET longitude = 179.5 WHERE id = 5");
        // The listener at -179.5 and the city at 179.5 are 1 degree apart across the line, but 359
        // degrees apart by plain subtraction. Porto Jazz wins only if the distance wraps around.
        assertEquals("Porto Jazz", Radio.getClosest(session, 41.15, -179.5, 1).get(0).getName());
    }

    @Test
    public void countsCitiesAndGenresForEachCountryAsked() {
        // An unknown country id such as 99 gives false rather than an error.
        assertTrue(Country.hasCitiesWithRadios(session, 1));
        assertTrue(Country.hasGenresWithRadios(session, 1));
        assertEquals(2, City.countAllWithRadiosForCountry(session, 2));
        assertEquals(3, Genre.countAllWithRadiosForCountry(session, 3));
        assertFalse(Country.hasCitiesWithRadios(session, 99));
        assertFalse(Country.hasGenresWithRadios(session, 99));
    }

    @Test
    public void radioUrlsAreTheStreamsInRankOrder() {
        // Radio 4 has two stream rows, and getUrls orders them by rank, so the dead URL comes
        // first.
        List<StreamWrapper> urls = Radio.get(session, 4).getUrls();

        assertEquals(2, urls.size());
        assertEquals("http://127.0.0.1:18080/streams/dead", urls.get(0).getNextUnresolved().getNextURL());
        assertEquals("http://127.0.0.1:18080/streams/direct.mp3", urls.get(1).getNextUnresolved().getNextURL());
    }
}
