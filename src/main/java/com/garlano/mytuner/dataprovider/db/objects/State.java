/*
 * Adapts state rows for navigation lists. Each State wraps one GDAOState and exposes it through
 * NavigationEntityItem: the name serves as title and search string, and every other item property
 * is a fixed value. The static queries load states filtered by country and/or by having at least
 * one visible radio, always sorted by name. Their results pass through convertList, which wraps
 * each row.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStateDao;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * States are never enabled and never change. They carry no images or subtitle, and all share rank
 * 0, so any ordering among them comes from the queries' name sort.
 */
public class State implements NavigationEntityItem {

    private final GDAOState mDbState;

    private State(GDAOState dbState) {
        this.mDbState = dbState;
    }

    public long getId() {
        // The getters guard against a null row by returning 0 or null. Every instance built by
        // this class receives a non-null row.
        return mDbState != null ? mDbState.getId() : 0;
    }

    public void setId(long id) {
        mDbState.setId(id);
    }

    public String getName() {
        return mDbState != null ? mDbState.getName() : null;
    }

    public void setName(String name) {
        mDbState.setName(name);
    }

    public long getCountry() {
        return mDbState != null ? mDbState.getCountry() : 0;
    }

    public void setCountry(long country) {
        mDbState.setCountry(country);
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
    public String getImageURL(boolean isTv) {
        return null;
    }

    @Override
    public String getImageURL(boolean isTv, int sizeDp) {
        return null;
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    /**
     * Always reports disabled, and setEnabled ignores calls, so toggling a state has no effect.
     */
    @Override
    public boolean isEnabled(DaoSession session) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean enabled) {
        // do nothing
    }

    @Override
    public long getRank() {
        return 0;
    }

    /**
     * A null list maps to null rather than an empty list, so callers must check for it. Null
     * entries are skipped, so [a, null, b] yields two States.
     */
    private static List<State> convertList(List<GDAOState> dbStates) {
        List<State> states;

        if (dbStates == null) {
            states = null;
        } else {
            states = new ArrayList<>();

            for (final GDAOState dbState : dbStates) {
                if (dbState != null) {
                    states.add(new State(dbState));
                }
            }
        }

        return states;
    }

    /**
     * Filters on the state's country column. The result keeps the alphabetical name order.
     */
    public static List<State> getAllForCountry(DaoSession session, long countryId) {
        List<GDAOState> dbStates = session.getGDAOStateDao().queryBuilder()
                .where(GDAOStateDao.Properties.Country.eq(countryId))
                .orderAsc(GDAOStateDao.Properties.Name)
                .build()
                .list();

        return convertList(dbStates);
    }

    public static List<State> getAll(DaoSession session) {
        List<GDAOState> dbStates = session.getGDAOStateDao().queryBuilder()
                .orderAsc(GDAOStateDao.Properties.Name)
                .build()
                .list();

        return convertList(dbStates);
    }

    /**
     * Inner joins go state to city on the city's State column, city to radio-city link on City,
     * and link to radio on Radio id. Only radios whose Hidden is false are kept. A state with no
     * cities, or with only hidden radios, drops out. A state reached through several visible
     * radios would repeat once per match, which distinct() collapses.
     */
    public static List<State> getAllWithRadios(DaoSession session) {
        QueryBuilder<GDAOState> statesQueryBuilder = session.getGDAOStateDao().queryBuilder();
        statesQueryBuilder.distinct();

        // greenDAO builder methods return the same builder, so this variable and
        // statesQueryBuilder are one object, and the earlier distinct() still applies.
        QueryBuilder<GDAOState> stateWithRadiosQueryBuilder = statesQueryBuilder.orderAsc(GDAOStateDao.Properties.Name);
        Join citiesJoin = stateWithRadiosQueryBuilder.join(GDAOStateDao.Properties.Id, GDAOCity.class, GDAOCityDao.Properties.State);
        Join radioCitiesJoin = stateWithRadiosQueryBuilder.join(citiesJoin, GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
        stateWithRadiosQueryBuilder.join(radioCitiesJoin, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                .where(GDAORadioDao.Properties.Hidden.eq(false));

        List<GDAOState> dbStates = stateWithRadiosQueryBuilder.build().list();

        return convertList(dbStates);
    }

    /**
     * Same join chain as getAllWithRadios, with an added filter on the state's own country column.
     */
    public static List<State> getAllWithRadiosForCountry(DaoSession session, long countryId) {
        QueryBuilder<GDAOState> statesQueryBuilder = session.getGDAOStateDao().queryBuilder();
        statesQueryBuilder.distinct();

        QueryBuilder<GDAOState> stateWithRadiosQueryBuilder = statesQueryBuilder
                .where(GDAOStateDao.Properties.Country.eq(countryId))
                .orderAsc(GDAOStateDao.Properties.Name);
        Join citiesJoin = stateWithRadiosQueryBuilder.join(GDAOStateDao.Properties.Id, GDAOCity.class, GDAOCityDao.Properties.State);
        Join radioCitiesJoin = stateWithRadiosQueryBuilder.join(citiesJoin, GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
        stateWithRadiosQueryBuilder.join(radioCitiesJoin, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                .where(GDAORadioDao.Properties.Hidden.eq(false));

        List<GDAOState> dbStates = stateWithRadiosQueryBuilder.build().list();

        return convertList(dbStates);
    }

    /**
     * Loads by SQLite row id and returns null when no row exists.
     */
    public static State get(DaoSession session, long id) {
        GDAOState dbState = session.getGDAOStateDao().loadByRowId(id);

        return dbState != null ? new State(dbState) : null;
    }
}
