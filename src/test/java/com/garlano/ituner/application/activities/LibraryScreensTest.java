/*
 * Robolectric tests that open the library's screens directly and check what they show and play.
 * Each test builds a Host, starts a screen, then drives the main looper with run (a set time) or
 * runUntil (until a condition holds). The tap, drawer and back helpers each run the host after
 * acting, and most of them return host.shoot(), a text shot of the current screen that assertShows
 * searches for substrings. Playback is read from the static MediaService.sService, so any check of
 * it must wait until the service exists. The @After hook undoes the car and TV state that the
 * routing test sets, because both outlive a single test.
 */
package com.garlano.ituner.application.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.SettingsPanel;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import host.Host;
import host.Taps;
import standin.StandInServer;

/**
 * The library's screens, started the way the widget, TV recommendations and the car do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreensTest {

    private Host host;

    /** The servers are up before the app starts (and asks for its settings). */
    @BeforeClass
    public static void serversUp() {
        // Runs once for the whole class because of @BeforeClass, not once before each test.
        StandInServer.start();
    }

    @After
    public void unplugCarAndTv() {
        // The head-unit flag lives on a shared SDK instance, so it is cleared here; if it were
        // left on, a later splash would route to the car screen.
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(false);
        // The UI mode is reset to normal as well, so a later test whose splash reads it would not
        // route to the TV screen.
        UiModeManager uiMode = (UiModeManager) host.app().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    }

    @Test
    public void recommendationOpensTheDrawerScreenPlayingItsStation() {
        host = new Host("library-recommendation");
        // What a TV recommendation or a search suggestion hands the splash
        host.start(new Intent(host.app(), SplashActivity.class).setAction("1").putExtra(SplashActivity.INTENT_RADIO_EXTRA, 1L));
        // Both conditions must hold together: the drawer screen is on top and something is
        // playing.
        host.runUntil(10000, () -> host.current() instanceof DrawerMainActivity && playing() != null);
        host.run(1000);

        assertEquals(1L, playing().getObjectId());
        // The trailing " | " after Recents requires that another item follows Recents in the shot.
        assertShows(host.shoot(), "DrawerMainActivity: Home | Favorites | Recents | ");
    }

    @Test
    public void splashChoosesTheCarScreenWhileACarIsConnectedAndTheTvScreenOnATv() throws InterruptedException {
        host = new Host("library-routes");
        // The Radio Pro build (the car screen is for it), on a phone plugged into a car
        Bundle metadata = shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName()).applicationInfo.metaData;
        // The metadata is changed first and AppSettingsManager is initialised after it, so the
        // settings are built from the pro codename.
        metadata.putString(host.app().getString(R.string.manifest_key_app_def_codename), host.app().getString(R.string.manifest_key_version_google_pro));
        AppSettingsManager.getInstance().init(host.app());
        MySpinServerSDK.sharedInstance().setHeadUnitConnected(true);
        // splashOpens builds a fresh SplashActivity on every call, so each call sees the car and
        // UI-mode state set just before it.
        assertEquals(CarActivity.class.getName(), splashOpens());

        MySpinServerSDK.sharedInstance().setHeadUnitConnected(false);
        UiModeManager uiMode = (UiModeManager) host.app().getSystemService(Context.UI_MODE_SERVICE);
        // With the car unplugged and the mode set to television, the same splash should route to
        // the TV screen.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(TVActivity.class.getName(), splashOpens());
    }

    @Test
    public void splashPausedWhileItsWorkEndsOpensTheDrawerScreenOnResume() {
        host = new Host("library-splash-paused");
        // Something on top pauses it until its delay has passed and its set-up has ended
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        // Waits until SplashActivity has logged exactly two messages ending in "set to true", one
        // for each of the two flags, before resuming it.
        host.runUntil(10000, () -> ShadowLog.getLogsForTag("SplashActivity").stream().filter(log -> log.msg.endsWith("set to true")).count() == 2);
        // Only the resume, after both flags are set, is expected to move on to the drawer screen.
        splash.resume();
        host.run(500);
        assertTrue(host.current() instanceof DrawerMainActivity);
    }

    @Test
    public void drawerBrowsesStationsPodcastsTopsFavouritesAndSettings() {
        host = new Host("library-drawer");
        // widgetIntent skips the splash and opens the drawer screen directly.
        host.start(widgetIntent(DrawerMainActivity.class));
        host.run(1000);

        drawer("Stations");
        tap("By state");
        // The second part, with " | " on both sides, requires Golden Gate Rock to appear as a
        // separate row of the list.
        assertShows(tap("California"), "Stations in California | Pacific Pop FM | ", " | Golden Gate Rock | ");
        tap("Golden Gate Rock");
        assertEquals(2L, playing().getObjectId());
        // Each back pops one screen, so these two return from the California list to the station
        // menu that offers By city.
        back();
        back();
        tap("By city");
        assertShows(tap("New York, New York"), "Stations in New York | Empire News Radio");
        back();
        back();
        assertShows(tap("By genre"), "Genres in United States | News | Pop | Rock");
        back();
        tap("By country");
        assertShows(tap("Portugal"), "Stations in Portugal | Top stations | By genre | By city");
        assertShows(tap("Top stations"), "Top stations | Rádio Tejo | ", " | Porto Jazz | ");
        back();
        back();
        back();

        drawer("Podcasts");
        assertShows(tap("Morning Brief"), "Morning Brief | Morning Brief #3 | 2017-06-21 | Morning Brief #2");
        // Episodes are short here and play on into the next one, so each step is looked at at once
        Taps.tap(host.current(), "Morning Brief #2");
        // Both checks must hold, because the scan button is tapped next and only works once it is
        // enabled.
        host.runUntil(3000, () -> isPlaying("Morning Brief #2") && host.current().findViewById(R.id.ib_sp_scan).isEnabled());
        // Taps.tap is called without host.run here, so the short episode does not end before the
        // next step.
        Taps.tap(host.current().findViewById(R.id.player_center_wrapper));
        // Scan moves on from #2, and the wait below expects #1 to be playing next.
        Taps.tap(host.current().findViewById(R.id.ib_sp_scan));
        host.runUntil(3000, () -> isPlaying("Morning Brief #1") && host.current().findViewById(R.id.ib_sp_previous).isEnabled());
        Taps.tap(host.current().findViewById(R.id.ib_sp_previous));
        host.runUntil(3000, () -> isPlaying("Morning Brief #2"));
        host.run(1500);
        // The shot is taken but not asserted.
        host.shoot();
        back();
        back();

        assertShows(drawer("Top songs"), "Top songs | Today in United States | Last year in United States | Most played in United States");
        assertShows(tap("Most played in United States"), "Most played in United States | ");
        back();
        assertShows(drawer("Favorites"), "Favorites | Stations | Podcasts | Top songs");
        assertShows(drawer("Settings"), "Settings | Remove ads | Account | Log in | Create account | General | Country | United States");
    }

    @Test
    public void slidingPlayerButtonsOnAStation() {
        host = new Host("library-player");
        host.start(widgetIntent(DrawerMainActivity.class));
        host.run(1000);
        tap("Pacific Pop FM");
        tap(R.id.player_center_wrapper);
        // The song panel being shown means the service already has a current Music, which is read
        // next.
        host.runUntil(10000, () -> host.current().findViewById(R.id.song_info_wrapper).isShown());
        // While the song plays
        Music song = MediaService.sService.getCurrentMusic();
        Taps.tap(host.current().findViewById(R.id.ib_sp_song_fav));
        // The favourite star must write the song to the database at once, with no host.run between
        // the tap and this check.
        assertTrue(UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), song));
        Taps.tap(host.current().findViewById(R.id.ib_sp_song_buy));
        // The buy button starts an activity whose data string must carry "id" followed by the
        // song's id.
        assertShows(shadowOf(host.app()).peekNextStartedActivity().getDataString(), "id" + song.getId());

        tap(R.id.ib_sp_station_favs);
        assertTrue(UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), playing()));
        Taps.tap(host.current().findViewById(R.id.ib_sp_station_share));
        // The share starts a chooser; the share intent itself is read from its EXTRA_INTENT.
        Intent share = shadowOf(host.app()).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertShows(share.getStringExtra(Intent.EXTRA_TEXT), MediaService.sService.getCurrentTitle());
        assertShows(tap(R.id.ib_sp_alarm), "SettingsDialogActivity: Alarm | Alarm | Off | Days");
        back();

        // The related tiles are the station's podcasts; one opens its episodes
        ViewGroup related = (ViewGroup) host.current().findViewById(R.id.sp_ll_sp_related_items);
        // The first related tile is tapped without waiting; the slide-up above has already had 1.5
        // s to fill the list.
        Taps.tap(related.getChildAt(0));
        host.run(1500);
        assertShows(host.shoot(), "ContentListActivity: Morning Brief | Morning Brief #3");
        back();

        // Closes the sliding player so that the drawer can be opened.
        tap(R.id.ib_sp_icon_close);
        drawer("Favorites");
        assertShows(tap("Stations"), "Stations | Pacific Pop FM");
        back();
        // The song starred in the player must appear in the favourite Top songs list.
        assertShows(tap("Top songs"), "Top songs | " + song.getTitle(host.app()));
    }

    @Test
    public void homeGridStopsMarkingAStationOnceAnEpisodePlays() {
        host = new Host("library-home-playing");
        host.start(widgetIntent(DrawerMainActivity.class));
        host.run(1000);
        tap("Pacific Pop FM");
        tap(R.id.player_center_wrapper);
        ViewGroup related = (ViewGroup) host.current().findViewById(R.id.sp_ll_sp_related_items);
        // Unlike the previous test, this one waits for the related tiles, because only 1.5 s has
        // passed since the player opened.
        host.runUntil(10000, () -> related.getChildCount() > 0);
        Taps.tap(related.getChildAt(0));
        host.run(1500);
        Taps.tap(host.current(), "Morning Brief #3");
        // The current playable stops being a Radio once the episode has taken over from the
        // station.
        host.runUntil(3000, () -> !(playing() instanceof Radio));
        back();
        tap(R.id.ib_sp_icon_close);

        View station = Taps.find(host.current().findViewById(R.id.pager), "Pacific Pop FM");
        // The tile is two parents above the text view that Taps.find returns; the check fails if
        // the grid still marks the station as selected.
        assertFalse(((View) station.getParent().getParent()).isSelected());
    }

    @Test
    public void favouriteSongsListShowsSongsBesideABundledSongFavourite() {
        host = new Host("library-favourite-songs");
        host.start(widgetIntent(DrawerMainActivity.class));
        // A song starred in a music app and synced: bundled songs are not in the database
        BundledMusic bundled = new BundledMusic();
        // The bundled song is starred before the looper runs, so it is in place when the
        // favourites are first read.
        bundled.mId = 7;
        bundled.mTitle = "Offline Song";
        UserSelectedEntity.createFavorite(host.app(), MyApplication.getInstance().getDaoSession(), bundled);
        host.run(1000);
        tap("Pacific Pop FM");
        tap(R.id.player_center_wrapper);
        host.runUntil(10000, () -> host.current().findViewById(R.id.song_info_wrapper).isShown());
        String song = MediaService.sService.getCurrentMusic().getTitle(host.app()).toString();
        tap(R.id.ib_sp_song_fav);
        tap(R.id.ib_sp_icon_close);

        drawer("Favorites");
        // Only the song starred in the player is asserted; the bundled favourite must just not
        // keep the list from showing it.
        assertShows(tap("Top songs"), "Top songs | " + song);
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletHomeShowsTheFavouriteTabsAndPlaysAStation() {
        host = new Host("library-tablet");
        host.start(widgetIntent(TabletMainActivity.class));
        host.run(1000);
        assertShows(host.shoot(), "TabletMainActivity: Favorites | Recents | ");

        tap("Golden Gate Rock");
        assertEquals(2L, playing().getObjectId());
        tap("Recents");
        assertShows(host.shoot(), "Golden Gate Rock");
    }

    @Test
    public void tutorialWalksThroughStationsPodcastsAndLogin() {
        host = new Host("library-onboarding");
        host.start(widgetIntent(DrawerMainActivity.class));
        drawer("Settings");
        // The tutorial starts from a row in the settings.
        assertShows(tap("Tutorial"), "OnboardingActivity: Welcome");
        tap("Next");
        // Each tutorial page asks for a country before listing its items.
        tap("United States");
        tap("Golden Gate Rock");
        assertEquals(2L, playing().getObjectId());

        tap("Next");
        tap("United States");
        // A podcast opens its episodes in a popup, which its close button closes
        assertShows(tap("Morning Brief"), "PodcastEpisodesPopupActivity: Morning Brief #3");
        // The popup's close button must finish the popup itself.
        tap(R.id.ib_close);
        assertFalse(host.current() instanceof PodcastEpisodesPopupActivity);
        // Back leaves the episodes screen, so Morning Brief is tapped again to reopen it.
        back();
        tap("Morning Brief");
        Taps.tap(host.current(), "Morning Brief #1");
        host.runUntil(3000, () -> isPlaying("Morning Brief #1"));
        host.run(1500);
        // Playing an episode from the popup must close it as well.
        assertFalse(host.current() instanceof PodcastEpisodesPopupActivity);
        back();

        tap("Next");
        // Forgot password swaps the form for one with a Cancel button, and Cancel swaps it back.
        assertShows(tap("Forgot password?"), "Cancel");
        assertShows(tap("Cancel"), "Forgot password?");
        tap("Next");
        // Next on the last page ends the tutorial on the drawer screen.
        assertTrue(host.current() instanceof DrawerMainActivity);
    }

    @Test
    public void signingUpOnTheTutorialsLoginPageAfterLeavingTheAppEndsTheTutorialOnce() {
        host = new Host("library-onboarding-signup");
        Activity onboarding = tutorialsLoginPage();
        // Home, and back to the app on the login page
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // The calls follow the order the platform uses when the user leaves and comes back: pause,
        // stop, restart, start, resume.
        device.callActivityOnPause(onboarding);
        device.callActivityOnStop(onboarding);
        device.callActivityOnRestart(onboarding);
        device.callActivityOnStart(onboarding);
        device.callActivityOnResume(onboarding);

        // A new account, made on that page
        ((TextInputLayout) onboarding.findViewById(R.id.et_register_email_wrapper)).getEditText().setText("new.listener@radio.example");
        ((TextInputLayout) onboarding.findViewById(R.id.et_register_password_wrapper)).getEditText().setText("harbour1");
        tap(R.id.btn_signup);
        // The page finishes once the new account has been made.
        host.runUntil(5000, onboarding::isFinishing);
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            // Each log line of the tag that carries the completion event adds one to the count.
            reports += item.msg.contains("COMPLETED_ONBOARDING") ? 1 : 0;
        }
        // Exactly one report is expected, so the sign-up after the restart must not report the
        // tutorial's end twice.
        assertEquals(1, reports);
    }

    @Test
    public void facebookLoginOnTheTutorialsLoginPageEndsTheTutorial() {
        host = new Host("library-onboarding-facebook");
        Activity onboarding = tutorialsLoginPage();

        // Facebook's login screen covers the tutorial until Rita has logged in there
        tap(R.id.btn_login_facebook);
        // SettingsPanel.find searches the latest dialog's view tree for the WebView that holds the
        // login page.
        WebView page = SettingsPanel.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The signed request takes the form "signature." followed by the payload in URL-safe
        // Base64, with no wrapping and no padding; the payload carries only the user id.
        String signed = "signature." + Base64.encodeToString("{\"user_id\":\"100201\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Passing the success URL to the page's client acts as if the page had redirected there
        // after the login.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=EAAB-standin-token-rita&expires_in=5183999&signed_request=" + signed);
        host.runUntil(5000, onboarding::isFinishing);
        assertTrue(host.current() instanceof DrawerMainActivity);
    }

    @Test
    public void badgesScreenShowsProgressAndABadgesDetail() {
        host = new Host("library-badges");
        host.start(widgetIntent(DrawerMainActivity.class));
        host.run(1000);
        tap("Pacific Pop FM");
        tap(R.id.player_center_wrapper);
        tap(R.id.ib_sp_station_favs);
        tap(R.id.ib_sp_icon_close);

        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        // The count is read after the one station favourite added above.
        assertShows(tap(R.id.tv_tasks_left), "BadgesActivity: 8 tasks left");
        assertShows(tap("Collector"), "Add a station to your favorites.");
        tap(R.id.ib_back);
        tap(R.id.ib_close);
        assertTrue(host.current() instanceof DrawerMainActivity);
    }

    @Test
    public void raterAsksAnEngagedUserToRate() {
        host = new Host("library-rater");
        // Someone in their sixth session, with nine plays in it so far
        Preferences.setIntSetting(R.string.pref_key_other_sessions_count, 6);
        // Set before the screen starts, and again after it, so the count is nine when the tap
        // below plays a station, whatever starting the screen wrote.
        Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, 9);
        host.start(widgetIntent(DrawerMainActivity.class));
        Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, 9);
        host.run(1000);

        tap("Pacific Pop FM");
        // That tenth play should bring up the rater screen.
        host.runUntil(10000, () -> host.current() instanceof RaterActivity);
        // Yes on the first question leads to the question about rating.
        assertShows(tap("Yes"), "Would you rate the app?");
        tap("No");
        assertTrue(host.current() instanceof DrawerMainActivity);
        // Answering No must not set the dismissed flag.
        assertFalse(Preferences.getBooleanSetting(R.string.pref_key_other_rater_dismissed, false));
    }

    /** Starts the splash and tells which screen it opens (the car and TV screens are other jobs). */
    private static String splashOpens() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives up after 100 rounds of 100 ms of looper time; each short real sleep lets work on
        // other threads move on.
        for (int waited = 0; waited < 10000 && shadowOf(splash).peekNextStartedActivity() == null; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // getNextStartedActivity takes the started intent; only its class name is returned,
        // because the car and TV screens are not started here.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private static void assertShows(String screen, String... parts) {
        for (String part : parts) {
            // The whole shot is the failure message, so a failing check shows the entire screen.
            // Each part is checked on its own, so their order is not tested.
            assertTrue(screen, screen.contains(part));
        }
    }

    private static boolean isPlaying(String title) {
        // Needs both a current playable and a title equal to the one asked for.
        return playing() != null && title.equals(playing().getTitle(null).toString());
    }

    private static Playable playing() {
        // Null until the service has been created, so callers can poll before playback starts.
        return MediaService.sService != null ? MediaService.sService.getCurrentPlayable() : null;
    }

    /** What the widget opens: the drawer screen on phones, the tablet screen on tablets. */
    private Intent widgetIntent(Class<?> screen) {
        // NEW_TASK is added because the widget starts the screen from outside any activity.
        return new Intent(host.app(), screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private String tap(String text) {
        // The 1.5 s run after every tap is too long for the short episodes, which is why those
        // steps call Taps.tap directly.
        Taps.tap(host.current(), text);
        host.run(1500);
        return host.shoot();
    }

    private String tap(int id) {
        Taps.tap(host.current().findViewById(id));
        host.run(1500);
        return host.shoot();
    }

    /** Opens the tutorial from the settings and goes on to its login page. */
    private Activity tutorialsLoginPage() {
        // The drawer screen is started here, so callers must not start a screen first.
        host.start(widgetIntent(DrawerMainActivity.class));
        drawer("Settings");
        tap("Tutorial");
        // The three Next taps pass the tutorial's first pages and stop on the login page, whose
        // activity is returned.
        tap("Next");
        tap("Next");
        tap("Next");
        return host.current();
    }

    /** Swipes the drawer open and picks a row. */
    private String drawer(String row) {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.run(300);
        // The row is looked up only inside the navigation drawer, so the same text on the page
        // beneath it is not matched.
        Taps.tap(Taps.find(host.current().findViewById(R.id.navigation_drawer), row));
        host.run(1500);
        return host.shoot();
    }

    private void back() {
        host.current().onBackPressed();
        // Each back runs 1 s so that the screen below has resumed before the next step.
        host.run(1000);
    }
}
