/*
 * Wraps a greenDAO song-event row that records a song heard on a radio, with its metadata, start
 * and end dates and a zapping flag. Both constructors are private, so callers get instances only
 * from getAll, which wraps loaded rows. report writes new rows directly, timing the event from a
 * given start date up to the current date. deleteAll clears the stored events.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppSongEvent;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppSongEvent {

    /**
     * Accessors forward to this row, so changes from setters are not persisted by any method shown
     * here.
     */
    private GDAOAppSongEvent mDbAppSongEvent;

    private AppSongEvent(GDAOAppSongEvent dbAppSongEvent) {
        mDbAppSongEvent = dbAppSongEvent;
    }

    private AppSongEvent() {
        mDbAppSongEvent = new GDAOAppSongEvent();
    }

    public long getId() {
        return mDbAppSongEvent.getId();
    }

    public void setId(long id) {
        mDbAppSongEvent.setId(id);
    }

    public long getRadio() {
        return mDbAppSongEvent.getRadio();
    }

    public void setRadio(long radio) {
        mDbAppSongEvent.setRadio(radio);
    }

    public long getSong() {
        return mDbAppSongEvent.getSong();
    }

    public void setSong(long song) {
        mDbAppSongEvent.setSong(song);
    }

    public String getMetadata() {
        return mDbAppSongEvent.getMetadata();
    }

    public void setMetadata(String metadata) {
        mDbAppSongEvent.setMetadata(metadata);
    }

    public String getStartDate() {
        return mDbAppSongEvent.getStart_date();
    }

    public void setStartDate(String startDate) {
        mDbAppSongEvent.setStart_date(startDate);
    }

    public String getEndDate() {
        return mDbAppSongEvent.getEnd_date();
    }

    public void setEndDate(String endDate) {
        mDbAppSongEvent.setEnd_date(endDate);
    }

    public boolean getWasZapping() {
        return mDbAppSongEvent.getWas_zapping();
    }

    public void setWasZapping(Boolean wasZapping) {
        mDbAppSongEvent.setWas_zapping(wasZapping);
    }

    /**
     * Returns null when the DAO gives null, and skips null rows. For example, a loaded list [a,
     * null] yields one wrapper.
     */
    private static List<AppSongEvent> convertList(List<GDAOAppSongEvent> list) {

        List<AppSongEvent> appSongEventList = null;

        if (list != null) {

            appSongEventList = new ArrayList<>();

            for (GDAOAppSongEvent dbAppSongEvent : list) {
                if (dbAppSongEvent != null) {
                    appSongEventList.add(new AppSongEvent(dbAppSongEvent));
                }
            }
        }

        return appSongEventList;
    }

    public static List<AppSongEvent> getAll(DaoSession session) {
        return convertList(session.getGDAOAppSongEventDao().loadAll());
    }

    public static void deleteAll(DaoSession session) {
        session.getGDAOAppSongEventDao().deleteAll();
    }

    public static void report(DaoSession session, long radio, long songId, String metadata, boolean force, Date startDate) {

        // Nothing is stored without metadata or a start date, so those calls return silently.
        if (metadata == null || metadata.isEmpty() || startDate == null) {
            return;
        }

        Date endDate = DateTimeHelpers.getCurrentDate();
        long diff = endDate.getTime() - startDate.getTime();
        // An event counts as zapping only when force is set and at most 15 whole seconds elapsed.
        // For example, 15 999 ms truncates to 15 and counts, while 16 000 ms does not. Without
        // force, the flag is always false.
        boolean wasZapping = (force && TimeUnit.MILLISECONDS.toSeconds(diff) <= 15);

        GDAOAppSongEvent appSongEvent = new GDAOAppSongEvent();
        appSongEvent.setRadio(radio);
        appSongEvent.setSong(songId);
        appSongEvent.setMetadata(metadata);
        appSongEvent.setWas_zapping(wasZapping);
        // Both dates are stored as text via formatDateToServer, with the end date taken as the
        // current date at the time of the call.
        appSongEvent.setStart_date(DateTimeHelpers.formatDateToServer(startDate));
        appSongEvent.setEnd_date(DateTimeHelpers.formatDateToServer(endDate));

        // insert rather than insertOrReplace, because each report is written as a new row.
        session.getGDAOAppSongEventDao().insert(appSongEvent);
    }

}
