/*
 * A settings tile shown as a NavigationEntityItem: it holds a key, a title and an icon resource
 * name, and maps them onto the item interface. Subtitle and search string are null, rank is 0, and
 * the tile is always reported disabled.
 */
package com.garlano.ituner.tv.model;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Locale;

public class TVPreferenceObject implements NavigationEntityItem {

    public final String mIconRes;
    public final String mId;
    public final String mTitle;

    public TVPreferenceObject(String key, String title, String iconRes) {
        mId = key;
        mTitle = title;
        mIconRes = iconRes;
    }

    @Override
    public long getObjectId() {
        // The id is the key's String hashCode, so equal keys give equal ids, while different keys
        // can collide. A null key throws here.
        return mId.hashCode();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean tvDevice) {
        // Formatted with Locale.US so the path does not depend on the device locale. For example,
        // icon name settings_icon gives "drawable/settings_icon".
        return String.format(Locale.US, "drawable/%s", mIconRes);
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
        // Always disabled, and setEnabled ignores its arguments.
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
