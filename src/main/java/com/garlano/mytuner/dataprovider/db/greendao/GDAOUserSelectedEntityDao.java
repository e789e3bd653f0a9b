/*
 * Maps GDAOUserSelectedEntity objects to and from the user_selected_entities table as keyless
 * entities, using Void as the key type. Writes go through bindValues and reads through the
 * readEntity methods at a cursor column offset. readKey, getKey and updateKeyAfterInsert all
 * return null because no column is a key. Uniqueness is enforced instead by the index that
 * createTable adds on ID, TYPE and SUBTYPE, so duplicate combinations are handled by the database,
 * not by this class.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "user_selected_entities".
 */
public class GDAOUserSelectedEntityDao extends AbstractDao<GDAOUserSelectedEntity, Void> {

    public static final String TABLENAME = "user_selected_entities";

    /**
     * Properties of entity GDAOUserSelectedEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is not flagged as a primary key, so the base class gets no key from it and it behaves
         * as an ordinary column.
         */
        public final static Property Id = new Property(0, Long.class, "id", false, "ID");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Subtype = new Property(2, Integer.class, "subtype", false, "SUBTYPE");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public GDAOUserSelectedEntityDao(DaoConfig config) {
        super(config);
    }

    public GDAOUserSelectedEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID has no PRIMARY KEY clause, so it is not the rowid and SQLite never fills it in. A
        // null id is stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"user_selected_entities\" (" + //
                "\"ID\" INTEGER," + // 0: id
                "\"TYPE\" INTEGER," + // 1: type
                "\"SUBTYPE\" INTEGER," + // 2: subtype
                "\"TIMESTAMP\" INTEGER);"); // 3: timestamp
        // A favourite and a recent of the same item are separate rows; insertOrReplace replaces
        // the row with the same id, type and subtype.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_user_selected_entities_ID_TYPE_SUBTYPE " +
                "ON user_selected_entities (\"ID\",\"TYPE\",\"SUBTYPE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_selected_entities\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOUserSelectedEntity entity) {
        // Cleared so values from the previous entity do not linger. Unbound null fields are stored
        // as NULL, and SQLite treats NULLs as distinct in a unique index, so rows with a null id
        // never collide there.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // The Integer type and subtype widen to long for binding and are read back with
            // getInt.
            stmt.bindLong(2, type);
        }
 
        Integer subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindLong(3, subtype);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is nothing to read: the key type is Void, so the cursor is not touched.
        return null;
    }    

    @Override
    public GDAOUserSelectedEntity readEntity(Cursor cursor, int offset) {
        // With offset 2, id comes from column 2, type from column 3, subtype from column 4 and
        // timestamp from column 5.
        GDAOUserSelectedEntity entity = new GDAOUserSelectedEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subtype
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOUserSelectedEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubtype(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /**
     * rowId is discarded because no field stores it.
     */
    @Override
    protected Void updateKeyAfterInsert(GDAOUserSelectedEntity entity, long rowId) {
        // keyless entity
        return null;
    }
    
    @Override
    public Void getKey(GDAOUserSelectedEntity entity) {
        // keyless entity
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
