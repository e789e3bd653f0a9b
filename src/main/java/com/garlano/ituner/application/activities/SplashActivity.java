/*
 * Shows a splash screen and waits for four conditions before leaving it: a minimum delay posted in
 * onStart, a one-shot background task that sets up the database, crash-report keys, device
 * registration and home configuration, the dynamic-link step through a GoogleApiClient with the
 * AppInvite API, and the activity being resumed. Each completion path sets its own flag and calls
 * openMainActivity, which proceeds only once every flag holds. It then opens the car, TV or drawer
 * screen, passes radio and podcast ids read from the launching intent, asks the media service to
 * start that radio and finishes. The static helpers that read those ids are public, so other
 * screens can use the same parsing.
 */
package com.garlano.ituner.application.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.ituner.utils.MySpinUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SplashActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    public static final String INTENT_RADIO_EXTRA = "intent_radio_id";
    public static final String INTENT_PODCAST_EXTRA = "intent_podcast_id";

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Minimum time in milliseconds that the splash stays up, measured from each onStart.
     */
    private static final int SPLASH_DELAY_TIME = 2000;
    /**
     * Upper bound in milliseconds for the blocking wait on the registration request, which runs on
     * the init task's background thread.
     */
    private static final int REGISTER_DEVICE_TIMEOUT = 2500;

    /**
     * Created with the activity on the main thread, so the delayed runnable runs on the main
     * thread too.
     */
    private final Handler mHandler = new Handler();
    private boolean mHandlerFinished = false;
    private boolean mInitTaskFinished = false;
    private boolean mIsDynamicLinkProcessed = false;
    /**
     * True only between onResume and onPause, so navigation never starts while the activity is out
     * of the foreground.
     */
    private boolean mShouldOpenMainActivity = false;


    private GoogleApiClient mGoogleApiClient;

    private AsyncTask<Void, Void, Void> mAppInitAsyncTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failure here is logged and swallowed, and the task goes on to read the stored
                // version and register anyway.
                DatabaseManager.initializeDatabase(SplashActivity.this);
            } catch (Exception e) {
                Crashlytics.log(6, TAG, e.getMessage());
                Crashlytics.logException(e);
            }

            Crashlytics.setInt("currentSchemaVersion", 1020000);

            String dbVersion = Setting.getStringSetting(MyApplication.getInstance().getDaoSession(), "setting_key.database_version");
            Crashlytics.setString("currentDbVersion", dbVersion);

            // Can block this background thread for up to REGISTER_DEVICE_TIMEOUT when no token is
            // stored yet.
            registerDevice();

            AppSettingsManager.getInstance().initHomeConfiguration(SplashActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "mInitTaskFinished set to true");
            // onPostExecute runs on the main thread, so this flag is set on the same thread as the
            // others.
            mInitTaskFinished = true;
            openMainActivity();
            super.onPostExecute(aVoid);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Register/show ADS!
        AdManager.getInstance().onCreate(this, 0);
        MySpinUtils.registerApplication(getApplication());

        // Tablets and TVs follow the sensor in every orientation, and phones are locked to
        // portrait.
        if (MyApplication.getInstance().isTablet() || MyApplication.getInstance().isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Called only from onCreate, so the dynamic-link step runs once per activity instance.
        processDynamicLink();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AdManager.getInstance().onDestroy();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(this);
        }
    }

    private void processDynamicLink() {
        // Without Play Services there is nothing to wait for, so the flag is set at once; the call
        // below usually only logs, because onResume has not yet run.
        if (MyApplication.getInstance().playServicesAvailable()) {

            // enableAutoManage ties the connection to this activity's lifecycle and sends failures
            // to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(AppInvite.API)
                    .build();

            mGoogleApiClient.connect();
        } else {
            mIsDynamicLinkProcessed = true;
            openMainActivity();
        }
    }

    /**
     * Checks in a fixed order: foreground first, then delay and init task together, then the
     * dynamic link. Each unmet case only logs, and the next completion callback tries again.
     */
    public void openMainActivity() {
        if (!mShouldOpenMainActivity) {
            Log.e(TAG, "mShouldOpenMainActivity");
        } else if (mHandlerFinished && mInitTaskFinished) {
            if (!mIsDynamicLinkProcessed) {
                Log.e(TAG, "did not finish processing the dynamic link yet");
            } else {
                // Both ids are -1 when the intent carries none.
                long radioId = getRadioIdFromIntent(getIntent());
                long podcastId = getPodcastIdFromIntent(getIntent());

                // The car screen gets no id extras, but radioId still reaches the start command
                // below.
                if (MySpinUtils.isConnected()) {
                    Intent carActivityIntent = new Intent(SplashActivity.this, CarActivity.class);
                    startActivity(carActivityIntent);
                } else if (MyApplication.getInstance().isTV()) {
                    Intent intent = new Intent(SplashActivity.this, TVActivity.class);
                    intent.putExtra(INTENT_RADIO_EXTRA, radioId);
                    intent.putExtra(INTENT_PODCAST_EXTRA, podcastId);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(SplashActivity.this, DrawerMainActivity.class);
                    intent.putExtra(INTENT_RADIO_EXTRA, radioId);
                    intent.putExtra(INTENT_PODCAST_EXTRA, podcastId);
                    startActivity(intent);
                }

                MediaServiceCommandHelper.issueStartRadioFromIntentCommand(SplashActivity.this, radioId);
                // Finishing removes the splash, so back navigation does not return to it.
                finish();
            }
        } else {
            Log.e(TAG, "handler or task did not finish yet");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(this, 0);

        // This is posted again on every onStart. A delay that already passed still counts, so
        // onResume may navigate before it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "mHandlerFinished set to true");
                mHandlerFinished = true;
                openMainActivity();
            }
        }, SPLASH_DELAY_TIME);

        // An AsyncTask can run only once, so it starts on the first onStart and later restarts
        // skip it.
        if (mAppInitAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
            mAppInitAsyncTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This sets the condition and navigates at once if the others already hold. Otherwise
        // navigation waits for the next completion callback, such as the delay posted in onStart.
        mShouldOpenMainActivity = true;
        openMainActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, a delay or task that completes only logs, and the next onResume navigates.
        mShouldOpenMainActivity = false;
    }


    /**
     * Uses the id extra when present. Otherwise it parses a path such as /local_search/podcast/42,
     * giving 42. A missing URI or a non-numeric id throws, and the catch turns that into -1.
     */
    public static long getPodcastIdFromIntent(Intent intent) {
        long podcastId = intent.getLongExtra(INTENT_PODCAST_EXTRA, -1L);

        if (podcastId == -1) {
            try {
                List<String> segments = intent.getData().getPathSegments();
                if (segments.size() == 3 && "local_search".equals(segments.get(0)) && "podcast".equals(segments.get(1))) {
                    podcastId = Long.parseLong(segments.get(2));
                }
            } catch (Exception e) {
                e.printStackTrace();
                podcastId = -1;
            }
        }

        return podcastId;
    }

    /**
     * A null intent gives -1. Otherwise the id extra is used, then a media play-from-search query,
     * then the URI path. For example, /local_search/radio/5 gives 5, any two-segment path such as
     * /x/123 gives 123, and any other three-segment path gives its third segment.
     */
    public static long getRadioIdFromIntent(Intent intent) {
        long radioId;

        if (intent == null) {
            radioId = -1;
        } else {
            Country country = Preferences.getDefaultCountry();
            radioId = intent.getLongExtra(INTENT_RADIO_EXTRA, -1);

            String action = intent.getAction();

            if (radioId == -1L) {
                // The search runs only when a default country is set, and it takes the first match
                // in that country. With no country set, a search intent falls through to path
                // parsing.
                if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action) && country != null) {
                    final String query = intent.getStringExtra(SearchManager.QUERY);

                    Radio radio = null;
                    List<Radio> results = Radio.searchForString(MyApplication.getInstance().getDaoSession(), query, country.getId());
                    if (results != null && !results.isEmpty()) {
                        radio = results.get(0);
                    }

                    if (radio == null) {
                        radioId = -1;
                    } else {
                        radioId = (int) radio.getId();
                    }
                } else {
                    try {
                        List<String> segments = intent.getData().getPathSegments();
                        if (segments.size() == 3 && "local_search".equals(segments.get(0)) && "radio".equals(segments.get(1))) {
                            radioId = Long.parseLong(segments.get(2));
                        } else if (segments.size() == 2) {
                            radioId = Long.parseLong(segments.get(1));
                        } else if (segments.size() == 3) {
                            radioId = Long.parseLong(segments.get(2));
                        } else {
                            radioId = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        radioId = -1;
                    }
                }
            }
        }
        return radioId;
    }

    /**
     * Registers only when no device token is stored. If the request times out, fails or returns no
     * token, nothing is saved and a later run of this method tries again.
     */
    private void registerDevice() {
        String deviceToken = Preferences.getDeviceToken();
        if (deviceToken == null || deviceToken.isEmpty()) {
            String codeName = AppSettingsManager.getInstance().getAppCodename();
            String version = MyApplication.getInstance().getVersionName();

            ListenableFuture<APIResponse.RegisterDevice> future = API.registerDevice(codeName, version);

            try {
                // A null future counts the same as a null response, so no token is stored.
                APIResponse.RegisterDevice registerResponse = future != null ? future.get(REGISTER_DEVICE_TIMEOUT, TimeUnit.MILLISECONDS) : null;

                if (registerResponse != null && registerResponse.mDeviceToken != null) {
                    Preferences.setDeviceToken(registerResponse.mDeviceToken);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection still counts as processed, so the splash is never stuck waiting on
        // Play Services.
        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }

    @Override  // ConnectionCallbacks
    public void onConnected(Bundle bundle) {

        if (mGoogleApiClient != null) {
            // Requests the invitation with deep-link launching enabled. The result is not awaited,
            // so the flag below is set straight away.
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, true);
        }

        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection also ends the wait, like the failure path.
        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }
}
