/*
 * Lists music charts for the country in the entity's filters, with the Type choosing which chart
 * is requested and from which API. Fetched songs are chained to their neighbours as next and
 * previous playables. The title is the explicit one when given, and otherwise a localized tops
 * title with the country name.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.AppleSongsAPI;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;

import java.util.List;

public class MusicTopsEntity extends NavigationEntity<Music> {

    private static final long serialVersionUID = 8259086035689659980L;

    public enum Type {
        Today,
        LastYear,
        MostListened,
        NewSongs,
        LocalTops,
        TodayGenre
    }

    /**
     * Result size, passed only for genre charts.
     */
    private static final long DEFAULT_LIMIT = 25;

    private final Type mType;
    private final String mTitle;

    public MusicTopsEntity(Type type) {
        this(type, null);
    }

    public MusicTopsEntity(Type type, String title) {
        mType = type;
        mTitle = title;
    }

    @Override
    public List<Music> getEntityItems(Context context, Bundle args) {
        List<Music> musicList = null;

        //Fetching
        Country country = null;
        Long countryId = mFilters.get(Country.class);
        if (countryId != null) {
            country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
        }

        // Without a country filter, or with an id missing from the database, no chart is requested
        // and null is returned.
        if (country != null) {
            switch (mType) {
                case Today:
                    musicList = AppleSongsAPI.getCharts(country.getCode());
                    // An empty or null local chart falls back to the "us" chart, so Today may show
                    // another country's songs.
                    if (musicList == null || musicList.isEmpty()) musicList = AppleSongsAPI.getCharts("us");
                    break;
                case LastYear:
                    musicList = API.getCharts(country.getCode(), "last-year-top");
                    break;
                case MostListened:
                    musicList = API.getCharts(country.getCode(), "most-played-on-radio");
                    break;
                case NewSongs:
                    musicList = API.getCharts(country.getCode(), "new-songs");
                    break;
                case LocalTops:
                    musicList = API.getCharts(country.getCode(), "local-artists-top");
                    break;
                case TodayGenre:
                    // The genre id is read from the genreid integer resource, and DEFAULT_LIMIT
                    // caps the result size.
                    musicList = AppleSongsAPI.getCharts(country.getCode(), (long) context.getResources().getInteger(R.integer.genreid), DEFAULT_LIMIT);
                    break;
                default:
                    break;
            }
        }

        if (musicList != null) {
            Music previous = null;
            // Links each song to its neighbour both ways. For [a, b, c]: a.next = b, b.previous =
            // a, b.next = c, c.previous = b. This loop gives a no previous and c no next.
            for (Music current : musicList) {
                if (previous != null) {
                    previous.setNextPlayable(current);
                    current.setPreviousPlayable(previous);
                }

                previous = current;
            }
        }

        return musicList;
    }

    @Override
    public String getTitle(Context context) {
        // An explicit non-empty title takes priority; otherwise a null context gives an empty
        // title.
        if (mTitle != null && !mTitle.isEmpty()) {
            return mTitle;
        } else if (context != null) {
            Country country = null;
            Long countryId = mFilters.get(Country.class);
            if (countryId != null) {
                country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
            }
            return context.getString(R.string.TRANS_HEADER_TITLE_TOPS, country != null ? country.getName() : "");
        } else {
            return "";
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_tops_item;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        // Refreshable, unlike the other list entities in this package, which return false.
        return true;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }
}
