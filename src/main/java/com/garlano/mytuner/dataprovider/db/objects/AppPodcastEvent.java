/*
 * Plain holder for a podcast-listening event that copies values to and from a GDAOAppPodcastEvent
 * row instead of wrapping it. save builds a fresh row from the fields and writes it with
 * insertOrReplace. getAll loads every row and copies each into a new holder. Changes made to a
 * holder reach the database only through save.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPodcastEvent;

import java.util.ArrayList;
import java.util.List;

public class AppPodcastEvent {

    private Long mId;
    private Long mPodcastId;
    private Long mEpisodeId;
    private Long mTimePlayed;
    private String mStartDate;
    private String mPlayDate;
    /**
     * Primitive boolean, so it defaults to false. getSuccess boxes it, and setSuccess unboxes its
     * argument, so setSuccess(null) throws NullPointerException.
     */
    private boolean mSuccess;

    public AppPodcastEvent(){}

    /**
     * A null row leaves every field at its default, null or false. getAll filters out null rows
     * before calling this.
     */
    private AppPodcastEvent(GDAOAppPodcastEvent appPodcastEvent){
        if(appPodcastEvent != null){
            mId = appPodcastEvent.getId();
            mPodcastId = appPodcastEvent.getPodcast();
            mEpisodeId = appPodcastEvent.getEpisode();
            mTimePlayed = appPodcastEvent.getTime_played();
            mStartDate = appPodcastEvent.getStart_date();
            mPlayDate = appPodcastEvent.getPlay_date();
            mSuccess = appPodcastEvent.getSuccess();
        }
    }

    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setSuccess(Boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }

    public Long getPodcastId() {
        return mPodcastId;
    }

    public void setPodcastId(Long mPodcastId) {
        this.mPodcastId = mPodcastId;
    }

    public Long getEpisodeId() {
        return mEpisodeId;
    }

    public void setEpisodeId(Long mEpisodeId) {
        this.mEpisodeId = mEpisodeId;
    }

    public Long getTimePlayed() {
        return mTimePlayed;
    }

    public void setTimePlayed(Long mTimePlayed) {
        this.mTimePlayed = mTimePlayed;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String mStartDate) {
        this.mStartDate = mStartDate;
    }

    public String getPlayDate() {
        return mPlayDate;
    }

    public void setPlayDate(String mPlayDate) {
        this.mPlayDate = mPlayDate;
    }

    public static void save(DaoSession session, AppPodcastEvent event){
        // mId is copied, so a stored row is replaced; a null mId leaves the row key to the DAO.
        GDAOAppPodcastEvent appPodcastEvent = new GDAOAppPodcastEvent();
        appPodcastEvent.setId(event.mId);
        appPodcastEvent.setPodcast(event.mPodcastId);
        appPodcastEvent.setEpisode(event.mEpisodeId);
        appPodcastEvent.setTime_played(event.mTimePlayed);
        appPodcastEvent.setStart_date(event.mStartDate);
        appPodcastEvent.setPlay_date(event.mPlayDate);
        appPodcastEvent.setSuccess(event.mSuccess);

        // Writes the freshly built row, so the holder itself stays detached from the DAO.
        session.getGDAOAppPodcastEventDao().insertOrReplace(appPodcastEvent);
    }

    /**
     * Unlike the convertList methods in the other event classes, this never returns null. A null
     * or empty load gives an empty list, and null rows are skipped.
     */
    public static List<AppPodcastEvent> getAll(DaoSession session){
        List<AppPodcastEvent> returnList = new ArrayList<>();

        List<GDAOAppPodcastEvent> appPodcastEvents = session.getGDAOAppPodcastEventDao().loadAll();
        if(appPodcastEvents != null){
            for(GDAOAppPodcastEvent apce : appPodcastEvents){
                if(apce != null){
                    returnList.add(new AppPodcastEvent(apce));
                }
            }
        }

        return returnList;
    }

    /**
     * Takes the raw greenDAO row rather than a holder, and deletes it through the typed
     * podcast-event DAO.
     */
    public static void delete(DaoSession session, GDAOAppPodcastEvent appPodcastEvent){
        session.getGDAOAppPodcastEventDao().delete(appPodcastEvent);
    }

    /**
     * Removes every stored podcast event in one call.
     */
    public static void deleteAll(DaoSession session){
        session.getGDAOAppPodcastEventDao().deleteAll();
    }
}
