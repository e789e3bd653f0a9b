/*
 * Supplies a favorites entity in onAttach, before onCreate starts loading. The entity uses list
 * order FAVORITES, types 0 and 1, and the favorites header string.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.itunerlib.R;

public class CarFavoriteFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        String[] array = new String[] { "FAVORITES" };
        int[] types = new int[] { 0, 1 };

        final String header = getString(R.string.TRANS_HOME_HEADER_FAVORITES);
        mEntity = new FavoriteEntity(array, types, header);
    }
}
