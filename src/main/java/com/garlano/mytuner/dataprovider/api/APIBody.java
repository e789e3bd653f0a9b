/*
 * Request payloads that Gson turns into JSON bodies: each nested class is a plain holder whose
 * public fields are filled by the caller and then serialized. The JSON key for each field comes
 * from its @SerializedName string, not from the Java field name. The outer class is
 * package-private, so only code in this package can build these bodies. Gson leaves null fields
 * out by default, so an unset String or list is simply absent, while primitive fields always go
 * out with their value, 0 when never set.
 */
package com.garlano.mytuner.dataprovider.api;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

class APIBody {

    /**
     * Sends one invite id, where the register body below sends a list. Both inherit app_codename
     * and device_token from AppInviteBody, and Gson writes superclass fields into the same flat
     * JSON object.
     */
    static class AcceptAppInviteBody extends AppInviteBody {
        @SerializedName("app_invite_id")
        public String mAppInviteId;
    }

    static class RegisterAppInviteBody extends AppInviteBody {
        @SerializedName("app_invite_ids")
        public List<String> mAppInviteIds;
    }

    /**
     * Private, so it serves only as a shared base for the two invite bodies inside this class and
     * cannot be named from elsewhere in the package.
     */
    private static class AppInviteBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("device_token")
        public String mDeviceToken;
    }

    static class HomeBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("device_token")
        public String mDeviceToken;
        @SerializedName("locale")
        public String mLocale;
        @SerializedName("user_token")
        public String mUserToken;
    }

    static class SearchBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("locale")
        public String mLocale;
        @SerializedName("search_terms")
        public String mSearchTerms;
    }

    /**
     * The element map is typed Object, so Gson serializes each value by its runtime type. Nested
     * maps or lists therefore come out as nested JSON.
     */
    static class SyncFavoriteOperation {
        @SerializedName("action")
        public String mAction;
        @SerializedName("element")
        public HashMap<String, Object> mElement;
    }

    static class SyncFavoritesBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("operations")
        public List<SyncFavoriteOperation> mOperations;
        /**
         * Primitive long: when the caller never sets it, the body carries 0 rather than leaving
         * the key out.
         */
        @SerializedName("favorites_timestamp")
        public long mTimestamp;
        @SerializedName("user_token")
        public String mUserToken;
    }

    static class PasswordRecoveryBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("email")
        public String mEmail;
        @SerializedName("new_password")
        public String mNewPassword;
        @SerializedName("pwd_reset_code")
        public String mResetCode;
    }

    static class RequestPasswordRecoveryBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("email")
        public String mEmail;
    }

    static class SyncStatsBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("app_version")
        public String mAppVersion;
        @SerializedName("device_token")
        public String mDeviceToken;
        /**
         * Each stats list is a list of free-form maps. A list left null is omitted from the JSON,
         * whereas an empty list is sent as [].
         */
        @SerializedName("plays")
        public List<HashMap<String, Object>> mPlaybackStats;
        @SerializedName("podcasts")
        public List<HashMap<String, Object>> mPodcastStats;
        @SerializedName("songs")
        public List<HashMap<String, Object>> mSongStats;
        @SerializedName("app_usage")
        public List<HashMap<String, Object>> mUsageStats;
        @SerializedName("user_token")
        public String mUserToken;
    }

    static class RegisterPushTokenBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("device_token")
        public String mDeviceToken;
        @SerializedName("push_token")
        public String mPushToken;
    }

    static class RegisterDeviceBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("app_version")
        public String mAppVersion;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("device_type")
        public String mDeviceType;
        @SerializedName("hardware_model")
        public String mHwModel;
        @SerializedName("locale")
        public String mLocale;
        @SerializedName("os_version")
        public String mOsVersion;
        /**
         * Both screen sizes are ints, so an unset size is sent as 0.
         */
        @SerializedName("screen_height")
        public int mScreenHeight;
        @SerializedName("screen_width")
        public int mScreenWidth;
        @SerializedName("serial_number")
        public String mSerialNumber;
    }

    static class SuggestRadioBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("device_token")
        public String mDeviceToken;
        @SerializedName("name")
        public String mName;
        @SerializedName("stream_url")
        public String mStreamUrl;
        @SerializedName("user_token")
        public String mUserToken;
        @SerializedName("website")
        public String mWebsite;
    }

    /**
     * Carries fields for email/password, Facebook and Google sign-in together. Fields left null
     * are dropped by Gson's default settings, so only the ones the caller fills reach the server.
     */
    static class LoginBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("device_token")
        public String mDeviceToken;
        @SerializedName("email")
        public String mEmail;
        /**
         * The wire key here is "authtoken", even though the field is named for Facebook.
         */
        @SerializedName("authtoken")
        public String mFacebookAuthToken;
        @SerializedName("facebook_id")
        public String mFacebookId;
        @SerializedName("googleplus_accesstoken")
        public String mGoogleAccessToken;
        @SerializedName("password")
        public String mPassword;
    }

    static class RecommendedBody {
        @SerializedName("app_codename")
        public String mAppCodename;
        @SerializedName("country_code")
        public String mCountryCode;
        @SerializedName("locale")
        public String mLocale;
    }
}
