/*
 * Maps GDAOTop objects to and from the tops table for the AbstractDao base class. bindValues
 * writes the id and five text fields into a prepared statement, and the readEntity and readKey
 * methods read them back from a cursor at a column offset. updateKeyAfterInsert copies the rowid
 * SQLite assigns into the entity. Properties, the CREATE statement, the bind positions and the
 * cursor reads all follow one column order from ID to COUNTRY_CODE, so a column change must touch
 * each of them.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "tops".
 */
public class GDAOTopDao extends AbstractDao<GDAOTop, Long> {

    public static final String TABLENAME = "tops";

    /**
     * Properties of entity GDAOTop.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 are cursor positions after the offset. The last Property argument is the
         * SQL column name, which differs from the Java name only in case.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Artist = new Property(2, String.class, "artist", false, "ARTIST");
        public final static Property Image_url = new Property(3, String.class, "image_url", false, "IMAGE_URL");
        public final static Property Stream_url = new Property(4, String.class, "stream_url", false, "STREAM_URL");
        public final static Property Country_code = new Property(5, String.class, "country_code", false, "COUNTRY_CODE");
    }

    public GDAOTopDao(DaoConfig config) {
        super(config);
    }

    public GDAOTopDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing if tops already exists. With false,
        // creating an existing table raises an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"tops\" (" + //
                "\"ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"ARTIST\" TEXT," + // 2: artist
                "\"IMAGE_URL\" TEXT," + // 3: image_url
                "\"STREAM_URL\" TEXT," + // 4: stream_url
                "\"COUNTRY_CODE\" TEXT);"); // 5: country_code
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"tops\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOTop entity) {
        // Cleared so no value from a previously bound entity survives. A null field stays unbound
        // and is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(3, artist);
        }
 
        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(4, image_url);
        }
 
        String stream_url = entity.getStream_url();
        if (stream_url != null) {
            stmt.bindString(5, stream_url);
        }
 
        String country_code = entity.getCountry_code();
        if (country_code != null) {
            // Positions run at ordinal plus one, from id at 1 to country_code at 6.
            stmt.bindString(6, country_code);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the offset, and returns null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAOTop readEntity(Cursor cursor, int offset) {
        // Columns are read in the constructor's argument order. For example, with offset 0, column
        // 3 becomes image_url and column 5 becomes country_code.
        GDAOTop entity = new GDAOTop( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // artist
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // image_url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // stream_url
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // country_code
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOTop entity, int offset) {
        // Refills an existing instance in place, using the same column order as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArtist(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStream_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCountry_code(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAOTop entity, long rowId) {
        // ID is an INTEGER PRIMARY KEY and therefore the SQLite rowid. Copying it back gives an
        // entity inserted with a null id the key its row actually received.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAOTop entity) {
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
