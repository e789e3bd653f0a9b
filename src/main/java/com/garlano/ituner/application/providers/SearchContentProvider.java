/*
 * Serves search suggestions by running a local search and turning each radio or podcast result
 * into a row of a MatrixCursor with SearchManager suggestion columns. query gathers the DAO
 * session, default country code, app codename and current locale. It passes them with the first
 * selection argument to API.search and skips results of any other kind. Each row carries intent
 * data such as local_search/radio plus the object id, which lets the receiver tell the kind of
 * item and find it. Writes and type lookups are not supported.
 */
package com.garlano.ituner.application.providers;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SearchContentProvider extends ContentProvider {

    public static final String DATA_PATH_SEARCH  = "local_search";
    public static final String DATA_PATH_TYPE_RADIO  = "radio",
            DATA_PATH_TYPE_PODCAST = "podcast";
    /**
     * Production year and duration are declared here but query never fills them, so MatrixCursor
     * leaves them null in every row.
     */
    private static final String[] CURSOR_COLUMNS = new String[] {
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    @Override
    public boolean onCreate() {
        // No setup is needed, since query fetches all of its dependencies on each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(CURSOR_COLUMNS);

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        String countryCode = Preferences.getDefaultCountryCode();
        String appCodeKey = AppSettingsManager.getInstance().getAppCodename();
        String locale = getContext().getResources().getConfiguration().locale.toString();

        // The search text is always read from selectionArgs[0], so callers must supply at least
        // one selection argument; a null result list yields an empty cursor.
        List<NavigationEntityItem> matches = API.search(daoSession, selectionArgs[0], appCodeKey, countryCode, locale);
        if (matches != null) {
            for (NavigationEntityItem entity : matches) {
                // Only Radio and Podcast entities become rows; anything else is skipped with
                // continue before a row is created.
                String type = null;

                if (entity instanceof Radio) {
                    type = DATA_PATH_TYPE_RADIO;
                } else if (entity instanceof Podcast) {
                    type = DATA_PATH_TYPE_PODCAST;
                } else {
                    continue;
                }

                MatrixCursor.RowBuilder builder = cursor.newRow();
                builder.add(SearchManager.SUGGEST_COLUMN_TEXT_1, entity.getTitle(getContext()));
                builder.add(SearchManager.SUGGEST_COLUMN_TEXT_2, entity.getSubTitle(getContext()));
                builder.add(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, type);
                // For a podcast result this builds the intent data local_search/podcast, while the
                // object id goes in its own intent data id column.
                builder.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA, String.format("%s/%s", DATA_PATH_SEARCH, type));
                builder.add(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, entity.getObjectId());
                builder.add(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, entity.getImageURL(true, 200));
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This provider returns null for the type and for insert, and zero rows affected for
        // delete and update.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
