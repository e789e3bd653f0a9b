/*
 * Exercises the settings panel over MainActivity: each plain setting, the equalizer row unlocked
 * by an accepted invite, the buy pro row hidden once bought, the alarm station picker, and a sleep
 * timer that stops playback. start builds a Host, launches it until MainActivity shows and opens
 * the panel. The tests then use SettingsPanel to tap rows by preference key, choose dialog items
 * and read summaries; row returns -1 when a row is absent. Intents meant for other apps are read
 * back from host.outside in the order the taps sent them, so reordering the taps shifts those
 * indexes. The invite test calls the server API as a friend's device, and the sleep test fires the
 * scheduled alarm itself.
 */
package com.garlano.ituner.application.fragments.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.activities.SuggestRadioActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.garlano.mytunernews.activities.MainActivity;
import com.google.android.gms.appinvite.AppInviteInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesFragmentTest {

    /**
     * Shared opening for the panel tests; the sleep test does not use it because it must start
     * playback before opening the panel.
     */
    private Host start() {
        Host host = new Host("settings");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);
        return host;
    }

    @Test
    public void settingsPanelRunsEachSetting() {
        Host host = start();
        // A free build offers buy pro and has no equalizer row yet.
        assertTrue(SettingsPanel.row(host, R.string.pref_key_buy_pro) >= 0);
        assertEquals(-1, SettingsPanel.row(host, R.string.pref_key_eq));
        assertEquals("1.0", SettingsPanel.summary(host, R.string.pref_key_app_version));

        // Default country: a list of countries with their flags.
        SettingsPanel.tap(host, R.string.pref_key_default_country);
        // The latest alert dialog holds the country list; row 1's view is built straight from its
        // adapter to check that its flag drawable is set.
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ImageView flag = (ImageView) countries.getAdapter().getView(1, null, countries).findViewById(R.id.iv_icon);
        assertNotNull(flag.getDrawable());
        SettingsPanel.choose(host, "United Kingdom");
        // Choosing the country's name stores its two-letter code.
        assertEquals("gb", Preferences.getDefaultCountryCode());
        assertEquals("United Kingdom", SettingsPanel.summary(host, R.string.pref_key_default_country));

        SettingsPanel.tap(host, R.string.pref_key_night_mode);
        SettingsPanel.choose(host, "Off");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // Buy pro: with no billing key in this build it opens the pro version's store page; the user stays free.
        SettingsPanel.tap(host, R.string.pref_key_buy_pro);
        // Index 0 is the first intent this test sent out of the app.
        assertEquals("market://details?id=com.garlano.mytunernews.pro", host.outside.get(0).getDataString());
        assertTrue(AppSettingsManager.getInstance().isFree());

        SettingsPanel.tap(host, R.string.pref_key_invite_friend);
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", host.outside.get(1).getAction());

        SettingsPanel.tap(host, R.string.pref_key_desktop_version);
        // The desktop version row sends an intent that wraps, under EXTRA_INTENT, a mailto intent
        // with no address.
        Intent mail = host.outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());

        SettingsPanel.tap(host, R.string.pref_key_tutorial);
        assertTrue(host.current() instanceof OnboardingActivity);
        // Back leaves the onboarding screen so the panel can be used again.
        host.current().onBackPressed();
        host.run(500);

        // Suggest a station: empty fields are refused, a form with a name and a website (no stream URL) is sent and closes.
        SettingsPanel.tap(host, R.string.pref_key_suggest_radio);
        SuggestRadioActivity suggest = (SuggestRadioActivity) host.current();
        // OK with every field empty sets the error on the name field.
        suggest.findViewById(R.id.btn_ok).performClick();
        TextInputLayout name = (TextInputLayout) suggest.findViewById(R.id.et_radio_name_wrapper);
        assertEquals("Please fill in every field.", name.getError().toString());
        name.getEditText().setText("Harbour FM");
        ((TextInputLayout) suggest.findViewById(R.id.et_radio_website_wrapper)).getEditText().setText("http://harbour.example");
        suggest.findViewById(R.id.btn_ok).performClick();
        // A name and a website are enough to send; the screen closes afterwards.
        host.runUntil(5000, suggest::isFinishing);
    }

    @Test
    public void equalizerOpensAfterAnAcceptedInviteAndBuyProHidesOncePaid() throws Exception {
        Host host = start();
        SettingsPanel.tap(host, R.string.pref_key_invite_friend);
        // The invitation screen answers with the ids of the invitations it sent.
        Intent sent = new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[]{"invite-eq-1"});
        // receiveResult gives the activity the result of the invite intent it sent, carrying the
        // ids of the sent invitations.
        shadowOf(host.current()).receiveResult(host.outside.get(0), Activity.RESULT_OK, sent);
        // A friend's device accepts the invitation once the server knows it.
        host.runUntil(5000, () -> accept("invite-eq-1"));

        // At the next start the app learns that its invite was accepted.
        host.launch();
        // The app checks the invite at this start and records the outcome, which
        // PreferencesHelpers reads back.
        host.runUntil(10000, () -> PreferencesHelpers.didInviteSuccsessfuly(host.app()));
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);
        assertTrue(SettingsPanel.row(host, R.string.pref_key_eq) >= 0);
        // An accepted invite unlocks the equalizer but is not a purchase, so buy pro still shows.
        assertTrue(SettingsPanel.row(host, R.string.pref_key_buy_pro) >= 0);

        // Paid (set by the test): no more buy pro.
        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
        SettingsPanel.open(host);
        SettingsPanel.open(host);
        assertEquals(-1, SettingsPanel.row(host, R.string.pref_key_buy_pro));
        assertTrue(SettingsPanel.row(host, R.string.pref_key_eq) >= 0);
    }

    @Test
    public void alarmStationListOpensWhenTheStoredStationIsGoneFromTheCatalogue() {
        Host host = start();
        // The stored alarm station id is expected to be missing from the catalogue, so the station
        // picker opens with its grouped list.
        Preferences.setStringSetting(R.string.pref_key_alarm_radio, "999999");
        SettingsPanel.tap(host, R.string.pref_key_alarm);
        SettingsPanel.tap(host, R.string.pref_key_alarm_days);
        // One weekday is chosen, then the days dialog is confirmed with OK.
        SettingsPanel.choose(host, "Monday");
        SettingsPanel.ok(host);
        SettingsPanel.tap(host, R.string.pref_key_alarm_radio);
        SettingsPanel.chooseGrouped(host, "Golden Gate Rock");
        assertEquals("Golden Gate Rock", SettingsPanel.summary(host, R.string.pref_key_alarm_radio));
    }

    /**
     * get() blocks until the server answers; error code 0 means accepted, and any other code makes
     * the runUntil condition false so it is tried again; an exception becomes an AssertionError
     * and fails the test at once.
     */
    private static boolean accept(String invite) {
        try {
            return API.acceptInvite("news", "friend-device", invite).get().mErrorCode == 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sleepTimerClosesPlaybackAfterItsMinutes() {
        Host host = new Host("sleep");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        ArrayList<View> cells = new ArrayList<>();
        host.current().getWindow().getDecorView().findViewsWithText(cells, "Pacific Pop FM", View.FIND_VIEWS_WITH_TEXT);
        View cell = cells.get(0);
        // The matching text view is not clickable itself; climbing to the first clickable ancestor
        // reaches the grid cell.
        while (!cell.isClickable()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        host.runUntil(10000, () -> MediaService.sService != null && MediaService.sService.isPlaying());

        SettingsPanel.open(host);
        SettingsPanel.tap(host, R.string.pref_key_sleep_timer);
        // Sets the timer to 15 minutes through the panel's number dialog.
        SettingsPanel.number(host, 15);
        assertEquals("Stops after 15 minutes", SettingsPanel.summary(host, R.string.pref_key_sleep_timer));
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The running timer shows a notification under PreferencesFragment's id.
        assertNotNull(shadowOf(notifications).getNotification(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID));

        // Fifteen minutes later the device fires the timer's alarm (the app reads the real
        // clock, which the test cannot move forward, so the test says when).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm timer = null;
        // The timer is the alarm whose PendingIntent starts a service; if several match, the last
        // one is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isServiceIntent()) {
                timer = alarm;
            }
        }
        // Expected trigger is now + 15 × 60 × 1000 = 900000 ms; a 60000 ms tolerance covers the
        // time since the app read the clock.
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, timer.getTriggerAtMs(), 60000);
        alarms.fireAlarm(timer);
        host.runUntil(5000, () -> !MediaService.sService.isPlaying());
        // The extra second confirms that playback stays stopped rather than resuming.
        host.run(1000);
        assertFalse(MediaService.sService.isPlaying());
    }
}
