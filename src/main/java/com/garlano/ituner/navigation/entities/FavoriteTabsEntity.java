/*
 * Groups several FavoriteEntity tabs into one screen shown by a pager fragment, and builds those
 * tabs through the nested Factory. The container has no list of its own: its list-related methods
 * throw Error, so callers must work through getEntitiesList and each tab. Filters set on the
 * container are pushed to every tab before the base class records them. The factory uses the
 * remotely configured home tabs when there are any, and otherwise a fixed set of default tabs,
 * optionally leaving out the near-me tab.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.favorites.FavoritesPagerFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTabsEntity extends NavigationEntity<NavigationEntityItem> {

    private static final long serialVersionUID = -7061051319879149511L;

    /**
     * Tabs in display order. The array may be null, which the filter methods tolerate.
     */
    private final FavoriteEntity[] mEntities;

    public FavoriteTabsEntity(FavoriteEntity[] mEntities) {
        this.mEntities = mEntities;
    }

    @Override
    public List<NavigationEntityItem> getEntityItems(Context context, Bundle args) {
        // Error is not an Exception, so catch (Exception) blocks will not stop it. The same holds
        // for the other unsupported methods below.
        throw new Error("Not supported here!");
    }

    @Override
    public String getTitle(Context context) {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isFilterable() {
        throw new Error("Not supported here!");
    }

    @Override
    public int getItemLayoutId() {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isRefreshable() {
        throw new Error("Not supported here!");
    }

    public FavoriteEntity[] getEntitiesList() {
        return mEntities;
    }

    @Override
    public Fragment getFragment() {
        return FavoritesPagerFragment.newInstance(this);
    }

    @Override
    public void setFilters(NavigationEntity<? extends NavigationEntityItem> entity) {
        // Each tab receives the filters first, then the base class records them on the container.
        if (mEntities != null) {
            for (FavoriteEntity mEntity : mEntities) {
                mEntity.setFilters(entity);
            }
        }

        super.setFilters(entity);
    }

    @Override
    public void setFilters(NavigationEntity<? extends NavigationEntityItem> entity, NavigationEntityItem object) {
        if (mEntities != null) {
            for (FavoriteEntity mEntity : mEntities) {
                mEntity.setFilters(entity, object);
            }
        }

        super.setFilters(entity, object);
    }

    public static class Factory {
        public static FavoriteTabsEntity createTabsFromConfig(Context context) {
            return createTabsFromConfig(context, false);
        }

        public static FavoriteTabsEntity createTabsFromConfig(Context context, boolean hideNearMe) {

            FavoriteTabsEntity entity;
            // One array instance is shared by every tab this factory builds.
            int[] radioAndPodcast = new int[]{0, 1};
            // Must not be null, because isEmpty is called on it directly.
            List<APIResponse.HomeTab> homeTabs = AppSettingsManager.getInstance().getRemoteTabs();

            // With no remote configuration this builds Favorites, Recents, Near Me and Top in that
            // order. That gives four tabs, or three when hideNearMe drops Near Me.
            if (homeTabs.isEmpty()) {
                FavoriteEntity favoritesEntity = new FavoriteEntity(new String[]{ "FAVORITES" }, radioAndPodcast, context.getString(R.string.TRANS_HOME_HEADER_FAVORITES));
                FavoriteEntity recentsEntity = new FavoriteEntity(new String[]{ "RECENTS" }, radioAndPodcast, context.getString(R.string.TRANS_HOME_HEADER_RECENTS));
                FavoriteEntity nearMeEntity = new FavoriteEntity(new String[]{ "NEAR_ME" }, radioAndPodcast, context.getString(R.string.TRANS_HOME_HEADER_NEAR_ME));
                FavoriteEntity topEntity = new FavoriteEntity(new String[]{ "COUNTRY_TOP" }, radioAndPodcast, context.getString(R.string.TRANS_HOME_HEADER_TOP));


                List<FavoriteEntity> allEntities = new ArrayList<>();
                allEntities.add(favoritesEntity);
                allEntities.add(recentsEntity);
                if (!hideNearMe) allEntities.add(nearMeEntity);
                allEntities.add(topEntity);
                FavoriteEntity[] entities = allEntities.toArray(new FavoriteEntity[allEntities.size()]);
                entity = new FavoriteTabsEntity(entities);

            } else {
                DaoSession session = MyApplication.getInstance().getDaoSession();
                List<FavoriteEntity> allEntities = new ArrayList<>();

                for (APIResponse.HomeTab tab : homeTabs) {
                    // The near-me tab is dropped by its key, so hideNearMe behaves the same for
                    // remote tabs.
                    if (hideNearMe && "NEAR_ME".equals(tab.mKey)) continue;

                    List<UserSelectable> listItems = new ArrayList<>();
                    // The position advances only for items that are kept, so positions stay
                    // contiguous. For example, the items [radio found, radio missing, podcast] get
                    // ord 0 and position 1.
                    int currPos = 0;
                    if (tab.mTabItems != null) {
                        for (APIResponse.HomeTabItem tabItem : tab.mTabItems) {
                            // A radio id takes precedence over a podcast in the same entry, and an
                            // entry with neither is ignored.
                            if (tabItem.mRadioId != null) {

                                // Radios are loaded from the local database by id, and ids not
                                // found there are skipped.
                                Radio radio = Radio.get(session, tabItem.mRadioId);
                                if (radio != null) {
                                    radio.setOrd((long) currPos++);
                                    listItems.add(radio);
                                }
                            } else if (tabItem.mPodcast != null) {
                                // Podcasts come embedded in the tab item and are used as they are,
                                // once their position is set.
                                tabItem.mPodcast.setPosition(currPos++);
                                listItems.add(tabItem.mPodcast);
                            }
                        }
                    }

                    // Skip tabs whose items could not be resolved
                    if (tab.mTabItems != null && !tab.mTabItems.isEmpty() && listItems.isEmpty())
                        continue;

                    // A tab with a null or empty item list is still added, with no items. The
                    // remote key becomes the tab type and the remote name its title.
                    FavoriteEntity e = new FavoriteEntity(new String[]{tab.mKey}, radioAndPodcast, tab.mName);
                    e.setItems(listItems);
                    allEntities.add(e);
                }
                FavoriteEntity[] entities = allEntities.toArray(new FavoriteEntity[allEntities.size()]);
                entity = new FavoriteTabsEntity(entities);
            }

            return entity;
        }
    }
}
