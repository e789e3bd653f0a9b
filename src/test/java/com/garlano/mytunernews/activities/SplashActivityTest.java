package com.garlano.mytunernews.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import host.Host;

/** P1: the splash installs the bundled database and opens the grid, seeded from the default country. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    @Test
    public void firstStartSeedsTheGridWithTheStationsOfTheDefaultCountry() {
        Host host = new Host("p1");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);

        assertTrue(host.app().getDatabasePath("ituner.sqlite").exists());
        String screen = host.shoot();
        Set<String> stations = new HashSet<>();
        for (Radio radio : Radio.getAllForCountry(MyApplication.getInstance().getDaoSession(), Preferences.getDefaultCountry().getId())) {
            stations.add(radio.getTitle(host.app()).toString());
        }
        String cells = screen.substring(screen.indexOf(": ") + 2, screen.indexOf(" | + |"));
        assertEquals(screen, stations, new HashSet<>(Arrays.asList(cells.split(" \\| "))));
    }
}
