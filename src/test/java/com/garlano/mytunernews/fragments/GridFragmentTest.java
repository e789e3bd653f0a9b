package com.garlano.mytunernews.fragments;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytunernews.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** P2: a tap on a grid cell plays its station. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridFragmentTest {

    @Test
    public void aStationPlaysPastItsDeadFirstUrl() {
        Host host = new Host("p2-dead-first");
        Preferences.setDefaultCountryCode("pt");
        News.start(host);
        News.play(host, "Rádio Tejo", MediaService.PLAYER_STATE_PLAYING);
        host.shoot();
    }
}
