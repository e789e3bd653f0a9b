/*
 * Holds a search query and turns it into a de-duplicated result list: the remote search API runs
 * first, and a local radio search in the user's default country runs only when the API yields
 * nothing. setSearchString records whether the user is typing or deleting, and close reports the
 * search to analytics and marks the search badge task completed.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SearchEntity extends NavigationEntity<NavigationEntityItem> {

    private static final long serialVersionUID = 2102852115250329063L;

    /**
     * Case-sensitive alternation applied anywhere in the text, even inside words: "radio nova FM"
     * becomes " nova " after stripping and whitespace collapsing.
     */
    private static final String STOPWORDS_REGEX = "radio|FM|AM|unknown|DAB|kbps|MHz|rádio|无线电|radyo|Радио|Радіо|ラジオ|라디오|rádió|रेडियो|Útvarp|Rozhlas|راديو|电台|電台";
    private String mSearchString = "";
    /**
     * True while the query grows or stays the same length, false after it shrinks.
     */
    private boolean mTyping = true;

    public SearchEntity() {
        mSearchString = "";
        mTyping = true;
    }

    public SearchEntity(NavigationEntity<? extends NavigationEntityItem> previousNavigationEntity) {
        super(previousNavigationEntity);
        mSearchString = "";
        mTyping = true;
    }

    /**
     * mTyping keeps its field default of true here.
     */
    public SearchEntity(NavigationEntity<? extends NavigationEntityItem> previousNavigationEntity, String searchString) {
        super(previousNavigationEntity);
        mSearchString = searchString;
    }

    public SearchEntity(String searchString) {
        super();
        mSearchString = searchString;
    }

    public void setSearchString(String searchString) {
        // The raw input length is compared with the stored, already trimmed string: stored "rock"
        // then input "roc" sets mTyping false, while "rock " counts as typing; searchString must
        // not be null.
        if (searchString.length() < mSearchString.length()) {
            if (mTyping) {
                mTyping = false;
            }
        } else {
            mTyping = true;
        }
        mSearchString = searchString.trim();
    }

    public void close() {
        AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
        BadgesHelpers.setTaskCompleted(R.string.badge_search);
        // Queries of two characters or fewer, such as "fm", are not reported as events.
        if (mSearchString != null && mSearchString.length() > 2) {
            AnalyticsManager.getInstance().reportEvent("SEARCHED", "GENERAL", mSearchString, 0L);
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public List<NavigationEntityItem> getEntityItems(Context ctx, Bundle arguments) {
        // A LinkedHashSet keeps the result order while dropping items that are equal to ones
        // already added.
        LinkedHashSet<NavigationEntityItem> set = new LinkedHashSet<>();
        if (ctx != null && mSearchString != null && !mSearchString.isEmpty()) {
            // Only the query sees the stopword-stripped text; the field keeps what the user typed.
            String query = this.mSearchString.replaceAll(STOPWORDS_REGEX, "").replaceAll("\\s+", " ");
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            String countryCode = Preferences.getDefaultCountryCode();
            String appCodename = AppSettingsManager.getInstance().getAppCodename();
            String language = ctx.getResources().getConfiguration().locale.toString();

            List<NavigationEntityItem> results = API.search(daoSession, query, appCodename, countryCode, language);
            if (results != null) {
                set.addAll(results);
            }
            // The local fallback runs only when the API returned null or an empty list.
            if (set.isEmpty()) {
                // If no results, check in local DB...
                List<Radio> localResults = null;

                Country country = Preferences.getDefaultCountry();
                // Without a default country no local search happens and the result stays empty.
                if (country != null) {
                    localResults = Radio.searchForString(daoSession, query, country.getId());
                }
                if (localResults != null) {
                    set.addAll(localResults);
                }
            }
        }

        // A null context or an empty query yields an empty list.
        return new ArrayList<NavigationEntityItem>(set);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.TRANS_DRAWER_ROW_SEARCH);
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

}
