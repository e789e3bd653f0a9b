/*
 * A navigation entity listing cities from the database session held by MyApplication. When the
 * next entity is a RadioEntity, only cities that have radios are listed, narrowed to the country
 * filter when one is set; otherwise every city is listed. The header title embeds the filtered
 * country's name, looked up from the same filter. Rows are text only; the list can be filtered but
 * not refreshed.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class CityEntity extends NavigationEntity<City> {

    private static final long serialVersionUID = 5138714529380080637L;

    public CityEntity() {
    }

    public CityEntity(NavigationEntity<? extends NavigationEntityItem> mNextEntity) {
        super(mNextEntity);
    }

    @Override
    public List<City> getEntityItems(Context context, Bundle args) {
        // mFilters is keyed by class; the Country entry holds the selected country id, or null
        // when no country was chosen.
        Long countryId = mFilters.get(Country.class);

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        List<City> result;
        // When the list leads on to radio stations, cities without radios are left out so every
        // choice has stations behind it.
        if (mNextEntity instanceof RadioEntity) {
            if (countryId != null) {
                result = City.getAllWithRadiosForCountry(daoSession, countryId);
            } else {
                result = City.getAllWithRadios(daoSession);
            }
        } else {
            // In this branch the country filter is not applied.
            result = City.getAll(daoSession);
        }

        return result;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }

    @Override
    public String getTitle(Context context) {
        String title;
        if (context == null) {
            title = "";
        } else {

            Country country = null;

            Long countryId = mFilters.get(Country.class);
            // With no country filter, or an id that finds no country, the name argument is an
            // empty string.
            if (countryId != null) {
                country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
            }

            title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_CITIES, (country != null) ? country.getName() : "");

        }

        return title;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
