/*
 * Car grid page of podcasts: on attach, it sets the loader entity to a podcast listing filtered by
 * the default country from preferences.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.preference.Preferences;

public class CarPodcastFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mEntity = new PodcastEntity();
        mEntity.setFilters(null, Preferences.getDefaultCountry());
    }

}
