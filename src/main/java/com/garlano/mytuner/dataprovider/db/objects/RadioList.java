/*
 * Wraps a GDAORadioList row as a navigation item and offers static lookups for lists, along with
 * the id of a "current" list kept in preferences. Queries pass rows through convertList.
 * getCurrent reads the saved id and loads that list, and setCurrent writes it, with -1 meaning no
 * list.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioList;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class RadioList implements NavigationEntityItem {
    /**
     * Backing row; setters change it in memory only.
     */
    private final GDAORadioList mDbRadioList;

    private RadioList(GDAORadioList dbRadioList) { this.mDbRadioList = dbRadioList; }

    // Properties
    public long getId() { return mDbRadioList.getId(); }
    public void setId(long id) { this.mDbRadioList.setId(id); }

    public String getName() { return mDbRadioList.getName(); }
    public void setName(String name) { this.mDbRadioList.setName(name); }

    public long getRank() { return mDbRadioList.getRank(); }
    public void setRank(int rank) { this.mDbRadioList.setRank(rank); }

    // Interface methods
    public long getObjectId() { return getId(); }
    public CharSequence getTitle(Context context) { return getName(); }
    public CharSequence getSubTitle(Context context) { return null; }
    public String getImageURL(boolean forTV) { return null; }
    public String getImageURL(boolean forTV, int width) { return getImageURL(forTV); }
    public String getSearchString() { return getName(); }
    /**
     * Lists always report disabled, and setEnabled below ignores its arguments.
     */
    public boolean isEnabled(DaoSession daoSession) { return false; }
    public void setEnabled(Context context, DaoSession daoSession, boolean newValue) { }

    // Statics
    private static List<RadioList> convertList(List<GDAORadioList> dbRadioLists) {
        ArrayList<RadioList> result;
        // Null input gives null output; null elements are skipped.
        if (dbRadioLists == null) {
            result = null;
        } else {
            result = new ArrayList<>();
            for (GDAORadioList rl : dbRadioLists)
                if (rl != null)
                    result.add(new RadioList(rl));
        }
        return result;
    }

    public static List<RadioList> getAll(DaoSession daoSession) {
        return convertList(daoSession.getGDAORadioListDao()
                .queryBuilder()
                .orderAsc(GDAORadioListDao.Properties.Rank)
                .build()
                .list());
    }


    public static List<RadioList> getAllWithRadios(DaoSession daoSession) {
        QueryBuilder qb = daoSession.getGDAORadioListDao()
                .queryBuilder()
                .orderAsc(GDAORadioListDao.Properties.Rank);
        // A list holding many radios would otherwise be returned once per detail row.
        qb.distinct();
        // Inner joins through the detail table to radio keep only lists with at least one
        // non-hidden radio.
        Join listDetail = qb.join(GDAORadioListDao.Properties.Id, GDAORadioListDetail.class, GDAORadioListDetailDao.Properties.Radio_list);
        qb.join(listDetail, GDAORadioListDetailDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                .where(GDAORadioDao.Properties.Hidden.eq(false));
        return convertList(qb.build().list());
    }

    public static RadioList get(DaoSession daoSession, long id) {
        GDAORadioList dbRl = daoSession.getGDAORadioListDao().loadByRowId(id);
        return dbRl != null ? new RadioList(dbRl) : null;
    }

    /**
     * True only when more than one list exists in total, whether or not they hold radios.
     */
    public static boolean hasStates(DaoSession daoSession) { return daoSession.getGDAORadioListDao().count() > 1; }

    public static RadioList getCurrent(Context context, DaoSession daoSession) {
        // -1 is returned when no list was ever saved.
        long radioListId = PreferencesHelpers.getLongSetting(context,
                R.string.pref_key_cr_current_radio_list,
                -1);
        // A saved id whose row was since removed also yields null, through get.
        return radioListId != -1 ? RadioList.get(daoSession, radioListId) : null;
    }

    public static void setCurrent(Context context, RadioList radioList) {
        PreferencesHelpers.setLongSetting(context,
                R.string.pref_key_cr_current_radio_list,
                radioList != null ? radioList.getId() : -1);
    }

}
