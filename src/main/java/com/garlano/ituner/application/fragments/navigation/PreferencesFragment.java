/*
 * Builds the settings screen from a preference XML resource and keeps its rows in step with the
 * rest of the app. On each start, init fills the dynamic lists (countries, alarm stations,
 * equalizer presets), hides rows that don't apply and refreshes summaries. A broadcast receiver
 * re-runs the matching setup method when login, playback, user selections, purchases or badges
 * change. Edits arrive through onSharedPreferenceChanged, which updates list summaries and drives
 * side effects: the sleep timer through AlarmManager and an ongoing notification, alarm
 * rescheduling, analytics and night mode. Most setup methods check isAdded, so broadcasts that
 * arrive after the fragment detaches change nothing.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NotificationCompat;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.LoginActivity;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.activities.SuggestRadioActivity;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.ExpandableListPreference;
import com.garlano.ituner.preference.ImageListPreference;
import com.garlano.ituner.preference.NumberPickerPreference;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.preference.TimePreference;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.AppInviteUtils;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.UIUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jsoup.helper.StringUtil;

public class PreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument keys written by newInstance; when a key is absent, the getters fall back to the
     * default background colour and the default preference XML.
     */
    private static final String ARG_BG_COLOR_RES = "PreferencesFragment.ARG_BG_COLOR_RES";
    private static final String ARG_PREFS_RES = "PreferencesFragment.ARG_PREFS_RES";

    private static final String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Kept in fields because once a row is removed from its category, findPreference can no longer
     * locate it; these cached objects are what setupLoginLogoutPreferences adds back later.
     */
    private Preference mLoginPreference;
    private Preference mRegisterPreference;
    private Preference mLogoutPreference;

    /**
     * The same id is used both to post and to cancel the sleep-timer notification, so a new timer
     * replaces the earlier notification instead of stacking another one.
     */
    public static final int SLEEP_TIMER_NOTIFICATION_ID = 3;

    /**
     * Registered only between onStart and onStop. Each action re-runs just the setup method whose
     * rows depend on that event; purchases and badge completions refresh both the version/buy-pro
     * rows and the equalizer row, since both depend on free or unlocked status.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update UI in response to app events
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                        setupTimerPreference();
                        break;
                    case "com.garlano.mytuner.events.LOGIN_IN_PROGRESS":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                        setupLoginLogoutPreferences();
                        break;
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                        setupAlarmPreference();
                        break;

                    case "com.garlano.mytuner.events.IN_APP_SUCCESSFUL":
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        setupVersionPreference();
                        setupEqualizerSetting();
                        break;
                }
            }
        }
    };

    /**
     * Uses the default background colour and the main preference XML.
     */
    public static PreferencesFragment newInstance() {
        return newInstance(R.color.backgroundcolor, R.xml.preferences);
    }

    /**
     * A bgColorRes of 0 is still stored and later passed to setBackgroundResource, which clears
     * the background, while a preferencesRes of 0 is not stored, so getPreferencesRes falls back
     * to the default XML. Negative values for either are dropped.
     */
    public static PreferencesFragment newInstance(int bgColorRes, int preferencesRes) {
        Bundle args = new Bundle();
        if (bgColorRes >= 0) {
            args.putInt(ARG_BG_COLOR_RES, bgColorRes);
        }
        if (preferencesRes > 0) {
            args.putInt(ARG_PREFS_RES, preferencesRes);
        }

        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen in onCreate, before any setup method runs findPreference, otherwise every
        // lookup would return null.
        addPreferencesFromResource(getPreferencesRes());
    }

    /**
     * A fragment created without arguments, or with the colour key omitted, gets the default
     * background colour.
     */
    public int getBgColorRes() {
        return getArguments() != null ?
                getArguments().getInt(ARG_BG_COLOR_RES, R.color.backgroundcolor) :
                R.color.backgroundcolor;
    }

    public int getPreferencesRes() {
        return getArguments() != null ?
                getArguments().getInt(ARG_PREFS_RES, R.xml.preferences) :
                R.xml.preferences;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The library's view may be null, so the background is only applied when a view exists.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            v.setBackgroundResource(getBgColorRes());
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start rather than once, so returning to the screen picks up login,
        // purchase or database changes made while it was stopped.
        init();

        // This action list must match the cases in mReceiver; an action handled there but missing
        // here would never be delivered.
        EventsHelper.registerReceiver(getContext(), mReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.LOGIN_IN_PROGRESS",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.IN_APP_SUCCESSFUL",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart so no events reach a stopped fragment.
        EventsHelper.unregisterReceiver(getContext(), mReceiver);
    }

    private void init() {
        setupDefaultCountryPreference();
        setupVersionPreference();
        setupLoginLogoutPreferences();
        setupTimerPreference();
        setupAlarmPreference();
        setupEqualizerSetting();

        // Runs last so list summaries reflect the entries just installed by the country and
        // equalizer setup.
        setupListPreferencesSummary();
    }

    private void setupListPreferencesSummary() {
        if(isAdded()) {
            // Only keys that already have a stored value are visited, so a list row whose value
            // was never saved keeps its XML summary. getEntry returns null when the stored value
            // is not among the entry values, which blanks that summary.
            Set<String> keys = getPreferenceManager().getSharedPreferences().getAll().keySet();
            for (String key : keys) {
                Preference pref = findPreference(key);
                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    pref.setSummary(listPref.getEntry());
                }
            }
        }
    }

    private void setupDefaultCountryPreference() {
        if(isAdded()) {
            Preference pref = findPreference(
                    getResources().getString(R.string.pref_key_default_country));
            if (pref != null && pref instanceof ImageListPreference) {
                ImageListPreference countryPreference = (ImageListPreference) pref;

                // The three arrays are parallel: index i holds the displayed name, the code saved
                // as the value, and the image URL of the same country. When the list is null, the
                // preference keeps whatever entries its XML defined.
                List<Country> countriesList =
                        (Country.getAll(MyApplication.getInstance().getDaoSession()));
                if (countriesList != null) {
                    int size = countriesList.size();

                    CharSequence[] entries = new CharSequence[size];
                    CharSequence[] entryValues = new CharSequence[size];
                    CharSequence[] entryImages = new CharSequence[size];

                    for (int i = 0; i < size; i++) {
                        entries[i] = countriesList.get(i).getName();
                        entryValues[i] = countriesList.get(i).getCode();
                        entryImages[i] = countriesList.get(i).getImageURL(false);
                    }

                    countryPreference.setEntries(entries);
                    countryPreference.setEntryValues(entryValues);
                    countryPreference.setEntryImages(entryImages);
                }
            }
        }
    }

    /**
     * Builds a grouped station list for the alarm: first the saved station when it isn't the "last
     * radio" option, then that option itself, then favourites, then recents.
     */
    private void setupAlarmRadioPreference() {
        if(isAdded()) {
            // Station list
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();

            Preference pref = findPreference(getResources().getString(R.string.pref_key_alarm_radio));
            if (pref != null && pref instanceof ExpandableListPreference) {
                ExpandableListPreference alarmRadioPreference = (ExpandableListPreference) pref;

                List<UserSelectedEntity> favoriteRadios = UserSelectedEntity.getAll(daoSession, 0, new int[]{0});
                List<UserSelectedEntity> recentRadios = UserSelectedEntity.getAll(daoSession, 1, new int[]{0});

                int defRadio = Integer.parseInt(alarmRadioPreference.getValue().toString());
                // Arrays are sized for the worst case: every favourite and recent, one slot for
                // the "last radio" option, and one more when a specific station is saved. Example:
                // 3 favourites, 2 recents and saved station 42 give size 7.
                int size = ((favoriteRadios != null) ? favoriteRadios.size() : 0)
                                        + ((recentRadios != null) ? recentRadios.size() : 0)
                                        + ((defRadio == 0) ? 1 : 2);

                CharSequence[] entries = new CharSequence[size];
                CharSequence[] entryValues = new CharSequence[size];
                CharSequence[] entryImages = new CharSequence[size];
                CharSequence[] entryGroups = new CharSequence[size];

                int idx = 0;

                // The saved station goes first with an empty group so it appears above the grouped
                // lists even when it is no longer a favourite or recent.
                if (defRadio != 0) {
                    Radio radio = Radio.get(daoSession, defRadio);
                    if (radio != null) {
                        entries[idx] = radio.getTitle(getContext());
                        entryValues[idx] = radio.getId() + "";
                        entryImages[idx] = radio.getImageURL(false);
                        entryGroups[idx] = "";
                        ++idx;
                    }
                }

                entries[idx] = getString(R.string.TRANS_PREF_ALARM_SELECT_LAST_RADIO);
                // "0" is the value setupAlarmPreference recognises to show the "last radio"
                // summary.
                entryValues[idx] = "" + 0;
                entryImages[idx] = "";
                entryGroups[idx] = "";
                ++idx;

                if (favoriteRadios != null) {
                    for (UserSelectedEntity r : favoriteRadios) {
                        // Entries whose object no longer resolves are skipped without advancing
                        // idx, which leaves unused slots at the end of the arrays.
                        UserSelectable userSelectable = r.getObject(daoSession);
                        if (userSelectable != null) {
                            entries[idx] = userSelectable.getTitle(getContext());
                            entryValues[idx] = userSelectable.getObjectId() + "";
                            entryImages[idx] = userSelectable.getImageURL(false);
                            entryGroups[idx] = getString(R.string.TRANS_HOME_HEADER_FAVORITES);
                            ++idx;
                        }
                    }
                }

                if (recentRadios != null) {
                    for (UserSelectedEntity r : recentRadios) {
                        NavigationEntityItem item = r.getObject(daoSession);
                        if (item != null) {
                            entries[idx] = item.getTitle(getContext());
                            entryValues[idx] = item.getObjectId() + "";
                            entryImages[idx] = item.getImageURL(false);
                            entryGroups[idx] = getString(R.string.TRANS_HOME_HEADER_RECENTS);
                            ++idx;
                        }
                    }
                }

                // Trimming to idx drops those unused slots. Continuing the example, if station 42
                // is not found and one favourite is missing, idx ends at 5 and all four arrays are
                // cut to 5, keeping them the same length.
                alarmRadioPreference.setEntries(Arrays.copyOf(entries, idx));
                alarmRadioPreference.setEntryValues(Arrays.copyOf(entryValues, idx));
                alarmRadioPreference.setEntryImages(Arrays.copyOf(entryImages, idx));
                alarmRadioPreference.setEntryGroups(Arrays.copyOf(entryGroups, idx));
            }
        }
    }

    /**
     * Public, and also run from the receiver after purchases and badge completions, because the
     * buy-pro row depends on purchase state.
     */
    public void setupVersionPreference() {
        if(isAdded()) {
            String version = MyApplication.getInstance().getVersionName();
            Preference pref = findPreference(getResources().getString(R.string.pref_key_app_version));
            if (pref != null) {
                pref.setSummary(version);
            }

            boolean useInApp = BillingManager.getInstance().shouldUseInApp();
            AppSettingsManager appSettingsManager = AppSettingsManager.getInstance();

            Preference proPref = findPreference(getResources().getString(R.string.pref_key_buy_pro));
            String proUrl = appSettingsManager.getProUrl();
            if (proPref != null) {
                // The buy-pro row is removed for non-free builds, and for free builds when neither
                // in-app billing nor a pro URL is available to handle a click.
                if (!appSettingsManager.isFree() || (!useInApp && (proUrl == null || proUrl.isEmpty()))) {
                    getPreferenceScreen().removePreference(proPref);
                }
            }

            PreferenceCategory aboutSettings = (PreferenceCategory)findPreference(getString(R.string.pref_cat_key_about));
            Preference tutorialPreference = findPreference(getString(R.string.pref_key_tutorial));
            // On tablets the tutorial row is dropped from the About category.
            if(MyApplication.getInstance().isTablet()) {
                if(aboutSettings != null && tutorialPreference != null) {
                    aboutSettings.removePreference(tutorialPreference);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The change listener is active only while the fragment is resumed, so values written
        // while it is paused cause no side effects here.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(isAdded()) {
            // The summary update runs before the key-specific branches, so every list row shows
            // its new entry whichever branch follows.
            Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }

            String defaultCountryKey = getString(R.string.pref_key_default_country);
            String stopAfterKey = getString(R.string.pref_key_sleep_timer);
            String alarmKey = getString(R.string.pref_key_alarm);
            String alarmDaysKey = getString(R.string.pref_key_alarm_days);
            String alarmTimeKey = getString(R.string.pref_key_alarm_time);
            String alarmRadioKey = getString(R.string.pref_key_alarm_radio);
            String eqKey = getString(R.string.pref_key_eq);
            String nightModeKey = getString(R.string.pref_key_night_mode);

            // Only the first matching branch runs; the alarm branch covers four keys because any
            // of them changes what gets scheduled.
            if (key.equals(defaultCountryKey)) {
                String country = sharedPreferences.getString(defaultCountryKey, "unknown");

                AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED", "CHANGED_COUNTRY", country, 0L);
                int goalKey = R.string.pref_key_goal_changed_country;
                AnalyticsManager.getInstance().reportGoalReached("CHANGED_COUNTRY", 7, goalKey);

                BadgesHelpers.setTaskCompleted(R.string.badge_location);
            } else if (key.equals(stopAfterKey)) {
                // 0 means the timer is off. Switching it off is not reported, but setupTimer still
                // runs so it can cancel any pending stop.
                int stopAfter = sharedPreferences.getInt(stopAfterKey, 0);
                if(stopAfter != 0) {
                    AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED", "TIMER", "", stopAfter);
                }

                setupTimer(sharedPreferences);
            } else if (key.equals(alarmKey) || key.equals(alarmDaysKey) || key.equals(alarmTimeKey) || key.equals(alarmRadioKey)) {
                AnalyticsManager.getInstance().reportEvent("PREFERENCE_CHANGED", "ALARM", "", 0L);

                // setupAlarmPreference refreshes the alarm rows and then reschedules the weekly
                // alarms from the new values.
                setupAlarmPreference();
            } else if (key.equals(eqKey)) {
                // The preset is not applied here; other components learn of the change through a
                // broadcast.
                EventsHelper.sendEvent(getContext(), "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
            } else if (key.equals(nightModeKey)) {
                UIUtils.applyNightMode(getContext());
            }
        }
    }

    /**
     * Converts the stored minutes to milliseconds (15 becomes 900000) and then either cancels or
     * schedules the stop. The PendingIntent wraps the service close command with request code 0
     * and FLAG_CANCEL_CURRENT, so each call replaces the earlier one, and am.cancel with an equal
     * intent removes a pending stop.
     */
    public void setupTimer(SharedPreferences sharedPreferences) {
        String stopAfterKey = getString(R.string.pref_key_sleep_timer);
        int stopAfterValue = sharedPreferences.getInt(stopAfterKey, 0) * 1000 * 60;

        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = MediaServiceCommandHelper.getIntentForCloseCommand(getContext());
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Turning the timer off clears the alarm, the PendingIntent, the stored value and the
        // notification, so the screen and the system agree that no stop is pending.
        if(stopAfterValue == 0) {
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            Preferences.setIntSetting(R.string.pref_key_sleep_timer, 0);
            notificationManager.cancel(SLEEP_TIMER_NOTIFICATION_ID);
        } else {
            // The stop time is based on wall-clock time and uses RTC_WAKEUP, so the alarm also
            // fires while the device sleeps.
            long stopAt = System.currentTimeMillis() + stopAfterValue;
            am.set(AlarmManager.RTC_WAKEUP, stopAt, pendingIntent);

            DateFormat sdf = SimpleDateFormat.getTimeInstance();
            Date resultdate = new Date(stopAt);

            // The notification is ongoing, so the user can't swipe it away; it shows the stop time
            // in the locale's default time format and is cleared in the off branch above.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());
            notificationBuilder.setContentTitle("myTuner");
            notificationBuilder.setContentText("myTuner stoping at " + sdf.format(resultdate));
            notificationBuilder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
            notificationBuilder.setOngoing(true);

            notificationManager.notify(SLEEP_TIMER_NOTIFICATION_ID, notificationBuilder.build());

            Log.e(TAG, "stopAfter set to : " + sdf.format(resultdate));
        }

        // Refreshes the timer row's enabled state and summary after the change.
        setupTimerPreference();
    }

    /**
     * Turns the stored time string, the weekday set and the enabled flag into weekly alarms
     * through AlarmScheduler. When no day set is stored (null), this method calls nothing.
     */
    @SuppressLint("NewApi")
    public void scheduleAlarm(SharedPreferences sharedPreferences) {
        String alarmTimeKey = getString(R.string.pref_key_alarm_time);
        String stringTime = sharedPreferences.getString(alarmTimeKey, "00:00");

        Set<String> values = sharedPreferences.getStringSet(getString(R.string.pref_key_alarm_days), null);
        boolean enabled = sharedPreferences.getBoolean(getString(R.string.pref_key_alarm), false);

        if (values != null) {
            int hour = TimePreference.getHour(stringTime);
            int minutes = TimePreference.getMinute(stringTime);

            AlarmScheduler.scheduleAlarmForWeek(getContext(), values, hour, minutes, enabled);

            if (enabled)
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "SET_ALARM", "", "", 0L);
        }
    }

    /**
     * Known action keys start an activity or a flow. After any branch, a non-null key is also
     * passed to the superclass, and the superclass's return value becomes the result. A null key
     * returns false without calling super.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = (preference != null) ? preference.getKey() : null;

        boolean result = false;

        if (key == null) {
            result = false;
        } else if (key.equals(getString(R.string.pref_key_logout))) {
            // The rows are swapped right away instead of waiting for the logged-out broadcast.
            LoginUtils.logout(getActivity());
            setupLoginLogoutPreferences();
        } else if (key.equals(getString(R.string.pref_key_suggest_radio))) {
            Intent intent = new Intent(getActivity(), SuggestRadioActivity.class);
            startActivity(intent);
        } else if (key.equals(getString(R.string.pref_key_login))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else if (key.equals(getString(R.string.pref_key_register))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else if (key.equals(getString(R.string.pref_key_suggest_radio))) {
            Intent intent = new Intent(getActivity(), SuggestRadioActivity.class);
            startActivity(intent);
        } else if (key.equals(getString(R.string.pref_key_buy_pro))) {
            String proUrl = AppSettingsManager.getInstance().getProUrl();
            Utils.buyPro(getActivity(), proUrl, "pro_upgrade");

            // Checkout steps 1 and 2 are both reported at the moment the purchase flow is
            // launched.
            AnalyticsManager.getInstance().reportEcommerceCheckoutStep(1);
            AnalyticsManager.getInstance().reportEcommerceCheckoutStep(2);
        } else if (key.equals(getString(R.string.pref_key_desktop_version))) {
            String text = getString(R.string.TRANS_DESKTOP_EMAIL_MESSAGE);
            String emailSubject = getString(R.string.TRANS_DESKTOP_EMAIL_SUBJECT);

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            // The mailto: data makes this an email intent; the subject and body come from string
            // resources.
            i.setData(Uri.parse("mailto:"));
            startActivity(Intent.createChooser(i, getString(R.string.TRANS_PREF_DESKTOP_VERSION)));
        } else if (key.equals(getString(R.string.pref_key_tutorial))) {
            Intent tutorialIntent = new Intent(getContext(), OnboardingActivity.class);
            tutorialIntent.putExtra("EXTRA_FROM_PREFERENCES", true);
            startActivity(tutorialIntent);
        } else if (key.equals(getString(R.string.pref_key_invite_friend))) {
            // The fragment is passed so the invite result comes back through onActivityResult
            // below.
            AppInviteUtils.startInviteFlow(this);
        }

        if (key != null) {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    /**
     * Shows Login when no user token is stored (null or empty), and Logout otherwise, with the
     * stored user name as its summary. The rows are cached on the first call because removed rows
     * can no longer be found by findPreference; later calls re-add the cached objects.
     */
    private void setupLoginLogoutPreferences() {
        if(isAdded()) {
            String token = Preferences.getStringSetting(R.string.pref_key_other_login_user_token);
            PreferenceCategory accountSettings = (PreferenceCategory) findPreference(getString(R.string.pref_cat_key_account_settings));

            if (accountSettings != null) {
                if (mLoginPreference == null) {
                    mLoginPreference = findPreference(getString(R.string.pref_key_login));
                }

                if (mRegisterPreference == null) {
                    mRegisterPreference = findPreference(getString(R.string.pref_key_register));
                }

                if (mLogoutPreference == null) {
                    mLogoutPreference = findPreference(getString(R.string.pref_key_logout));
                }

                if (token == null || token.isEmpty()) {
                    accountSettings.addItemFromInflater(mLoginPreference);

                    accountSettings.removePreference(mLogoutPreference);
                } else {
                    accountSettings.removePreference(mLoginPreference);

                    accountSettings.addItemFromInflater(mLogoutPreference);

                    String name = Preferences.getStringSetting(R.string.pref_key_other_login_user_name);
                    if (name != null) {
                        mLogoutPreference.setSummary(name);
                    }
                }
            }
        }
    }

    /**
     * The sleep timer can only be edited while the media service exists and is playing; otherwise
     * the row is disabled and set to 0. The summary is the Off string for 0; for 30, the
     * sleep-timer summary string is filled with "30".
     */
    private void setupTimerPreference() {
        if(isAdded()) {
            NumberPickerPreference timerPreference = (NumberPickerPreference) findPreference(getString(R.string.pref_key_sleep_timer));
            if (timerPreference != null) {
                MediaService mediaService = MediaService.sService;
                if (mediaService != null) {
                    if (mediaService.isPlaying()) {
                        timerPreference.setEnabled(true);
                    } else {
                        timerPreference.setEnabled(false);
                        timerPreference.setValue(0);
                    }
                } else {
                    timerPreference.setEnabled(false);
                    timerPreference.setValue(0);
                }

                int value = timerPreference.getValue();
                String summary;
                if(value == 0) {
                    summary = getString(R.string.TRANS_GENERAL_OFF);
                } else {
                    summary = getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, String.valueOf(value));
                }

                timerPreference.setSummary(summary);
            }
        }
    }

    /**
     * The alarm rows cascade: days are enabled only when the alarm is on, and time and station
     * only when it is on and at least one day is chosen.
     */
    private void setupAlarmPreference() {
        if(isAdded()) {
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            CheckBoxPreference alarmPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_alarm));
            MultiSelectListPreference alarmDays = (MultiSelectListPreference) findPreference(getString(R.string.pref_key_alarm_days));
            TimePreference alarmTimePreference = (TimePreference) findPreference(getString(R.string.pref_key_alarm_time));
            ExpandableListPreference alarmRadioPreference = (ExpandableListPreference) findPreference(getString(R.string.pref_key_alarm_radio));

            if (alarmPreference != null && alarmRadioPreference != null && alarmDays != null) {
                boolean alarmOn = Preferences.getBooleanSetting(R.string.pref_key_alarm, false);
                Set<String> days = alarmDays.getValues();
                if (alarmOn) {
                    alarmPreference.setSummary(getString(R.string.TRANS_GENERAL_ON));
                    alarmDays.setEnabled(true);
                    if (!days.isEmpty()) {
                        alarmTimePreference.setEnabled(true);
                        alarmRadioPreference.setEnabled(true);
                    } else {
                        alarmTimePreference.setEnabled(false);
                        alarmRadioPreference.setEnabled(false);
                    }
                } else {
                    alarmPreference.setSummary(getString(R.string.TRANS_GENERAL_OFF));
                    alarmDays.setEnabled(false);
                    alarmTimePreference.setEnabled(false);
                    alarmRadioPreference.setEnabled(false);
                }
                // "0" is the "last radio" option built in setupAlarmRadioPreference. Any other
                // value is a station id looked up in the database, and an unknown id leaves the
                // summary unchanged.
                CharSequence currentRadio = alarmRadioPreference.getValue();
                if (currentRadio.equals("0")) {
                    alarmRadioPreference.setSummary(getString(R.string.TRANS_PREF_ALARM_LAST_RADIO));
                } else {
                    Radio radio = Radio.get(MyApplication.getInstance().getDaoSession(), Long.parseLong(currentRadio.toString()));
                    if (radio != null) {
                        alarmRadioPreference.setSummary(radio.getName());
                    }
                }

                String alarmTime = Preferences.getStringSetting(R.string.pref_key_alarm_time, "");
                // An empty time, or one that getHour or getMinute reports as -1, shows "00:00".
                // Otherwise both parts are zero-padded, so hour 7 and minute 5 show as "07:05".
                if (alarmTime == null || alarmTime.isEmpty()) {
                    alarmTimePreference.setSummary("00:00");
                } else {
                    int hour = TimePreference.getHour(alarmTime);
                    int minutes = TimePreference.getMinute(alarmTime);

                    if (hour == -1 || minutes == -1) {
                        alarmTimePreference.setSummary("00:00");
                    } else {
                        String strHourZero = "";
                        String strMinuteZero = "";

                        if (hour < 10) strHourZero = "0";
                        if (minutes < 10) strMinuteZero = "0";

                        alarmTimePreference.setSummary(strHourZero + hour + ":" + strMinuteZero + minutes);
                    }
                }

                if (!days.isEmpty()) {
                    // Day values are sorted as strings, then each is parsed to an int and mapped
                    // to a weekday name. For example, {"3","1"} becomes the names for 1 and 3
                    // joined with ", ".
                    List<String> list = new ArrayList<>(days);
                    Collections.sort(list);

                    List<String> daysList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        String day = Utils.getWeekDayFromInt(Integer.parseInt(list.get(i)));
                        daysList.add(day);
                    }

                    alarmDays.setSummary(StringUtil.join(daysList, ", "));
                } else {
                    alarmDays.setSummary(" - ");
                }

                // While the alarm stays on, every refresh marks the alarm badge task as completed
                // again.
                if (alarmOn) BadgesHelpers.setTaskCompleted(R.string.badge_alarm);
            }

            // These run even when the row lookups above returned null, so the station list and the
            // scheduled alarms are refreshed on every call.
            setupAlarmRadioPreference();
            scheduleAlarm(sharedPreferences);
        }
    }

    private void setupEqualizerSetting() {
        if(isAdded()) {
            // Free users who have neither finished every badge task nor completed an invite lose
            // the equalizer row; everyone else gets its presets filled in.
            if (AppSettingsManager.getInstance().isFree() && !BadgesHelpers.allTasksFinished() && !PreferencesHelpers.didInviteSuccsessfuly(getContext())) {
                Preference startupSettingsCat = findPreference(getString(R.string.pref_cat_key_start_settings));
                Preference eqPref = findPreference(getString(R.string.pref_key_eq));
                if (eqPref != null && startupSettingsCat instanceof PreferenceCategory) {
                    PreferenceCategory startupSettingsCategory = (PreferenceCategory) startupSettingsCat;
                    startupSettingsCategory.removePreference(eqPref);
                }
            } else {
                // A temporary Equalizer is created only to read preset names, and it is disabled
                // and released at the end so it doesn't keep holding the native effect.
                Equalizer eq = new Equalizer(0, 1); // Just for equalizer params
                short numberOfPresets = eq.getNumberOfPresets();
                // Index 0 is the Off entry with value "-1", and preset i sits at i+1 with value i.
                // With 5 presets the arrays have 6 slots, holding the values "-1", "0" through
                // "4".
                String[] entries = new String[numberOfPresets + 1]; // + 1 for "Off" preset.
                String[] values = new String[numberOfPresets + 1]; // + 1 for "Off" preset.

                entries[0] = "Off";
                values[0] = "-1";
                for (short i = 0; i < numberOfPresets; i++) {
                    entries[i + 1] = eq.getPresetName(i);
                    values[i + 1] = String.valueOf(i);
                }

                String eqKey = getString(R.string.pref_key_eq);
                Preference eqPref = findPreference(eqKey);
                if (eqPref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) eqPref;
                    listPref.setEntries(entries);
                    listPref.setEntryValues(values);
                }

                eq.setEnabled(false);
                eq.release();
            }
        }
    }

    /**
     * Passes every result on to AppInviteUtils, which handles the invite flow started from
     * onPreferenceTreeClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppInviteUtils.onInviteResult(requestCode, resultCode, data);
    }
}
