/*
 * Loads a list of navigation items off the main thread by asking a navigation entity for its items
 * with the stored arguments. It caches the last list, so a restarted loader delivers that list at
 * once instead of loading again.
 */
package com.garlano.ituner.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class NavigationAsyncTaskLoader<T extends NavigationEntityItem> extends AsyncTaskLoader<List<T>> {

    private List<T> mLastResult;
    private NavigationEntity<T> mObject;
    private Bundle mArgs;

    public NavigationAsyncTaskLoader(Context context, Bundle args, NavigationEntity<T> object) {
        super(context);

        mArgs = args;
        mObject = object;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    private List<T> buildList(Bundle args) {
        return mObject.getEntityItems(getContext(), args);
    }

    @Override
    protected void onStartLoading() {
        // The first start has no cache and forces a background load; later starts deliver
        // mLastResult without reloading.
        if (this.mLastResult != null) {
            deliverResult(mLastResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<T> loadInBackground() {
        // Written on the background thread and read by onStartLoading on the main thread.
        mLastResult = buildList(mArgs);
        return mLastResult;
    }

}
