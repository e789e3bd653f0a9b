/*
 * Car grid page of recently played items, built from a favourites entity of type RECENTS with its
 * own empty-list message.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.itunerlib.R;

public class CarRecentFragment extends CarGridPagerFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Restarting the loader here rebuilds the list on every start, so it reflects changes
        // since the last visit.
        restartLoader();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final String[] types = {"RECENTS"};
        int[] filter = {0, 1};
        mEntity = new FavoriteEntity(types, filter, getString(R.string.TRANS_HOME_EMPTY_RECENTS));
    }

}
