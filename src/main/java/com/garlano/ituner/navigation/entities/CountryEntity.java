/*
 * A navigation entity listing every country in the database with icon-and-text rows. When asked
 * to, it also puts the user's default country from Preferences at the head of the list. That entry
 * is inserted in addition to the full list, not moved out of it. Whether the list can be filtered
 * is fixed at construction, and it is never refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class CountryEntity extends NavigationEntity<Country> {

    private static final long serialVersionUID = 7992335695917580353L;

    /**
     * Both flags are fixed in the constructors; mIsFilterable is what isFilterable returns and
     * mDefaultOnTop decides the prepend in getEntityItems.
     */
    private final boolean mIsFilterable;
    private final boolean mDefaultOnTop;

    /**
     * No next entity, filterable, and no default country at the top.
     */
    public CountryEntity() {
        super(null);
        this.mIsFilterable = true;
        this.mDefaultOnTop = false;
    }

    /**
     * No next entity, with both flags given by the caller.
     */
    public CountryEntity(boolean isFilterable, boolean defaultOnTop) {
        super(null);
        this.mIsFilterable = isFilterable;
        this.mDefaultOnTop = defaultOnTop;
    }

    public CountryEntity(NavigationEntity<? extends NavigationEntityItem> mNextEntity) {
        super(mNextEntity);
        this.mIsFilterable = true;
        this.mDefaultOnTop = false;
    }

    public CountryEntity(NavigationEntity<? extends NavigationEntityItem> mNextEntity, boolean isFilterable, boolean defaultOnTop) {
        super(mNextEntity);
        this.mIsFilterable = isFilterable;
        this.mDefaultOnTop = defaultOnTop;
    }

    @Override
    public List<Country> getEntityItems(Context context, Bundle args) {
        List<Country> result = Country.getAll(MyApplication.getInstance().getDaoSession());

        Country defaultCountry = Preferences.getDefaultCountry();
        // The default country is only prepended when the query returned a list and a default is
        // set; add(0, …) needs the list from getAll to be mutable.
        if (result != null && mDefaultOnTop && defaultCountry != null) {
            result.add(0, defaultCountry);
        }

        return result;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(Context context) {
        return (context != null) ? context.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY) : "";
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public boolean isFilterable() {
        return mIsFilterable;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
