/*
 * Wraps a greenDAO usage-event row that marks a session starting or ending at a given date.
 * createSessionStartupEvent and createSessionEndEvent insert new rows directly and differ only in
 * the startup flag. getAll wraps loaded rows, and deleteAll clears the table.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppUsageEvent;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUsageEvent {

    /**
     * Accessors forward to this row, so setter changes are not written by any method here.
     */
    final private GDAOAppUsageEvent mDbAppUsageEvent;

    private AppUsageEvent(GDAOAppUsageEvent dbAppUsageEvent) {
        mDbAppUsageEvent = dbAppUsageEvent;
    }

    public AppUsageEvent() {
        mDbAppUsageEvent = new GDAOAppUsageEvent();
    }

    public long getId() {
        return mDbAppUsageEvent.getId();
    }

    public void setId(long id) {
        mDbAppUsageEvent.setId(id);
    }

    public String getSessionId() {
        return mDbAppUsageEvent.getSession_id();
    }

    public void setSessionId(String sessionId) {
        mDbAppUsageEvent.setSession_id(sessionId);
    }

    public String getDate() {
        return mDbAppUsageEvent.getDate();
    }

    public void setDate(String date) {
        mDbAppUsageEvent.setDate(date);
    }

    public boolean getStartup() {
        return mDbAppUsageEvent.getStartup();
    }

    public void setStartup(boolean startup) {
        mDbAppUsageEvent.setStartup(startup);
    }

    /**
     * Returns null when the DAO gives null, and skips null rows, so a loaded list [a, null, b]
     * yields two wrappers.
     */
    private static List<AppUsageEvent> convertList(List<GDAOAppUsageEvent> list) {

        List<AppUsageEvent> appUsageEventList = null;

        if (list != null) {

            appUsageEventList = new ArrayList<>();

            for (GDAOAppUsageEvent dbAppUsageEvent : list) {
                if (dbAppUsageEvent != null) {
                    appUsageEventList.add(new AppUsageEvent(dbAppUsageEvent));
                }
            }
        }

        return appUsageEventList;
    }

    public static List<AppUsageEvent> getAll(DaoSession session) {
        return convertList(session.getGDAOAppUsageEventDao().loadAll());
    }

    /**
     * Stores the date as text via formatDateToServer, with startup set to true.
     */
    public static void createSessionStartupEvent(DaoSession session, String sessionId, Date date) {
        GDAOAppUsageEvent appUsageEvent = new GDAOAppUsageEvent();
        appUsageEvent.setSession_id(sessionId);
        appUsageEvent.setDate(DateTimeHelpers.formatDateToServer(date));
        appUsageEvent.setStartup(true);
        session.getGDAOAppUsageEventDao().insert(appUsageEvent);
    }

    /**
     * Same shape as the startup event but with startup false. A start row and an end row share the
     * sessionId they are given.
     */
    public static void createSessionEndEvent(DaoSession session, String sessionId, Date date) {
        GDAOAppUsageEvent appUsageEvent = new GDAOAppUsageEvent();
        appUsageEvent.setSession_id(sessionId);
        appUsageEvent.setDate(DateTimeHelpers.formatDateToServer(date));
        appUsageEvent.setStartup(false);
        session.getGDAOAppUsageEventDao().insert(appUsageEvent);
    }

    /**
     * Removes every stored usage event in one call.
     */
    public static void deleteAll(DaoSession session) {
        session.getGDAOAppUsageEventDao().deleteAll();
    }
}
