/*
 * Maps GDAOStream objects to and from the stream table, and also answers the lookup of all streams
 * that belong to one radio. bindValues, readEntity and readKey move the five columns between
 * entities and SQLite in one shared column order. updateKeyAfterInsert stores the rowid back into
 * the entity. attachEntity hands each entity the DaoSession kept by the two-argument constructor.
 * _queryGDAORadio_GDAOStreamList builds its query once, caches it, and reuses it for every radio
 * id.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "stream".
 */
public class GDAOStreamDao extends AbstractDao<GDAOStream, Long> {

    public static final String TABLENAME = "stream";

    /**
     * Properties of entity GDAOStream.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Rank = new Property(2, Long.class, "rank", false, "RANK");
        public final static Property Quality = new Property(3, Long.class, "quality", false, "QUALITY");
        public final static Property Radio = new Property(4, Long.class, "radio", false, "RADIO");
    }

    /**
     * Null when the single-argument constructor was used, in which case attachEntity passes null
     * to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on first use and shared across threads. Each call takes a per-thread copy
     * before setting its parameter.
     */
    private Query<GDAOStream> gDAORadio_GDAOStreamListQuery;

    public GDAOStreamDao(DaoConfig config) {
        super(config);
    }

    public GDAOStreamDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // RADIO is a plain INTEGER with no foreign-key constraint. The radio lookup at the end of
        // the class filters on it.
        db.execSQL("CREATE TABLE " + constraint + "\"stream\" (" + //
                "\"ID\" INTEGER PRIMARY KEY ," + // 0: id
                "\"URL\" TEXT," + // 1: url
                "\"RANK\" INTEGER," + // 2: rank
                "\"QUALITY\" INTEGER," + // 3: quality
                "\"RADIO\" INTEGER);"); // 4: radio
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"stream\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOStream entity) {
        // Cleared so a reused statement carries nothing over from the previous stream. Null fields
        // stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        Long rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(3, rank);
        }
 
        Long quality = entity.getQuality();
        if (quality != null) {
            stmt.bindLong(4, quality);
        }
 
        Long radio = entity.getRadio();
        if (radio != null) {
            // Positions are ordinal plus one, so Radio, ordinal 4, binds at 5.
            stmt.bindLong(5, radio);
        }
    }

    @Override
    protected void attachEntity(GDAOStream entity) {
        // Calling super first keeps the base class's attach step. The stream then receives the
        // session stored by the two-argument constructor.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GDAOStream readEntity(Cursor cursor, int offset) {
        GDAOStream entity = new GDAOStream( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // rank
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // quality
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // radio
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOStream entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRank(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setQuality(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRadio(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAOStream entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GDAOStream entity) {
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
    
    /** Internal query to resolve the "gDAOStreamList" to-many relationship of GDAORadio, by rank. */
    public List<GDAOStream> _queryGDAORadio_GDAOStreamList(Long radio) {
        // The lock ensures only one thread builds and stores the cached query. Later calls find it
        // set and skip the build.
        synchronized (this) {
            if (gDAORadio_GDAOStreamListQuery == null) {
                QueryBuilder<GDAOStream> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which each call replaces with the
                // radio id further down.
                queryBuilder.where(Properties.Radio.eq(null));
                // Results come back by rank ascending, so a radio's streams with ranks 3, 1 and 2
                // are listed as 1, 2, 3.
                queryBuilder.orderAsc(Properties.Rank);
                gDAORadio_GDAOStreamListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting the parameter does not
        // interfere with other callers.
        Query<GDAOStream> query = gDAORadio_GDAOStreamListQuery.forCurrentThread();
        query.setParameter(0, radio);
        return query.list();
    }

}
