package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import java.io.Serializable;

/**
 * An item shown in a navigation list. Serializable because items are put into Bundles.
 */
public interface NavigationEntityItem extends Serializable {

    long getObjectId();

    CharSequence getTitle(Context context);

    CharSequence getSubTitle(Context context);

    String getImageURL(boolean forTV);

    String getImageURL(boolean forTV, int size);

    String getSearchString();

    boolean isEnabled(DaoSession daoSession);

    void setEnabled(Context context, DaoSession daoSession, boolean enabled);

    long getRank();
}
