/*
 * Plays stations from the news app's grid and checks each cell's overlays for loading, stop and
 * error. One test plays three stations in turn and stops the last. Another plays a station past a
 * dead first URL and reopens the app. A third points both of a station's stream rows at a dead
 * path and expects the error overlay with the player stopped. Helpers swipe the pager to its
 * second page and read an overlay's visibility by station name.
 */
package com.garlano.mytunernews.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;
import com.garlano.mytunernews.News;
import com.garlano.mytunernews.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import standin.StandInServer;
import standin.StreamUrls;

/** A tap on a grid cell plays its station; the cell shows loading, playing, error; stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridFragmentTest {

    @Test
    public void cellsPlayDirectPlsAndM3uStationsAndTheirStopOverlayStops() {
        Host host = new Host("play");
        News.start(host);

        News.cell(host.current(), "Pacific Pop FM").performClick();
        // The loading overlay must show within 5 seconds of the tap, while the station is still
        // starting.
        host.runUntil(5000, () -> overlay(host, "Pacific Pop FM", R.id.grid_item_loading) == View.VISIBLE);
        host.shoot();
        // The first station was tapped above; the loop taps the others. For each station it waits
        // until the service is playing that station and its cell shows the stop overlay.
        for (String station : new String[]{"Pacific Pop FM", "Golden Gate Rock", "Empire News Radio"}) {
            if (!station.equals("Pacific Pop FM")) {
                News.cell(host.current(), station).performClick();
            }
            host.runUntil(20000, () -> MediaService.sService.isPlaying()
                    && station.contentEquals(MediaService.sService.getCurrentPlayable().getTitle(host.app()))
                    && overlay(host, station, R.id.grid_item_stop) == View.VISIBLE);
        }
        host.shoot();

        // A tap on the stop overlay must stop the service and hide the overlay.
        News.cell(host.current(), "Empire News Radio").findViewById(R.id.grid_item_stop).performClick();
        host.runUntil(5000, () -> MediaService.sService.isStoped() && overlay(host, "Empire News Radio", R.id.grid_item_stop) == View.GONE);
    }

    /** Past a dead first URL; the app opened again while it plays shows the station's page. */
    @Test
    public void aStationPlaysPastItsDeadFirstUrl() {
        Host host = new Host("play-dead-first");
        News.start(host);
        News.addStation(host, "London Jazz Live");
        News.addStation(host, "Rádio Tejo");
        // The two added stations are looked for on the second page.
        swipeToTheSecondPage(host);
        News.play(host, "Rádio Tejo", MediaService.PLAYER_STATE_PLAYING);
        host.shoot();

        // Back leaves the app while the station keeps playing; when it is started again, the pager
        // must open on page index 1.
        host.current().onBackPressed();
        host.run(300);
        News.start(host);
        host.run(300);
        assertEquals(1, News.find(host.current().getWindow().getDecorView(), ViewPager.class).getCurrentItem());
        assertTrue(MediaService.sService.isPlaying());
    }

    /** Two stream rows with one dead URL: the second is not tried again, and the cell shows the error. */
    @Test
    public void aStationWhoseUrlsAllFailShowsTheErrorInsteadOfLoadingForever() {
        Host host = new Host("play-all-dead");
        // Stream row 5 is given the dead URL before the app starts, so neither of the station's
        // stream rows can play.
        GDAOStream second = MyApplication.getInstance().getDaoSession().getGDAOStreamDao().load(5L);
        second.setUrl(StreamUrls.obfuscate(5, 4, "http://" + StandInServer.HOST + ":" + StandInServer.PORT + "/streams/dead"));
        second.update();
        News.start(host);
        News.addStation(host, "Rádio Tejo");
        swipeToTheSecondPage(host);

        News.cell(host.current(), "Rádio Tejo").performClick();
        // Waits up to 20 seconds for the error overlay, and then the player state must be stopped.
        host.runUntil(20000, () -> overlay(host, "Rádio Tejo", R.id.grid_item_error) == View.VISIBLE);
        assertEquals(MediaService.PLAYER_STATE_STOPED, MediaService.sService.getPlayerState());
        host.shoot();
    }

    private static void swipeToTheSecondPage(Host host) {
        // Page index 1 is the second page; 500 ms lets the pager settle.
        News.find(host.current().getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        host.run(500);
    }

    /**
     * cell throws AssertionError when no shown cell has this station, so the lookup fails loudly
     * rather than returning null.
     */
    private static int overlay(Host host, String station, int id) {
        return News.cell(host.current(), station).findViewById(id).getVisibility();
    }
}
