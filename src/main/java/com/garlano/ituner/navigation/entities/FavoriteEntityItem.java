/*
 * Wraps a user-selectable item with the list type it came from, such as "FAVORITES" or "RECENTS",
 * and an optional timestamp, so it can be shown as a navigation row. Display getters forward to
 * the wrapped item and return empty values when it is null. Type and item together form the
 * identity used by equals, hashCode and getUniqueId, and delete uses the type to choose which
 * stored list to remove the item from.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.google.common.hash.Hashing;

import java.util.Locale;

public class FavoriteEntityItem implements NavigationEntityItem {

    private static final long serialVersionUID = 2040322106316298339L;

    private final UserSelectable mItem;
    private final long mTimestamp;
    private final String mType;

    public FavoriteEntityItem(UserSelectable item, String type) {
        // Items built without a timestamp carry 0.
        this(item, type, 0);
    }

    public FavoriteEntityItem(UserSelectable item, String type, long timestamp) {
        this.mItem = item;
        this.mType = type;
        this.mTimestamp = timestamp;
    }

    public String getType() {
        return mType;
    }

    public UserSelectable getItem() {
        return mItem;
    }

    @Override
    public long getObjectId() {
        return mItem.getObjectId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mItem != null ? mItem.getTitle(context) : "";
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return mItem != null ? mItem.getSubTitle(context) : "";
    }

    @Override
    public String getImageURL(boolean rounded) {
        return mItem != null ? mItem.getImageURL(rounded) : "";
    }

    @Override
    public String getImageURL(boolean rounded, int dimension) {
        return mItem != null ? mItem.getImageURL(rounded, dimension) : "";
    }

    @Override
    public String getSearchString() {
        // Search text is the title requested with no context.
        return this.getTitle(null).toString();
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        // Rows of this kind cannot be enabled: isEnabled is always false and setEnabled ignores
        // its arguments.
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enabled) {
    }

    @Override
    public long getRank() {
        return mItem != null ? mItem.getRank() : 0L;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void delete(Context context) {
        DaoSession session = MyApplication.getInstance().getDaoSession();
        // Only the favorites and recents types remove anything, so any other type, such as a tab
        // key, leaves storage unchanged. Favorites removal also passes the app codename.
        switch (mType) {
            case "FAVORITES":
                UserSelectedEntity.deleteFavoriteAndSync(context, session, AppSettingsManager.getInstance().getAppCodename(), mItem);
                break;
            case "RECENTS":
                UserSelectedEntity.removeRecent(context, session, mItem);
                break;
            default:
                break;
        }
    }

    public long getUniqueId() {
        // Without a type or item there is no stable key, so the identity hash is used instead,
        // which differs between instances.
        if (mType == null || mItem == null) {
            return hashCode();
        } else {
            // Builds "type:class name:object id", e.g. "FAVORITES:...Radio:42", and takes the
            // first eight bytes of its MD5 digest as a long. The same item in the same list gets
            // the same id across instances, while the same item under FAVORITES and under RECENTS
            // gets different ids.
            return Hashing.md5().hashBytes(String
                    .format(Locale.US, "%s:%s:%d", mType, mItem.getClass().getName(), mItem.getObjectId()).getBytes()).asLong();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FavoriteEntityItem)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        FavoriteEntityItem that = (FavoriteEntityItem) obj;
        // Equal only when both type and item are non-null and equal. The timestamp is ignored, so
        // the same item with different timestamps compares equal.
        return mType != null && mType.equals(that.mType) && mItem != null && mItem.equals(that.mItem);
    }

    @Override
    public int hashCode() {
        if (mType == null || mItem == null) {
            // Identity hashing matches equals, which treats such instances as equal only to
            // themselves.
            return super.hashCode();
        }
        return 31 * mType.hashCode() + mItem.hashCode();
    }
}
