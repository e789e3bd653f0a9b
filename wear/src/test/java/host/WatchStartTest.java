package host;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.garlano.itunerwear.R;
import com.garlano.itunerwear.activities.ListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch app's start: its launcher shows the menu, and Favorites opens the list of the paired
 * phone's favourite stations, with their logos. `mvn test -Dtest=WatchStartTest` runs it and writes
 * its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStartTest {

    private final WatchHost watch = new WatchHost();

    @After
    public void leave() {
        watch.close();
    }

    @Test
    public void launcherShowsTheMenuAndThePhonesFavourites() {
        watch.launch();
        watch.runUntil(5000, () -> watch.text().contains("Favorites"));
        watch.shoot();

        watch.tap("Favorites");
        watch.runUntil(15000, () -> watch.current() instanceof ListActivity && watch.text().contains("Pacific Pop FM"));
        ImageView logo = (ImageView) watch.current().findViewById(R.id.list_view).findViewById(R.id.image);
        watch.runUntil(15000, () -> logo.getDrawable() != null);
        String screen = watch.shoot();
        assertTrue(screen, screen.contains("Golden Gate Rock"));
    }
}
