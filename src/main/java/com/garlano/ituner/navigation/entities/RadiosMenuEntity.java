/*
 * Builds the stations menu, rebuilding its rows on every getEntityItems call from the current
 * country filter, the device location and three boolean options before the base class returns
 * them. Each row pairs a key, a translated label and an icon name with the entity opened when
 * tapped; list rows such as genre, city or state are chained through setNextEntity to a
 * RadioEntity that shows the stations. The search-by-country row leads to a country list whose
 * next entity is another RadiosMenuEntity built with the country option off, so that nested menu
 * offers neither country search nor near-me. Country, city and state lookups all go through the
 * application's DaoSession.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;

public class RadiosMenuEntity extends MenuEntity {

    private static final long serialVersionUID = 7893808670948872764L;

    /**
     * Gates both the search-by-country and near-me rows; all three options start true, so the
     * constructors without flags show every row the data allows.
     */
    private boolean mSearchByCountry = true;
    private boolean mShowTopStations = true;
    private boolean mShowStateTopStations = true;

    public RadiosMenuEntity() {
        mSearchByCountry = true;
    }

    public RadiosMenuEntity(NavigationEntity<? extends NavigationEntityItem> previousNavigationEntity) {
        super(previousNavigationEntity);
        mSearchByCountry = true;
        mShowStateTopStations = true;
    }

    public RadiosMenuEntity(NavigationEntity<? extends NavigationEntityItem> previousNavigationEntity, boolean searchByCoutryOption, boolean showTopStations, boolean showByStateTopStations) {
        super(previousNavigationEntity);
        mSearchByCountry = searchByCoutryOption;
        mShowTopStations = showTopStations;
        mShowStateTopStations = showByStateTopStations;
    }

    public RadiosMenuEntity(boolean searchByCoutryOption, boolean showTopStations, boolean showByStateTopStations) {
        mSearchByCountry = searchByCoutryOption;
        mShowTopStations = showTopStations;
        mShowStateTopStations = showByStateTopStations;
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Context ctx, Bundle arguments) {
        setupMenuItems(ctx);
        return super.getEntityItems(ctx, arguments);
    }

    /**
     * Rows are added in a fixed order (top, state top, genre, country, city, state, near-me), and
     * the order of additions is the order shown.
     */
    private void setupMenuItems(Context ctx) {
        // Cleared first so repeated calls rebuild instead of appending duplicate rows.
        mMenuItems.clear();

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // With no country filter, the genre, city, state and state-top rows are all skipped,
        // leaving at most the top, country-search and near-me rows.
        Long countryOID = mFilters.get(Country.class);
        Country country = null;
        if (countryOID != null) {
            country = Country.getById(daoSession, countryOID);
        }

        if (mShowTopStations) {
            RadioEntity menuRadioStationsTop = new RadioEntity();
            mMenuItems.add(new MenuEntityItem("MOST_POPULAR", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_TOP), "mytuner_vec_tv_icon_tops_complete", this, menuRadioStationsTop));
        }

        Double latitude = MytunerLocationManager.getLatitude();
        Double longitude = MytunerLocationManager.getLongitude();

        // We can only show state top stations if we know the user's location
        if (mShowStateTopStations && country != null && country.getUseStates()&&
                latitude != null && longitude != null) {
            // The user's state is inferred from the city closest to the current coordinates.
            City city = City.getClosest(daoSession, latitude, longitude);

            State state = null;
            if (city != null) {
                state = State.get(daoSession, city.getState());
            }

            // The state row appears only when that state belongs to the filtered country, so a
            // location just across a border adds nothing; countryOID is non-null here because
            // country was found from it.
            if (state != null && state.getCountry() == countryOID.longValue()) {
                RadioEntity menuRadioStationsTopByState = new RadioEntity();
                // The top-stations list under this row is narrowed to the located state.
                menuRadioStationsTopByState.setFilters(null, state);
                mMenuItems.add(new MenuEntityItem("MOST_POPULAR_STATE", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_TOP)+ " - "+state.getName(), "mytuner_vec_tv_icon_tops_complete", this, menuRadioStationsTopByState));
            }
        }

        // The short-circuit skips the database query when there is no country filter.
        boolean hasGenresWithRadios = countryOID != null && Country.hasGenresWithRadios(daoSession, countryOID);
        if (hasGenresWithRadios) {
            GenreEntity menuRadioStationsGenre = new GenreEntity();
            RadioEntity menuRadioStationFromGenre = new RadioEntity();
            menuRadioStationsGenre.setNextEntity(menuRadioStationFromGenre);
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_GENRE", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_GENRE), "mytuner_vec_tv_icon_genre_complete", this, menuRadioStationsGenre));
        }

        if (mSearchByCountry) {
            CountryEntity menuRadioStationCountry = new CountryEntity();
            // The nested menu gets country search off and both top rows on, so after a country is
            // picked it shows that country's rows without offering country selection again.
            RadiosMenuEntity menuRadioStationForCountry = new RadiosMenuEntity(false, true, true);
            menuRadioStationCountry.setNextEntity(menuRadioStationForCountry);
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_COUNTRY", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY), "mytuner_vec_tv_icon_country_complete", this, menuRadioStationCountry));
        }

        boolean hasCitiesWithRadios = countryOID != null && Country.hasCitiesWithRadios(daoSession, countryOID);
        if (hasCitiesWithRadios) {
            CityEntity menuRadioStationCity = new CityEntity();
            RadioEntity menuRadioStationForCity = new RadioEntity();
            menuRadioStationCity.setNextEntity(menuRadioStationForCity);
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_CITY", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_CITY), "mytuner_vec_tv_icon_city_complete", this, menuRadioStationCity));
        }

        // Unlike the state-top row, the browse-by-state row needs no location, only a country that
        // uses states.
        boolean hasStates = country != null && country.getUseStates();
        if (hasStates) {
            StateEntity menuRadioStationState = new StateEntity();
            RadioEntity menuRadioStationForState = new RadioEntity();
            menuRadioStationState.setNextEntity(menuRadioStationForState);
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_STATE", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_STATE), "mytuner_vec_tv_icon_state_complete", this, menuRadioStationState));
        }

        // Near-me shares the country-search option, so the nested per-country menu omits it too.
        if (mSearchByCountry) {
            RadioEntity menuRadioStationsNearMe = new RadioEntity(true);
            mMenuItems.add(new MenuEntityItem("SEARCH_NEAR_ME", ctx.getString(R.string.TRANS_MENU_ROW_STATIONS_NEAR_ME), "mytuner_vec_tv_icon_near_me_complete", this, menuRadioStationsNearMe));
        }

    }

    /**
     * Returns an empty string for a null context; without a country filter, or if the country is
     * not found, the title is formatted with an empty name.
     */
    public String getTitle(Context context) {
        if (context == null) {
            return "";
        }
        Long countryOID = mFilters.get(Country.class);
        Country country = null;
        if (countryOID != null) {
            country = Country.getById(MyApplication.getInstance().getDaoSession(), countryOID);
        }
        return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS, country != null ? country.getName() : "");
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

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }
}
