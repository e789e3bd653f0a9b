/*
 * Holds one row of the city table as a mutable, serializable object and lazily turns its state and
 * country keys into GDAOState and GDAOCountry objects. The DAO hands each attached instance a
 * DaoSession through __setDaoSession, and the two relation getters use that session to load the
 * referenced row and cache it together with the key it was loaded for.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Entity mapped to table "city".
 */
public class GDAOCity implements Serializable {

    private Long id;
    private String name;
    private Long state;
    private Long country;
    private Float latitude;
    private Float longitude;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private GDAOCountry countryObject;
    private Long countryObject__resolvedKey;

    private GDAOState stateObject;
    private Long stateObject__resolvedKey;

    public GDAOCity(Long id, String name, Long state, Long country, Float latitude, Float longitude) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getState() {
        return state;
    }

    public void setState(Long state) {
        this.state = state;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOCountry getCountryObject() {
        Long __key = this.country;
        // Reloads when nothing is cached or when country has changed since the last load: with 5
        // cached, setCountry(7) makes the next call load 7. A null key leaves the resolved key
        // null, so the lookup repeats on every call.
        if (countryObject__resolvedKey == null || !countryObject__resolvedKey.equals(__key)) {
            // An instance built with new, or one whose transient session was dropped by
            // serialization, throws here, though a cached match is still returned without a
            // session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOCountry countryObjectNew = daoSession.getGDAOCountryDao().load(__key);
            // Only the paired write is locked, so the object and its key are set together, while
            // the load itself runs outside the lock.
            synchronized (this) {
                countryObject = countryObjectNew;
                countryObject__resolvedKey = __key;
            }
        }
        return countryObject;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOState getStateObject() {
        Long __key = this.state;
        // Same rule as for country, keyed on state.
        if (stateObject__resolvedKey == null || !stateObject__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOState stateObjectNew = daoSession.getGDAOStateDao().load(__key);
            synchronized (this) {
                stateObject = stateObjectNew;
                stateObject__resolvedKey = __key;
            }
        }
        return stateObject;
    }

}
