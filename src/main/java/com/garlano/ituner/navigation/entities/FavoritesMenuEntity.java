/*
 * Menu of favorite categories whose rows are rebuilt each time items are requested. Every row
 * shares the FAVORITES type and opens a FavoriteEntity configured with its own int array and
 * title. The podcasts row is left out for music apps, so the menu has two or three rows.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class FavoritesMenuEntity extends MenuEntity {

    private static final long serialVersionUID = 7893808670948872764L;

    private boolean mSearchByCountry = true;

    public FavoritesMenuEntity() {
        super();
        mSearchByCountry = true;
    }

    public FavoritesMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
        mSearchByCountry = true;
    }

    public FavoritesMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity, boolean searchByCountry) {
        super(nextEntity);
        mSearchByCountry = searchByCountry;
    }

    public FavoritesMenuEntity(boolean searchByCountry) {
        super();
        mSearchByCountry = searchByCountry;
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle args) {
        // Rebuilding first means row titles come from the current context's resources before the
        // base class returns the list.
        setupMenuItems(context);
        return super.getEntityItems(context, args);
    }

    private void setupMenuItems(Context context) {
        // A null context leaves the previous rows untouched; before the first non-null call, that
        // is an empty list.
        if (context != null) {
            // Clearing prevents duplicate rows when items are requested repeatedly.
            mMenuItems.clear();

            String[] favoriteTypes = new String[]{
                    "FAVORITES"
            };

            String stationsTitle = context.getString(R.string.TRANS_DRAWER_ROW_STATIONS);
            String podcastsTitle = context.getString(R.string.TRANS_DRAWER_ROW_PODCASTS);
            String topsTitle = context.getString(R.string.TRANS_DRAWER_ROW_TOPS);

            FavoriteEntity entity1 = new FavoriteEntity(favoriteTypes, new int[]{0}, stationsTitle);
            // Each row names this menu as its source entity, so a click copies this menu's filters
            // into the FavoriteEntity before it is shown.
            mMenuItems.add(new MenuEntityItem("FAVORITE_STATIONS", stationsTitle, this, entity1));

            // Creating 2nd Menu entity item if is not a music app
            if (!AppSettingsManager.getInstance().isMusicApp()) {
                FavoriteEntity entity2 = new FavoriteEntity(favoriteTypes, new int[]{1}, podcastsTitle);
                mMenuItems.add(new MenuEntityItem("FAVORITE_PODCASTS", podcastsTitle, this, entity2));
            }

            FavoriteEntity entity3 = new FavoriteEntity(favoriteTypes, new int[]{2, 3}, topsTitle);
            // The tops row reports the FAVORITE_SONGS screen name to analytics.
            mMenuItems.add(new MenuEntityItem("FAVORITE_SONGS", topsTitle, this, entity3));
        }
    }

    @Override
    public String getTitle(Context context) {
        return context != null ? context.getString(R.string.TRANS_HOME_HEADER_FAVORITES) : "";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }
}
