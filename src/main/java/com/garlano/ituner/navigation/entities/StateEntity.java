/*
 * Lists states for the navigation flow, choosing the query by what comes next. When the next
 * entity is a RadioEntity only states that have radios are listed, narrowed to the filtered
 * country when one is set; otherwise every state is returned. The title names the filtered country
 * when it can be found.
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
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;

public class StateEntity extends NavigationEntity<State> {

    private static final long serialVersionUID = 5138714529380080637L;

    public StateEntity() {
    }

    public StateEntity(NavigationEntity<? extends NavigationEntityItem> previousNavigationEntity) {
        super(previousNavigationEntity);
    }

    @Override
    public List<State> getEntityItems(Context ctx, Bundle arguments) {
        Long countryOID = mFilters.get(Country.class);
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // Nested choice: next is RadioEntity and a country filter is set gives that country's
        // states with radios; RadioEntity without a filter gives all states with radios; any other
        // next entity gives all states.
        return mNextEntity instanceof RadioEntity ? countryOID != null ? State.getAllWithRadiosForCountry(daoSession, countryOID) : State.getAllWithRadios(daoSession) : State.getAll(daoSession);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }

    @Override
    public String getTitle(Context context) {
        // An empty title for a null context; a missing country filter formats the title with an
        // empty name.
        if (context == null)return "";
        Long countryOID = mFilters.get(Country.class);
        Country country = null;
        if (countryOID != null) {
            country = Country.getById(MyApplication.getInstance().getDaoSession(), countryOID);
        }
        return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_STATE, country != null ? country.getName() : "");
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
