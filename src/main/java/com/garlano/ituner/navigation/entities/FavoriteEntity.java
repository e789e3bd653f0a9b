/*
 * A navigation entity for one page of the favorites screen, able to serve several kinds of list.
 * Each getEntityItems call picks its list from the ListType string in the args. The predefined
 * types are favorites, recents, popular radios and radios near the user; any other type returns
 * the items last passed to setItems. Every loader wraps its results in FavoriteEntityItem tagged
 * with the list type and collects them in a LinkedHashSet, so query order is kept and equal items
 * appear only once. The popular loader reads the Country and RadioList filters, and the popular
 * and near-me loaders use the current location.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.favorites.FavoritesPageFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FavoriteEntity extends NavigationEntity<FavoriteEntityItem> {

    private static final long serialVersionUID = -2883066687478845597L;

    /**
     * Caps the global top, nearest-state top and closest-radio queries at 60 radios.
     */
    private static final int TOP_COUNT = 60;

    /**
     * These strings are both the ListType argument values and the type tags put on the items;
     * TYPE_POPULAR's value is "COUNTRY_TOP".
     */
    public static final String TYPE_RECENTS = "RECENTS";
    public static final String TYPE_FAVORITES = "FAVORITES";
    public static final String TYPE_POPULAR = "COUNTRY_TOP";
    public static final String TYPE_NEAR_ME = "NEAR_ME";

    public static final String BUNDLE_LIST_TYPE_ARG = "ListType";

    /**
     * mListDefinedItems holds the items from setItems, mListOrder's first element tags them, and
     * mSelectionTypes is passed to every UserSelectedEntity query.
     */
    private final List<UserSelectable> mListDefinedItems;
    private final String[] mListOrder;
    private final String mTabTitle;
    private final int[] mSelectionTypes;

    /**
     * Maps each predefined list type to its header string resource; the map is public, static and
     * mutable.
     */
    public static final HashMap<String, Integer> mTitles = new HashMap<>();

    static {
        mTitles.put(TYPE_RECENTS, R.string.TRANS_HOME_HEADER_RECENTS);
        mTitles.put(TYPE_FAVORITES, R.string.TRANS_HOME_HEADER_FAVORITES);
        mTitles.put(TYPE_POPULAR, R.string.TRANS_HOME_HEADER_TOP);
        mTitles.put(TYPE_NEAR_ME, R.string.TRANS_HOME_HEADER_NEAR_ME);
    }

    /**
     * The arrays are stored by reference, so later changes by the caller show through here; the
     * custom item list starts empty.
     */
    public FavoriteEntity(String[] listOrder, int[] selectionTypes, String title) {
        this.mListDefinedItems = new ArrayList<>();
        this.mListOrder = listOrder;
        this.mSelectionTypes = selectionTypes;
        this.mTabTitle = title;
    }

    @Override
    public List<FavoriteEntityItem> getEntityItems(Context context, Bundle args) {
        String listType = null;
        // Null args or a missing ListType key leave the result null rather than an empty list.
        if (args != null) {
            listType = args.getString(BUNDLE_LIST_TYPE_ARG);
        }

        List<FavoriteEntityItem> result = null;

        if (listType != null) {
            switch (listType) {
                case TYPE_FAVORITES:
                    result = loadFavorites();
                    break;
                case TYPE_RECENTS:
                    result = loadRecents();
                    break;
                case TYPE_POPULAR:
                    result = loadPopularRadios();
                    break;
                case TYPE_NEAR_ME:
                    result = loadNearMe();
                    break;
                // Any other non-null type string returns the items given through setItems.
                default:
                    result = loadListDefinedItems();
            }
        }

        return result;
    }

    /**
     * Replaces the custom items wholesale; passing null just empties them.
     */
    public void setItems(Collection<UserSelectable> items) {
        this.mListDefinedItems.clear();

        if (items != null) {
            this.mListDefinedItems.addAll(items);
        }
    }

    public List<FavoriteEntityItem> loadFavorites() {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Set<FavoriteEntityItem> result = new LinkedHashSet<>();

        List<UserSelectedEntity> favorites = UserSelectedEntity.getAll(daoSession, 0, mSelectionTypes);
        if (favorites != null) {
            for (UserSelectedEntity favorite :
                    favorites) {
                // Entries whose object no longer resolves are dropped, as are entries not marked
                // favorite; the item keeps the entry's timestamp.
                if (favorite.getObject(daoSession) != null && favorite.isFavorite()) {
                    result.add(new FavoriteEntityItem(favorite.getObject(daoSession), TYPE_FAVORITES, favorite.getTimestamp()));
                }
            }
        }

        return new ArrayList<>(result);
    }

    public List<FavoriteEntityItem> loadRecents() {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Set<FavoriteEntityItem> result = new LinkedHashSet<>();

        List<UserSelectedEntity> favorites = UserSelectedEntity.getAll(daoSession, 1, mSelectionTypes);
        if (favorites != null) {
            for (UserSelectedEntity favorite :
                    favorites) {
                // Same filtering as loadFavorites, except that entries must be marked recent.
                if (favorite.getObject(daoSession) != null && favorite.isRecent()) {
                    result.add(new FavoriteEntityItem(favorite.getObject(daoSession), TYPE_RECENTS, favorite.getTimestamp()));
                }
            }
        }

        return new ArrayList<>(result);
    }

    public List<FavoriteEntityItem> loadPopularRadios() {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Long countryId = mFilters.get(Country.class);
        Long radioListId = mFilters.get(RadioList.class);

        List<Radio> popularRadios = new ArrayList<>();
        List<Radio> temp;

        Double latitude = MytunerLocationManager.getLatitude();
        Double longitude = MytunerLocationManager.getLongitude();

        // The radio list filter wins when it is positive, then the country filter, then the global
        // top. For example, radioListId 0 with countryId 5 takes the country branch; the location
        // passed there may be null.
        if (radioListId != null && radioListId > 0) {
            temp = Radio.getAllForRadioList(daoSession, radioListId);
            if (temp != null) {
                popularRadios.addAll(temp);
            }
        } else if (countryId != null) {
            temp = Radio.getTopForNearestState(daoSession, countryId, latitude, longitude, TOP_COUNT);
            if (temp != null) {
                popularRadios.addAll(temp);
            }
        } else {
            temp = Radio.getTop(daoSession, TOP_COUNT);
            if (temp != null) {
                popularRadios.addAll(temp);
            }
        }

        Set<FavoriteEntityItem> result = new LinkedHashSet<>();
        for (Radio popularRadio :
                popularRadios) {
            result.add(new FavoriteEntityItem(popularRadio, TYPE_POPULAR));
        }

        return new ArrayList<>(result);
    }

    public List<FavoriteEntityItem> loadNearMe() {
        Set<FavoriteEntityItem> result = new LinkedHashSet<>();

        Double latitude = MytunerLocationManager.getLatitude();
        Double longitude = MytunerLocationManager.getLongitude();

        // Without both coordinates the near-me list is empty.
        if (latitude != null && longitude != null) {
            List<Radio> popularRadios = Radio.getClosest(MyApplication.getInstance().getDaoSession(), latitude, longitude, TOP_COUNT);
            if (popularRadios != null) {
                for (Radio popularRadio :
                        popularRadios) {
                    result.add(new FavoriteEntityItem(popularRadio, TYPE_NEAR_ME));
                }
            }
        }

        return new ArrayList<>(result);
    }

    public List<FavoriteEntityItem> loadListDefinedItems() {
        Set<FavoriteEntityItem> result = new LinkedHashSet<>();

        for (UserSelectable item :
                this.mListDefinedItems) {
            // Every custom item is tagged with the first entry of the list order, or an empty
            // string when that array is empty.
            result.add(new FavoriteEntityItem(item, (mListOrder.length > 0) ? mListOrder[0] : ""));
        }

        return new ArrayList<>(result);
    }

    public String[] getListOrder() {
        return mListOrder;
    }

    public int[] getSelectionTypes() {
        return mSelectionTypes;
    }

    public String getTabTitle() {
        return mTabTitle;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(Context context) {
        // Ignores the context and returns the tab title given at construction, which may be null.
        return mTabTitle;
    }

    @Override
    public Fragment getFragment() {
        return FavoritesPageFragment.newInstance(this);
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    /**
     * True only for the four predefined type strings; null or any other string gives false.
     */
    public static boolean isPredefinedType(String type) {
        return TYPE_RECENTS.equals(type) || TYPE_FAVORITES.equals(type)
                || TYPE_NEAR_ME.equals(type) || TYPE_POPULAR.equals(type);
    }
}
