/*
 * Thin wrapper over one GDAOStream row that exposes its URL, rank, quality and owning radio id.
 * The static get loads a row by id and returns null when it is absent. StreamWrapper uses that
 * lookup to find the radio id when it records playback events. The accessors delegate directly and
 * have no null guard.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;

public class Stream {

    private final GDAOStream mDbStream;

    private Stream(GDAOStream dbStream) {
        this.mDbStream = dbStream;
    }

    public long getId() {
        return mDbStream.getId();
    }

    public void setId(long id) {
        mDbStream.setId(id);
    }

    public String getUrl() {
        return mDbStream.getUrl();
    }

    public void setUrl(String url) {
        mDbStream.setUrl(url);
    }

    public long getRank() {
        return mDbStream.getRank();
    }

    public void setRank(long rank) {
        mDbStream.setRank(rank);
    }

    public long getQuality() {
        return mDbStream.getQuality();
    }

    public void setQuality(long quality) {
        mDbStream.setQuality(quality);
    }

    /**
     * Id of the owning radio row, which StreamWrapper copies into each playback event.
     */
    public long getRadio() {
        return mDbStream.getRadio();
    }

    public void setRadio(long radio) {
        mDbStream.setRadio(radio);
    }

    public String deObfuscate() {
        return mDbStream.deObfuscate();
    }

    public static Stream get(DaoSession session, long id) {
        GDAOStream dbStream = session.getGDAOStreamDao().loadByRowId(id);

        return dbStream != null ? new Stream(dbStream) : null;
    }
}
