/*
 * Maps GDAOOperation objects to and from the "operations" table through greenDAO's AbstractDao,
 * with no primary key. createTable and dropTable build and remove the table, and createTable also
 * adds a unique index over all four columns. On write, bindValues copies the entity's fields into
 * statement slots 1 to 4. On read, either readEntity copies cursor columns offset+0 to offset+3
 * back into fields. Both directions rely on the same column order as the Properties ordinals.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GDAOOperationDao extends AbstractDao<GDAOOperation, Void> {

    public static final String TABLENAME = "operations";

    /**
     * Properties of entity GDAOOperation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 3 match the CREATE TABLE column order and the cursor offsets used in
         * readEntity, so all three must change together.
         */
        public final static Property Object_id = new Property(0, String.class, "object_id", false, "OBJECT_ID");
        public final static Property Operation_type = new Property(1, Integer.class, "operation_type", false, "OPERATION_TYPE");
        public final static Property Object_type = new Property(2, Integer.class, "object_type", false, "OBJECT_TYPE");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public GDAOOperationDao(DaoConfig config) {
        super(config);
    }

    public GDAOOperationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"operations\" ("
                + "\"OBJECT_ID\" TEXT,"
                + "\"OPERATION_TYPE\" INTEGER,"
                + "\"OBJECT_TYPE\" INTEGER,"
                + "\"TIMESTAMP\" INTEGER);");
        // Two rows with equal non-null values in all four columns violate this index, and the
        // second insert fails. SQLite treats NULLs in a unique index as distinct, so rows
        // containing a NULL column are not blocked this way.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_operations_OBJECT_ID_OPERATION_TYPE_OBJECT_TYPE_TIMESTAMP "
                + "ON operations (\"OBJECT_ID\",\"OPERATION_TYPE\",\"OBJECT_TYPE\",\"TIMESTAMP\");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"operations\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOOperation entity) {
        // The statement is reused across entities, so clearing first makes a null field leave its
        // slot as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String object_id = entity.getObject_id();
        if (object_id != null) {
            stmt.bindString(1, object_id);
        }

        Integer operation_type = entity.getOperation_type();
        if (operation_type != null) {
            // The Integer is unboxed and widened to long, because SQLiteStatement only binds
            // 64-bit integers.
            stmt.bindLong(2, operation_type);
        }

        Integer object_type = entity.getObject_type();
        if (object_type != null) {
            stmt.bindLong(3, object_type);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    /**
     * There is no key column, so there is never a key to read.
     */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /**
     * @inheritdoc
     */
    @Override
    public GDAOOperation readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null; getInt or getLong alone would turn it into
        // 0.
        GDAOOperation entity = new GDAOOperation( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // object_id
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // operation_type
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // object_type
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, GDAOOperation entity, int offset) {
        entity.setObject_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setOperation_type(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setObject_type(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    /**
     * No key field exists to fill in, so the SQLite rowId returned by the insert is discarded.
     */
    @Override
    protected Void updateKeyAfterInsert(GDAOOperation entity, long rowId) {
        // empty implementation, keyless entity
        return null;
    }

    @Override
    public Void getKey(GDAOOperation entity) {
        // keyless entity
        return null;
    }

    /**
     * Returns true, so greenDAO lets this entity go through its update path even though getKey
     * always returns null.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
