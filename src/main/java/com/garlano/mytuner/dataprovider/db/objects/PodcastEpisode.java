/*
 * Represents one podcast episode as a Playable, with Gson-filled id, title, media URL, publish
 * date and rank, linked to its parent Podcast. The parent supplies the object id and artwork, and
 * the media URL gives the single stream and decides equality. reportSuccess and reportError record
 * play outcomes as AppPodcastEvent entries through the DaoSession.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;
import com.google.gson.annotations.SerializedName;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class PodcastEpisode extends Playable {
    private static final long serialVersionUID = 7221644555389964947L;

    @SerializedName("id")
    public Long mId;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("media_url")
    public String mMediaUrl;
    @SerializedName("publish_date")
    public String mPublishDate;
    @SerializedName("rank")
    public long mRanking;

    private Podcast mPodcast;

    //region Playable
    @Override
    public boolean isPausable() {
        return true;
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int expansionversion) {
        return null;
    }

    @Override
    public long getFileDescriptorOffset() {
        return -1;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    @Override
    public int getPlayerTypeFlags() {
        return PLAYER_SEEKABLE;
    }
    //endregion

    // region NavigationEntityItem
    @Override
    public long getObjectId() {
        // Returns the parent podcast's id, not the episode's own mId, so episodes of one podcast
        // share an object id; gives -1 when no podcast is set.
        return mPodcast != null ? mPodcast.mId : -1;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return mPublishDate;
    }

    @Override
    public String getImageURL(boolean forTV) {
        // Without a parent podcast this gives null, whereas Podcast itself returns an empty string
        // for missing artwork.
        return mPodcast != null ? mPodcast.getImageURL(forTV) : null;
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        return mPodcast != null ? mPodcast.getImageURL(forTV, size) : null;
    }

    @Override
    public String getSearchString() {
        return String.format("%s %s", mTitle, mPublishDate);
    }

    @Override
    public long getRank() {
        return mRanking;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        List<StreamWrapper> streams = new ArrayList<>();

        URLWrapper url = new URLWrapper(mMediaUrl);
        StreamWrapper stream = new StreamWrapper(url);
        streams.add(stream);

        return streams;
    }
    //endregion

    // region UserSelectable
    @Override
    public int getSelectedEntityType() {
        // Same type code as Podcast, while Music uses 2.
        return 1;
    }
    //endregion

    // region Getters/Setters
    public Podcast getPodcast() {
        return mPodcast;
    }

    public void setPodcast(Podcast podcast) {
        mPodcast = podcast;
    }

    @Override
    public Music getMusic() {
        return null;
    }
    // endregion

    // region Overriden
    @Override
    public boolean equals(Object o) {
        // Replaces Playable's class-and-id test: two episodes are equal when their media URLs
        // match, even if their ids or podcasts differ.
        return o instanceof PodcastEpisode && mMediaUrl.equals(((PodcastEpisode) o).mMediaUrl);
    }

    /**
     * A null media URL hashes to 0.
     */
    @Override
    public int hashCode() {
        // Uses the media URL, matching equals.
        return mMediaUrl != null ? mMediaUrl.hashCode() : 0;
    }
    // endregion

    public void reportSuccess(DaoSession daoSession, long timePlayed) {
        String startDate = null;
        if(getStartDate() != null) startDate = DateTimeHelpers.formatDateToServer(getStartDate());
        String playDate = null;
        if(getPlayDate() != null) playDate =DateTimeHelpers.formatDateToServer(getPlayDate());

        // Both dates are set only by Playable's set...ToNow methods; if either is still null, or
        // no podcast is set, no event is saved.
        if(mPodcast != null && startDate != null && playDate != null) {
            AppPodcastEvent event = new AppPodcastEvent();
            event.setPodcastId(mPodcast.getId());
            event.setEpisodeId(mId);
            event.setStartDate(startDate);
            // Integer division by 1000, so 95500 becomes 95.
            event.setTimePlayed(timePlayed / 1000);
            event.setPlayDate(playDate);
            event.setSuccess(true);

            AppPodcastEvent.save(daoSession, event);
        }
    }

    public void reportError(DaoSession daoSession) {
        // Failure events carry only the ids and success false, with no dates or time played;
        // nothing is saved without a parent podcast.
        if(mPodcast != null) {
            AppPodcastEvent event = new AppPodcastEvent();
            event.setPodcastId(mPodcast.getId());
            event.setEpisodeId(mId);
            event.setSuccess(false);

            AppPodcastEvent.save(daoSession, event);
        }
    }
}
