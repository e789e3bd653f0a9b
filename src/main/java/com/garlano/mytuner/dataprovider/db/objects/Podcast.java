/*
 * Holds a podcast's id, name, artist, artwork URL, description and position, with SerializedName
 * keys so Gson can fill it from JSON. It converts to and from a GDAOPodcast row for local storage.
 * get looks a podcast up in the database first and falls back to API.sPodcastCache. It satisfies
 * the navigation and selection interfaces but has no enabled state of its own.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOPodcast;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Podcast implements NavigationEntityItem, UserSelectable {
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

    @SerializedName("podcast_id")
    public long mId;
    @SerializedName("name")
    public String mName;
    @SerializedName("artist_name")
    public String mArtistName;
    @SerializedName("artwork_url")
    public String mArtworkUrl;
    @SerializedName("description")
    public String mDescription;
    /**
     * Not part of the GDAOPodcast row, so a podcast read from the database keeps position 0, which
     * getRank then returns.
     */
    @SerializedName("position")
    public int mPosition;

    //region Constructor
    public Podcast() {
        super();
    }

    private Podcast(GDAOPodcast podcast) {
        super();

        mId = podcast.getId();
        mName = podcast.getName();
        mArtistName = podcast.getArtist();
        mDescription = podcast.getDescription();
        mArtworkUrl = podcast.getImage_url();
    }
    //endregion

    //region Conversions
    private GDAOPodcast convertToDb() {
        // Argument order matches the GDAOPodcast constructor: id, name, artist, description, image
        // URL.
        return new GDAOPodcast(mId, mName, mArtistName, mDescription, mArtworkUrl);
    }
    //endregion


    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getArtist() {
        return mArtistName;
    }

    public void setArtist(String artist) {
        mArtistName = artist;
    }

    public String getArtworkUrl() {
        return mArtworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        mArtworkUrl = artworkUrl;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    // region  NavigationEntityItem | UserSelectable
    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return getArtist();
    }

    @Override
    public String getImageURL(boolean forTV) {
        return getImageURL(forTV, 400);
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        String target_size = String.format(Locale.US, SIZE_TARGET_FORMAT, size);
        // Works like Music.getImageURL: with size 200, a URL containing 600x600b gets 200x200b;
        // null artwork gives an empty string.
        return mArtworkUrl != null ? mArtworkUrl.replaceAll(SIZE_REGEX, target_size) : "";
    }

    @Override
    public String getSearchString() {
        return String.format("%s %s", getName(), getArtist());
    }

    @Override
    public boolean isEnabled(DaoSession dao_session) {
        // Always false, and setEnabled ignores its arguments, so no selection record is ever read
        // or written for a podcast.
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession dao_session, boolean enabled) {}

    @Override
    public int getSelectedEntityType() {
        // PodcastEpisode returns the same code.
        return 1;
    }

    @Override
    public long getRank() {
        return mPosition;
    }
    //endregion

    // region Static
    public static Podcast get(DaoSession dao_session, long id) {
        Podcast podcast;

        // A local row wins; the cache is consulted only when the database has no row for this id.
        GDAOPodcast localPodcat = dao_session.getGDAOPodcastDao().loadByRowId(id);
        if (localPodcat != null) {
            podcast = new Podcast(localPodcat);
        } else {
            Podcast remotePodcast;
            try {
                // Any exception from the cache lookup is printed and treated as not found, so the
                // method returns null instead of throwing.
                remotePodcast = API.sPodcastCache.get(id);
            } catch (Exception e) {
                e.printStackTrace();
                remotePodcast = null;
            }

            podcast = remotePodcast;
        }

        return podcast;
    }

    public static void delete(DaoSession dao_session, long id) {
        dao_session.getGDAOPodcastDao().deleteByKey(id);
    }

    public static void insertOrReplace(DaoSession dao_session, Podcast podcast) {
        // A null podcast is ignored; otherwise a fresh row built from the current fields replaces
        // any row with the same id.
        if (podcast != null) {
            dao_session.getGDAOPodcastDao().insertOrReplace(podcast.convertToDb());
        }
    }
    //endregion

    //region Overriden
    @Override
    public int hashCode() {
        // Hashes the id alone, the same value getObjectId returns.
        return ((Long)mId).hashCode();
    }
    //endregion
}
