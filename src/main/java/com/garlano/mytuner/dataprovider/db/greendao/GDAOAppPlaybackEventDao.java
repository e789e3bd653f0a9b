/*
 * Maps GDAOAppPlaybackEvent objects to and from rows of app_playback_events in SQLite through
 * greenDAO. Writes go through bindValues, which fills a prepared statement's parameters from the
 * entity. Reads go through readKey and the two readEntity methods, which pull values from a cursor
 * starting at a given column offset. Column positions are fixed: the Properties ordinals, the
 * CREATE TABLE order, the bind indexes minus one and the cursor offsets all follow the same 0 to
 * 11 sequence, so a change to one must be mirrored in all of them.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "app_playback_events".
*/
public class GDAOAppPlaybackEventDao extends AbstractDao<GDAOAppPlaybackEvent, Long> {

    /**
     * The table name is also written out literally in createTable and dropTable, so renaming it
     * means editing all three places.
     */
    public static final String TABLENAME = "app_playback_events";

    /**
     * Properties of entity GDAOAppPlaybackEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column ordinal used by the cursor reads. The boolean
         * marks Id as the primary key, and the last argument is the SQL column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "RADIO");
        public final static Property Start_date = new Property(2, String.class, "start_date", false, "START_DATE");
        public final static Property Play_date = new Property(3, String.class, "play_date", false, "PLAY_DATE");
        public final static Property End_date = new Property(4, String.class, "end_date", false, "END_DATE");
        public final static Property Success = new Property(5, Boolean.class, "success", false, "SUCCESS");
        public final static Property Stream = new Property(6, Long.class, "stream", false, "STREAM");
        public final static Property Stream_url = new Property(7, String.class, "stream_url", false, "STREAM_URL");
        public final static Property Metadata = new Property(8, Boolean.class, "metadata", false, "METADATA");
        public final static Property Error_domain = new Property(9, String.class, "error_domain", false, "ERROR_DOMAIN");
        public final static Property Error_code = new Property(10, String.class, "error_code", false, "ERROR_CODE");
        public final static Property Error_description = new Property(11, String.class, "error_description", false, "ERROR_DESCRIPTION");
    }


    /**
     * Builds a DAO with no owning session; DaoSession uses the session constructor below.
     */
    public GDAOAppPlaybackEventDao(DaoConfig config) {
        super(config);
    }
    
    public GDAOAppPlaybackEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on ID makes SQLite hand out ids larger than any used before, so the id of
        // a deleted row is not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"app_playback_events\" (" + //
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RADIO\" INTEGER," + // 1: radio
                "\"START_DATE\" TEXT," + // 2: start_date
                "\"PLAY_DATE\" TEXT," + // 3: play_date
                "\"END_DATE\" TEXT," + // 4: end_date
                "\"SUCCESS\" INTEGER," + // 5: success
                "\"STREAM\" INTEGER," + // 6: stream
                "\"STREAM_URL\" TEXT," + // 7: stream_url
                "\"METADATA\" INTEGER," + // 8: metadata
                "\"ERROR_DOMAIN\" TEXT," + // 9: error_domain
                "\"ERROR_CODE\" TEXT," + // 10: error_code
                "\"ERROR_DESCRIPTION\" TEXT);"); // 11: error_description
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_playback_events\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOAppPlaybackEvent entity) {
        // Clears earlier parameters first because the statement is reused. A null field is then
        // left unbound, which SQLite treats as NULL; without the clear, a value from the previous
        // entity would carry over into this row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one past the Property ordinal: id (ordinal 0) binds at 1
            // and error_description (ordinal 11) binds at 12. A null id leaves the key unbound, so
            // SQLite assigns a new row id.
            stmt.bindLong(1, id);
        }
 
        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }
 
        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(3, start_date);
        }
 
        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(4, play_date);
        }
 
        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(5, end_date);
        }
 
        Boolean success = entity.getSuccess();
        if (success != null) {
            // Booleans are stored as 1 or 0 in an INTEGER column.
            stmt.bindLong(6, success ? 1L: 0L);
        }
 
        Long stream = entity.getStream();
        if (stream != null) {
            stmt.bindLong(7, stream);
        }
 
        String stream_url = entity.getStream_url();
        if (stream_url != null) {
            stmt.bindString(8, stream_url);
        }
 
        Boolean metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindLong(9, metadata ? 1L: 0L);
        }
 
        String error_domain = entity.getError_domain();
        if (error_domain != null) {
            stmt.bindString(10, error_domain);
        }
 
        String error_code = entity.getError_code();
        if (error_code != null) {
            stmt.bindString(11, error_code);
        }
 
        String error_description = entity.getError_description();
        if (error_description != null) {
            stmt.bindString(12, error_description);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset itself. A NULL there yields
        // null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAOAppPlaybackEvent readEntity(Cursor cursor, int offset) {
        // Builds a new entity from twelve consecutive columns starting at offset, so the same code
        // can read a row that sits later in a wider joined cursor. Booleans come back through
        // getShort, so any nonzero stored value reads as true; for example, 2 gives true and 0
        // gives false.
        GDAOAppPlaybackEvent entity = new GDAOAppPlaybackEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // start_date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // play_date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // end_date
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // success
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // stream
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // stream_url
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // metadata
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // error_domain
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // error_code
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // error_description
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOAppPlaybackEvent entity, int offset) {
        // Overwrites every field of an existing entity in place, setting a field to null for each
        // NULL column, so no value from before the read survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStart_date(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlay_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEnd_date(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSuccess(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setStream(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setStream_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMetadata(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setError_domain(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setError_code(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setError_description(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAOAppPlaybackEvent entity, long rowId) {
        // Copies the row id that the database generated into the entity after insert, so the
        // entity can later be updated or deleted by key. For example, with no explicit ids and no
        // deletions, the third row inserted into an empty table gets id 3.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAOAppPlaybackEvent entity) {
        // A null entity gives a null key instead of throwing, and an entity whose id was never set
        // also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update operations on this entity, keyed by its id.
        return true;
    }
    
}
