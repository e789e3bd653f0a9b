/*
 * Response shapes that Gson fills from JSON by matching each @SerializedName string. Top-level
 * responses extend BaseResponse, so every one also carries error_code and error_message next to
 * its payload. Item types nested inside lists do not extend it. A key missing from the JSON leaves
 * the field at its Java default: null for objects and boxed numbers, 0 or false for primitives.
 */
package com.garlano.mytuner.dataprovider.api;

import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class APIResponse {

    /**
     * A missing invite_accepted key reads as false.
     */
    public static class CheckAppInvites extends BaseResponse {
        @SerializedName("invite_accepted")
        public boolean mInviteAccepted;

    }

    public static class PodcastsRelated extends BaseResponse {
        @SerializedName("podcasts")
        public List<Podcast> mPodcasts;
    }

    public static class PodcastEpisodes extends BaseResponse {
        @SerializedName("episodes")
        public List<PodcastEpisode> mEpisodes;
    }

    public static class PodcastInfo extends BaseResponse {
        @SerializedName("podcast")
        public Podcast mPodcast;
    }

    public static class PodcastTops extends BaseResponse {
        @SerializedName("tops")
        public List<Podcast> mPodcasts;
    }

    /**
     * Home
     */

    public static class HomeTabItem {
        /**
         * Both fields can be null. The radio id is a boxed Long, so an absent key gives null
         * rather than 0.
         */
        @SerializedName("podcast")
        public Podcast mPodcast;
        @SerializedName("radio")
        public Long mRadioId;
    }

    public static class HomeTab {
        @SerializedName("key")
        public String mKey;
        @SerializedName("name")
        public String mName;
        @SerializedName("list")
        public List<HomeTabItem> mTabItems;
    }

    public static class Home extends BaseResponse {
        @SerializedName("tabs")
        public List<HomeTab> mTabs;
    }

    /**
     * Search
     */


    public static class SearchResult {
        @SerializedName("id")
        public Long mId;
        @SerializedName("artist_name")
        public String mArtistName;
        @SerializedName("name")
        public String mName;
        @SerializedName("artwork_url")
        public String mArtworkUrl;
        @SerializedName("type")
        public String mType;

        /**
         * True only when the name is non-null and non-empty: for example null gives false, ""
         * gives false and "News" gives true. The type and id are not checked.
         */
        public boolean isValidPodcast() {
            return mName != null && !mName.isEmpty();
        }
    }

    public static class Search extends BaseResponse {
        @SerializedName("search_results")
        public List<SearchResult> mSearchResults;
    }

    /**
     * Register Device
     */

    public static class RegisterDevice extends BaseResponse {
        @SerializedName("device_token")
        public String mDeviceToken;
    }

    /**
     * Specific Radios
     */

    public static class RadioList extends BaseResponse {
        /**
         * A boxed Long array, so a JSON null entry becomes a null element rather than 0.
         */
        @SerializedName("radios")
        public Long[] mRadioIds;

    }

    /**
     * Charts
     */

    public static class ChartsSong {
        @SerializedName("artist_display_name")
        public String mArtist;
        @SerializedName("artwork_url")
        public String mArtwork;
        @SerializedName("name")
        public String mTitle;
        @SerializedName("song_id")
        public Long mSongId;
        @SerializedName("preview_url")
        public String mPreviewUrl;
    }

    public static class Charts extends BaseResponse {
        @SerializedName("tops")
        public List<ChartsSong> mSongs;

    }

    /**
     * Login
     */

    public static class Login extends BaseResponse {
        @SerializedName("user_token")
        public String mUserToken;
    }

    /**
     * Favorites
     */

    public static class FavoritesElement {
        @SerializedName("achievement")
        public String mAchievement;
        @SerializedName("app_music")
        public long mBundledMusicId;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("music")
        public long mMusicId;
        @SerializedName("podcast")
        public long mPodcastId;
        @SerializedName("radio")
        public long mRadioId;
        @SerializedName("timestamp")
        public long mTimestamp;
    }

    public static class Favorites extends BaseResponse {
        @SerializedName("favorites")
        public List<FavoritesElement> mFavorites;
        @SerializedName("favorites_timestamp")
        public long mTimestamp;
    }

    /**
     * Geolocation
     */

    public static class Geolocation extends BaseResponse {
        @SerializedName("geolocation_codes")
        public String[] mCodes;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("latitude")
        public double mLatitude;
        @SerializedName("longitude")
        public double mLongitude;
    }

    /**
     * AppSettings
     */

    public static class AppSettingsValues {
        /**
         * Gson takes the dotted name as one literal key, "rater.enabled", not as a path into a
         * nested object. The value is an int, not a boolean.
         */
        @SerializedName("rater.enabled")
        public int mRaterEnabled;
        @SerializedName("rater.minimum_sessions")
        public int mRaterMinimumSessions;
        @SerializedName("rater.zapping_count")
        public int mRaterZappingCount;
    }

    public static class AppSettings extends BaseResponse {
        @SerializedName("settings")
        public AppSettingsValues mSettings;
    }

    /**
     * AdSettings
     */

    public static class AdNetworkPriorities {
        /**
         * Note the field spelling "Referesh". Both times are longs that default to 0 when absent.
         */
        @SerializedName("banner_refresh_time")
        public long mBannerRefereshTime;
        @SerializedName("banners")
        public String[] mBannerPriorities;
        @SerializedName("interstitial_refresh_time")
        public long mInterstitialRefereshTime;
        @SerializedName("interstitials")
        public String[] mInterstitialPriorities;
    }

    public static class AdSettingsValues {
        /**
         * A boxed Integer, so callers can tell a missing value (null) from 0.
         */
        @SerializedName("show_interstitial_every")
        public Integer mShowInterstitialEvery;
    }

    public static class AppBanner {
        @SerializedName("id")
        public long mId;
        @SerializedName("image_url")
        public String mImageUrl;
        @SerializedName("link")
        public String mLink;
    }

    public static class AdSettings extends BaseResponse {
        @SerializedName("ad_network_priorities")
        public AdNetworkPriorities mAdNetworkPriorities;
        @SerializedName("ad")
        public AdSettingsValues mAdSettingsValues;
        @SerializedName("banners")
        public List<AppBanner> mAppBanners;
    }


    /**
     * error_code is a primitive int, so a response with no error_code key reads as 0.
     * error_message stays null in that case.
     */
    public static class BaseResponse {
        @SerializedName("error_code")
        public int mErrorCode;
        @SerializedName("error_message")
        public String mErrorMessage;
    }

}
