/*
 * Binds search results to car list rows, giving each a title, an alternating background, a
 * selected state for the item now playing, and an icon loaded with Picasso or a station
 * placeholder. Rows are reused through a holder stored in the view tag, so each bind sets the
 * selection and the icon again.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.squareup.picasso.Picasso;

/**
 * Result rows (stations, podcasts) with icon, title, selection highlight and alternating background.
 */
public class CarSearchAdapter extends ArrayAdapter<NavigationEntityItem> {

    private final int mResource;

    public CarSearchAdapter(Context context, int resource) {
        super(context, resource);

        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row caches its title and icon views in the tag once. A recycled row takes them
        // back from the tag.
        Holder holder = new Holder();
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder.mTvTitle = (TextView) row.findViewById(R.id.tv_title);
            holder.mIvIcon = (ImageView) row.findViewById(R.id.iv_icon);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        final int colorEven = ContextCompat.getColor(getContext(), R.color.car_podcast_row_even);
        final int colorOdd = ContextCompat.getColor(getContext(), R.color.car_podcast_row_odd);

        // Positions 0, 2 and 4 get the even colour, and 1, 3 and 5 get the odd one. Unlike the
        // episode adapter, the colour goes on the whole row, not just the title.
        final int backgroundColor = position % 2 != 0 ? colorOdd : colorEven;
        row.setBackgroundColor(backgroundColor);

        final NavigationEntityItem radio = getItem(position);
        // A null item leaves the recycled row's title, selection and icon as they were.
        if (holder.mTvTitle != null && radio != null) {
            holder.mTvTitle.setText(radio.getTitle(getContext()));

            final MediaService mediaService = MediaService.sService;
            final Playable playable = mediaService != null ? mediaService.getCurrentPlayable() : null;
            // The row is selected only while the service exists, is not stopped and its current
            // item equals this result.
            final boolean isSelected = mediaService != null && !mediaService.isStoped() && playable != null && playable.equals(radio);
            holder.mTvTitle.setSelected(isSelected);

            String imageURL = radio.getImageURL(true);
            // A missing or empty URL skips loading and shows the placeholder in place of any
            // image the recycled icon already had.
            if (holder.mIvIcon != null && imageURL != null && !imageURL.isEmpty()) {
                // The path segment /radios/ is swapped for /tvos_radios/. A URL without that
                // segment is loaded unchanged.
                imageURL = imageURL.replace("/radios/", "/tvos_radios/");

                Drawable placeholderDrawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);
                // The same placeholder shows while loading and when loading fails. Tagging with
                // the context groups these requests so they can be paused or cancelled together.
                Picasso.with(getContext()).load(imageURL).tag(getContext()).placeholder(placeholderDrawable).error(placeholderDrawable).into(holder.mIvIcon);
            } else if (holder.mIvIcon != null) {
                // Cancels any load still aimed at the recycled icon, so a late result cannot
                // replace the placeholder.
                Picasso.with(getContext()).cancelRequest(holder.mIvIcon);
                holder.mIvIcon.setImageDrawable(AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations));
            }
        }

        return row;
    }

    private static class Holder {

        TextView mTvTitle;
        ImageView mIvIcon;

        Holder() {
        }

    }

}
