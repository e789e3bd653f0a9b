package com.garlano.mytunernews.activities;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** P1: the splash installs the bundled database and opens the grid, seeded from the default country. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    @Test
    @Config(qualifiers = "pt-rPT")
    public void firstStartSeedsTheGridWithTheStationsOfTheDeviceCountry() {
        Host host = new Host("p1");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);

        assertTrue(host.app().getDatabasePath("ituner.sqlite").exists());
        String screen = host.shoot();
        assertTrue(screen, screen.contains("Rádio Tejo | Porto Jazz | + |"));
    }
}
