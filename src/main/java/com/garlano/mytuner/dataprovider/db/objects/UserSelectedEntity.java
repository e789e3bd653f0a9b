/*
 * Stores and queries the user's favorite and recent radios, podcasts and music as rows of a
 * greenDAO table that hold the selected object's id, a type code, a subtype code and a timestamp.
 * Instances wrap one row and are built only from query results, while every write goes through the
 * static methods. Creating a selection also copies a podcast or music object into its own table.
 * Removing a selection deletes that object again once no selection row of any subtype still points
 * to it. Each create and delete sends EVENT_USER_SELECTED_UPDATE through EventsHelper, and
 * favorites can also be mirrored to the server through API.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntityDao;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.common.collect.Lists;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class UserSelectedEntity {
    /**
     * Type codes stored in the row's type column; getObject throws on TYPE_NONE and
     * translateTypeIntToString maps it to null.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_RADIO = 0;
    public static final int TYPE_PODCAST = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_BUNDLED_MUSIC = 3;

    /**
     * Subtype codes; each query below filters on one of them, so favorites and recents are managed
     * as separate lists within one table.
     */
    public static final int SUBTYPE_FAVORITE = 0;
    public static final int SUBTYPE_RECENT = 1;
    public static final int SUBTYPE_DISABLED = 2;

    /**
     * Text forms returned by translateTypeIntToString for the matching TYPE_ codes.
     */
    public static final String STR_TYPE_RADIO = "radio";
    public static final String STR_TYPE_PODCAST = "podcast";
    public static final String STR_TYPE_MUSIC = "music";
    public static final String STR_TYPE_BUNDLED_MUSIC = "app_music";

    /**
     * The generated row this object wraps; the setters change only this in-memory object, and
     * nothing in this class writes it back.
     */
    private final GDAOUserSelectedEntity mDbUserSelectedEntity;
    /**
     * Private, so instances come only from convertList over query results.
     */
    private UserSelectedEntity(GDAOUserSelectedEntity dbUserSelectedEntity) {
        this.mDbUserSelectedEntity = dbUserSelectedEntity;
    }

    //************************************************************************************
    // Getters and setters
    //************************************************************************************
    public long getId() {
        return mDbUserSelectedEntity.getId();
    }

    public void setId(long id) {
        mDbUserSelectedEntity.setId(id);
    }

    public int getType() {
        return mDbUserSelectedEntity.getType();
    }

    public void setType(int type) {
        mDbUserSelectedEntity.setType(type);
    }

    public int getSubtype() {
        return mDbUserSelectedEntity.getSubtype();
    }

    public long getTimestamp() {
        return mDbUserSelectedEntity.getTimestamp();
    }

    public boolean isRadio() {
        return getType() == TYPE_RADIO;
    }

    public boolean isPodcast() {
        return getType() == TYPE_PODCAST;
    }

    public boolean isMusic() {
        return getType() == TYPE_MUSIC;
    }

    public boolean isBundledMusic() {
        return getType() == TYPE_BUNDLED_MUSIC;
    }

    public boolean isRecent() {return getSubtype() == SUBTYPE_RECENT; }

    public boolean isFavorite() {return getSubtype() == SUBTYPE_FAVORITE; }

    /**
     * Loads the referenced object by this row's id. Bundled music gives null; TYPE_NONE and any
     * unknown code throw an Error.
     */
    public UserSelectable getObject(DaoSession daoSession) {
        final UserSelectable userSelectable;

        switch (this.getType()) {
            case TYPE_RADIO:
                // The row id is the referenced object's own id, which is why every lookup in this
                // class filters on type as well as id.
                userSelectable = Radio.get(daoSession,getId());
                break;
            case TYPE_PODCAST:
                userSelectable = Podcast.get(daoSession,getId());
                break;
            case TYPE_MUSIC:
                userSelectable = Music.get(daoSession,getId());
                break;
            case TYPE_BUNDLED_MUSIC:
                // Bundled songs live in the app's assets, not in the database.
                userSelectable = null;
                break;
            default:
                throw new Error("Unsupported type!");

        }

        return userSelectable;
    }

    //************************************************************************************
    // Util methods
    //************************************************************************************
    private static List<UserSelectedEntity> convertList(List<GDAOUserSelectedEntity> dbUserSelectedEntities) {
        // A null list yields null rather than an empty list; null elements are skipped, so the
        // result may be shorter than the input.
        if (dbUserSelectedEntities == null) return null;

        List<UserSelectedEntity> userSelectedEntities = new ArrayList<>();
        for(GDAOUserSelectedEntity dbSelectedEntity : dbUserSelectedEntities) {
            if (dbSelectedEntity != null)
                userSelectedEntities.add(new UserSelectedEntity(dbSelectedEntity));
        }

        return userSelectedEntities;
    }

    //************************************************************************************
    // DAO Methods
    //************************************************************************************
    public static List<UserSelectedEntity> getAll(DaoSession daoSession,int subtype, int[] types) {
        // Property.in takes Object varargs, so the int codes are boxed one by one; passing the
        // int[] itself would count as a single value.
        final Object[] dbTypes = new Object[types.length];
        for (int i=0;i<types.length;++i) {
            dbTypes[i] = types[i];
        }

        // The two where clauses are ANDed and types acts as an OR set, e.g. subtype RECENT with
        // types {RADIO, PODCAST} returns recent radios and podcasts together.
        QueryBuilder<GDAOUserSelectedEntity> queryBuilder = daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype))
                .where(GDAOUserSelectedEntityDao.Properties.Type.in(dbTypes))
                .orderAsc(GDAOUserSelectedEntityDao.Properties.Timestamp);

        // Rows come back oldest first and are reversed, so callers get the newest first;
        // deleteOlder relies on the last element being the oldest.
        return Lists.reverse(convertList(queryBuilder.build().list()));
    }

    /**
     * Removes the podcast or music object itself once no selection row of any subtype refers to
     * it, e.g. a podcast that is both favorite and recent keeps its row until both rows are gone.
     * Radios and other types are not deleted here. Callers must delete the selection row first, or
     * the check below still finds it.
     */
    private static void deleteFromBaseTable(DaoSession daoSession, Long uiId,int iType) {
        if (!isUserSelectedEntity(daoSession,uiId,iType)) {
            switch(iType) {
                case TYPE_PODCAST:
                    Podcast.delete(daoSession,uiId);
                    break;
                case TYPE_MUSIC:
                    Music.delete(daoSession,uiId);
                    break;
            }

        }
    }

    /**
     * Trims one list by deleting only its single oldest row, through the full delete path, so it
     * also cleans the base table and sends an event. With iMax 9 and 10 recent podcasts, the tenth
     * entry of the newest-first list is removed, leaving 9.
     */
    private static void deleteOlder(Context context,DaoSession daoSession, int iType,int iSubtype,int iMax) {
        final List<UserSelectedEntity> items = getAll(daoSession,iSubtype,new int[]{iType});
        if (items == null || items.size() <= iMax) return;

        final UserSelectedEntity userSelectedEntity = items.get(items.size() - 1);
        delete(context,daoSession,userSelectedEntity.getId(),userSelectedEntity.getType(),iSubtype);
    }

    /**
     * Only Music and Podcast objects are copied into their tables; radios and anything else are
     * left untouched.
     */
    private static void addToBaseTable(DaoSession daoSession,UserSelectable userSelectable) {
        if (userSelectable == null) return;

        if (userSelectable instanceof Music)
            Music.insertOrReplace(daoSession, (Music) userSelectable);
        else if (userSelectable instanceof Podcast)
            Podcast.insertOrReplace(daoSession, (Podcast) userSelectable);
    }


    /**
     * Clears favorites of every type in one pass.
     */
    public static void deleteAllFavorites(Context context,DaoSession daoSession) {
        deleteAll(context,daoSession,SUBTYPE_FAVORITE);
    }

    /**
     * Rows are read before the bulk delete because their ids are needed afterwards for base-table
     * cleanup. That cleanup has to run after the delete so deleteFromBaseTable no longer sees
     * them. One event is sent for the whole batch, even when nothing matched.
     */
    public static void deleteAll(Context context,DaoSession daoSession, int iType,int iSubtype) {
        QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
            .where(GDAOUserSelectedEntityDao.Properties.Type.eq(iType))
            .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(iSubtype));

        final List<GDAOUserSelectedEntity>  selectedBeforeDelete = selectedEntitiesQueryBuilder.build().list();
        selectedEntitiesQueryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

        for (GDAOUserSelectedEntity object : selectedBeforeDelete) {
            deleteFromBaseTable(daoSession,object.getId(),object.getType());
        }

        EventsHelper.sendEvent(context, EventsHelper.EVENT_USER_SELECTED_UPDATE);
    }

    /**
     * Same steps as the four-argument deleteAll, but across every type of the given subtype.
     */
    public static void deleteAll(Context context,DaoSession daoSession,int iSubtype) {
        QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
                        .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(iSubtype));

        final List<GDAOUserSelectedEntity>  selectedBeforeDelete = selectedEntitiesQueryBuilder.build().list();
        selectedEntitiesQueryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

        for (GDAOUserSelectedEntity object : selectedBeforeDelete) {
            deleteFromBaseTable(daoSession,object.getId(),object.getType());
        }

        EventsHelper.sendEvent(context, EventsHelper.EVENT_USER_SELECTED_UPDATE);
    }


    /**
     * Deletes at most the one row matching all three fields, then cleans the base table and sends
     * the event whether or not a row matched.
     */
    public static void delete(Context context,DaoSession daoSession, long uiId, int iType,int iSubtype) {
        final QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
            .where(GDAOUserSelectedEntityDao.Properties.Id.eq(uiId),
                    GDAOUserSelectedEntityDao.Properties.Type.eq(iType),
                    GDAOUserSelectedEntityDao.Properties.Subtype.eq(iSubtype));

        selectedEntitiesQueryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        deleteFromBaseTable(daoSession, uiId, iType);

        EventsHelper.sendEvent(context, EventsHelper.EVENT_USER_SELECTED_UPDATE);
    }

    public static void deleteFavorite(Context context,DaoSession daoSession,UserSelectable userSelectable) {
        delete(context,daoSession,userSelectable,SUBTYPE_FAVORITE);
    }

    public static void delete(Context context,DaoSession daoSession,UserSelectable userSelectable,int iSubtype) {
        // A null object is ignored, and no event is sent.
        if (userSelectable == null) return;
        delete(context, daoSession, userSelectable.getObjectId(), userSelectable.getSelectedEntityType(), iSubtype);
    }

    public static boolean isUserSelectedEntity(DaoSession daoSession,UserSelectable userSelectable,int iSubtype) {
        // Gives false for a null object without querying.
        return userSelectable != null && isUserSelectedEntity(daoSession,userSelectable.getObjectId(), userSelectable.getSelectedEntityType(), iSubtype);
    }

    public static boolean isUserSelectedEntity(DaoSession daoSession,long uiId, int iType,int iSubtype) {
        QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
            .where(GDAOUserSelectedEntityDao.Properties.Id.eq(uiId),
                    GDAOUserSelectedEntityDao.Properties.Type.eq(iType),
                    GDAOUserSelectedEntityDao.Properties.Subtype.eq(iSubtype));

        return selectedEntitiesQueryBuilder.buildCount().count() > 0;
    }

    /**
     * Ignores subtype, so it is true if the object is listed in any list; deleteFromBaseTable uses
     * this to decide whether the base row is still needed.
     */
    public static boolean isUserSelectedEntity(DaoSession daoSession,long uiId, int iType) {
        QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder()
                        .where(GDAOUserSelectedEntityDao.Properties.Id.eq(uiId),
                                GDAOUserSelectedEntityDao.Properties.Type.eq(iType));

        return selectedEntitiesQueryBuilder.buildCount().count() > 0;
    }






     /*
      :param uiId: The id of the element
      :param iType: The type of the element as defined by the class constants.
      :param iSubtype: The subtype of the element (Recent/Favorite).
      :param mInsertTimestamp: An integer representing the time since Jan 1, 1970
          in seconds. If 0, it will auto-generate the current time.        
      */

    public static void create(Context context, DaoSession daoSession, long uiId, int iType, int iSubtype,
                              long mInsertTimestamp){
        // insertOrReplace below replaces a stored row with the same key instead of adding a second
        // one, so re-adding an item refreshes its timestamp.
        GDAOUserSelectedEntity newUserSelectedEntity = new GDAOUserSelectedEntity();
        newUserSelectedEntity.setId(uiId);
        newUserSelectedEntity.setType(iType);
        newUserSelectedEntity.setSubtype(iSubtype);

        if (mInsertTimestamp == 0)
            mInsertTimestamp = getCurrentTimeInSeconds();
        newUserSelectedEntity.setTimestamp(mInsertTimestamp);

        daoSession.insertOrReplace(newUserSelectedEntity);

        EventsHelper.sendEvent(context,EventsHelper.EVENT_USER_SELECTED_UPDATE);
    }

    /**
     * The selection row is written and its event sent before the object is stored in its base
     * table; a null object writes nothing.
     */
    public static void create(Context context,DaoSession DaoSession, UserSelectable userSelectable, int iSubtype, long mInsertTiemstamp) {
        if (userSelectable == null) return;
        UserSelectedEntity.create(context,DaoSession,userSelectable.getObjectId(), userSelectable.getSelectedEntityType(), iSubtype, mInsertTiemstamp);
        addToBaseTable(DaoSession,userSelectable);
    }

    public static void createRecent(Context context,DaoSession daoSession, UserSelectable userSelectable) {
        // Passes the current time explicitly, so the zero fallback in create is not used.
        // Afterwards the list of that type is cut back to 9, e.g. a tenth recent radio pushes out
        // the oldest one. userSelectable's type is read here, so it must not be null.
        create(context,daoSession,userSelectable, SUBTYPE_RECENT, getCurrentTimeInSeconds());
        deleteOlder(context,daoSession,userSelectable.getSelectedEntityType(),SUBTYPE_RECENT,9);
    }

    public static void createFavorite(Context context,DaoSession daoSession, UserSelectable userSelectable) {
        createFavorite(context,daoSession,userSelectable, getCurrentTimeInSeconds());
    }

    public static void createFavorite(Context context,DaoSession daoSession, UserSelectable userSelectable, long mInsertTimestamp) {
        create(context,daoSession,userSelectable,SUBTYPE_FAVORITE,mInsertTimestamp);
    }

    public static void createFavoriteAndSync(Context context,DaoSession daoSession, String stationType, UserSelectable userSelectable) {
        // The same timestamp goes to the local row and to the API call, so both record the same
        // time.
        long initTimestamp = getCurrentTimeInSeconds();
        create(context,daoSession,userSelectable,SUBTYPE_FAVORITE,initTimestamp);
        API.addFavorite(daoSession,stationType,userSelectable, initTimestamp);
    }

    public static void deleteFavoriteAndSync(Context context, DaoSession daoSession, String stationType, UserSelectable userSelectable) {
        delete(context, daoSession, userSelectable, SUBTYPE_FAVORITE);
        API.removeFavorite(daoSession,stationType,userSelectable);
    }

    public static void removeRecent(Context context, DaoSession daoSession, UserSelectable userSelectable) {
        delete(context, daoSession, userSelectable, SUBTYPE_RECENT);
    }

    public static boolean isFavorite(DaoSession daoSession,UserSelectable userSelectable) {
        return isUserSelectedEntity(daoSession,userSelectable,SUBTYPE_FAVORITE);
    }

    public static boolean isRecent(DaoSession daoSession, UserSelectable userSelectable) {
        return isUserSelectedEntity(daoSession,userSelectable,SUBTYPE_RECENT);
    }

    /**
     * Returns the new state: false after removing an existing favorite, true after adding one.
     */
    public static boolean toggleAsFavoriteAndSync(Context context,DaoSession daoSession,String stationType, UserSelectable userSelectable) {
        if (UserSelectedEntity.isFavorite(daoSession,userSelectable)) {
            UserSelectedEntity.deleteFavoriteAndSync(context,daoSession,stationType,userSelectable);
            return false;
        }

        UserSelectedEntity.createFavoriteAndSync(context,daoSession,stationType,userSelectable);
        return true;
    }

    public static String translateTypeIntToString(int type) {
        switch(type) {
            case TYPE_RADIO:
                return STR_TYPE_RADIO;
            case TYPE_PODCAST:
                return STR_TYPE_PODCAST;
            case TYPE_MUSIC:
                return STR_TYPE_MUSIC;
            case TYPE_BUNDLED_MUSIC:
                return STR_TYPE_BUNDLED_MUSIC;
            default:
                // TYPE_NONE and unknown codes give null.
                return null;
        }
    }

    /**
     * Counts favorites of all types together.
     */
    public static long getFavoriteCount(DaoSession daoSession) {
        final QueryBuilder<GDAOUserSelectedEntity> selectedEntitiesQueryBuilder =
                daoSession.getGDAOUserSelectedEntityDao().queryBuilder().where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(SUBTYPE_FAVORITE));
        return selectedEntitiesQueryBuilder.buildCount().count();
    }

    private static long getCurrentTimeInSeconds() {
        // Integer division truncates, e.g. 12,999 ms gives 12 s.
        return System.currentTimeMillis() / 1000;

    }
}
