/*
 * Maps GDAORadio entities to the radio table for greenDAO's AbstractDao. It creates and drops the
 * table, binds nine fields to statement parameters for writes and rebuilds entities from cursor
 * columns for reads. Three Boolean fields are stored as INTEGER 1 or 0, and the rest as INTEGER or
 * TEXT. Each entity passing through attachEntity is handed this DAO's session through
 * __setDaoSession. Ordinals in Properties, the createTable column list and cursor offsets must
 * stay in the same order, with bind indexes one higher.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "radio".
 */
public class GDAORadioDao extends AbstractDao<GDAORadio, Long> {

    public static final String TABLENAME = "radio";

    /**
     * Properties of entity GDAORadio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Ord = new Property(1, Long.class, "ord", false, "ORD");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image_url = new Property(3, String.class, "image_url", false, "IMAGE_URL");
        public final static Property Hidden = new Property(4, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property Has_metadata = new Property(5, Boolean.class, "has_metadata", false, "HAS_METADATA");
        public final static Property Ignore_metadata = new Property(6, Boolean.class, "ignore_metadata", false, "IGNORE_METADATA");
        public final static Property Geolocation_codes = new Property(7, String.class, "geolocation_codes", false, "GEOLOCATION_CODES");
        /**
         * Country is the last column: ordinal 8, bind index 9 and cursor offset+8.
         */
        public final static Property Country = new Property(8, Long.class, "country", false, "COUNTRY");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;

    public GDAORadioDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IF NOT EXISTS is added only when ifNotExists is true, so a repeated call on an existing
        // table does not fail.
        db.execSQL("CREATE TABLE " + constraint + "\"radio\" (" + //
                "\"ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ORD\" INTEGER," + // 1: ord
                "\"NAME\" TEXT," + // 2: name
                "\"IMAGE_URL\" TEXT," + // 3: image_url
                "\"HIDDEN\" INTEGER," + // 4: hidden
                "\"HAS_METADATA\" INTEGER," + // 5: has_metadata
                "\"IGNORE_METADATA\" INTEGER," + // 6: ignore_metadata
                "\"GEOLOCATION_CODES\" TEXT," + // 7: geolocation_codes
                "\"COUNTRY\" INTEGER);"); // 8: country
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadio entity) {
        // Clears what the previous entity bound on the reused statement. Each null field below is
        // skipped and so written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound so SQLite assigns the INTEGER PRIMARY KEY, which
            // updateKeyAfterInsert later copies back.
            stmt.bindLong(1, id);
        }
 
        Long ord = entity.getOrd();
        if (ord != null) {
            stmt.bindLong(2, ord);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(4, image_url);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // Each flag becomes 1 or 0, while a null flag stays NULL rather than turning into
            // false.
            stmt.bindLong(5, hidden ? 1L: 0L);
        }
 
        Boolean has_metadata = entity.getHas_metadata();
        if (has_metadata != null) {
            stmt.bindLong(6, has_metadata ? 1L: 0L);
        }
 
        Boolean ignore_metadata = entity.getIgnore_metadata();
        if (ignore_metadata != null) {
            stmt.bindLong(7, ignore_metadata ? 1L: 0L);
        }
 
        String geolocation_codes = entity.getGeolocation_codes();
        if (geolocation_codes != null) {
            stmt.bindString(8, geolocation_codes);
        }
 
        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(9, country);
        }
    }

    @Override
    protected void attachEntity(GDAORadio entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id at offset, and NULL yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAORadio readEntity(Cursor cursor, int offset) {
        // Flags are read with getShort and tested against zero, so a stored 1 reads as true, 0 as
        // false and NULL as null. offset shifts every column, so offset 2 reads country from
        // column 10.
        GDAORadio entity = new GDAORadio( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // ord
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // image_url
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // hidden
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // has_metadata
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // ignore_metadata
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // geolocation_codes
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // country
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAORadio entity, int offset) {
        // Overwrites all nine fields of an existing entity, so NULL columns reset fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrd(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHidden(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setHas_metadata(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setIgnore_metadata(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setGeolocation_codes(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAORadio entity, long rowId) {
        // Copies the row id SQLite assigned on insert into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAORadio entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Reports to AbstractDao that radio entities may be changed in place, as the setter-based
        // readEntity and updateKeyAfterInsert do.
        return true;
    }
    
}
