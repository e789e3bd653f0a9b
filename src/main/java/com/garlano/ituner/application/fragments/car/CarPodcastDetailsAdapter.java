/*
 * Binds podcast episodes to car list rows, each with a title, an alternating colour and a selected
 * state for the episode now playing. Rows are reused through a holder kept in the view tag.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;

public class CarPodcastDetailsAdapter extends ArrayAdapter<PodcastEpisode> {

    private final int mResource;

    public CarPodcastDetailsAdapter(Context context, int resource) {
        super(context, resource);

        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row looks up its title view once and caches it in the tag. A recycled row takes
        // the cached holder back from the tag.
        Holder holder = new Holder();
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            holder.mTvEpisodeTitle = (TextView) row.findViewById(R.id.tv_title);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        PodcastEpisode podcastEpisode = getItem(position);

        if (holder.mTvEpisodeTitle != null) {
            // A null episode shows an empty title.
            holder.mTvEpisodeTitle.setText(podcastEpisode != null ? podcastEpisode.getTitle(getContext()) : "");

            int colorEven = getContext().getResources().getColor(R.color.car_podcast_row_even);
            int colorOdd = getContext().getResources().getColor(R.color.car_podcast_row_odd);

            // Parity of the position picks the colour, so rows 0, 1 and 2 get the even, odd and
            // even colours.
            int backgroundColor = position % 2 != 0 ? colorOdd : colorEven;
            holder.mTvEpisodeTitle.setBackgroundColor(backgroundColor);

            MediaService mediaService = MediaService.sService;
            Playable playable = mediaService != null ? mediaService.getCurrentPlayable() : null;
            // The row is selected only while the service exists, is not stopped and its current
            // item equals this episode. The fragment's playstate receiver calls
            // notifyDataSetChanged so this is worked out again.
            final boolean isSelected = mediaService != null && !mediaService.isStoped() && playable != null && playable.equals(podcastEpisode);
            holder.mTvEpisodeTitle.setSelected(isSelected);
        }

        return row;
    }

    private static class Holder {

        TextView mTvEpisodeTitle;

        Holder() {
        }

    }

}
