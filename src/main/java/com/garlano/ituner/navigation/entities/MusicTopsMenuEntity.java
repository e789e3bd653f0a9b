/*
 * Builds the "Tops" menu for the country chosen upstream. The Country id in the inherited filter
 * map is looked up through the application's DAO session. When that country is found, five menu
 * items are built, each opening a MusicTopsEntity of a different chart type titled with the
 * country's name. The items are rebuilt on every getEntityItems call before the superclass returns
 * them, and getTitle repeats the same lookup.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class MusicTopsMenuEntity extends MenuEntity {

    public MusicTopsMenuEntity() {
        super();
    }

    public MusicTopsMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) { super(nextEntity); }

    /**
     * Rebuilding before delegating lets the superclass return items for the current country
     * filter; with a null context the earlier items are kept.
     */
    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle bundle) {
        setupMenuItems(context);
        return super.getEntityItems(context, bundle);
    }

    private void setupMenuItems(Context context) {
        if (context != null) {
            // Clearing first stops repeated calls from stacking duplicate items, and when no
            // country is found the menu ends up empty rather than stale.
            mMenuItems.clear();

            Country country;
            Long countryId = mFilters.get(Country.class);
            if (countryId != null) {
                country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
            }else {
                country = null;
            }

            if (country != null) {
                String title = context.getString(R.string.TRANS_HEADER_TITLE_TODAY, country.getName());
                // The same localized title is given both to the button and to the entity it opens.
                MusicTopsEntity nextEntityForThisButton = new MusicTopsEntity(MusicTopsEntity.Type.Today, title);
                // The first argument is a fixed key, different for each of the five items.
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_SCREEN_TODAY", title, this, nextEntityForThisButton));

                title = context.getString(R.string.TRANS_HEADER_TITLE_LAST_YEAR, country.getName());
                nextEntityForThisButton = new MusicTopsEntity(MusicTopsEntity.Type.LastYear, title);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_LAST_YEAR", title, this, nextEntityForThisButton));

                title = context.getString(R.string.TRANS_HEADER_TITLE_MOST_PLAYED, country.getName());
                nextEntityForThisButton = new MusicTopsEntity(MusicTopsEntity.Type.MostListened, title);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_MOST_PLAYED", title, this, nextEntityForThisButton));

                title = context.getString(R.string.TRANS_HEADER_TITLE_NEW_SONGS, country.getName());
                nextEntityForThisButton = new MusicTopsEntity(MusicTopsEntity.Type.NewSongs, title);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_NEW_SONGS", title, this, nextEntityForThisButton));

                title = context.getString(R.string.TRANS_HEADER_TITLE_LOCAL, country.getName());
                nextEntityForThisButton = new MusicTopsEntity(MusicTopsEntity.Type.LocalTops, title);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_LOCAL_ARTISTS", title, this, nextEntityForThisButton));
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        String title = "";
        if (context != null) {
            // Example: a country filter resolving to "Italy" gives "Tops - Italy"; with no filter
            // or no match it stays "Tops", and a null context gives an empty string.
            title = "Tops";

            Country country;
            Long countryId = mFilters.get(Country.class);
            if (countryId != null) {
                country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
            }else {
                country = null;
            }

            if (country != null) title += " - " + country.getName();
        }
        return title;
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
