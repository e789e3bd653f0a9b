/*
 * Wraps greenDAO genre rows as navigation items and provides static lookups: by id, all genres,
 * genres with visible radios in a country, and the genres of one radio. It also counts matching
 * links for Country.hasGenresWithRadios. The radio-based lookups join genres through the
 * radio–genre link table to radios. Three queries are built once into static fields and rebound on
 * each call through forCurrentThread, so every setParameter index must match the order of the
 * where clauses in the builder. Lists are converted by convertList, which drops null rows and
 * returns null for a null list.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Genre implements NavigationEntityItem {

    /**
     * The row that the id and name accessors pass through to.
     */
    private final GDAOGenre mDbGenre;

    /**
     * Private, so instances only come from the static lookups below.
     */
    private Genre(GDAOGenre dbGenre) {
        mDbGenre = dbGenre;
    }

    public long getId() {
        return mDbGenre.getId();
    }

    public void setId(long id) {
        mDbGenre.setId(id);
    }

    public String getName() {
        return mDbGenre.getName();
    }

    public void setName(String name) {
        mDbGenre.setName(name);
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean forTV) {
        // Genres have no image; both overloads return null.
        return null;
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        return getImageURL(forTV);
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean enabled) { }

    @Override
    public long getRank() {
        return 0;
    }

    /**
     * A null list gives null, and null rows are skipped rather than wrapped.
     */
    private static List<Genre> convertList(List<GDAOGenre> dbGenres) {
        List<Genre> genres = null;
        if (dbGenres != null) {
            genres = new ArrayList<>();
            for (GDAOGenre dbGenre: dbGenres) {
                if (dbGenre != null) {
                    genres.add(new Genre(dbGenre));
                }
            }
        }
        return genres;
    }

    public static Genre get(DaoSession daoSession, long id) {
        // Filters on the Id column instead of loading by row id; unique() gives null when no genre
        // matches.
        GDAOGenre dbGenre = daoSession.getGDAOGenreDao()
                .queryBuilder()
                .where(GDAOGenreDao.Properties.Id.eq(id))
                .build()
                .unique();
        return dbGenre != null ? new Genre(dbGenre) : null;
    }

    public static List<Genre> getAll(DaoSession daoSession) {
        return convertList(daoSession.getGDAOGenreDao().queryBuilder().orderAsc(GDAOGenreDao.Properties.Name).build().list());
    }

    /**
     * Built on first use with that call's country; later calls only rebind the parameters.
     */
    private static Query<GDAOGenre> sGetAllWithRadiosForCountryQuery;
    public static List<Genre> getAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sGetAllWithRadiosForCountryQuery == null) {
            QueryBuilder<GDAOGenre> qb = daoSession.getGDAOGenreDao().queryBuilder()
                .orderAsc(GDAOGenreDao.Properties.Name);

            // Removes the repeats the join would produce for a genre linked to several matching
            // radios.
            qb.distinct();

            Join genreRadioJoin = qb.join(GDAOGenreDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Genre);
            Join radioJoin = qb.join(genreRadioJoin, GDAORadioGenreDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            // Both conditions apply to the radio table, so a genre is listed when any visible
            // radio of that country carries it.
            radioJoin.where(GDAORadioDao.Properties.Country.eq(country), GDAORadioDao.Properties.Hidden.eq(false));
            sGetAllWithRadiosForCountryQuery = qb.build();
        }
        Query<GDAOGenre> q = sGetAllWithRadiosForCountryQuery.forCurrentThread();
        // Index 0 is the radio's country and index 1 the hidden flag, in the order passed to
        // where() above.
        q.setParameter(0, country);
        q.setParameter(1, false);
        List<GDAOGenre> dbGenres = q.list();

        return convertList(dbGenres);
    }

    private static CountQuery<GDAORadioGenre> sCountGenresWithRadiosForCountryQuery;
    public static long countAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sCountGenresWithRadiosForCountryQuery == null) {
            QueryBuilder<GDAORadioGenre> qb = daoSession.getGDAORadioGenreDao().queryBuilder();

            // There is no distinct here, so each matching link row is counted; a genre linked to
            // three visible radios adds three. Country.hasGenresWithRadios only compares the
            // result with zero.
            qb.join(GDAORadioGenreDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                    .where(GDAORadioDao.Properties.Country.eq(country), GDAORadioDao.Properties.Hidden.eq(false));

            sCountGenresWithRadiosForCountryQuery = qb.buildCount();
        }

        CountQuery<GDAORadioGenre> q = sCountGenresWithRadiosForCountryQuery.forCurrentThread();
        q.setParameter(0, country);
        // The hidden flag is bound as 0, which SQLite stores for false.
        q.setParameter(1, 0);

        return q.count();
    }

    /**
     * Shared by all calls; the radio id captured at build time is replaced on each call.
     */
    private static Query<GDAOGenre> sGetAllForRadioQuery;
    public static List<Genre> getAllForRadio(DaoSession daoSession, long radioId) {
        if (sGetAllForRadioQuery == null) {
            QueryBuilder<GDAOGenre> qb = daoSession.getGDAOGenreDao().queryBuilder()
                    .orderAsc(GDAOGenreDao.Properties.Name);

            qb.distinct();

            Join genreRadioJoin = qb.join(GDAOGenreDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Genre);
            Join radioJoin = qb.join(genreRadioJoin, GDAORadioGenreDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            // The only condition is the radio id, so hidden radios still return their genres.
            radioJoin.where(GDAORadioDao.Properties.Id.eq(radioId));
            sGetAllForRadioQuery = qb.build();
        }
        Query<GDAOGenre> q = sGetAllForRadioQuery.forCurrentThread();
        // Single parameter, at index 0: the radio whose genres are listed, sorted by name.
        q.setParameter(0, radioId);
        List<GDAOGenre> dbGenres = q.list();

        return convertList(dbGenres);

    }

}
