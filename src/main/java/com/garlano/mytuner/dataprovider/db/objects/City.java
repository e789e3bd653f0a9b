/*
 * Wraps greenDAO city rows as navigation items and provides static lookups that return these
 * wrappers: by id, all cities, the first city of a country, cities with visible radios, and the
 * city nearest a coordinate. Getters and setters pass straight through to the wrapped row. The
 * radio-filtered lookups join cities through the radio–city link table to radios and keep only
 * radios not marked hidden. These queries are built once into static fields and rebound on each
 * call, so each setParameter index must follow the order in which the where clauses were added.
 * Lists are converted by convertList.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class City implements NavigationEntityItem {

    /**
     * The row that every accessor reads and writes.
     */
    private final GDAOCity mDbCity;

    /**
     * Make City objects only via static methods.
     */
    private City(GDAOCity dbCity) {
        mDbCity = dbCity;
    }

    public long getId() {
        return mDbCity.getId();
    }

    public void setId(long id) {
        mDbCity.setId(id);
    }

    public String getName() {
        return mDbCity.getName();
    }

    public void setName(String name) {
        mDbCity.setName(name);
    }

    public float getLatitude() {
        return mDbCity.getLatitude();
    }

    public void setLatitude(float latitude) {
        mDbCity.setLatitude(latitude);
    }

    public float getLongitude() {
        return mDbCity.getLongitude();
    }

    public void setLongitude(float longitude) {
        mDbCity.setLongitude(longitude);
    }

    public long getState() {
        return mDbCity.getState();
    }

    public void setState(long state) {
        mDbCity.setState(state);
    }

    public long getCountry() {
        return mDbCity.getCountry();
    }

    public void setCountry(long country) {
        mDbCity.setCountry(country);
    }

    /**
     * Follows the row's relation to its country and wraps it; returns null when no country is
     * linked.
     */
    public Country getCountryObject() {
        GDAOCountry gdaoCountry = mDbCity.getCountryObject();
        return gdaoCountry == null ? null : new Country(gdaoCountry);
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        GDAOCountry countryMapping = mDbCity != null ? mDbCity.getCountryObject() : null;
        // Adds ", " and the state name only for countries flagged to use states, for example
        // "Name, State"; otherwise, or when there is no state row, the title is just the name.
        return countryMapping != null && countryMapping.getUse_states()
                ? (getName() + (mDbCity.getStateObject() != null ? ", " + mDbCity.getStateObject().getName() : ""))
                : getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean forTV) {
        return null;
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        return null;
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
     * A null list gives null, and null rows are skipped, so the result may be shorter than the
     * input.
     */
    private static List<City> convertList(List<GDAOCity> dbCities) {
        List<City> cities = null;
        if (dbCities != null) {
            cities = new ArrayList<>();
            for (GDAOCity dbCity: dbCities) {
                if (dbCity != null) {
                    cities.add(new City(dbCity));
                }
            }
        }
        return cities;
    }

    /**
     * Shared by all calls and built on first use from that call's session and country; later calls
     * only rebind the parameters.
     */
    private static Query<GDAOCity> sGetCitiesWithRadiosForCountryQuery;
    public static List<City> getAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sGetCitiesWithRadiosForCountryQuery == null) {
            QueryBuilder<GDAOCity> qb = daoSession.getGDAOCityDao().queryBuilder()
                    .where(GDAOCityDao.Properties.Country.eq(country))
                    .orderAsc(GDAOCityDao.Properties.Name);

            // Needed because the join yields one row per visible radio, so a city with several
            // radios would otherwise repeat.
            qb.distinct();

            // Chains city to radio_city on city id, then radio_city to radio on radio id, so the
            // hidden filter can reach the radio table.
            Join cityRadioJoin = qb.join(GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
            Join radioJoin = qb.join(cityRadioJoin, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            radioJoin.where(GDAORadioDao.Properties.Hidden.eq(false));
            sGetCitiesWithRadiosForCountryQuery = qb.build();
        }
        // forCurrentThread gives each thread its own copy of the cached query, so calls from
        // different threads do not share parameter values.
        Query<GDAOCity> q = sGetCitiesWithRadiosForCountryQuery.forCurrentThread();
        // Index 0 is the country condition on the city table and index 1 is the hidden flag on the
        // radio join, matching the order the clauses were added. This replaces the country fixed
        // at build time.
        q.setParameter(0, country);
        q.setParameter(1, false);
        List<GDAOCity> dbCities = q.list();
        return convertList(dbCities);
    }
    private static CountQuery<GDAORadioCity> sCountCitiesWithRadiosForCountryQuery;

    public static long countAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sCountCitiesWithRadiosForCountryQuery == null) {
            // Counts rows of the radio–city link table rather than cities.
            QueryBuilder<GDAORadioCity> qb = daoSession.getGDAORadioCityDao().queryBuilder();

            qb.distinct();
            // Both conditions sit on the radio join, so the radio's country decides whether a row
            // is counted.
            qb.join(GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                    .where(GDAORadioDao.Properties.Country.eq(country), GDAORadioDao.Properties.Hidden.eq(false));

            sCountCitiesWithRadiosForCountryQuery = qb.buildCount();
        }

        CountQuery<GDAORadioCity> q = sCountCitiesWithRadiosForCountryQuery.forCurrentThread();
        q.setParameter(0, country);
        // The hidden flag is bound as 0, which SQLite stores for false.
        q.setParameter(1, 0);

        // Returns the number of distinct matching link rows, not the number of cities;
        // Country.hasCitiesWithRadios only compares it with zero.
        return q.count();
    }

    private static Query<GDAOCity> sGetCitiesWithRadios;
    public static List<City> getAllWithRadios(DaoSession daoSession) {
        if (sGetCitiesWithRadios == null) {
            QueryBuilder<GDAOCity> qb = daoSession.getGDAOCityDao().queryBuilder()
                    .orderAsc(GDAOCityDao.Properties.Name);
            qb.distinct();

            Join cityRadioJoin = qb.join(GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
            Join radioJoin = qb.join(cityRadioJoin, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            radioJoin.where(GDAORadioDao.Properties.Hidden.eq(false));
            sGetCitiesWithRadios = qb.build();
        }
        Query<GDAOCity> q = sGetCitiesWithRadios.forCurrentThread();
        // This query has a single parameter, the hidden flag, and no country filter.
        q.setParameter(0, false);
        List<GDAOCity> dbCities = q.list();

        return convertList(dbCities);
    }

    public static City getFirstForCountry(DaoSession daoSession, long country) {
        // There is no ordering, so the database decides which city counts as first.
        GDAOCity dbCity = daoSession.getGDAOCityDao().queryBuilder()
            .where(GDAOCityDao.Properties.Country.eq(country))
            .limit(1)
            .build()
            .unique();
        return dbCity != null ? new City(dbCity) : null;
    }

    public static List<City> getAll(DaoSession daoSession) {
        // Every city sorted by name, with no radio filter.
        return convertList(daoSession.getGDAOCityDao().queryBuilder().orderAsc(GDAOCityDao.Properties.Name).build().list());
    }

    public static City get(DaoSession daoSession, long id) {
        // Looks the row up by primary key; null when there is none.
        GDAOCity dbCity = daoSession.getGDAOCityDao().loadByRowId(id);
        return dbCity != null ? new City(dbCity) : null;
    }

    /**
     * Uses a fudge factor to avoid sorting everything by great circle distance. This avoids
     * two trigonometric functions and a sqrt() function evaluation on each row.
     * @return the closest City to the location coordinates, or null if no city exists
     */
    public static City getClosest(DaoSession daoSession, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return null;
        }

        QueryBuilder<GDAOCity> qb = daoSession.getGDAOCityDao().queryBuilder();
        // The squared cosine of the latitude shrinks longitude gaps toward the poles; for example,
        // at latitude 60 the cosine is 0.5, so the factor is 0.25.
        double fudgeFac = Math.pow(Math.cos(Math.toRadians(latitude)), 2.0);

        // Orders by dLat² + dLon² × factor, and SQL multiplication binds tighter than addition, so
        // only the longitude term is scaled. Locale.US keeps "." as the decimal separator so the
        // SQL parses on devices whose locale uses commas. T is greenDAO's alias for the queried
        // table.
        String orderClause = String.format(Locale.US, "(ABS(%1$f-T.latitude) * ABS(%1$f-T.latitude)) + (ABS(%2$f-T.longitude) * ABS(%2$f-T.longitude)) * %3$f ASC", latitude, longitude, fudgeFac);
        qb.orderRaw(orderClause);
        // Only the nearest row is fetched, and unique() returns null when the table is empty.
        qb.limit(1);

        GDAOCity dbc = qb.build().unique();

        return dbc != null ? new City(dbc) : null;
    }
}
