package com.garlano.ituner.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.R;
import com.garlano.ituner.application.fragments.navigation.SettingsPanel;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Host;
import standin.StandInServer;

/**
 * Analytics from the app's start: events reach the analytics adapters, and the cross-selling
 * adapter starts its SDK, which pings the server, shows the server's in-app message and reports
 * goals.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest {

    private Host host;
    private int pingsBefore;

    @Before
    public void newProcess() {
        // A run is a new process: the cross-selling SDK of an earlier run ends with it
        Looper looper = ReflectionHelpers.getStaticField(AGCrossSelling2.class, "agcsLooper");
        if (looper != null) {
            looper.quit();
        }
        ReflectionHelpers.setStaticField(AGCrossSelling2.class, "agcsLooper", null);
        ReflectionHelpers.setStaticField(AGCrossSelling2.class, "manager", null);
    }

    @After
    public void noMessage() {
        StandInServer.setInAppMessage(null);
    }

    @Test
    public void crossSellingPingsShowsTheServersMessageAndReportsAGoal() {
        StandInServer.setInAppMessage("<p>Try our podcast app</p>");
        start();
        assertTrue(logged("GoogleAnalytics", "hit "));
        assertTrue(logged("FirebaseAnalytics", "event "));

        // The first ping gets the install its id, then a session begins and the server sends its message
        host.runUntil(5000, () -> message() != null);
        host.shoot();
        assertEquals(List.of("initial", "session"), pings());
        WebView page = (WebView) ((ViewGroup) message().findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals("<p>Try our podcast app</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        message().findViewById(R.id.close_button).performClick();
        host.runUntil(5000, () -> pings().contains("tracking dismiss"));

        // Changing the default country is a goal
        changeCountry("United Kingdom");
        host.runUntil(5000, () -> pings().contains("goal 7"));
    }

    @Test
    public void aGoalIsReportedOnceAndALaterStartIsASession() {
        start();
        host.runUntil(5000, () -> pings().contains("session"));
        changeCountry("United Kingdom");
        changeCountry("Portugal");
        host.runUntil(5000, () -> pings().contains("goal 7"));

        // Back to the app: the install keeps its id, so it is a new session
        host.current().finish();
        host.run(500);
        host.start(host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName()));
        host.runUntil(10000, () -> pings().size() == 4);
        assertEquals(List.of("initial", "session", "goal 7", "session"), pings());
    }

    @Test
    public void aCrossSellingLinkInTheMessageOpensOutsideTheAppAndIsTracked() {
        StandInServer.setInAppMessage("<a href=\"https://agcs2.example.com/app\">Get it</a>"
                + " <a href=\"mailto:radio@example.com\">Write to us</a>");
        start();
        host.runUntil(5000, () -> message() != null);
        WebView page = (WebView) ((ViewGroup) message().findViewById(R.id.webview_container)).getChildAt(0);

        // The page follows a link of its own (no host to look at); a cross-selling link leaves the app
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:radio@example.com"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://agcs2.example.com/app"));
        host.runUntil(5000, () -> message() == null && pings().contains("tracking https://example.com/app"));
        assertEquals("https://example.com/app", host.outside.get(host.outside.size() - 1).getDataString());
    }

    private void start() {
        host = new Host("analytics");
        pingsBefore = allPings().size();
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
    }

    private void changeCountry(String country) {
        SettingsPanel.open(host);
        SettingsPanel.tap(host, com.garlano.itunerlib.R.string.pref_key_default_country);
        SettingsPanel.choose(host, country);
        SettingsPanel.open(host);
    }

    /**
     * The pings the cross-selling server received in this run, but for the push token's, which
     * comes whenever the push registration ends.
     */
    private List<String> pings() {
        List<String> all = allPings();
        all = new ArrayList<>(all.subList(pingsBefore, all.size()));
        all.removeAll(Collections.singleton("token"));
        return all;
    }

    private static List<String> allPings() {
        try {
            List<String> all = new ArrayList<>(StandInServer.crossSellingPings());
            all.removeAll(Collections.singleton(""));
            return all;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /** The in-app message dialog on screen, or null. */
    private static Dialog message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.webview_container) != null
                && ((ViewGroup) dialog.findViewById(R.id.webview_container)).getChildAt(0) instanceof WebView
                ? dialog : null;
    }
}
