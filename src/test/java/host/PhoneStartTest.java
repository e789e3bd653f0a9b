package host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone app's start: the launcher's splash installs the bundled database and opens the main
 * grid of favourite stations. `mvn test -Dtest=PhoneStartTest` runs it and writes its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStartTest {

    @Test
    public void launcherReachesTheGridOfStations() {
        Host host = new Host("phone");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        host.run(2000);

        assertTrue(host.app().getDatabasePath("ituner.sqlite").exists());
        String screen = host.shoot();
        assertTrue(screen, screen.contains("Pacific Pop FM | Golden Gate Rock | Empire News Radio | + |"));
    }

    @Test
    public void aSplashPausedWhileLoadingOpensTheGridOnResume() {
        Host host = new Host("phone-paused-splash");
        Activity splash = host.launch();
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(splash);
        // The splash's delay ends while it is paused.
        host.run(4000);
        device.callActivityOnResume(splash);
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
    }
}
