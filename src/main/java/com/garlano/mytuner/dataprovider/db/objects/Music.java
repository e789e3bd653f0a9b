/*
 * Wraps a GDAOTop database row as a playable track: every getter and setter reads or writes that
 * row directly, so the object and its row stay one record. The Playable methods offer one
 * seekable, pausable stream built from the row's stream URL. The navigation methods expose name,
 * artist and a resized image URL. Static helpers load, delete or store the row by id through the
 * session's GDAOTop DAO.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOTop;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Music extends Playable {
    /**
     * Matches a size token such as 600x600b inside an image URL; SIZE_TARGET_FORMAT uses its
     * single argument twice, so size 400 yields 400x400b.
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

    private final GDAOTop mDbTop;

    /**
     * Used by get and convertList to wrap a row already loaded from the database; the public
     * constructor starts from an empty row.
     */
    private Music(GDAOTop dbTop) {
        super();
        this.mDbTop = dbTop;
    }

    // region Constructor
    public Music() {
        super();
        mDbTop = new GDAOTop();
    }

    // endregion



    public String getCountryCode() {
        return mDbTop.getCountry_code();
    }

    public void setCountryCode(String country_code) {
        mDbTop.setCountry_code(country_code);
    }

    public Long getId() {
        return mDbTop.getId();
    }

    public void setId(Long id) {
        mDbTop.setId(id);
    }

    public String getName() {
        return mDbTop.getName();
    }

    public void setName(String name) {
        mDbTop.setName(name);
    }

    public String getArtist() {
        return mDbTop.getArtist();
    }

    public void setArtist(String artist) {
        mDbTop.setArtist(artist);
    }

    public String getStreamUrl() {
        return mDbTop.getStream_url();
    }

    public void setStreamUrl(String stream_url) {
        mDbTop.setStream_url(stream_url);
    }

    public String getImage() {
        return mDbTop != null ? mDbTop.getImage_url() : null;
    }

    public void setImageUrl(String image_url) {
        mDbTop.setImage_url(image_url);
    }

    //region Playable
    @Override
    public List<StreamWrapper> getUrls() {
        // Always a one-element list holding the row's stream URL.
        List<StreamWrapper> streams = new ArrayList<>();

        URLWrapper url = new URLWrapper(mDbTop.getStream_url());
        StreamWrapper stream = new StreamWrapper(url);
        streams.add(stream);

        return streams;
    }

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
        // Only the seekable bit is set, so isSeekable returns true and the recordable bit stays
        // clear.
        return PLAYER_SEEKABLE;
    }

    @Override
    public Music getMusic() {
        return this;
    }

    //endregion



    //region NavigationEntityItem
    @Override
    public long getObjectId() {
        // Playable.equals compares this value, so two Music objects are equal when their rows
        // share an id.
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
        // Example: an image URL ending in 600x600b.jpg with size 400 becomes 400x400b.jpg;
        // replaceAll rewrites every match, and a URL without a match comes back unchanged. A null
        // image gives an empty string rather than null.
        String image = getImage();
        String target_size = String.format(Locale.US, SIZE_TARGET_FORMAT, size);
        return image != null ? image.replaceAll(SIZE_REGEX, target_size) : "";
    }

    @Override
    public String getSearchString() {
        // Joins name and artist with a space, e.g. Song and Band give "Song Band"; a null part is
        // formatted as the text null.
        return String.format("%s %s", getName(), getArtist());
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public int getSelectedEntityType() {
        return 2;
    }
    //endregion

    //region Static
    private static List<Music> convertList(List<GDAOTop> source) {
        List<Music> dest;
        // A null source list gives null rather than an empty list; null rows inside it are
        // skipped.
        if (source == null) {
            dest = null;
        } else {
            dest = new ArrayList<Music>();

            for (GDAOTop cur : source) {
                if (cur != null)
                    dest.add(new Music(cur));
            }
        }

        return dest;
    }

    public static Music get(DaoSession dao_session, long id) {
        // Looks up by row id; when no row matches, the result is null rather than an empty Music.
        GDAOTop dbTop = dao_session.getGDAOTopDao().loadByRowId(id);
        return dbTop != null ? new Music(dbTop) : null;
    }

    public static void delete(DaoSession dao_session, long id) {
        dao_session.getGDAOTopDao().deleteByKey(id);
    }

    public static void insertOrReplace(DaoSession dao_session, Music music) {
        // Writes the wrapped row itself, so an existing row with the same key is overwritten by
        // this object's current values.
        if (music.mDbTop != null) {
            dao_session.getGDAOTopDao().insertOrReplace(music.mDbTop);
        }
    }
    //endregion
}
