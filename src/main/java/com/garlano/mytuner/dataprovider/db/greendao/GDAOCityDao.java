/*
 * Maps GDAOCity entities to the city table for greenDAO's AbstractDao. It creates and drops the
 * table, binds six fields to statement parameters for writes and rebuilds entities from cursor
 * rows for reads. Properties ordinals, the CREATE TABLE column order and cursor offsets must stay
 * in step, with bind indexes one higher.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "city".
 */
public class GDAOCityDao extends AbstractDao<GDAOCity, Long> {

    public static final String TABLENAME = "city";

    /**
     * Properties of entity GDAOCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal i here is column i in createTable, bind index i+1 and cursor column offset+i.
         * Latitude, for example, has ordinal 4, is bound at 5 and is read from offset+4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property State = new Property(2, Long.class, "state", false, "STATE");
        public final static Property Country = new Property(3, Long.class, "country", false, "COUNTRY");
        public final static Property Latitude = new Property(4, Float.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Float.class, "longitude", false, "LONGITUDE");
    }

    /**
     * Kept only to hand to attached entities. It is null when the one-argument constructor is
     * used, and attached cities then cannot load related rows from their relation getters.
     */
    private DaoSession daoSession;

    public GDAOCityDao(DaoConfig config) {
        super(config);
    }

    public GDAOCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"city\" (" + //
                "\"ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"STATE\" INTEGER," + // 2: state
                "\"COUNTRY\" INTEGER," + // 3: country
                "\"LATITUDE\" REAL," + // 4: latitude
                "\"LONGITUDE\" REAL);"); // 5: longitude
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"city\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOCity entity) {
        // The statement is reused across entities, so the previous entity's values are cleared
        // first. A null field below is then left unbound and written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite assigns the INTEGER PRIMARY KEY itself and
            // updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Long state = entity.getState();
        if (state != null) {
            stmt.bindLong(3, state);
        }
 
        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(4, country);
        }
 
        Float latitude = entity.getLatitude();
        if (latitude != null) {
            // The Float is widened to double for the REAL column and narrowed again by getFloat
            // when read back.
            stmt.bindDouble(5, latitude);
        }
 
        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
    }

    @Override
    protected void attachEntity(GDAOCity entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session, without which getCountryObject and getStateObject
        // throw.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAOCity readEntity(Cursor cursor, int offset) {
        // offset is the cursor column holding id, so with offset 3 the name is read from column 4.
        // Each NULL column becomes a null field.
        GDAOCity entity = new GDAOCity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // state
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // country
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5) // longitude
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOCity entity, int offset) {
        // Overwrites every field of an existing entity, NULL columns included, instead of creating
        // a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCountry(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAOCity entity, long rowId) {
        // Writes the SQLite row id back, so the entity carries the key that was generated for it.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAOCity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
