/*
 * Lists genres for navigation. When a country filter is present, only genres that have radios in
 * that country are listed; otherwise all genres are. The title embeds that country's name, or an
 * empty name when there is no filter or the country is not in the database.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class GenreEntity extends NavigationEntity<Genre> {

    private static final long serialVersionUID = 7097680222622133478L;

    public GenreEntity() {
        super();
    }

    public GenreEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    @Override
    public List<Genre> getEntityItems(Context context, Bundle args) {
        List<Genre> genreList;

        // Fetching genre list
        DaoSession session = MyApplication.getInstance().getDaoSession();
        // Filters are keyed by class, and a missing Country entry means no country restriction.
        Long countryId = mFilters.get(Country.class);

        if (countryId != null) genreList = Genre.getAllWithRadiosForCountry(session, countryId);
        else genreList = Genre.getAll(session);

        return genreList;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }

    @Override
    public String getTitle(Context context) {
        if (context == null) {
            return "";
        }

        String countryName = "";
        Long countryId = mFilters.get(Country.class);
        if (countryId != null) {
            // An id that no longer resolves gives an empty country name instead of failing.
            Country country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
            countryName = country != null ? country.getName() : "";
        }

        // The country name, possibly empty, is inserted into the localized title format.
        return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_GENRE, countryName);
    }

    @Override
    public boolean isFilterable() {
        return true;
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
