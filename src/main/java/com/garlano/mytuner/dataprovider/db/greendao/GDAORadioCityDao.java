/*
 * Maps GDAORadioCity link rows between a radio, a city and a frequency string to the keyless
 * "radios_cities" table through greenDAO's AbstractDao. createTable and dropTable manage the
 * table. bindValues writes the three fields into statement slots 1 to 3, and the two readEntity
 * methods read them back from cursor columns offset+0 to offset+2. GDAORadio.getSubtitle reads
 * this table directly with raw SQL, joined to the city table by radio and city.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GDAORadioCityDao extends AbstractDao<GDAORadioCity, Void> {

    /**
     * GDAORadio.getSubtitle queries this table name in its raw SQL, so renaming it here also
     * requires changing that query.
     */
    public static final String TABLENAME = "radios_cities";

    /**
     * Properties of entity GDAORadioCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 2 must match the column order in createTable and the offsets used in
         * readEntity.
         */
        public final static Property Radio = new Property(0, Long.class, "radio", false, "RADIO");
        public final static Property City = new Property(1, Long.class, "city", false, "CITY");
        public final static Property Frequency = new Property(2, String.class, "frequency", false, "FREQUENCY");
    }

    public GDAORadioCityDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // There is no key and no unique index, so the same radio and city pair can be stored more
        // than once.
        db.execSQL("CREATE TABLE " + constraint + "\"radios_cities\" ("
                + "\"RADIO\" INTEGER,"
                + "\"CITY\" INTEGER,"
                + "\"FREQUENCY\" TEXT);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios_cities\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioCity entity) {
        // Clears the previous bindings so that a null field is written as NULL rather than keeping
        // an earlier entity's value.
        stmt.clearBindings();

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(1, radio);
        }

        Long city = entity.getCity();
        if (city != null) {
            stmt.bindLong(2, city);
        }

        String frequency = entity.getFrequency();
        if (frequency != null) {
            // A frequency that is present but empty is still bound as an empty string; getSubtitle
            // treats that the same as no frequency.
            stmt.bindString(3, frequency);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so there is never a key to read.
        return null;
    }    

    /**
     * @inheritdoc
     */
    @Override
    public GDAORadioCity readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null, instead of the 0 or null that getLong and
        // getString would return.
        GDAORadioCity entity = new GDAORadioCity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // radio
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // city
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // frequency
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, GDAORadioCity entity, int offset) {
        entity.setRadio(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCity(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFrequency(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected Void updateKeyAfterInsert(GDAORadioCity entity, long rowId) {
        // empty implementation, keyless entity
        return null;
    }

    @Override
    public Void getKey(GDAORadioCity entity) {
        // keyless entity
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returns true, so greenDAO lets this keyless entity go through its update path.
        return true;
    }

}
