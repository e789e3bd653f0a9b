/*
 * One row of a menu: a title, an optional drawable resource name, the entity the row belongs to
 * and the entity it opens. A click copies the owning entity's filters into the next entity and
 * shows it in the main container. It also reports a screen view when a screen name is set.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Locale;

public class MenuEntityItem implements NavigationEntityItem {

    private static final long serialVersionUID = -6478152735923245228L;

    private final String mTitle;
    private final String mScreenName;
    private final String mImageRes;
    private final NavigationEntity<? extends NavigationEntityItem> mEntity;
    private final NavigationEntity<? extends NavigationEntityItem> mNextEntity;

    public MenuEntityItem(String screenName, String title, String imageRes, NavigationEntity<? extends NavigationEntityItem> entity, NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        mScreenName = screenName;
        mTitle = title;
        mImageRes = imageRes;
        mEntity = entity;
        mNextEntity = nextEntity;
    }

    public MenuEntityItem(String screenName, String title, NavigationEntity<? extends NavigationEntityItem> entity, NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        this(screenName, title, null, entity, nextEntity);
    }

    @Override
    public long getObjectId() {
        // Every menu row reports the same id, so ids cannot tell rows apart.
        return -1L;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return "";
    }

    @Override
    public String getImageURL(boolean rounded) {
        // Builds a resource-style path, e.g. "ic_star" gives "drawable/ic_star", and returns null
        // when the row has no image. The rounded flag and the dimension have no effect.
        return mImageRes != null ? String.format(Locale.US, "drawable/%s", mImageRes) : null;
    }

    @Override
    public String getImageURL(boolean rounded, int dimension) {
        return this.getImageURL(rounded);
    }

    public void onClick(FragmentActivity activity) {
        // Filters must be applied before the screen is shown so the next screen sees them.
        // mNextEntity must be non-null.
        mNextEntity.setFilters(mEntity);
        NavigationManager.showScreen(activity, mNextEntity, R.id.container);

        // Rows created without a screen name, or with an empty one, are not reported.
        if (mScreenName != null && !mScreenName.isEmpty()) {
            AnalyticsManager.getInstance().reportScreenView(mScreenName);
        }
    }

    @Override
    public String getSearchString() {
        return getTitle(null).toString();
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enabled) {
    }

    @Override
    public long getRank() {
        return 0L;
    }

    public NavigationEntity<? extends NavigationEntityItem> getNextEntity() {
        return mNextEntity;
    }
}
