/*
 * Generic base fragment that loads a list of navigation items for the entity held in mEntity
 * through a NavigationAsyncTaskLoader. The loader is started from onCreate, so a subclass must
 * assign mEntity earlier, for example in onAttach, or no load starts. Both start and restart pass
 * a 24-item result limit, plus a list type when the entity is a FavoriteEntity.
 */
package com.garlano.ituner.application.fragments.car;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class CarEntityFragment<T extends NavigationEntityItem> extends Fragment implements LoaderManager.LoaderCallbacks<List<T>> {

    /**
     * When null, startLoader and restartLoader return without doing anything.
     */
    protected NavigationEntity<? extends NavigationEntityItem> mEntity;

    private static final int LOADER_ID = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startLoader();
    }

    public void startLoader() {
        if(mEntity != null) {
            Bundle args = new Bundle();
            args.putInt("ResultLimit", 24);
            if (mEntity instanceof FavoriteEntity) {
                String[] array = ((FavoriteEntity) mEntity).getListOrder();
                // Each iteration overwrites the same key, so the bundle keeps only the last entry
                // of the list order.
                for (String type : array)
                    args.putString("ListType", type);
            }
            // initLoader reuses an existing loader with this id, keeping its original arguments.
            getLoaderManager().initLoader(LOADER_ID, args, this);
        }
    }

    public void restartLoader() {
        // Skipped entirely while any loader of this fragment is still running.
        if(mEntity != null && !getLoaderManager().hasRunningLoaders()) {
            Bundle args = new Bundle();
            args.putInt("ResultLimit", 24);
            if (mEntity instanceof FavoriteEntity) {
                String[] array = ((FavoriteEntity) mEntity).getListOrder();
                for (String type : array)
                    args.putString("ListType", type);
            }
            // The loader is destroyed first, so the restart builds a new loader from the new
            // arguments through onCreateLoader.
            getLoaderManager().destroyLoader(LOADER_ID);
            getLoaderManager().restartLoader(LOADER_ID, args, this);
        }
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        return new NavigationAsyncTaskLoader(getActivity(), args, mEntity);
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {

    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {

    }
}
