/*
 * Holds app-wide configuration in a singleton that is created lazily. init reads values from the
 * manifest metadata bundle and starts two API requests whose callbacks fill in the server settings
 * and the geolocation later. initHomeConfiguration loads the home tabs synchronously, from a JSON
 * copy cached in preferences or from the API. Most variant checks compare the codename read in
 * init with codename strings from resources, so they reflect the field default until init has run.
 * Other methods decide free status, a one-time AppTurbo dialog, a rating prompt limited by session
 * counts, station filtering by country codes, and a daily alarm that drives the inactivity
 * notification.
 */
package com.garlano.ituner.application;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.activities.RaterActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppSettingsManager {

    /**
     * Eight hours, which is 28,800,000 ms. Saved tabs younger than this are reused without a
     * network call.
     */
    private static final long REMOTE_TABS_CACHE_TIME = DateUtils.HOUR_IN_MILLIS * 8;

    private static AppSettingsManager sInstance;

    /**
     * The first call creates the instance, and every later caller gets that same object back.
     */
    public static AppSettingsManager getInstance() {
        if(sInstance == null)
            sInstance = new AppSettingsManager();
        return sInstance;
    }

    private final static String APP_TYPE_RADIO = "radio";
    private final static String APP_TYPE_COUNTRY = "country";
    private final static String APP_TYPE_MUSIC = "music";

    private String mAppUrl;
    private String mProUrl;
    private boolean mFree = false;
    private APIResponse.AppSettingsValues mAppSettingsValues;
    private String mAppCodename = "mytuner_android_free";

    private APIResponse.Geolocation mGeolocation;

    /**
     * -1 stands for "not provided" and is also the default passed to the metadata lookups in init.
     */
    private int mExpansionVersion = -1;
    private long mExpansionSize = -1;

    /**
     * The list object never changes. initHomeConfiguration clears and refills it in place, so a
     * list already returned by getRemoteTabs sees those changes.
     */
    private final List<APIResponse.HomeTab> mRemoteTabs = new ArrayList<>();

    private AppSettingsManager() {}

    /**
     * Manifest values are read synchronously. Settings and geolocation arrive later through
     * callbacks, and until a callback succeeds its field stays null or keeps its earlier value. A
     * missing metadata bundle is treated as fatal and throws an Error.
     */
    public void init(final Context context) {
        final Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata == null)
            throw new Error("could not access metadata");

        // basic settings
        mAppCodename = metadata.getString(context.getString(R.string.manifest_key_app_def_codename));
        // The empty-string defaults mean these URLs come back empty rather than null when their
        // keys are missing.
        mProUrl = metadata.getString(context.getString(R.string.manifest_key_app_def_pro_url), "");
        mAppUrl = metadata.getString(context.getString(R.string.manifest_key_app_def_app_url), "");
        mFree = metadata.getBoolean(context.getString(R.string.manifest_key_app_def_free));
        mExpansionVersion = metadata.getInt(context.getString(R.string.manifest_key_app_def_expansion_version), -1);
        // The file size is stored as a string, and its first character is removed before parsing.
        // "L1048576" gives 1048576, and a missing key falls back to "L-1", which gives -1.
        mExpansionSize = Long.parseLong(metadata.getString(context.getString(R.string.manifest_key_app_def_expansion_filesize), "L-1").substring(1));

        // schedule "long time no see" notification
        scheduleLongTimeNoSeeNotification(context);

        // api
        Futures.addCallback(API.getAppSettings(mAppCodename),
            new FutureCallback<APIResponse.AppSettings>() {
                @Override public void onSuccess(APIResponse.AppSettings settings) {
                    // This replaces all the server settings at once, and showRater reads them.
                    mAppSettingsValues = settings.mSettings;
                }
                @Override public void onFailure(Throwable t) { }
            }
        );

        Futures.addCallback(API.getGeolocationCodes(mAppCodename),
            new FutureCallback<APIResponse.Geolocation>() {
                @Override public void onSuccess(APIResponse.Geolocation geolocation) {
                    mGeolocation = geolocation;

                    // The coordinates are saved as strings so they can be read later without this
                    // object. The LOCATION_UPDATED event is sent even when the geolocation is
                    // null, so listeners cannot assume coordinates exist.
                    if( mGeolocation != null ) {
                        PreferencesHelpers.setStringSetting(
                                context,
                                R.string.pref_key_location_ip_latitude,
                                String.valueOf(mGeolocation.mLatitude)
                        );
                        PreferencesHelpers.setStringSetting(
                                context,
                                R.string.pref_key_location_ip_longitude,
                                String.valueOf(mGeolocation.mLongitude)
                        );
                    }

                    // notify
                    EventsHelper.sendEvent(context, "com.garlano.mytuner.location.LOCATION_UPDATED");
                }

                @Override public void onFailure(Throwable t) { }
            }
        );
    }

    ///////////////// PUBLIC METHODS

    public String getAppCodename() {
        return mAppCodename;
    }

    public String getProUrl() {
        return mProUrl;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public boolean isFree() {
        boolean didBuyInapp = Preferences.getBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);
        // Free only when the manifest marks the app as free and no in-app purchase or AppTurbo
        // install was recorded. For example, a free build where a purchase was made returns false.
        return mFree && !didBuyInapp && !isAppTurboInstall();
    }

    ///////////////// SCHEDULE NOTIFICATIONS

    public void scheduleLongTimeNoSeeNotification(final Context context) {
        AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent notificationIntent = new Intent(context, LongTimeNoSeeReceiver.class);
        // Each call builds the same PendingIntent, with request code 0 and the same receiver, so
        // AlarmManager replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // The first alarm fires one day from now and then repeats every 24 hours. RTC does not
        // wake the device, so a delivery can be delayed until the device is awake.
        // LongTimeNoSeeReceiver decides whether anything is shown.
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pendingIntent);
    }

    ///////////////// EXPANSION FILE

    public int getExpansionVersion() {
        return mExpansionVersion;
    }

    public long getExpansionFilesize() {
        return mExpansionSize;
    }

    public boolean isMusicApp() {
        // True when the codename matches any classical store build, jazz or relax.
        return isClassical() || isJazz() || isRelax();
    }

    public boolean isClassical() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String classicalAppCodename = context.getString(R.string.manifest_key_version_classical);
        String classicalAppCodenameAmazon = context.getString(R.string.manifest_key_version_amazon_classical);
        // A null codename, which means the metadata key was absent, makes every codename check
        // false. The music and testing checks compare exactly, while the store-specific checks
        // below ignore case.
        return ((mAppCodename != null) && (mAppCodename.equals(classicalAppCodename) || mAppCodename.equals(classicalAppCodenameAmazon)));
    }

    public boolean isJazz() {
        String jazzAppCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_jazz);
        return ((mAppCodename != null) && (mAppCodename.equals(jazzAppCodename)));
    }

    public boolean isInternalTestingVersion() {
        String testingAppCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_internal_testing);
        return ((mAppCodename != null) && (mAppCodename.equals(testingAppCodename)));
    }

    public boolean isRelax() {
        String jazzAppCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_relax);
        return ((mAppCodename != null) && (mAppCodename.equals(jazzAppCodename)));
    }

    public boolean isNews() {
        String jazzAppCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_news);
        return ((mAppCodename != null) && (mAppCodename.equals(jazzAppCodename)));
    }

    public boolean isCountryRadioApp() {
        final MyApplication context = MyApplication.getInstance();
        final String appTypeFlagKey = context.getString(R.string.manifest_key_app_type);
        final Bundle metadata = context.getMetadataBundle();
        // This reads the app type from metadata on every call instead of using the codename. A
        // missing bundle or key gives false.
        final String appType = metadata != null ? metadata.getString(appTypeFlagKey) : null;
        return APP_TYPE_COUNTRY.equalsIgnoreCase(appType);
    }

    public boolean isMyTunerRadio() {
        final MyApplication context = MyApplication.getInstance();
        final String appTypeFlagKey = context.getString(R.string.manifest_key_app_type);
        final Bundle metadata = context.getMetadataBundle();
        final String appType = metadata != null ? metadata.getString(appTypeFlagKey) : null;
        return APP_TYPE_RADIO.equalsIgnoreCase(appType);
    }

    public boolean isRadioFreeGooglePlayStore() {
        String radioFreeAppCodename = MyApplication.getInstance().getApplicationContext().getString(R.string.manifest_key_version_google_free);
        return ((mAppCodename != null) && (mAppCodename.equalsIgnoreCase(radioFreeAppCodename)));
    }

    public boolean isSamsungRadio() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String radioFreeAppCodename = context.getString(R.string.manifest_key_version_samsung_free);
        String radioProAppCodename = context.getString(R.string.manifest_key_version_samsung_pro);
        return ((mAppCodename != null) && (mAppCodename.equalsIgnoreCase(radioFreeAppCodename) || mAppCodename.equalsIgnoreCase(radioProAppCodename)));
    }

    public boolean isAmazonRadio() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String radioFreeAppCodename = context.getString(R.string.manifest_key_version_amazon_free);
        String radioProAppCodename = context.getString(R.string.manifest_key_version_amazon_pro);
        return ((mAppCodename != null) && (mAppCodename.equalsIgnoreCase(radioFreeAppCodename) || mAppCodename.equalsIgnoreCase(radioProAppCodename)));
    }

    public boolean isRadioPro() {
        Context context = MyApplication.getInstance().getApplicationContext();
        String radioProGoogleAppCodename = context.getString(R.string.manifest_key_version_google_pro);
        String radioProAmazonAppCodename = context.getString(R.string.manifest_key_version_amazon_pro);
        String radioProSamsungAppCodename = context.getString(R.string.manifest_key_version_samsung_pro);
        // Pro means the pro codename of any one of the three stores.
        return ((mAppCodename != null) && (mAppCodename.equalsIgnoreCase(radioProGoogleAppCodename) || mAppCodename.equalsIgnoreCase(radioProAmazonAppCodename) || mAppCodename.equalsIgnoreCase(radioProSamsungAppCodename)));
    }

    ///////////////// APP TURBO INSTALLS

    public boolean isAppTurboInstall() {
        return Preferences.getBooleanSetting(R.string.pref_key_is_appturbo_install, false);
    }

    public void showAppTurboMessage(Context context) {

        final boolean appturboMessageAlreadyShown =
                Preferences.getBooleanSetting(R.string.pref_key_appturbo_message_shown, false);

        // The flag is set as soon as the dialog is shown, so it appears at most once per install.
        if( isAppTurboInstall() && !appturboMessageAlreadyShown ) {

            // Show apt turbo message dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(context.getString(R.string.appturbo_message));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.show();

            // Don't show it again
            Preferences.setBooleanSetting(R.string.pref_key_appturbo_message_shown, true);
        }
    }

    ///////////////// RATER

    public void showRater(final Context context) {

        // The session count is compared with the session of the last prompt, both here and in the
        // condition below.
        int sessionCount = AnalyticsManager.getInstance().getSessionsCount();

        int raterLastSession = Preferences.getIntSetting(
                R.string.pref_key_other_rater_last_session,
                0
        );

        int zappingCount = Preferences.getIntSetting(
                R.string.pref_key_other_rater_successfull_plays,
                0
        );

        boolean dismissed = Preferences.getBooleanSetting(
                R.string.pref_key_other_rater_dismissed,
                false
        );

        boolean errors = Preferences.getBooleanSetting(
                R.string.pref_key_other_rater_errors,
                false
        );

        // All conditions must hold. For example, with a minimum of 3 sessions and a last prompt at
        // session 5, the earliest new prompt is at session 9. While the settings callback from
        // init has not yet succeeded, mAppSettingsValues is null and no prompt appears.
        if(mAppSettingsValues != null
                && mAppSettingsValues.mRaterEnabled > 0
                && zappingCount >= mAppSettingsValues.mRaterZappingCount
                && !dismissed
                && !errors
                && raterLastSession != sessionCount
                && ((mAppSettingsValues.mRaterMinimumSessions + raterLastSession + 1) <= sessionCount) ) {

            // The session is recorded before the activity starts, so another call in the same
            // session does not prompt again.
            Preferences.setIntSetting(
                    R.string.pref_key_other_rater_last_session,
                    sessionCount
            );

            final Intent raterIntent = new Intent(context, RaterActivity.class);
            context.startActivity(raterIntent);
        }
    }

    ///////////////// GEOLOCATION

    public boolean isGeolocationPermited(final Playable playable) {
        // The default is to allow. A playable that is not a Radio, a missing device geolocation or
        // codes, and a station with no codes all return true.
        boolean ret = true;
        String stationGeocodes;

        if(playable instanceof Radio
                && mGeolocation != null
                && mGeolocation.mCodes != null) {
            stationGeocodes = ((Radio) playable).getGeolocationCodes();
            if (stationGeocodes != null && !stationGeocodes.isEmpty()) {
                List<String> stationsGeocodesList = new ArrayList<>();
                Collections.addAll(stationsGeocodesList, mGeolocation.mCodes);

                // The result is the intersection of the device codes with the station's
                // comma-separated codes. With device codes {PT, ES}, a station with "ES,FR" is
                // allowed, while one with "FR,DE" gives an empty list and returns false.
                stationsGeocodesList.retainAll(Arrays.asList(stationGeocodes.split(",")));
                if (stationsGeocodesList.isEmpty())
                    ret = false;
            }
        }

        return ret;
    }

    public Double getLatitude() {
        // This is null until the geolocation callback in init succeeds.
        return mGeolocation != null? mGeolocation.mLatitude : null;
    }

    public Double getLongitude() {
        return mGeolocation != null? mGeolocation.mLongitude : null;
    }

    ///////////////// HOME CONFIGURATION

    public List<APIResponse.HomeTab> getRemoteTabs() {
        // The live list is returned. Its contents change whenever initHomeConfiguration runs
        // again.
        return mRemoteTabs;
    }

    public void initHomeConfiguration(final Context context) {
        // This blocks the calling thread for up to 10 seconds when a download is needed. A null
        // context leaves the current tabs untouched.
        if (context != null) {
            // Download home tabs configuration (just if needed)
            final long currentTime = System.currentTimeMillis();
            long lastLoadedAt = Preferences.getLongSetting(R.string.pref_key_home_config_last_loaded_at, 0);
            final String tabsConfigGson = Preferences.getStringSetting(R.string.pref_key_home_config, "");
            final Gson gson = new Gson();
            final Type listType = new TypeToken<ArrayList<APIResponse.HomeTab>>(){}.getType();
            // The saved copy is parsed before deciding, so it can serve as the fallback if a
            // download fails.
            final List<APIResponse.HomeTab> savedTabsConfig = (List<APIResponse.HomeTab>) gson.fromJson(tabsConfigGson, listType);

            // Clearing first means every path below replaces the tabs instead of appending to
            // them.
            mRemoteTabs.clear();
            // A download happens when the cache is at least 8 hours old or no usable saved list
            // exists. For example, tabs saved 3 hours ago are reused, and tabs saved 9 hours ago
            // are fetched again.
            if ( (currentTime - lastLoadedAt) >= REMOTE_TABS_CACHE_TIME
                    || savedTabsConfig == null
                    || savedTabsConfig.isEmpty()) {

                // Call remote API to download home tabs
                final String appName = AppSettingsManager.getInstance().getAppCodename();
                final String countryCode = Preferences.getDefaultCountryCode();
                final String localeCode = context.getResources().getConfiguration().locale.toString();
                final String deviceToken = Preferences.getDeviceToken();
                final String userToken = LoginUtils.getUserToken();
                ListenableFuture<APIResponse.Home> future = API.getHomeTabs(appName, countryCode, localeCode, deviceToken, userToken);

                try {
                    final APIResponse.Home response = future.get(10, TimeUnit.SECONDS);

                    // The timestamp changes only after a successful download, so a failed attempt
                    // is retried on the next call.
                    if (response != null && response.mTabs != null) {
                        // Save data
                        mRemoteTabs.addAll(response.mTabs);
                        final String json = new Gson().toJson(mRemoteTabs);
                        Preferences.setStringSetting(R.string.pref_key_home_config, json);
                        Preferences.setLongSetting(R.string.pref_key_home_config_last_loaded_at, System.currentTimeMillis());
                    } else {
                        // Use last data
                        if (savedTabsConfig != null) {
                            // With no saved copy, the list stays empty.
                            mRemoteTabs.addAll(savedTabsConfig);
                        }
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();

                    // Use last data if can be used
                    if (savedTabsConfig != null) {
                        mRemoteTabs.addAll(savedTabsConfig);
                    }
                }
            } else {
                // Use last data if can be used
                mRemoteTabs.addAll(savedTabsConfig);
            }

        }
    }
}
