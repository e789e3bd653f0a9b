/*
 * A "See more" tile that wraps a NavigationEntity so it can sit in a row of NavigationEntityItem
 * objects. It carries the entity for whoever handles the click and answers the item interface with
 * fixed values.
 */
package com.garlano.ituner.tv.model;

import android.content.Context;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

public class TVEntityMoreObject implements NavigationEntityItem {

    /**
     * Public and final, so click handlers read the wrapped entity directly.
     */
    public final NavigationEntity mEntity;

    public TVEntityMoreObject(NavigationEntity navigationEntity) {
        mEntity = navigationEntity;
    }

    @Override
    public long getObjectId() {
        // Every instance reports id 0 and rank 0, so neither value tells two such tiles apart.
        return 0;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return "See more";
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean tvDevice) {
        // Returns a drawable resource path rather than a web URL; the size argument in the
        // overload is ignored.
        return "drawable/mytuner_vec_tv_icon_more_complete";
    }

    @Override
    public String getImageURL(boolean tvDevice, int size) {
        return getImageURL(tvDevice);
    }

    @Override
    public String getSearchString() {
        return null;
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        // Always reports disabled, and setEnabled does nothing.
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enabled) {
    }

    @Override
    public long getRank() {
        return 0;
    }
}
