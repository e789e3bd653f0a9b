/*
 * Sets up the in-car station grid. On attach it gives the inherited grid pager a RadioEntity
 * filtered by the default country from Preferences.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.preference.Preferences;

public class CarStationsFragment extends CarGridPagerFragment {

    public CarStationsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mEntity = new RadioEntity();
        mEntity.setFilters(null, Preferences.getDefaultCountry());
    }
}
