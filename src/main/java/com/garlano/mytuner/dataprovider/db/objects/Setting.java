/*
 * Stores app settings as string key/value rows in the greenDAO settings table and reads them back.
 * A Setting instance only wraps one row, while the static helpers do the real work: a lookup by
 * key that falls back to a caller default when no row matches, a long parser that reuses that
 * lookup with the same fallback, and a writer that goes through insertOrReplace. The string
 * constants are the keys the rows are stored under.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettings;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettingsDao;

public class Setting {

    /**
     * Keys are matched exactly as stored, so renaming a constant makes rows saved under the old
     * key unreachable through these helpers.
     */
    public static final String SETTING_DATABASE_VERSION = "setting_key.database_version";

    public static final String SETTING_CURRENT_LOCALE = "setting_key.current_locale";
    public static final String SETTING_SERVER_TIMESTAMP = "setting_key.server_timestamp";
    public static final String SETTING_SERVER_TIMESTAMP_SYNC = "setting_key.server_timestamp.sync";
    public static final String SETTING_NETWORK_REQUESTS_LAST_REQUESTED = "setting_key.network_requests.last_requested";
    public static final String SETTING_NETWORK_REQUESTS_LAST_RECEIVED = "setting_key.network_requests.last_received";
    public static final String SETTING_NETWORK_REQUESTS_UPDATE_INTERVAL = "setting_key.network_requests.updated_data.time_interval";
    public static final String SETTING_NETWORK_REQUESTS_EVENTS_INTERVAL = "setting_key.network_requests.dispatch_events.time_interval";


    private final GDAOSettings mDbSettings;

    private Setting(GDAOSettings dbSettings) {
        this.mDbSettings = dbSettings;
    }

    public String getKey() {
        return mDbSettings.getKey();
    }

    public void setKey(String key) {
        mDbSettings.setKey(key);
    }

    public String getValue() {
        return mDbSettings.getValue();
    }

    public void setValue(String value) {
        mDbSettings.setValue(value);
    }

    /**
     * Null session or key throws before any query runs. unique() expects at most one row per key
     * and yields null when none matches, which selects defaultValue. A matching row whose value is
     * null returns null, not the default.
     */
    public static String getStringSetting(DaoSession session, String key, String defaultValue) {
        if (session == null) {
            throw new NullPointerException("The session should not be null!");
        }

        if (key == null) {
            throw new NullPointerException("The key string should not be null!");
        }

        GDAOSettings settings = session.getGDAOSettingsDao().queryBuilder()
                .where(GDAOSettingsDao.Properties.Key.eq(key))
                .build()
                .unique();

        if (settings != null) {
            return settings.getValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Passing null as the default means an absent key comes back as null.
     */
    public static String getStringSetting(DaoSession session, String key) {
        return getStringSetting(session, key, null);
    }

    /**
     * A stored "300" gives 300L, while a stored "abc" or a missing key gives defaultValue. A null
     * session or key still throws, because the lookup runs first.
     */
    public static Long getLongSetting(DaoSession session, String key, Long defaultValue) {
        String longString = getStringSetting(session, key);
        Long returnValue = defaultValue;

        if (longString != null) {
            try {
                returnValue = Long.parseLong(longString);
            } catch (NumberFormatException e) {
                // keep the default value
            }
        }

        return returnValue;
    }

    /**
     * No null checks are made here. A fresh entity carrying only key and value is handed to
     * insertOrReplace.
     */
    public static void setSetting(DaoSession session, String key, String value) {
        GDAOSettings settings = new GDAOSettings();
        settings.setKey(key);
        settings.setValue(value);

        session.getGDAOSettingsDao().insertOrReplace(settings);
    }
}
