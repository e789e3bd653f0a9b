/*
 * Maps GDAORadioList objects to and from the radio_list table through the AbstractDao hooks. The
 * static createTable and dropTable run the schema statements directly. bindValues writes an
 * entity's fields into a prepared statement, and the readEntity and readKey methods rebuild
 * objects from a cursor starting at a column offset. updateKeyAfterInsert stores the assigned row
 * id back into the entity. Properties, the CREATE statement, the bind positions and the cursor
 * reads share one column order, so a column change must touch all four.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "radio_list".
 */
public class GDAORadioListDao extends AbstractDao<GDAORadioList, Long> {

    public static final String TABLENAME = "radio_list";

    /**
     * Properties of entity GDAORadioList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are 0-based cursor positions counted from the offset, and the true flag marks
         * Id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Rank = new Property(2, Integer.class, "rank", false, "RANK");
    }

    public GDAORadioListDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space separates the clause from the table name. With false, a plain CREATE
        // TABLE runs and fails if radio_list already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"radio_list\" (" + //
                "\"ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"RANK\" INTEGER);"); // 2: rank
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio_list\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioList entity) {
        // Clearing first stops a reused statement from keeping values bound for the previous
        // entity. Null fields stay unbound and are therefore written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based, one above each property ordinal: Id (ordinal 0) binds at
            // 1 and Rank (ordinal 2) at 3.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Integer rank = entity.getRank();
        if (rank != null) {
            // The Integer rank widens to long for binding, and both readEntity methods narrow it
            // back with getInt.
            stmt.bindLong(3, rank);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAORadioList readEntity(Cursor cursor, int offset) {
        GDAORadioList entity = new GDAORadioList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // rank
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAORadioList entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAORadioList entity, long rowId) {
        // ID is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and fills it in when it is
        // inserted unbound. Copying rowId here keeps the object in step with its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAORadioList entity) {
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
