/*
 * Represents a radio station row together with lazily loaded relations: its country through the
 * country foreign key, and its stream list through a query keyed by id. The relation getters,
 * delete, update and refresh all need the DaoSession handed in by __setDaoSession, and they throw
 * DaoException while the entity is detached. getSubtitle builds a display line once and caches it.
 * It uses the stored latitude and longitude from getLatitude and getLongitude to pick the nearest
 * linked city and its frequency with a raw SQL query. If that gives nothing, it falls back to the
 * country name.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.content.Context;
import android.database.Cursor;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.List;

public class GDAORadio implements Serializable {
    private Long id;
    private Long ord;
    private String name;
    private String image_url;
    private Boolean hidden;
    private Boolean has_metadata;
    private Boolean ignore_metadata;
    private String geolocation_codes;
    private Long country;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    private transient GDAORadioDao myDao;
    /**
     * Cached subtitle, computed on the first successful getSubtitle call; nothing in this class
     * clears it, so a later change of location does not recompute it.
     */
    private String mSubtitle;

    private GDAOCountry countryObject;
    /**
     * The foreign key value that countryObject was loaded for; getCountryObject compares it with
     * country to spot a stale cache.
     */
    private Long countryObject__resolvedKey;

    private List<GDAOStream> gDAOStreamList;

    public GDAORadio() {
    }

    public GDAORadio(Long id) {
        this.id = id;
    }

    public GDAORadio(Long id, Long ord, String name, String image_url, Boolean hidden, Boolean has_metadata, Boolean ignore_metadata, String geolocation_codes, Long country) {
        this.id = id;
        this.ord = ord;
        this.name = name;
        this.image_url = image_url;
        this.hidden = hidden;
        this.has_metadata = has_metadata;
        this.ignore_metadata = ignore_metadata;
        this.geolocation_codes = geolocation_codes;
        this.country = country;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Setting a null session also clears myDao, which detaches the entity for delete, update
        // and refresh.
        myDao = daoSession != null ? daoSession.getGDAORadioDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrd() {
        return ord;
    }

    public void setOrd(Long ord) {
        this.ord = ord;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHas_metadata() {
        return has_metadata;
    }

    public void setHas_metadata(Boolean has_metadata) {
        this.has_metadata = has_metadata;
    }

    public Boolean getIgnore_metadata() {
        return ignore_metadata;
    }

    public void setIgnore_metadata(Boolean ignore_metadata) {
        this.ignore_metadata = ignore_metadata;
    }

    public String getGeolocation_codes() {
        return geolocation_codes;
    }

    public void setGeolocation_codes(String geolocation_codes) {
        this.geolocation_codes = geolocation_codes;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOCountry getCountryObject() {
        Long __key = this.country;
        // Reloads whenever country differs from the key last resolved. Example: countryObject was
        // resolved for 5, then setCountry(7) is called, so the next call loads country 7.
        if (countryObject__resolvedKey == null || !countryObject__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock; only the pair of assignments below is synchronized,
            // so the object and its key always change together.
            GDAOCountry countryObjectNew = daoSession.getGDAOCountryDao().load(__key);
            synchronized (this) {
                countryObject = countryObjectNew;
            	countryObject__resolvedKey = __key;
            }
        }
        return countryObject;
    }

    public void setCountryObject(GDAOCountry countryObject) {
        synchronized (this) {
            this.countryObject = countryObject;
            // Updates the foreign key and the resolved key together, so the next getCountryObject
            // call returns this object without querying.
            country = countryObject == null ? null : countryObject.getId();
            countryObject__resolvedKey = country;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GDAOStream> getGDAOStreamList() {
        if (gDAOStreamList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Queried outside the lock; the null check inside the synchronized block stops a
            // concurrent first call from replacing a list that another thread already stored.
            List<GDAOStream> gDAOStreamListNew = daoSession.getGDAOStreamDao()._queryGDAORadio_GDAOStreamList(id);
            synchronized (this) {
                if(gDAOStreamList == null) {
                    gDAOStreamList = gDAOStreamListNew;
                }
            }
        }
        return gDAOStreamList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGDAOStreamList() {
        // Clearing the list makes the next getGDAOStreamList call query again; this is how changes
        // made to GDAOStream rows become visible here.
        gDAOStreamList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * A null context, a detached entity or a missing location skips the city lookup and goes
     * straight to the country fallback.
     */
    public String getSubtitle(final Context context) {
        if(mSubtitle == null && daoSession != null && context != null) {
            final Double lat = getLatitude(context);
            final Double lng = getLongitude(context);
            if(lat != null && lng != null) {
                // The longitude distance is scaled by cos squared of the latitude. Example: at
                // latitude 60, cos is 0.5 and the factor is 0.25, so one degree of longitude
                // weighs the same as half a degree of latitude.
                double fudgeFactor = Math.pow(Math.cos(Math.toRadians(lat)), 2);
                // Multiplication binds tighter than addition, so rows are ordered by dLat² + dLng²
                // × factor. The city name is used only when the city id is non-zero, and " -
                // frequency" is added only when a frequency is set; LIMIT 1 keeps the closest row.
                Cursor c = daoSession.getDatabase().rawQuery("SELECT CASE WHEN c.id != 0 THEN c.name ELSE '' END || CASE WHEN rc.frequency != '' THEN ' - ' || rc.frequency ELSE '' END\n" +
                        "FROM radios_cities rc INNER JOIN city c ON c.id = rc.city\n" +
                        "WHERE rc.radio = ?1 \n" +
                        "ORDER BY (ABS(?2-c.latitude) * ABS(?2-c.latitude)) + (ABS(?3-c.longitude) * ABS(?3-c.longitude)) * ?4 ASC\n" +
                        "LIMIT 1", new String[]{Long.toString(id), String.valueOf(lat), String.valueOf(lng), String.valueOf(fudgeFactor)});

                // With no matching row, mSubtitle stays null and the country fallback below takes
                // over.
                if (c != null) {
                    if (c.moveToFirst()) {
                        mSubtitle = c.getString(0);
                    }
                    c.close();
                }
            }
        }
        // An empty result, for example city id 0 with no frequency, also falls back. If the entity
        // is detached, getCountryObject throws here.
        if(mSubtitle == null || mSubtitle.isEmpty()) {
            final GDAOCountry resolvedCountry = getCountryObject();
            if(resolvedCountry != null) {
                mSubtitle = resolvedCountry.getName();
            }
        }
        return mSubtitle;
    }

    /**
     * Prefers the location setting and uses the IP-based setting only when the first one is
     * absent; returns null if neither is set. A stored value that is not a number makes
     * parseDouble throw NumberFormatException.
     */
    public static Double getLatitude(Context c) {
        Double latitude = null;
        String latitudeStr = PreferencesHelpers.getStringSetting(c, R.string.pref_key_location_latitude, null);
        if(latitudeStr != null) {
            latitude = Double.parseDouble(latitudeStr);
        } else {
            latitudeStr = PreferencesHelpers.getStringSetting(c, R.string.pref_key_location_ip_latitude, null);
            if(latitudeStr != null) {
                latitude = Double.parseDouble(latitudeStr);
            }
        }
        return latitude;
    }
    /**
     * Same lookup order and failure behaviour as getLatitude, using the longitude settings.
     */
    public static Double getLongitude(Context c) {
        Double longitude = null;
        String longitudeStr = PreferencesHelpers.getStringSetting(c, R.string.pref_key_location_longitude, null);
        if(longitudeStr != null) {
            longitude = Double.parseDouble(longitudeStr);
        } else {
            longitudeStr = PreferencesHelpers.getStringSetting(c, R.string.pref_key_location_ip_longitude, null);
            if(longitudeStr != null) {
                longitude = Double.parseDouble(longitudeStr);
            }
        }
        return longitude;
    }
}
