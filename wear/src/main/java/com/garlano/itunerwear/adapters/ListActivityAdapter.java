/*
 * Feeds a WearableListView from an in-memory list of DisplayableObject items. addAll appends to
 * the list and clear empties it, and each then calls notifyDataSetChanged. onBindViewHolder hands
 * each item to a ViewHolder that shows its title and an icon, taken either from a bundled resource
 * or through Data.loadImageInto. The context and the Google API client are held only through weak
 * references, so each bind passes whatever the client reference yields at that moment.
 */
package com.garlano.itunerwear.adapters;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerwear.R;
import com.garlano.itunerwear.data.Data;
import com.garlano.itunerwear.model.DisplayableObject;
import com.garlano.itunerwear.model.ListActivityItemView;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListActivityAdapter extends WearableListView.Adapter {

    private final List<DisplayableObject> mItems;
    private final WeakReference<Context> mContext;
    private final WeakReference<GoogleApiClient> mGoogleApiClient;

    public ListActivityAdapter(Context context, GoogleApiClient googleApiClient) {
        mContext = new WeakReference<>(context);
        mGoogleApiClient = new WeakReference<>(googleApiClient);
        mItems = new ArrayList<>();
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same view type, so viewType is ignored.
        return new ViewHolder(new ListActivityItemView(mContext.get()));
    }

    /**
     * Calls notifyDataSetChanged so the list refreshes right away.
     * Unlike addAll, it is not synchronized.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so a caller refreshing a list calls clear first; a null list
     * is ignored and no refresh is triggered.
     */
    public synchronized void addAll(List<DisplayableObject> items) {
        if (items != null) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        final DisplayableObject item = mItems.get(position);
        // The id comes from the item's hashCode, not from its position in the list.
        return item.hashCode();
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        final DisplayableObject item = mItems.get(position);
        if (item != null) {
            // Only holders made by onCreateViewHolder are bound; any other holder is left
            // untouched.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                // If the client has been collected, get() yields null and loadImageInto returns at
                // once, leaving the icon as it was.
                viewHolder.setDisplayableObject(mGoogleApiClient.get(), item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends WearableListView.ViewHolder {
        private final TextView mTvTitle;
        private final ImageView mIvIcon;
        private DisplayableObject mDisplayableObject;

        public ViewHolder(View v) {
            super(v);
            mTvTitle = (TextView) v.findViewById(R.id.text);
            mIvIcon = (ImageView) v.findViewById(R.id.image);
        }

        public DisplayableObject getDisplayableObject() {
            return mDisplayableObject;
        }

        public void setDisplayableObject(GoogleApiClient googleApiClient, DisplayableObject displayableObject) {
            mDisplayableObject = displayableObject;
            mTvTitle.setText(displayableObject.mTitle);
            // A positive resource id wins over the URL; zero or a negative value means the image
            // must come from the paired node through the data layer.
            if (displayableObject.mImageResId > 0) {
                mIvIcon.setImageResource(displayableObject.mImageResId);
            } else {
                Data.loadImageInto(googleApiClient, displayableObject.mImageUrl, mIvIcon);
            }
        }
    }
}
