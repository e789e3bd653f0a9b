package com.garlano.ituner.utils;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.facebook.login.LoginManager;

import java.util.Date;

/**
 * Login state and account helpers.
 */
public class LoginUtils {
    private static final String TAG = LoginUtils.class.getSimpleName();

    /**
     * Login error codes
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_INVALID_APP = 1;
    public static final int ERROR_INVALID_PASSWORD = 2;
    public static final int ERROR_NO_EMAIL_OR_ID = 3;
    public static final int ERROR_UNKNOWN_USER = 4;
    public static final int ERROR_INVALID_ACTION = 5;

    /**
     * Used both for validation and as the number in the password-length error text.
     */
    public static final int PASSWORD_MIN_LENGTH = 5;

    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";


    /**
     * Logout the user including doing API calls to server
     */
    public static void logout(Context context) {
        // Checked before anything is cleared, so the event is reported only for a real logout.
        if (isLogged())
            AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_OUT", "", 0);

        // Favorites are synced while the user token is still stored, before the local copies are
        // deleted.
        API.syncFavorites(MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename());
        UserSelectedEntity.deleteAllFavorites(context, MyApplication.getInstance().getDaoSession());

        LoginManager.getInstance().logOut();

        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, "");
        Preferences.setStringSetting(R.string.pref_key_other_login_user_name, "");
        Preferences.setStringSetting(R.string.pref_key_other_login_user_picture_url, "");
        Preferences.setStringSetting(R.string.pref_key_other_login_facebook_id, "");
        Preferences.setStringSetting(R.string.pref_key_other_login_facebook_token, "");
        // Resets the favorites sync timestamp so the next session does not continue from this
        // account's state.
        Preferences.setLongSetting(R.string.pref_key_other_favorites_timestamp, 0);

        // Sent after the stored values are cleared, so receivers already see a logged-out state.
        notifyLoggedOut(context);
    }

    /**
     * Check if an email is valid
     * @param value the value to check
     * @return if the email is valid
     */
    public static boolean isValidEmail(String value) {
        // A null value is invalid. matches() requires the whole string to fit the pattern.
        return (value != null && value.matches(EMAIL_REGEX));
    }

    /**
     * Check if a password is valid
     * @param value the value to check
     * @return if the password is valid
     */
    public static boolean isValidPassword(String value) {
        // A null value is invalid. Exactly 5 characters passes.
        return (value != null && value.length() >= PASSWORD_MIN_LENGTH);
    }

    /**
     * @return the user token
     */
    public static String getUserToken() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_user_token);
    }

    /**
     * @return the current user name
     */
    public static String getUserName() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_user_name);
    }


    public static String getUserGender() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_gender, "male");
    }
    public static Date getBirthday() {
        return new Date();
    }
    public static int getAge() {
        getBirthday();
        return -1;
    }


    /**
     * Save the user token
     * @param context the application context.
     * @param token the token to save.
     */
    public static void setUserToken(Context context, String token) {
        // The token is stored before the event and the sync, so both already see the user as
        // logged in.
        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, token);
        notifyLoggedIn(context);

        API.syncAndImportFavorites(MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename());
        BadgesHelpers.setTaskCompleted(R.string.badge_login);
    }

    public static void setUserName(String userName) {
        Preferences.setStringSetting(R.string.pref_key_other_login_user_name, userName);
    }

    public static void setUserPictureUrl(String image) {
        Preferences.setStringSetting(R.string.pref_key_other_login_user_picture_url, image);
    }

    public static String getUserPictureUrl() {
        return Preferences.getStringSetting(R.string.pref_key_other_login_user_picture_url);
    }

    /**
     * Notify logged in
     * @param context the context
     */
    public static void notifyLoggedIn(Context context) {
        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.LOGIN_LOGGEDIN");
    }


    /**
     * Notify logged out
     * @param context the context
     */
    public static void notifyLoggedOut(Context context) {
        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.LOGIN_LOGGEDOUT");
    }

    /**
     * Notify log in in progress
     * @param context the context
     */
    public static void notifyLoginInProgress(Context context) {
        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.LOGIN_IN_PROGRESS");
    }


    /**
     * Check if the user is logged
     * @return if the user is logged
     */
    public static boolean isLogged() {
        String token = LoginUtils.getUserToken();

        // A null or empty token counts as logged out, which is the state logout leaves behind.
        return token != null && !token.isEmpty();
    }

    /**
     * Show the error toast
     * @param context the context
     * @param errorCode the error code
     * @param errorMessage the error message
     */
    public static void showErrorToast(Context context, int errorCode, String errorMessage) {
        // Nothing is shown for a null context.
        if (context != null) {
            String errorMsg;
            switch (errorCode) {
                case ERROR_INVALID_PASSWORD:
                    errorMsg = context.getString(R.string.TRANS_LOGIN_ERROR_PASSWORD_LENGTH, PASSWORD_MIN_LENGTH);
                    break;

                case ERROR_UNKNOWN_USER:
                    errorMsg = context.getString(R.string.TRANS_LOGIN_ERROR_UNKNOWN_EMAIL_PASSWORD);
                    break;

                // Prefers the message passed in and falls back to the generic text when it is null
                // or empty.
                default:
                    if (errorMessage != null && !errorMessage.isEmpty())
                        errorMsg = errorMessage;
                    else errorMsg = context.getString(R.string.TRANS_LOGIN_ERROR_UNKNOWN);
                    break;

            }

            Utils.showToast(context, errorMsg);
        }
    }

    /**
     * Set the facebook id
     * @param facebookId the facebook unique id
     */
    public static void setFacebookId(String facebookId) {
        Preferences.setStringSetting(R.string.pref_key_other_login_facebook_id, facebookId);
    }

    /**
     * Set the facebook token
     * @param token the facebook token
     */
    public static void setFacebookToken(String token) {
        Preferences.setStringSetting(R.string.pref_key_other_login_facebook_token, token);
    }

    /**
     * Set the google token
     * @param token the google token
     */
    public static void setGoogleToken(String token) {
        Preferences.setStringSetting(R.string.pref_key_other_login_google_token, token);
    }
}
