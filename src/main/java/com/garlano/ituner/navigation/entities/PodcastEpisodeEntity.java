/*
 * Loads the episodes of the podcast named by the Podcast id in the filter map through
 * API.getPodcastEpisodes, then chains them into a playback order. The title is that podcast's
 * name, and the list is both filterable and refreshable in the shared navigation list fragment.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;

import java.util.List;

public class PodcastEpisodeEntity extends NavigationEntity<PodcastEpisode> {

    private static final long serialVersionUID = -2977640005417219677L;

    @Override
    public List<PodcastEpisode> getEntityItems(Context context, Bundle bundle) {
        Long podcastId = this.mFilters.get(Podcast.class);

        List<PodcastEpisode> episodes = null;
        // Without a Podcast filter nothing is fetched and null is returned; a null reply from the
        // API is passed through unchanged.
        if (podcastId != null) {
            episodes = API.getPodcastEpisodes(Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId));
            if (episodes != null) {
                // link each episode to its neighbours for sequential playback
                PodcastEpisode prev = null;
                // For episodes A, B, C this sets A.next=B, B.prev=A, B.next=C and C.prev=B. This
                // loop gives A no previous and C no next, and a single episode gets neither.
                for (PodcastEpisode pe : episodes) {
                    if (prev != null) {
                        prev.setNextPlayable(pe);
                        pe.setPreviousPlayable(prev);
                    }
                    prev = pe;
                }
            }
        }

        return episodes;
    }

    @Override
    public String getTitle(Context context) {
        String title = "";
        if (context != null) {
            Podcast podcast;
            Long podcastId = this.mFilters.get(Podcast.class);
            if (podcastId != null) {
                podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);
            }else {
                podcast = null;
            }
            title = podcast != null ? podcast.getName() : "";
        }
        return title;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }
}
