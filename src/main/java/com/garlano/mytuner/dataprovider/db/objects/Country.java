/*
 * Wraps greenDAO country rows as navigation items and provides static lookups that return these
 * wrappers: by id, by code, the country of the nearest city, and all listed countries. Its enabled
 * flag maps to the row's show_in_list column, which getAll filters on, while the interface's
 * isEnabled always reports false. The has... checks reuse the City and Genre count queries and
 * only test whether they are above zero.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountryDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Country implements NavigationEntityItem {

    private final GDAOCountry mDbCountry;

    /**
     * Package-private so that City.getCountryObject can wrap a country row.
     */
    Country(GDAOCountry dbCountry) {
        mDbCountry = dbCountry;
    }

    public long getId() {
        return mDbCountry.getId();
    }

    public void setId(long id) {
        mDbCountry.setId(id);
    }

    public String getName() {
        return mDbCountry.getName();
    }

    public void setName(String name) {
        mDbCountry.setName(name);
    }

    public String getCode() {
        return mDbCountry.getCode();
    }

    public void setCode(String code) {
        mDbCountry.setCode(code);
    }

    public boolean getEnabled() {
        // "Enabled" here is the show_in_list column, the same one getAll filters on.
        return mDbCountry.getShow_in_list();
    }

    public void setEnabled(boolean enabled) {
        mDbCountry.setShow_in_list(enabled);
    }

    public boolean getUseStates() {
        // City.getTitle reads this flag to decide whether to append the state name.
        return mDbCountry.getUse_states();
    }

    public void setUseStates(boolean useStates) {
        mDbCountry.setUse_states(useStates);
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean forTV) {
        // The code is inserted unchanged; for example, code "fr" gives "drawable/country_fr".
        return String.format("drawable/country_%s", getCode());
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        return getImageURL(forTV);
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean enabled) {}

    @Override
    public long getRank() {
        return 0;
    }

    /**
     * Same rules as in City: a null list gives null, and null rows are skipped.
     */
    private static List<Country> convertList(List<GDAOCountry> dbCountries) {
        List<Country> countries = null;
        if (dbCountries != null) {
            countries = new ArrayList<>();
            for (GDAOCountry dbCountry: dbCountries) {
                if (dbCountry != null) {
                    countries.add(new Country(dbCountry));
                }
            }
        }
        return countries;
    }

    public static Country getById(DaoSession daoSession, long id) {
        GDAOCountry dbCountry = daoSession.getGDAOCountryDao().loadByRowId(id);
        return dbCountry != null ? new Country(dbCountry) : null;
    }

    public static Country getByCountryCode(DaoSession daoSession, String countryCode) {
        QueryBuilder<GDAOCountry> qb = daoSession.getGDAOCountryDao().queryBuilder();
        // Uses LIKE rather than equality, so SQLite ignores case for ASCII letters, and a % or _
        // in the code acts as a wildcard. unique() expects at most one match.
        GDAOCountry dbCountry = qb.where(GDAOCountryDao.Properties.Code.like(countryCode)).build().unique();
        return dbCountry != null ? new Country(dbCountry) : null;
    }

    public static boolean hasCitiesWithRadios(DaoSession daoSession, long country) {
        // The count is of matching radio–city link rows, so any positive value means at least one
        // city qualifies.
        return City.countAllWithRadiosForCountry(daoSession, country) > 0;
    }

    public static boolean hasGenresWithRadios(DaoSession daoSession, long country) {
        return Genre.countAllWithRadiosForCountry(daoSession, country) > 0;
    }

    public static Country getClosestCountry(DaoSession daoSession, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return null;
        }

        // Distance ranking is left to City.getClosest; the result is null when there are no cities
        // or the nearest city has no linked country.
        City closest = City.getClosest(daoSession, latitude, longitude);
        if (closest != null) {
            return closest.getCountryObject();
        } else {
            return null;
        }
    }

    public static List<Country> getAll(DaoSession daoSession) {
        QueryBuilder<GDAOCountry> qb = daoSession.getGDAOCountryDao().queryBuilder();
        // Only countries with show_in_list set, sorted by name.
        Query<GDAOCountry> query = qb.where(GDAOCountryDao.Properties.Show_in_list.eq(true))
                .orderAsc(GDAOCountryDao.Properties.Name)
                .build();
        List<GDAOCountry> dbList = query.list();
        return convertList(dbList);
    }

}
