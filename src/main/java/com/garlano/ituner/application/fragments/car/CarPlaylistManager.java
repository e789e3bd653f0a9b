/*
 * Keeps one shared, ordered playlist for the car screens and answers next and previous queries
 * against it. setPlaylist replaces the list from navigation items, getNext and getPrevious walk
 * it, and hasNext and hasPrevious just call them. An item that is not in the list falls back to
 * its own neighbour lookup through the application's DAO session.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.ArrayList;
import java.util.List;

public class CarPlaylistManager {

    private static CarPlaylistManager sInstance;

    /**
     * Holds only Radio and PodcastEpisode items, in the order they were given to setPlaylist.
     */
    private final ArrayList<Playable> mCurrentPlaylist = new ArrayList<>();

    public static CarPlaylistManager getInstance() {
        if (sInstance == null)
            sInstance = new CarPlaylistManager();
        return sInstance;
    }

    /**
     * A null list empties the playlist without sending the change event. Otherwise favourite
     * wrappers are unwrapped to their inner item, items other than Radio and PodcastEpisode are
     * dropped, and the event is sent even if nothing was kept.
     */
    public void setPlaylist(Context ctx, List<? extends NavigationEntityItem> playlist) {
        if (playlist == null) {
            mCurrentPlaylist.clear();
            return;
        }

        mCurrentPlaylist.clear();

        final int playlistLength = playlist.size();
        for (int i = 0; i < playlistLength; i++) {
            NavigationEntityItem item = playlist.get(i);

            if (item instanceof FavoriteEntityItem) {
                item = ((FavoriteEntityItem) item).getItem();
            }

            if (item instanceof Radio || item instanceof PodcastEpisode) {
                mCurrentPlaylist.add((Playable)item);
            }
        }
        EventsHelper.sendEvent(ctx, "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED");
    }

    /**
     * indexOf finds the first equal entry, so for a duplicated item the first copy decides. For
     * [A, B, C], A gives B and C gives null, and null input gives null.
     */
    public Playable getNext(Playable currentPlayable) {
        Playable result = null;
        if (currentPlayable != null) {
            final int index = mCurrentPlaylist.indexOf(currentPlayable);
            if (index != -1) {
                if (index < mCurrentPlaylist.size() - 1) {
                    result = mCurrentPlaylist.get(index + 1);
                }
            } else {
                result = currentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession());
            }
        }
        return result;
    }

    /**
     * Mirrors getNext: for [A, B, C], C gives B and A gives null.
     */
    public Playable getPrevious(Playable currentPlayable) {
        Playable result = null;
        if (currentPlayable != null) {
            final int index = mCurrentPlaylist.indexOf(currentPlayable);
            if (index != -1) {
                if (index > 0) {
                    result = mCurrentPlaylist.get(index - 1);
                }
            } else {
                result = currentPlayable.getPreviousPlayable(MyApplication.getInstance().getDaoSession());
            }
        }
        return result;
    }

    /**
     * Runs the whole getNext lookup, so an item outside the list may query the DAO session.
     */
    public boolean hasNext(Playable currentPlayable) {
        return getNext(currentPlayable) != null;
    }

    public boolean hasPrevious(Playable currentPlayable) {
        return getPrevious(currentPlayable) != null;
    }
}
