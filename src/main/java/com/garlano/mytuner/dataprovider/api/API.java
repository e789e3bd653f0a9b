/*
 * Talks to the app's server in three styles: methods that fill a request body from their arguments
 * and return the call's future untouched; blocking content calls that go through waitFor and map
 * answers into local entity objects; and sync routines that tie server calls to local state.
 * Favorite changes are first queued as pending operations, then sent together with completed
 * badges, and queued again when the server does not accept them; statistics events are deleted
 * only after a successful upload. updateRadios fetches a catalogue diff as raw JSON, and
 * applyUpdate writes it into SQLite through small tolerant JSON readers. All of this shares the
 * static context and service that init sets, and the podcast cache loads through that same
 * service.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.DisplayMetrics;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PendingOperation;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.garlano.mytuner.dataprovider.helpers.openudid.OpenUDIDFuture;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client of the app's own server through Retrofit with Guava futures, JSON bodies from APIBody
 * and responses from APIResponse. The base URL is the url_api_base string; init must run first.
 * Blocking calls wait up to NETWORK_TIMEOUT_SECONDS and return null on any failure or a non-zero
 * error_code.
 */
public class API {

    /**
     * Upper bound for every blocking get() in this class, including the device-id lookup, the
     * podcast cache loader and updateRadios; a slower call ends in TimeoutException, which each
     * caller handles as a failure.
     */
    private static final int NETWORK_TIMEOUT_SECONDS = 30;

    // Rows an update marks as "enabled": false are removed
    private static final String QUERY_DELETE_COUNTRY = "DELETE FROM country WHERE id=?";
    private static final String QUERY_DELETE_STATE = "DELETE FROM state WHERE id=?";
    private static final String QUERY_DELETE_CITY = "DELETE FROM city WHERE id=?";
    private static final String QUERY_DELETE_GENRE = "DELETE FROM genre WHERE id=?";
    private static final String QUERY_DELETE_RADIO = "DELETE FROM radio WHERE id=?";
    // A radio in an update carries its full streams, genres and cities, so the old ones go first
    private static final String QUERY_DELETE_RADIO_STREAMS = "DELETE FROM stream WHERE radio=?";
    private static final String QUERY_DELETE_RADIO_GENRES = "DELETE FROM radios_genres WHERE radio=?";
    private static final String QUERY_DELETE_RADIO_CITIES = "DELETE FROM radios_cities WHERE radio=?";
    /**
     * Used per list detail just before that list and radio pair is written again, so the pair ends
     * up holding only the rank sent in this update.
     */
    private static final String QUERY_DELETE_LIST_DETAIL = "DELETE FROM radio_list_detail WHERE radio_list=? AND radio=?";

    /**
     * Retrofit turns each method into an HTTP call relative to the base URL given in init; the
     * Guava adapter makes each return a ListenableFuture and the Gson converter maps request and
     * response bodies.
     */
    private interface APIService {
        @POST("register_device")
        ListenableFuture<APIResponse.RegisterDevice> registerDevice(@Body APIBody.RegisterDeviceBody body);

        @POST("register_push_token")
        ListenableFuture<APIResponse.BaseResponse> registerPushToken(@Body APIBody.RegisterPushTokenBody body);

        @POST("invites/accept")
        ListenableFuture<APIResponse.BaseResponse> acceptInvite(@Body APIBody.AcceptAppInviteBody body);

        @POST("invites/check")
        ListenableFuture<APIResponse.CheckAppInvites> checkAppInvites(@Body APIBody.AcceptAppInviteBody body);

        @POST("invites/register")
        ListenableFuture<APIResponse.BaseResponse> registerInvites(@Body APIBody.RegisterAppInviteBody body);

        @GET("ad_settings")
        ListenableFuture<APIResponse.AdSettings> getAdSettings(@Query("app_codename") String appCodename);

        @GET("app_settings")
        ListenableFuture<APIResponse.AppSettings> getAppSettings(@Query("app_codename") String appCodename);

        @GET("geolocation")
        ListenableFuture<APIResponse.Geolocation> getGeolocation(@Query("app_codename") String appCodename);

        @POST("home")
        ListenableFuture<APIResponse.Home> getHomeTabs(@Body APIBody.HomeBody body);

        @POST("login")
        ListenableFuture<APIResponse.Login> login(@Body APIBody.LoginBody body);

        @POST("register")
        ListenableFuture<APIResponse.Login> register(@Body APIBody.LoginBody body);

        @POST("login/facebook")
        ListenableFuture<APIResponse.Login> loginFacebook(@Body APIBody.LoginBody body);

        @POST("login/google")
        ListenableFuture<APIResponse.Login> loginGoogle(@Body APIBody.LoginBody body);

        @POST("password/request")
        ListenableFuture<APIResponse.BaseResponse> requestPasswordRecovery(@Body APIBody.RequestPasswordRecoveryBody body);

        @POST("password/recover")
        ListenableFuture<APIResponse.BaseResponse> recoverPassword(@Body APIBody.PasswordRecoveryBody body);

        @POST("suggest_radio")
        ListenableFuture<APIResponse.BaseResponse> suggestRadio(@Body APIBody.SuggestRadioBody body);

        @POST("search")
        ListenableFuture<APIResponse.Search> search(@Body APIBody.SearchBody body);

        @GET("charts")
        ListenableFuture<APIResponse.Charts> getCharts(@Query("country_code") String countryCode,
                                                       @Query("type") String chartType);

        @GET("podcasts")
        ListenableFuture<APIResponse.PodcastTops> getPodcasts(@Query("country_code") String countryCode);

        @GET("podcast")
        ListenableFuture<APIResponse.PodcastInfo> getPodcast(@Query("id") Long podcastId);

        @GET("podcast/episodes")
        ListenableFuture<APIResponse.PodcastEpisodes> getPodcastEpisodes(@Query("id") Long podcastId);

        @GET("podcast/related")
        ListenableFuture<APIResponse.PodcastsRelated> getRelatedPodcasts(@Query("id") Long podcastId);

        @GET("radio/podcasts")
        ListenableFuture<APIResponse.PodcastsRelated> getRadioPodcasts(@Query("radio_id") long radioId,
                                                                       @Query("app_codename") String appCodename);

        @POST("stats")
        ListenableFuture<APIResponse.BaseResponse> sendStatistics(@Body APIBody.SyncStatsBody body);

        @POST("favorites/sync")
        ListenableFuture<APIResponse.Favorites> syncFavorites(@Body APIBody.SyncFavoritesBody body);

        /**
         * Answers a raw JsonObject instead of an APIResponse type, so updateRadios cannot use
         * waitFor and reads every field, including the error code, by key.
         */
        @GET("update")
        ListenableFuture<JsonObject> update(@Query("app_codename") String appCodename,
                                            @Query("app_version") String appVersion,
                                            @Query("locale") String locale,
                                            @Query("timestamp") long timestamp);
    }

    /**
     * Package-private and null until init runs; every method that reads preferences, badges or
     * display metrics through it needs init first.
     */
    static Context sContext;

    /**
     * Built once by init; every request method dereferences it, so calling any of them before init
     * throws NullPointerException.
     */
    private static APIService sService;

    /**
     * Keeps the application context (preferences, badges, base URL) and builds the client.
     */
    public static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field does not
        // hold on to an Activity or other short-lived context.
        sContext = context.getApplicationContext();
        // Calling init again replaces the client with one built from the current resources;
        // futures already returned keep working against the old one.
        sService = new Retrofit.Builder()
                .baseUrl(sContext.getString(R.string.url_api_base))
                .addCallAdapterFactory(GuavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(APIService.class);
    }

    /**
     * Podcasts by id. A failed load throws a checked exception, which get() hands on wrapped in
     * an ExecutionException.
     */
    public static final LoadingCache<Long, Podcast> sPodcastCache = CacheBuilder.newBuilder()
            .maximumSize(200)
            .build(new CacheLoader<Long, Podcast>() {
                @Override
                public Podcast load(Long podcastId) throws Exception {
                    // Runs on the thread calling get() for an id not yet cached and blocks it up
                    // to the timeout; a timeout or network error leaves load just like the
                    // IOException below, and Guava does not cache the failure, so the next get()
                    // tries again.
                    APIResponse.PodcastInfo info = sService.getPodcast(podcastId)
                            .get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    // Guava caches reject null values, so a missing podcast or a non-zero error
                    // code has to become an exception rather than a null return.
                    if (info == null || info.mErrorCode != 0 || info.mPodcast == null) {
                        throw new IOException("No podcast " + podcastId);
                    }
                    return info.mPodcast;
                }
            });

    /**
     * Turns a future into its response or null: null for a null body, a non-zero mErrorCode, a
     * timeout, an interrupt or any failure of the call itself. Callers therefore cannot tell a
     * server rejection from a network error.
     */
    private static <T extends APIResponse.BaseResponse> T waitFor(ListenableFuture<T> future) {
        try {
            T response = future.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // For example, a body with mErrorCode 3 yields null exactly as a timeout does.
            return response != null && response.mErrorCode == 0 ? response : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //region Device, invites, settings

    /**
     * Returns null when the device id cannot be had.
     */
    public static ListenableFuture<APIResponse.RegisterDevice> registerDevice(String appCodename, String appVersion) {
        APIBody.RegisterDeviceBody body = new APIBody.RegisterDeviceBody();
        try {
            // Blocks the calling thread for up to the timeout while the device id is obtained, so
            // this method is best called off the main thread; on failure it returns null instead
            // of a future, and callers must check for that.
            body.mSerialNumber = new OpenUDIDFuture(sContext).get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        DisplayMetrics metrics = sContext.getResources().getDisplayMetrics();
        body.mAppCodename = appCodename;
        body.mAppVersion = appVersion;
        // Country and locale come from the default Locale, not from settings: a default of en_US
        // sends country US and locale en_US.
        body.mCountryCode = Locale.getDefault().getCountry();
        body.mDeviceType = "android";
        body.mHwModel = Build.MODEL;
        body.mLocale = Locale.getDefault().toString();
        body.mOsVersion = Build.VERSION.RELEASE;
        body.mScreenHeight = metrics.heightPixels;
        body.mScreenWidth = metrics.widthPixels;
        // Unlike the blocking methods, the error_code in the answer is left for the caller to
        // check.
        return sService.registerDevice(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> registerPushToken(String appCodename, String deviceToken, String pushToken) {
        APIBody.RegisterPushTokenBody body = new APIBody.RegisterPushTokenBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        body.mPushToken = pushToken;
        return sService.registerPushToken(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> acceptInvite(String appCodename, String deviceToken, String inviteId) {
        APIBody.AcceptAppInviteBody body = new APIBody.AcceptAppInviteBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        body.mAppInviteId = inviteId;
        return sService.acceptInvite(body);
    }

    /**
     * Asks whether someone accepted an invite this device sent; the body carries no invite id.
     */
    public static ListenableFuture<APIResponse.CheckAppInvites> checkAppInvites(String appCodename, String deviceToken) {
        APIBody.AcceptAppInviteBody body = new APIBody.AcceptAppInviteBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        return sService.checkAppInvites(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> registerInvites(String appCodename, String deviceToken, List<String> inviteIds) {
        APIBody.RegisterAppInviteBody body = new APIBody.RegisterAppInviteBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        body.mAppInviteIds = inviteIds;
        return sService.registerInvites(body);
    }

    /**
     * The settings and geolocation calls send only the app codename, as a query parameter, and
     * return Retrofit's future unchanged.
     */
    public static ListenableFuture<APIResponse.AdSettings> getAdSettings(String appCodename) {
        return sService.getAdSettings(appCodename);
    }

    public static ListenableFuture<APIResponse.AppSettings> getAppSettings(String appCodename) {
        return sService.getAppSettings(appCodename);
    }

    /**
     * Country, position and geolocation codes of the caller's IP address.
     */
    public static ListenableFuture<APIResponse.Geolocation> getGeolocationCodes(String appCodename) {
        return sService.getGeolocation(appCodename);
    }

    public static ListenableFuture<APIResponse.Home> getHomeTabs(String appCodename, String countryCode, String locale,
                                                                 String deviceToken, String userToken) {
        // Any null argument is left out of the JSON entirely, since the default Gson built by
        // GsonConverterFactory.create() skips null fields.
        APIBody.HomeBody body = new APIBody.HomeBody();
        body.mAppCodename = appCodename;
        body.mCountryCode = countryCode;
        body.mLocale = locale;
        body.mDeviceToken = deviceToken;
        body.mUserToken = userToken;
        return sService.getHomeTabs(body);
    }
    //endregion

    //region Users

    private static APIBody.LoginBody loginBody(String appCodename, String deviceToken) {
        // Shared start of the four login and register bodies; each caller then fills only its own
        // credential fields, and the others stay null and are not serialized.
        APIBody.LoginBody body = new APIBody.LoginBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        return body;
    }

    public static ListenableFuture<APIResponse.Login> loginWithEmail(String email, String password, String appCodename, String deviceToken) {
        APIBody.LoginBody body = loginBody(appCodename, deviceToken);
        body.mEmail = email;
        body.mPassword = password;
        return sService.login(body);
    }

    /**
     * Same body shape as loginWithEmail; only the endpoint differs.
     */
    public static ListenableFuture<APIResponse.Login> registerUserWithEmail(String email, String password, String appCodename, String deviceToken) {
        APIBody.LoginBody body = loginBody(appCodename, deviceToken);
        body.mEmail = email;
        body.mPassword = password;
        return sService.register(body);
    }

    /**
     * Posts to login/facebook, as registerUserWithGoogle posts to login/google; APIService has no
     * separate register endpoint for either provider.
     */
    public static ListenableFuture<APIResponse.Login> registerUserWithFacebook(String facebookId, String facebookToken, String appCodename, String deviceToken) {
        APIBody.LoginBody body = loginBody(appCodename, deviceToken);
        body.mFacebookId = facebookId;
        body.mFacebookAuthToken = facebookToken;
        return sService.loginFacebook(body);
    }

    public static ListenableFuture<APIResponse.Login> registerUserWithGoogle(String accessToken, String appCodename, String deviceToken) {
        APIBody.LoginBody body = loginBody(appCodename, deviceToken);
        body.mGoogleAccessToken = accessToken;
        return sService.loginGoogle(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> requestPasswordRecovery(String email, String appCodename) {
        // Carries no device or user token, only the codename and email.
        APIBody.RequestPasswordRecoveryBody body = new APIBody.RequestPasswordRecoveryBody();
        body.mAppCodename = appCodename;
        body.mEmail = email;
        return sService.requestPasswordRecovery(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> recoverPassword(String email, String resetCode, String newPassword, String appCodename) {
        APIBody.PasswordRecoveryBody body = new APIBody.PasswordRecoveryBody();
        body.mAppCodename = appCodename;
        body.mEmail = email;
        body.mResetCode = resetCode;
        body.mNewPassword = newPassword;
        return sService.recoverPassword(body);
    }

    public static ListenableFuture<APIResponse.BaseResponse> suggestRadio(String deviceToken, String userToken, String appCodename,
                                                                          String name, String website, String streamUrl) {
        APIBody.SuggestRadioBody body = new APIBody.SuggestRadioBody();
        body.mAppCodename = appCodename;
        body.mDeviceToken = deviceToken;
        body.mUserToken = userToken;
        body.mName = name;
        body.mWebsite = website;
        body.mStreamUrl = streamUrl;
        return sService.suggestRadio(body);
    }
    //endregion

    //region Content (blocking)

    /**
     * Radios come from the local database (ids it lacks are dropped), podcasts from the result.
     */
    public static List<NavigationEntityItem> search(DaoSession session, String terms, String appCodename,
                                                    String countryCode, String locale) {
        APIBody.SearchBody body = new APIBody.SearchBody();
        body.mAppCodename = appCodename;
        body.mCountryCode = countryCode;
        body.mLocale = locale;
        body.mSearchTerms = terms;
        // Blocks up to the timeout. Because waitFor folds every failure into null, a null list
        // means the search failed, while an empty list means it succeeded with nothing usable.
        APIResponse.Search response = waitFor(sService.search(body));
        if (response == null || response.mSearchResults == null) {
            return null;
        }
        List<NavigationEntityItem> items = new ArrayList<>();
        for (APIResponse.SearchResult result : response.mSearchResults) {
            // Results without an id, and types other than radio and podcast, are ignored; the
            // remaining items keep the server's order.
            if ("radio".equals(result.mType) && result.mId != null) {
                Radio radio = Radio.get(session, result.mId);
                if (radio != null) {
                    items.add(radio);
                }
            } else if ("podcast".equals(result.mType) && result.mId != null && result.isValidPodcast()) {
                // The Podcast is built from the result with only id, name, artist and artwork set.
                Podcast podcast = new Podcast();
                podcast.setId(result.mId);
                podcast.setName(result.mName);
                podcast.setArtist(result.mArtistName);
                podcast.setArtworkUrl(result.mArtworkUrl);
                items.add(podcast);
            }
        }
        return items;
    }

    public static List<Music> getCharts(String countryCode, String chartType) {
        APIResponse.Charts response = waitFor(sService.getCharts(countryCode, chartType));
        if (response == null || response.mSongs == null) {
            return null;
        }
        List<Music> songs = new ArrayList<>();
        for (APIResponse.ChartsSong chartsSong : response.mSongs) {
            Music song = new Music();
            // Each song is tagged with the requested country code, which favoriteElement later
            // sends along when a Music item is made a favorite.
            song.setId(chartsSong.mSongId);
            song.setName(chartsSong.mTitle);
            song.setArtist(chartsSong.mArtist);
            song.setImageUrl(chartsSong.mArtwork);
            song.setStreamUrl(chartsSong.mPreviewUrl);
            song.setCountryCode(countryCode);
            songs.add(song);
        }
        return songs;
    }

    public static List<Podcast> getPodcasts(String countryCode) {
        APIResponse.PodcastTops response = waitFor(sService.getPodcasts(countryCode));
        // Null both on any failure and on a successful answer whose podcasts list is absent.
        return response != null ? response.mPodcasts : null;
    }

    /**
     * Each episode is tied to the podcast. A null podcast gives null.
     */
    public static List<PodcastEpisode> getPodcastEpisodes(Podcast podcast) {
        if (podcast == null) {
            return null;
        }
        APIResponse.PodcastEpisodes response = waitFor(sService.getPodcastEpisodes(podcast.getId()));
        if (response == null || response.mEpisodes == null) {
            return null;
        }
        // The episodes are changed in place, and the same list object from the response is
        // returned.
        for (PodcastEpisode episode : response.mEpisodes) {
            episode.setPodcast(podcast);
        }
        return response.mEpisodes;
    }

    public static List<Podcast> getRadioPodcasts(long radioId, String appCodename) {
        APIResponse.PodcastsRelated response = waitFor(sService.getRadioPodcasts(radioId, appCodename));
        return response != null ? response.mPodcasts : null;
    }

    public static List<Podcast> getRelatedPodcasts(Long podcastId) {
        APIResponse.PodcastsRelated response = waitFor(sService.getRelatedPodcasts(podcastId));
        return response != null ? response.mPodcasts : null;
    }
    //endregion

    //region Favorites

    public static void addFavorite(DaoSession session, String appCodename, UserSelectable item, long timestamp) {
        // The change is first stored as a pending operation and only then synced, so it stays
        // queued if the request fails; only additions carry a timestamp.
        HashMap<String, Object> element = favoriteElement(item);
        element.put("timestamp", timestamp);
        PendingOperation.registerOperation(session, PendingOperation.OPERATION_FAVS_ADD, element);
        syncFavorites(session, appCodename);
    }

    public static void removeFavorite(DaoSession session, String appCodename, UserSelectable item) {
        PendingOperation.registerOperation(session, PendingOperation.OPERATION_FAVS_REMOVE, favoriteElement(item));
        syncFavorites(session, appCodename);
    }

    private static HashMap<String, Object> favoriteElement(UserSelectable item) {
        // Only Music supplies a country code; every other selectable type sends null.
        String countryCode = item instanceof Music ? ((Music) item).getCountryCode() : null;
        // The cast expects createElementJSON to build a HashMap; another Map type would fail here
        // with ClassCastException.
        return (HashMap<String, Object>) APIUtils.createElementJSON(item.getSelectedEntityType(), item.getObjectId(), countryCode);
    }

    /**
     * Takes the pending operations (plus completed badges) and the user token now, and sends them
     * without waiting. The operations are queued again if the server does not take them.
     */
    public static void syncFavorites(final DaoSession session, String appCodename) {
        // Keeps the exact list it read so the callbacks can write back these operations; ones
        // registered after this point are not part of this request.
        final List<PendingOperation> operations = PendingOperation.getAll(session);
        // With no executor given, the callback runs directly on whichever thread completes the
        // future.
        Futures.addCallback(sService.syncFavorites(favoritesBody(appCodename, operations)),
                new FutureCallback<APIResponse.Favorites>() {
                    @Override
                    public void onSuccess(APIResponse.Favorites response) {
                        // A non-zero error code is handled as a failure, so these operations are
                        // saved back too; the null Throwable marks this path.
                        if (response == null || response.mErrorCode != 0) {
                            onFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Matches the null check in favoritesBody: with nothing read there is
                        // nothing to put back.
                        if (operations != null) {
                            PendingOperation.saveAll(session, operations);
                        }
                    }
                });
    }

    /**
     * As syncFavorites, but waits for the answer and stores the merged favorites it returns.
     */
    public static void syncAndImportFavorites(DaoSession session, String appCodename) {
        List<PendingOperation> operations = PendingOperation.getAll(session);
        // Blocks up to the timeout. Because waitFor also returns null for a non-zero error code, a
        // server rejection puts the operations back just as a network failure does.
        APIResponse.Favorites response = waitFor(sService.syncFavorites(favoritesBody(appCodename, operations)));
        if (response == null) {
            if (operations != null) {
                PendingOperation.saveAll(session, operations);
            }
            return;
        }
        // The merged favorites and the new timestamp are stored only after a successful answer;
        // that timestamp is what favoritesBody sends on the next sync.
        APIUtils.addAllToFavorites(sContext, session, response.mFavorites);
        PreferencesHelpers.setFavoritesTimestmap(sContext, response.mTimestamp);
    }

    private static APIBody.SyncFavoritesBody favoritesBody(String appCodename, List<PendingOperation> operations) {
        // Operations keep the order of the list given, and one add operation per completed badge
        // follows them.
        APIBody.SyncFavoritesBody body = new APIBody.SyncFavoritesBody();
        body.mAppCodename = appCodename;
        body.mUserToken = PreferencesHelpers.getUserToken(sContext);
        body.mTimestamp = PreferencesHelpers.getFavoritesTimestamp(sContext);
        body.mOperations = new ArrayList<>();
        if (operations != null) {
            for (PendingOperation operation : operations) {
                APIBody.SyncFavoriteOperation op = new APIBody.SyncFavoriteOperation();
                op.mAction = operation.getAction();
                op.mElement = operation.getElement();
                body.mOperations.add(op);
            }
        }
        // Each completed task goes out as an add operation whose element holds only an achievement
        // key, so badges travel in the same list as favorite changes.
        for (String achievement : APIUtils.getCompletedTasks(sContext)) {
            APIBody.SyncFavoriteOperation op = new APIBody.SyncFavoriteOperation();
            op.mAction = PendingOperation.OPERATION_FAVS_ADD_STRING;
            op.mElement = new HashMap<>();
            op.mElement.put("achievement", achievement);
            body.mOperations.add(op);
        }
        return body;
    }
    //endregion

    //region Statistics

    /**
     * Uploads the stored events and deletes them once the server has taken them.
     */
    public static void sendStatistics(DaoSession session, String appCodename, String appVersion,
                                      String deviceToken, String userToken) {
        APIBody.SyncStatsBody body = new APIBody.SyncStatsBody();
        body.mAppCodename = appCodename;
        body.mAppVersion = appVersion;
        body.mDeviceToken = deviceToken;
        body.mUserToken = userToken;
        // All four event tables are read in full into one body.
        body.mPlaybackStats = APIUtils.getAllPlaybackEvents(session);
        body.mSongStats = APIUtils.getAllSongEvents(session);
        body.mPodcastStats = APIUtils.getAllPodcastEvents(session);
        body.mUsageStats = APIUtils.getAllUsageEvents(session);
        // The events are deleted only when waitFor returns a successful answer; on any failure
        // they stay stored and go out again with the next call.
        if (waitFor(sService.sendStatistics(body)) != null) {
            AppPlaybackEvent.deleteAll(session);
            AppSongEvent.deleteAll(session);
            AppPodcastEvent.deleteAll(session);
            AppUsageEvent.deleteAll(session);
        }
    }
    //endregion

    //region Radio catalogue

    /**
     * Fetches the catalogue changes since serverTimestamp and applies them, with the new server
     * timestamp, receive time and locale settings, in one transaction.
     */
    public static void updateRadios(DaoSession session, long serverTimestamp, String appCodename,
                                    String appVersion, String locale) {
        // Seconds since the epoch. The same value is saved as request time now and as receive time
        // on success, so the two settings match after a good update and differ after a failed one.
        long now = System.currentTimeMillis() / 1000;
        // Written before the network call and outside the transaction, so it stays even when the
        // request fails.
        Setting.setSetting(session, Setting.SETTING_NETWORK_REQUESTS_LAST_REQUESTED, String.valueOf(now));
        JsonObject json;
        try {
            // Blocks up to NETWORK_TIMEOUT_SECONDS; any exception here returns before the database
            // is touched.
            json = sService.update(appCodename, appVersion, locale, serverTimestamp)
                    .get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A missing error key counts as success through the default 0; any non-zero value leaves
        // the database and settings unchanged.
        if (json == null || longValue(json, APIResponseKeys.KEY_UPDATE_ERROR, 0L) != 0) {
            return;
        }
        SQLiteDatabase db = session.getDatabase();
        // An exception anywhere inside, such as a malformed number in the JSON, skips
        // setTransactionSuccessful, so endTransaction rolls back the statements run on db and the
        // exception propagates to the caller.
        db.beginTransaction();
        try {
            applyUpdate(db, json);
            // Falls back to the timestamp that was sent when the answer carries none, so the next
            // request starts from the same point.
            Setting.setSetting(session, Setting.SETTING_SERVER_TIMESTAMP,
                    String.valueOf(longValue(json, APIResponseKeys.KEY_UPDATE_TIMESTAMP, serverTimestamp)));
            Setting.setSetting(session, Setting.SETTING_NETWORK_REQUESTS_LAST_RECEIVED, String.valueOf(now));
            Setting.setSetting(session, Setting.SETTING_CURRENT_LOCALE, locale);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Cached entities would still show the rows as they were before the update
        session.clear();
    }

    /**
     * Applies the sections in a fixed order: countries, states, cities, genres, radios with their
     * streams, genres and cities, then global ops, lists and list details. Country, state, city,
     * genre and radio rows are deleted when their enabled flag is false; all other rows are only
     * inserted or replaced.
     */
    private static void applyUpdate(SQLiteDatabase db, JsonObject json) {
        // A full update first empties countries, states, cities, genres, lists and list details;
        // radios, their streams and their genre and city links change only through the radio
        // section below.
        if (boolValue(json, APIResponseKeys.KEY_UPDATE_IS_FULL, false)) {
            db.execSQL(APIQueries.QUERY_DELETE_ALL_COUNTRIES);
            db.execSQL(APIQueries.QUERY_DELETE_ALL_STATES);
            db.execSQL(APIQueries.QUERY_DELETE_ALL_CITIES);
            db.execSQL(APIQueries.QUERY_DELETE_ALL_GENRES);
            db.execSQL(APIQueries.QUERY_DELETE_ALL_LISTS);
            db.execSQL(APIQueries.QUERY_DELETE_ALL_LIST_DETAILS);
        }
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_COUNTRIES)) {
            Long id = longValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_ID, null);
            // Enabled defaults to true, so only an explicit false or 0 deletes: an entry with id 5
            // and enabled 0 runs DELETE FROM country WHERE id=5.
            if (!boolValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_ENABLED, true)) {
                db.execSQL(QUERY_DELETE_COUNTRY, new Object[]{id});
            } else {
                // Bound values must follow the placeholder order of QUERY_INSERT_REPLACE_COUNTRY:
                // id, name, code, use-states flag, show flag; execSQL binds each Boolean as 1 or
                // 0.
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_COUNTRY, new Object[]{id,
                        stringValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_NAME),
                        stringValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_CODE),
                        boolValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_USE_STATES, false),
                        boolValue(o, APIResponseKeys.KEY_UPDATE_COUNTRY_SHOW, true)});
            }
        }
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_STATES)) {
            Long id = longValue(o, APIResponseKeys.KEY_UPDATE_STATE_ID, null);
            if (!boolValue(o, APIResponseKeys.KEY_UPDATE_STATE_ENABLED, true)) {
                db.execSQL(QUERY_DELETE_STATE, new Object[]{id});
            } else {
                // A missing country id is bound as NULL, not 0.
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_STATE, new Object[]{id,
                        stringValue(o, APIResponseKeys.KEY_UPDATE_STATE_NAME),
                        longValue(o, APIResponseKeys.KEY_UPDATE_STATE_COUNTRY_ID, null)});
            }
        }
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_CITIES)) {
            Long id = longValue(o, APIResponseKeys.KEY_UPDATE_CITY_ID, null);
            if (!boolValue(o, APIResponseKeys.KEY_UPDATE_CITY_ENABLED, true)) {
                db.execSQL(QUERY_DELETE_CITY, new Object[]{id});
            } else {
                // Latitude and longitude are bound as NULL when absent rather than defaulting to
                // 0.
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_CITY, new Object[]{id,
                        stringValue(o, APIResponseKeys.KEY_UPDATE_CITY_NAME),
                        longValue(o, APIResponseKeys.KEY_UPDATE_CITY_STATE_ID, null),
                        longValue(o, APIResponseKeys.KEY_UPDATE_CITY_COUNTRY_ID, null),
                        doubleValue(o, APIResponseKeys.KEY_UPDATE_CITY_LATITUDE),
                        doubleValue(o, APIResponseKeys.KEY_UPDATE_CITY_LONGITUDE)});
            }
        }
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_GENRES)) {
            Long id = longValue(o, APIResponseKeys.KEY_UPDATE_GENRE_ID, null);
            if (!boolValue(o, APIResponseKeys.KEY_UPDATE_GENRE_ENABLED, true)) {
                db.execSQL(QUERY_DELETE_GENRE, new Object[]{id});
            } else {
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_GENRE, new Object[]{id,
                        stringValue(o, APIResponseKeys.KEY_UPDATE_GENRE_NAME)});
            }
        }
        // Streams and genre and city links are cleared before the enabled check, so a disabled
        // radio loses them along with its own row.
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_RADIOS)) {
            Long id = longValue(o, APIResponseKeys.KEY_UPDATE_RADIO_ID, null);
            db.execSQL(QUERY_DELETE_RADIO_STREAMS, new Object[]{id});
            db.execSQL(QUERY_DELETE_RADIO_GENRES, new Object[]{id});
            db.execSQL(QUERY_DELETE_RADIO_CITIES, new Object[]{id});
            if (!boolValue(o, APIResponseKeys.KEY_UPDATE_RADIO_ENABLED, true)) {
                db.execSQL(QUERY_DELETE_RADIO, new Object[]{id});
                continue;
            }
            // A missing NORD value becomes 0, while a missing country id or image URL stays NULL.
            db.execSQL(APIQueries.QUERY_INSERT_REPLACE_RADIOS, new Object[]{id,
                    stringValue(o, APIResponseKeys.KEY_UPDATE_RADIO_NAME),
                    longValue(o, APIResponseKeys.KEY_UPDATE_RADIO_NORD, 0L),
                    longValue(o, APIResponseKeys.KEY_UPDATE_RADIO_COUNTRY_ID, null),
                    stringValue(o, APIResponseKeys.KEY_UPDATE_RADIO_IMAGE_URL),
                    boolValue(o, APIResponseKeys.KEY_UPDATE_RADIO_HAS_METADATA, false),
                    boolValue(o, APIResponseKeys.KEY_UPDATE_RADIO_HIDDEN, false),
                    boolValue(o, APIResponseKeys.KEY_UPDATE_RADIO_IGNORE_METADATA, false),
                    stringValue(o, APIResponseKeys.KEY_UPDATE_RADIO_GEOLOCATION)});
            // Each stream row gets the radio's id as its second value, tying it to the radio just
            // written.
            for (JsonObject s : objects(o, APIResponseKeys.KEY_UPDATE_RADIO_STREAMS_ARRAY)) {
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_STREAM, new Object[]{
                        longValue(s, APIResponseKeys.KEY_UPDATE_RADIO_STREAM_ID, null), id,
                        longValue(s, APIResponseKeys.KEY_UPDATE_RADIO_STREAM_QUALITY, 0L),
                        stringValue(s, APIResponseKeys.KEY_UPDATE_RADIO_STREAM_URL),
                        longValue(s, APIResponseKeys.KEY_UPDATE_RADIO_STREAM_NORD, 0L)});
            }
            // Genres arrive as a plain array of ids rather than objects, which objects() would
            // skip; each element is read with getAsLong, and a non-numeric one throws and rolls
            // back the whole update.
            JsonElement genres = o.get(APIResponseKeys.KEY_UPDATE_RADIO_GENRES_ARRAY);
            if (genres != null && genres.isJsonArray()) {
                for (JsonElement genre : genres.getAsJsonArray()) {
                    db.execSQL(APIQueries.QUERY_INSERT_REPLACE_RADIOS_GENRES, new Object[]{id, genre.getAsLong()});
                }
            }
            for (JsonObject c : objects(o, APIResponseKeys.KEY_UPDATE_RADIO_CITIES_ARRAY)) {
                db.execSQL(APIQueries.QUERY_INSERT_REPLACE_RADIOS_CITIES, new Object[]{id,
                        longValue(c, APIResponseKeys.KEY_UPDATE_RADIO_CITY_ID, null),
                        stringValue(c, APIResponseKeys.KEY_UPDATE_RADIO_CITY_FREQUENCY)});
            }
        }
        // Nothing in this method deletes global ops, not even a full update; note the id is bound
        // last, after the hidden flag and NORD.
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_GLOBAL_OPS)) {
            db.execSQL(APIQueries.QUERY_INSERT_REPLACE_GLOBAL_OP, new Object[]{
                    boolValue(o, APIResponseKeys.KEY_UPDATE_GLOBAL_OP_HIDDEN, false),
                    longValue(o, APIResponseKeys.KEY_UPDATE_GLOBAL_OP_NORD, 0L),
                    longValue(o, APIResponseKeys.KEY_UPDATE_GLOBAL_OP_ID, null)});
        }
        // Lists carry no enabled flag; they disappear only through the full-update wipe.
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_LISTS)) {
            db.execSQL(APIQueries.QUERY_INSERT_REPLACE_RADIO_LIST, new Object[]{
                    longValue(o, APIResponseKeys.KEY_UPDATE_LIST_ID, null),
                    stringValue(o, APIResponseKeys.KEY_UPDATE_LIST_NAME),
                    longValue(o, APIResponseKeys.KEY_UPDATE_LIST_RANK, 0L)});
        }
        for (JsonObject o : objects(json, APIResponseKeys.KEY_UPDATE_LISTS_DETAILS)) {
            Long list = longValue(o, APIResponseKeys.KEY_UPDATE_LIST_DETAIL_LIST_ID, null);
            Long radio = longValue(o, APIResponseKeys.KEY_UPDATE_LIST_DETAIL_RADIO_ID, null);
            // Deleting the pair first leaves exactly one row for it even when the same pair
            // appears twice in the update, in which case the later entry's rank wins.
            db.execSQL(QUERY_DELETE_LIST_DETAIL, new Object[]{list, radio});
            db.execSQL(APIQueries.QUERY_INSERT_REPLACE_RADIO_LIST_DETAIL, new Object[]{list, radio,
                    longValue(o, APIResponseKeys.KEY_UPDATE_LIST_DETAIL_RANK, 0L)});
        }
    }

    /**
     * A missing key, a non-array value or non-object elements yield fewer or no entries instead of
     * an error, so an absent section is simply skipped.
     */
    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement array = parent.get(key);
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /**
     * Every reader below treats an absent key and a JSON null alike.
     */
    private static boolean isMissing(JsonElement value) {
        return value == null || value.isJsonNull();
    }

    private static Long longValue(JsonObject o, String key, Long defaultValue) {
        JsonElement value = o.get(key);
        // Boxed so a missing value can be bound to SQL as NULL; a present value that is not
        // numeric, such as "abc", throws and aborts the update.
        return isMissing(value) ? defaultValue : value.getAsLong();
    }

    private static Double doubleValue(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return isMissing(value) ? null : value.getAsDouble();
    }

    /**
     * Arrays (geolocation codes) are stored comma-separated.
     */
    private static String stringValue(JsonObject o, String key) {
        JsonElement value = o.get(key);
        if (isMissing(value)) {
            return null;
        }
        // For example ["ES","FR"] becomes "ES,FR", and an empty array yields a zero-length string
        // rather than null.
        if (value.isJsonArray()) {
            StringBuilder joined = new StringBuilder();
            for (JsonElement item : (JsonArray) value) {
                joined.append(joined.length() > 0 ? "," : "").append(item.getAsString());
            }
            return joined.toString();
        }
        // Numbers and booleans come back in text form, so 42 gives "42"; an object value throws.
        return value.getAsString();
    }

    /**
     * Accepts true/false as well as 1/0.
     */
    private static boolean boolValue(JsonObject o, String key, boolean defaultValue) {
        JsonElement value = o.get(key);
        if (isMissing(value)) {
            return defaultValue;
        }
        // Any non-zero number is true, so 2 counts as true; a string such as "true" is not a
        // boolean primitive and reaches getAsLong, which throws.
        return value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsLong() != 0;
    }
    //endregion
}
