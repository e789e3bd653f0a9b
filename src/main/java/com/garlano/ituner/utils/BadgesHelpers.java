/*
 * Tracks achievement badges, each identified by its string resource ID, which also serves as the
 * preference key that holds its completed flag. The three lookup methods map a badge ID to its
 * title, description and icon, and throw for any ID they don't list, so a new badge needs an entry
 * in BADGES and in all three. setTaskCompleted records a completion once, then raises an app event
 * and analytics reports. setupInitialBadges awards the badges whose conditions already hold in
 * stored settings and in the database.
 */
package com.garlano.ituner.utils;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class BadgesHelpers {

    /**
     * Completion counts and the all-done check iterate only over this array, so a badge left out
     * of it never counts toward finishing.
     */
    public static final Integer[] BADGES = {
            R.string.badge_alarm,
            R.string.badge_favs,
            R.string.badge_location,
            R.string.badge_login,
            R.string.badge_one_hour,
            R.string.badge_podcast,
            R.string.badge_search,
            R.string.badge_share,
            R.string.badge_song,
    };

    /**
     * Returns the title string resource for a badge, e.g. badge_alarm gives TRANS_BADGE_ALARM; any
     * ID not listed throws a RuntimeException.
     */
    public static int getBadgeTitleRes(@StringRes int badgeName) {
        if (badgeName == R.string.badge_alarm) {
            return R.string.TRANS_BADGE_ALARM;
        } else if (badgeName == R.string.badge_favs) {
            return R.string.TRANS_BADGE_FAVS;
        } else if (badgeName == R.string.badge_location) {
            return R.string.TRANS_BADGE_LOCATION;
        } else if (badgeName == R.string.badge_login) {
            return R.string.TRANS_BADGE_LOGIN;
        } else if (badgeName == R.string.badge_one_hour) {
            return R.string.TRANS_BADGE_ONE_HOUR;
        } else if (badgeName == R.string.badge_podcast) {
            return R.string.TRANS_BADGE_PODCAST;
        } else if (badgeName == R.string.badge_search) {
            return R.string.TRANS_BADGE_SEARCH;
        } else if (badgeName == R.string.badge_share) {
            return R.string.TRANS_BADGE_SHARE;
        } else if (badgeName == R.string.badge_song) {
            return R.string.TRANS_BADGE_SONG;
        } else {
            throw new RuntimeException("Unknown badge!");
        }
    }

    public static int getBadgeDescRes(@StringRes int badgeName) {
        if (badgeName == R.string.badge_alarm) {
            return R.string.TRANS_BADGE_ALARM_DESC;
        } else if (badgeName == R.string.badge_favs) {
            return R.string.TRANS_BADGE_FAVS_DESC;
        } else if (badgeName == R.string.badge_location) {
            return R.string.TRANS_BADGE_LOCATION_DESC;
        } else if (badgeName == R.string.badge_login) {
            return R.string.TRANS_BADGE_LOGIN_DESC;
        } else if (badgeName == R.string.badge_one_hour) {
            return R.string.TRANS_BADGE_ONE_HOUR_DESC;
        } else if (badgeName == R.string.badge_podcast) {
            return R.string.TRANS_BADGE_PODCAST_DESC;
        } else if (badgeName == R.string.badge_search) {
            return R.string.TRANS_BADGE_SEARCH_DESC;
        } else if (badgeName == R.string.badge_share) {
            return R.string.TRANS_BADGE_SHARE_DESC;
        } else if (badgeName == R.string.badge_song) {
            return R.string.TRANS_BADGE_SONG_DESC;
        } else {
            throw new RuntimeException("Unknown badge!");
        }
    }

    /**
     * Follows the same branches as the title and description lookups; badge_song maps to the tops
     * icon.
     */
    public static int getBadgeIconRes(@StringRes int badgeName) {
        if (badgeName == R.string.badge_alarm) {
            return R.drawable.mytuner_vec_badge_alarm;
        } else if (badgeName == R.string.badge_favs) {
            return R.drawable.mytuner_vec_badge_favorites;
        } else if (badgeName == R.string.badge_location) {
            return R.drawable.mytuner_vec_badge_location;
        } else if (badgeName == R.string.badge_login) {
            return R.drawable.mytuner_vec_badge_login;
        } else if (badgeName == R.string.badge_one_hour) {
            return R.drawable.mytuner_vec_badge_one_hour;
        } else if (badgeName == R.string.badge_podcast) {
            return R.drawable.mytuner_vec_badge_podcasts;
        } else if (badgeName == R.string.badge_search) {
            return R.drawable.mytuner_vec_badge_search;
        } else if (badgeName == R.string.badge_share) {
            return R.drawable.mytuner_vec_badge_share;
        } else if (badgeName == R.string.badge_song) {
            return R.drawable.mytuner_vec_badge_tops;
        } else {
            throw new RuntimeException("Unknown badge!");
        }
    }

    /**
     * An unset preference reads as false, so a badge stays incomplete until setTaskCompleted
     * stores true.
     */
    public static boolean isTaskCompleted(@StringRes int badgeName) {
        return Preferences.getBooleanSetting(badgeName, false);
    }

    public static void setTaskCompleted(@StringRes int badgeName) {
        // The guard means a badge that is already completed sends no second event or report, so
        // repeated calls do nothing further.
        if (!Preferences.getBooleanSetting(badgeName, false)) {
            Preferences.setBooleanSetting(badgeName, true);

            Bundle bundle = new Bundle();
            bundle.putInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE", badgeName);
            // Broadcasts a BADGE_TASK_COMPLETED event whose bundle carries the badge ID.
            EventsHelper.sendEvent(MyApplication.getInstance().getApplicationContext(), "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED", bundle);

            // The preference is written before this check, so allTasksFinished already counts this
            // badge and COMPLETED_ALL_TASKS is reported when this call completes the last of the
            // nine.
            AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "COMPLETED_TASK", MyApplication.getInstance().getString(badgeName), 0L);
            if (allTasksFinished())
                AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "COMPLETED_ALL_TASKS", "", 0L);
        }
    }

    /**
     * Counts completed badges among BADGES, giving a value from 0 to BADGES.length (9).
     */
    public static int getCompleteTasksCount() {
        int count = 0;
        for (int badge : BADGES) {
            if (isTaskCompleted(badge)) {
                count++;
            }
        }
        return count;
    }

    public static boolean allTasksFinished() {
        return getCompleteTasksCount() == BADGES.length;
    }

    /**
     * Because setTaskCompleted is guarded, running this again does not resend events for badges
     * already awarded.
     */
    public static void setupInitialBadges(DaoSession session) {
        if (LoginUtils.isLogged()) {
            setTaskCompleted(R.string.badge_login);
        }

        if (Preferences.getBooleanSetting(R.string.pref_key_alarm, false)) {
            setTaskCompleted(R.string.badge_alarm);
        }

        // The stored played time must exceed 3600, so a value of exactly 3600 does not earn the
        // one-hour badge.
        if (Preferences.getLongSetting(R.string.pref_key_other_played_time, 0) > 3600) {
            setTaskCompleted(R.string.badge_one_hour);
        }

        // Any favourite stored in the session's database earns the favourites badge.
        if (UserSelectedEntity.getFavoriteCount(session) > 0) {
            setTaskCompleted(R.string.badge_favs);
        }
    }

}
