/*
 * Backs a leanback row with a plain list that is replaced as a whole and announced with one change
 * notification.
 */
package com.garlano.ituner.tv.adapters;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TVBrowseObjectAdapter extends ObjectAdapter {
    private final List<Object> mItems = new ArrayList<>();

    public TVBrowseObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public void replaceAll(Collection items) {
        int itemCount = items.size();
        // An empty collection is ignored, so the old items stay shown; a null collection throws on
        // size().
        if (itemCount != 0) {
            mItems.clear();
            mItems.addAll(items);
            notifyChanged();
        }
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        // Positions past the end return null instead of throwing, but negative positions still
        // throw from the list.
        return position < mItems.size() ? mItems.get(position) : null;
    }
}
