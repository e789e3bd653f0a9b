/*
 * Shows one-off engagement snackbars and reports to analytics how users react to them.
 * showMessageForPlay offers to favorite a played item at most once ever, guarded by a stored
 * boolean flag. showMessageForSession picks a message from the session count and stores the last
 * handled count, so each count is acted on at most once. Every shown message reports a SHOW event,
 * and its callbacks report PERFORMED ACTION when the action is tapped and DISMISS on dismissal,
 * under the same label. The session-3 case reuses showMessageForPlay, and onMessageResult forwards
 * activity results to the invite helper used by the session-8 message.
 */
package com.garlano.ituner.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.SettingsDialogActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.util.List;

@SuppressWarnings({"UnusedParameters", "ConstantConditions"})
public class EngagementMessages {
    private static void showMessageForPlay() {

    }

    /**
     * Show a favorites message after the user plays a Playable
     * @param activity the context
     * @param rootView the view to show the message
     * @param playable the played playable
     * @param backgroundColor the background color to use
     * @param textColor the text color
     * @param actionColor the action button color
     */
    public static void showMessageForPlay(final Activity activity, View rootView, final Playable playable, int backgroundColor, int textColor, int actionColor) {
        //Offer to favorite the playable, only once
        if (!PreferencesHelpers.getBooleanSetting(activity, R.string.pref_key_other_message_favorites_already_shown, false)) {
            // The flag is set before the snackbar is built, so the offer is never repeated even if
            // the user ignores it. Any later call, including the session-3 path, then returns
            // without showing anything or reporting SHOW.
            PreferencesHelpers.setBooleanSetting(activity, R.string.pref_key_other_message_favorites_already_shown, true);

            // The prompt text embeds the playable's title from getTitle(activity). activity and
            // playable are final so the anonymous callback can still use them when the user taps
            // the action.
            Utils.showDismissableSnackbar(rootView,
                    activity.getString(R.string.TRANS_ENGAGE_MESSAGE_FAVORITE, playable.getTitle(activity)),
                    activity.getString(R.string.TRANS_ENGAGE_MESSAGE_FAVORITE_ACTION),
                    backgroundColor, textColor, actionColor, new Utils.SnackbarCallback() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Tapping the action creates the favorite in the app's DAO session
                            // under the current app codename and syncs it, then reports the action
                            // event.
                            UserSelectedEntity.createFavoriteAndSync(activity, MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), playable);
                            AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "ADD FAVORITE", 0);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "ADD FAVORITE", 0);
                        }
                    });
            // SHOW is reported as soon as the snackbar is requested, independent of whether the
            // user later acts on it or dismisses it.
            AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "SHOW", "ADD FAVORITE", 0);
        }
    }

    /**
     * Show a message about next actions to the user
     * @param activity the context
     * @param rootView the view to show the message
     * @param sessionCount the application session count
     * @param backgroundColor the background color to use
     * @param textColor the text color
     * @param actionColor the action button color
     */
    public static void showMessageForSession(final Activity activity, View rootView, final int sessionCount, int backgroundColor, int textColor, int actionColor) {
        // Runs only when the stored last-handled count is strictly below sessionCount, so a
        // repeated or lower count does nothing. For example, a stored 2 with sessionCount 3
        // proceeds, but a second call with 3 finds 3 < 3 false and returns.
        if (PreferencesHelpers.getIntSetting(activity, R.string.pref_key_other_message_last_session, 0) < sessionCount) {
            // The new count is stored before the switch. Counts with no case (such as 4 or 9), and
            // cases whose condition fails, still use up that session, and since each case matches
            // one exact count, a skipped message is not offered again.
            PreferencesHelpers.setIntSetting(activity, R.string.pref_key_other_message_last_session, sessionCount);
            // Holds the analytics label of the message shown directly here. It stays null when
            // nothing is shown, so no SHOW event is sent at the end.
            String stringId = null;

            switch (sessionCount) {
                case 3:
                    //Suggest favoriting the last played station
                    DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                    // The last played radio id is read with -1 as the absent value. With -1, or
                    // with an id that Radio.get does not resolve, nothing is shown this session.
                    long previousRadioId = Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1);
                    Radio radio = null;
                    if (previousRadioId != -1)
                        radio = Radio.get(daoSession, previousRadioId);
                    if (radio != null) {
                        // Delegates to the favorite offer, which has its own once-only flag and
                        // its own SHOW report. stringId is left null here so SHOW is not reported
                        // twice.
                        showMessageForPlay(activity, rootView, radio, backgroundColor, textColor, actionColor);
                    }
                    break;

                case 5:
                    //Show related stations
                    DaoSession daoSessionRelated = MyApplication.getInstance().getDaoSession();
                    long radioId = Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1);
                    // Looks up related radios for the last played id and the default country.
                    // stringId is set only when the list is non-empty, so a null or empty result
                    // shows nothing.
                    List<Radio> radios = Radio.getRelated(daoSessionRelated, radioId, Preferences.getDefaultCountry().getId(), 10);
                    if (radios != null && !radios.isEmpty()) {
                        stringId = "SUGGEST RELATED STATIONS";

                        // Unlike the other messages, the radios go to
                        // SnackbarUtils.showListSnackbar and no action color is passed. The
                        // callbacks here only report analytics.
                        SnackbarUtils.showListSnackbar(activity, rootView, activity.getString(R.string.TRANS_ENGAGE_MESSAGE_RELATED), backgroundColor, textColor, radios, new Utils.SnackbarCallback() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "SUGGEST RELATED STATIONS", 0);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar) {
                                AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "SUGGEST RELATED STATIONS", 0);
                            }
                        });
                    }
                    break;

                case 6:
                    //Set up an alarm
                    stringId = "SETUP ALARM";
                    // The alarm message has no precondition, so its label is set unconditionally
                    // before the snackbar is built.
                    Utils.showDismissableSnackbar(rootView,
                            activity.getString(R.string.TRANS_ENGAGE_MESSAGE_ALARM),
                            activity.getString(R.string.TRANS_ENGAGE_MESSAGE_ALARM_ACTION),
                            backgroundColor, textColor, actionColor, new Utils.SnackbarCallback() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    Intent intent = new Intent(activity, SettingsDialogActivity.class);
                                    // The extra names a preference XML resource, so
                                    // SettingsDialogActivity is handed the alarm-only preference
                                    // screen.
                                    intent.putExtra("SettingsActivity.EXTRA_PREFERENCES_RES", R.xml.preferences_alarm_only);
                                    activity.startActivity(intent);
                                    AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "SETUP ALARM", 0);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar) {
                                    AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "SETUP ALARM", 0);
                                }
                            });
                    break;

                case 7:
                    //Suggest installing myTuner from country radio apps
                    AppSettingsManager settingsManager = AppSettingsManager.getInstance();
                    // Shown only in country radio apps. Elsewhere the session count is still
                    // consumed and stringId stays null.
                    if (settingsManager.isCountryRadioApp()) {
                        stringId = "INSTALL MYTUNER";
                        Utils.showDismissableSnackbar(rootView,
                                activity.getString(R.string.TRANS_ENGAGE_MESSAGE_MYTUNER),
                                activity.getString(R.string.TRANS_ENGAGE_MESSAGE_MYTUNER_ACTION),
                                backgroundColor, textColor, actionColor, new Utils.SnackbarCallback() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                // Opens the store page with a plain ACTION_VIEW intent, leaving it
                                // to the system to pick the app that handles the link.
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garlano.itunerfree"));
                                activity.startActivity(goToMarket);
                                AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "INSTALL MYTUNER", 0);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar) {
                                AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "INSTALL MYTUNER", 0);
                            }
                        });
                    }
                    break;

                case 8:
                    //Invite friends
                    stringId = "APP INVITE";
                    Utils.showDismissableSnackbar(rootView,
                            activity.getString(R.string.TRANS_ENGAGE_MESSAGE_INVITE),
                            activity.getString(R.string.TRANS_ENGAGE_MESSAGE_INVITE_ACTION),
                            backgroundColor, textColor, actionColor, new Utils.SnackbarCallback() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Starts the invite flow from the activity. Its result is handled by
                            // AppInviteUtils.onInviteResult, which is reached through
                            // onMessageResult.
                            AppInviteUtils.startInviteFlow(activity);
                            AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "APP INVITE", 0);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "APP INVITE", 0);
                        }
                    });
                    break;

                case 10:
                    //Buy free app
                    if (AppSettingsManager.getInstance().isFree()) {
                        // Shown only in the free app. In other builds, session 10 passes without a
                        // message.
                        stringId = "BUY INAPP";
                        Utils.showDismissableSnackbar(rootView,
                                activity.getString(R.string.TRANS_ENGAGE_MESSAGE_INAPP),
                                activity.getString(R.string.TRANS_ENGAGE_MESSAGE_INAPP_ACTION),
                                backgroundColor, textColor, actionColor, new Utils.SnackbarCallback() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // The purchase is started with the configured pro URL and
                                        // a tag naming this sale. Checkout steps 1 and 2 are then
                                        // reported in order, before the action event.
                                        final String protest = AppSettingsManager.getInstance().getProUrl();
                                        Utils.buyPro(activity, protest, "pro_upgrade_sale");
                                        AnalyticsManager.getInstance().reportEcommerceCheckoutStep(1);
                                        AnalyticsManager.getInstance().reportEcommerceCheckoutStep(2);
                                        AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "PERFORMED ACTION", "BUY INAPP", 0);
                                    }

                                    @Override
                                    public void onDismissed(Snackbar snackbar) {
                                        AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "DISMISS", "BUY INAPP", 0);
                                    }
                                });
                    }
                    break;
            }

            // One SHOW event per message shown directly by this method, labelled with the same
            // string its callbacks use.
            if (stringId != null)
                AnalyticsManager.getInstance().reportEvent("ENGAGEMENT_MESSAGE", "SHOW", stringId, 0);
        }
    }

    /**
     * Check for return actions
     * @param requestCode the action request code
     * @param resultCode the action result code
     * @param data the action data
     */
    public static void onMessageResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is handed to AppInviteUtils.onInviteResult without checking requestCode,
        // leaving it to that method to pick out its own.
        AppInviteUtils.onInviteResult(requestCode, resultCode, data);
    }
}
