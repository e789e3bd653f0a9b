/*
 * Wraps a greenDAO playback-event row and exposes camel-case accessors that forward to the
 * underscore-named fields of GDAOAppPlaybackEvent. New events start from an empty row and are
 * written with save. Stored events come back through getAll, which wraps each loaded row rather
 * than copying it. The static delete and deleteAll remove one stored row or every stored row.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPlaybackEvent;

import java.util.ArrayList;
import java.util.List;

public class AppPlaybackEvent {

    /**
     * All accessors read and write this row directly. Setter changes made after save reach the
     * database only when save is called again.
     */
    final private GDAOAppPlaybackEvent mDbAppPlaybackEvent;

    /**
     * Used only by convertList, to wrap a row already loaded from the database.
     */
    private AppPlaybackEvent(GDAOAppPlaybackEvent dbAppPlaybackEvent) {
        mDbAppPlaybackEvent = dbAppPlaybackEvent;
    }

    public AppPlaybackEvent() {
        mDbAppPlaybackEvent = new GDAOAppPlaybackEvent();
    }

    public long getId() {
        return mDbAppPlaybackEvent.getId();
    }

    public void setId(long id) {
        mDbAppPlaybackEvent.setId(id);
    }

    public long getRadio() {
        return mDbAppPlaybackEvent.getRadio();
    }

    public void setRadio(long radio) {
        mDbAppPlaybackEvent.setRadio(radio);
    }

    public String getStartDate() {
        return mDbAppPlaybackEvent.getStart_date();
    }

    public void setStartDate(String startDate) {
        mDbAppPlaybackEvent.setStart_date(startDate);
    }

    public String getPlayDate() {
        return mDbAppPlaybackEvent.getPlay_date();
    }

    public void setPlayDate(String playDate) {
        mDbAppPlaybackEvent.setPlay_date(playDate);
    }

    public String getEndDate() {
        return mDbAppPlaybackEvent.getEnd_date();
    }

    public void setEndDate(String endDate) {
        mDbAppPlaybackEvent.setEnd_date(endDate);
    }

    public boolean getSuccess() {
        return mDbAppPlaybackEvent.getSuccess();
    }

    public void setSuccess(boolean success) {
        mDbAppPlaybackEvent.setSuccess(success);
    }

    public long getStream() {
        return mDbAppPlaybackEvent.getStream();
    }

    public void setStream(long stream) {
        mDbAppPlaybackEvent.setStream(stream);
    }

    public String getStreamUrl() {
        return mDbAppPlaybackEvent.getStream_url();
    }

    public void setStreamUrl(String streamUrl) {
        mDbAppPlaybackEvent.setStream_url(streamUrl);
    }

    public boolean getMetadata() {
        return mDbAppPlaybackEvent.getMetadata();
    }

    public void setMetadata(boolean metadata) {
        mDbAppPlaybackEvent.setMetadata(metadata);
    }

    public String getErrorDomain() {
        return mDbAppPlaybackEvent.getError_domain();
    }

    public void setErrorDomain(String errorDomain) {
        mDbAppPlaybackEvent.setError_domain(errorDomain);
    }

    public String getErrorCode() {
        return mDbAppPlaybackEvent.getError_code();
    }

    public void setErrorCode(String errorCode) {
        mDbAppPlaybackEvent.setError_code(errorCode);
    }

    public String getErrorDescription() {
        return mDbAppPlaybackEvent.getError_description();
    }

    public void setErrorDescription(String errorDescription) {
        mDbAppPlaybackEvent.setError_description(errorDescription);
    }

    /**
     * insertOrReplace replaces the stored row when the id matches an existing one, and inserts a
     * new row otherwise.
     */
    public void save(DaoSession session) {
        session.getGDAOAppPlaybackEventDao().insertOrReplace(mDbAppPlaybackEvent);
    }

    /**
     * Returns null, not an empty list, when the DAO gives null, so callers of getAll must check
     * for it. Null rows are skipped: a loaded list [a, null, b] yields two wrappers, and an empty
     * list yields an empty list.
     */
    private static List<AppPlaybackEvent> convertList(List<GDAOAppPlaybackEvent> list) {

        List<AppPlaybackEvent> appPlaybackEventList = null;

        if (list != null) {

            appPlaybackEventList = new ArrayList<>();

            for (GDAOAppPlaybackEvent dbAppPlaybackEvent : list) {
                if (dbAppPlaybackEvent != null) {
                    appPlaybackEventList.add(new AppPlaybackEvent(dbAppPlaybackEvent));
                }
            }
        }

        return appPlaybackEventList;
    }

    public static List<AppPlaybackEvent> getAll(DaoSession session) {
        // Loads every playback-event row and wraps each one through convertList.
        return convertList(session.getGDAOAppPlaybackEventDao().loadAll());
    }

    /**
     * Takes the raw greenDAO row, not a wrapper, and deletes it through the session's generic
     * delete rather than the typed DAO.
     */
    public static void delete(DaoSession session, GDAOAppPlaybackEvent event) {
        session.delete(event);
    }

    /**
     * Removes every stored playback event in one call.
     */
    public static void deleteAll(DaoSession session) {
        session.getGDAOAppPlaybackEventDao().deleteAll();
    }

}
