/*
 * Lists podcasts for one country. The Country id in the filter map is resolved through the DAO
 * session, and that country's code is passed to API.getPodcasts. The title is a localized string
 * filled with the country's name, and the list can be refreshed but not filtered.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.util.List;

public class PodcastEntity extends NavigationEntity<Podcast> {

    private static final long serialVersionUID = -4103594373557002405L;

    @Override
    public List<Podcast> getEntityItems(Context context, Bundle bundle) {
        Country country;
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        Long countryId = this.mFilters.get(Country.class);
        if (countryId != null) {
            country = Country.getById(daoSession, countryId);
        }else {
            country = null;
        }

        // Returns null, not an empty list, when there is no Country filter or the id matches no
        // stored country, so callers must handle a null result.
        if (country != null) {
            return API.getPodcasts(country.getCode());
        }else {
            return null;
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(Context context) {
        String title = "";
        if (context != null) {

            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            Country country;
            Long countryId = mFilters.get(Country.class);
            if (countryId != null) {
                country = Country.getById(daoSession, countryId);
            } else {
                country = null;
            }

            // With no country, the format argument is an empty string, so the title still comes
            // from the podcasts string instead of staying "".
            title = context.getString(R.string.TRANS_HEADER_TITLE_PODCASTS, (country != null ? country.getName() : ""));
        }
        return title;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }
}
