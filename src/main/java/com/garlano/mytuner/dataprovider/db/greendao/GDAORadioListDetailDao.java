/*
 * Maps GDAORadioListDetail rows, each a rank, a radio id and a radio list id, to the keyless
 * "radio_list_detail" table through greenDAO's AbstractDao. createTable and dropTable manage the
 * table. bindValues writes the fields into statement slots 1 to 3, and the two readEntity methods
 * read them back from cursor columns offset+0 to offset+2. All of these follow the column order
 * given by the Properties ordinals.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GDAORadioListDetailDao extends AbstractDao<GDAORadioListDetail, Void> {

    /**
     * The table name must match the name used in createTable and dropTable.
     */
    public static final String TABLENAME = "radio_list_detail";

    /**
     * Properties of entity GDAORadioListDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Rank comes first here and in the table, so the ordinals, the createTable column list and
         * the readEntity offsets must all change together.
         */
        public final static Property Rank = new Property(0, Long.class, "rank", false, "RANK");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "RADIO");
        public final static Property Radio_list = new Property(2, Long.class, "radio_list", false, "RADIO_LIST");
    }

    public GDAORadioListDetailDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioListDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The table has no key, no unique index and no constraint on rank. Duplicate or repeated
        // ranks within the same list are accepted, and any ordering depends on queries sorting by
        // RANK.
        db.execSQL("CREATE TABLE " + constraint + "\"radio_list_detail\" ("
                + "\"RANK\" INTEGER,"
                + "\"RADIO\" INTEGER,"
                + "\"RADIO_LIST\" INTEGER);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio_list_detail\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioListDetail entity) {
        // Clearing the reused statement makes a null field store NULL rather than the previous
        // row's value.
        stmt.clearBindings();

        // A null rank is not bound, so the row gets a NULL rank.
        Long rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(1, rank);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long radio_list = entity.getRadio_list();
        if (radio_list != null) {
            stmt.bindLong(3, radio_list);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // Always null, because this entity has no key column.
        return null;
    }    

    /**
     * @inheritdoc
     */
    @Override
    public GDAORadioListDetail readEntity(Cursor cursor, int offset) {
        // The isNull checks turn SQL NULL into a null Long instead of 0, so a missing rank can be
        // told apart from a rank of 0.
        GDAORadioListDetail entity = new GDAORadioListDetail( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // rank
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // radio_list
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, GDAORadioListDetail entity, int offset) {
        entity.setRank(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRadio_list(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    @Override
    protected Void updateKeyAfterInsert(GDAORadioListDetail entity, long rowId) {
        // empty implementation, keyless entity
        return null;
    }

    @Override
    public Void getKey(GDAORadioListDetail entity) {
        // keyless entity
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true, so greenDAO lets this keyless entity go through its update path.
        return true;
    }

}
