/*
 * Throws an uncaught IllegalStateException on a fresh thread, then waits through WatchHost until
 * phone log lines after the count taken first show wear_exception=true and then the exception's
 * type and message.
 */
package com.garlano.itunerwear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.WatchHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ErrorServiceTest {

    @Test
    public void aCrashOfTheWatchAppReachesThePhonesCrashReport() throws InterruptedException {
        WatchHost watch = new WatchHost();
        int since = watch.phoneLines();

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("watch broke");
        });
        crashing.start();
        crashing.join();

        watch.runUntil(15000, () -> watch.phoneSaid(since, "wear_exception=true"));
        watch.runUntil(5000, () -> watch.phoneSaid(since, "IllegalStateException: watch broke"));
    }
}
