/*
 * Maps GDAORadioGenre link rows, each a pair of radio id and genre id, to the keyless
 * "radios_genres" table through greenDAO's AbstractDao. createTable and dropTable manage the
 * table. bindValues writes the pair into statement slots 1 and 2, and both readEntity methods read
 * it back from cursor columns offset+0 and offset+1, in the order of the Properties ordinals.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GDAORadioGenreDao extends AbstractDao<GDAORadioGenre, Void> {

    /**
     * The table name is used both in the generated SQL below and by greenDAO's configuration of
     * this DAO.
     */
    public static final String TABLENAME = "radios_genres";

    /**
     * Properties of entity GDAORadioGenre.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 must stay in step with the CREATE TABLE column order and the readEntity
         * offsets.
         */
        public final static Property Radio = new Property(0, Long.class, "radio", false, "RADIO");
        public final static Property Genre = new Property(1, Long.class, "genre", false, "GENRE");
    }

    public GDAORadioGenreDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioGenreDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // There is no primary key or unique index, so the same radio and genre pair can be stored
        // more than once.
        db.execSQL("CREATE TABLE " + constraint + "\"radios_genres\" ("
                + "\"RADIO\" INTEGER,"
                + "\"GENRE\" INTEGER);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios_genres\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioGenre entity) {
        // Clearing first means a null radio or genre is stored as NULL instead of reusing the last
        // bound value.
        stmt.clearBindings();

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(1, radio);
        }

        Long genre = entity.getGenre();
        if (genre != null) {
            stmt.bindLong(2, genre);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // Always null, because this table has no key column.
        return null;
    }    

    /**
     * @inheritdoc
     */
    @Override
    public GDAORadioGenre readEntity(Cursor cursor, int offset) {
        // A SQL NULL in either column becomes a null Long, not 0.
        GDAORadioGenre entity = new GDAORadioGenre( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // radio
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // genre
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, GDAORadioGenre entity, int offset) {
        entity.setRadio(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGenre(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }

    @Override
    protected Void updateKeyAfterInsert(GDAORadioGenre entity, long rowId) {
        // empty implementation, keyless entity
        return null;
    }

    @Override
    public Void getKey(GDAORadioGenre entity) {
        // keyless entity
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true, so greenDAO lets this keyless entity go through its update path.
        return true;
    }

}
