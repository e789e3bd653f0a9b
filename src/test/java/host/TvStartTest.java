package host;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start on an Android TV: the leanback launcher's splash installs the bundled database
 * and opens the TV browse rows. `mvn test -Dtest=TvStartTest` runs it and writes its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvStartTest {

    /** The network is up before the app starts, so its IP geolocation is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void leanbackLauncherReachesTheBrowseRows() {
        Host host = Tv.start("tv");

        String screen = host.shoot();
        System.out.println("cards " + Tv.cards(host));
        assertTrue(screen, screen.contains("Top stations | Stations | Podcasts | Top songs | Featured | Settings"));
        assertTrue(Tv.cards(host), Tv.cards(host).startsWith("Pacific Pop FM / Golden Gate Rock"));
    }
}
