/*
 * Tracks one playback attempt across candidate URLs. Unresolved URL wrappers wait in a FIFO queue,
 * and resolved ones go on a stack, so the most recently resolved is offered first. Callers peek
 * with getNext methods and discard with removeNext methods, and the attempt counts as failed once
 * both collections are empty. Start, play and end times are each captured once. reportSuccess or
 * reportError then saves an AppPlaybackEvent built from them, but only when a stream id was
 * supplied and its row still exists.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class StreamWrapper {

    private Stack<URLWrapper> mResolvedUrls = new Stack<>();
    private Queue<URLWrapper> mUnresolvedUrls = new LinkedList<>();

    private Date mStartDate;
    private Date mEndDate;
    private Date mPlayDate;

    /**
     * -1 marks a wrapper built without a stream id. Both report methods then do nothing.
     */
    private long mStreamId = -1;

    private boolean mDidPlay = false;
    private boolean mHasMetadata = false;

    public StreamWrapper(long streamId, URLWrapper url) {
        this.mStreamId = streamId;
        this.mUnresolvedUrls.add(url);
    }

    public StreamWrapper(URLWrapper url) {
        this.mUnresolvedUrls.add(url);
    }

    public boolean hasResolved() {
        return mResolvedUrls != null && !mResolvedUrls.empty();
    }

    public boolean hasUnresolved() {
        return mUnresolvedUrls != null && !mUnresolvedUrls.isEmpty();
    }

    public void addResolved(URLWrapper resolved) {
        if (mResolvedUrls != null) {
            mResolvedUrls.push(resolved);
        }
    }

    public void addUnresolved(URLWrapper unresolved) {
        if (mUnresolvedUrls != null) {
            mUnresolvedUrls.add(unresolved);
        }
    }

    public boolean didPlay() {
        return mDidPlay;
    }

    /**
     * True only when nothing is left to try. For example, after the single unresolved entry is
     * removed and no resolved entry was pushed, both collections are empty and this returns true.
     */
    public boolean didFail() {
        return mResolvedUrls == null || mUnresolvedUrls == null || (mResolvedUrls.isEmpty() && mUnresolvedUrls.isEmpty());
    }

    /**
     * The flag is also copied to the top of the resolved stack, the entry getNextResolved returns.
     * With an empty stack, only this wrapper's flag changes.
     */
    public void setDidPlay(boolean value) {
        mDidPlay = value;

        URLWrapper playing = getNextResolved();

        if (playing != null) {
            playing.setDidPlay(value);
        }
    }

    public URLWrapper getNextUnresolved() {
        return !mUnresolvedUrls.isEmpty() ? mUnresolvedUrls.peek() : null;
    }

    public URLWrapper getNextResolved() {
        return !mResolvedUrls.isEmpty() ? mResolvedUrls.peek() : null;
    }

    public void removeNextUnresolved() {
        // poll() on an empty queue returns null instead of throwing.
        mUnresolvedUrls.poll();
    }

    public void removeNextResolved() {
        // pop() on an empty stack throws EmptyStackException. It is caught and printed, so the
        // call returns normally.
        try {
            mResolvedUrls.pop();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call records a time. Later calls keep the earliest value, and the same holds
     * for the end and play dates.
     */
    public void setStartDateToNow() {
        if (mStartDate == null) {
            mStartDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public void setEndDateToNow() {
        if (mEndDate == null) {
            mEndDate = DateTimeHelpers.getCurrentDate();
        }
    }

    public void setPlayDateToNow() {
        if (mPlayDate == null) {
            mPlayDate = DateTimeHelpers.getCurrentDate();
        }
    }

    /**
     * Saves an event only when didFail() holds. An error reported while other URLs remain queued
     * or resolved therefore records nothing. The error code is always an empty string.
     */
    public void reportError(DaoSession session, String errorDomain, String errorDescription) {
        if (mStreamId != -1) {
            Stream wrapped = Stream.get(session, mStreamId);

            if (didFail() && wrapped != null) {
                // The end date is fixed before formatting, so the event always carries an end
                // time.
                setEndDateToNow();
                String startDateString = DateTimeHelpers.formatDateToServer(mStartDate);
                String endDateString = DateTimeHelpers.formatDateToServer(mEndDate);
                String playDateString = DateTimeHelpers.formatDateToServer(mPlayDate);

                AppPlaybackEvent event = new AppPlaybackEvent();
                event.setErrorCode("");
                event.setErrorDomain(errorDomain);
                event.setErrorDescription(errorDescription);
                event.setStream(mStreamId);
                event.setSuccess(false);
                event.setRadio(wrapped.getRadio());
                event.setStartDate(startDateString);
                event.setEndDate(endDateString);
                // When the formatted play date is empty, the start date is sent in its place.
                event.setPlayDate(playDateString.equals("") ? startDateString : playDateString);
                event.setMetadata(mHasMetadata);
                event.save(session);
            }
        }
    }

    /**
     * Unlike reportError, this does not check didFail(). The error fields are sent as empty
     * strings with success set to true.
     */
    public void reportSuccess(DaoSession session) {
        if (mStreamId != -1) {
            Stream wrapped = Stream.get(session, mStreamId);

            if (wrapped != null) {
                setEndDateToNow();
                String startDateString = DateTimeHelpers.formatDateToServer(mStartDate);
                String endDateString = DateTimeHelpers.formatDateToServer(mEndDate);
                String playDateString = DateTimeHelpers.formatDateToServer(mPlayDate);

                AppPlaybackEvent event = new AppPlaybackEvent();
                event.setErrorCode("");
                event.setErrorDomain("");
                event.setErrorDescription("");
                event.setStream(mStreamId);
                event.setSuccess(true);
                event.setRadio(wrapped.getRadio());
                event.setStartDate(startDateString);
                event.setEndDate(endDateString);
                event.setPlayDate(playDateString.equals("") ? startDateString : playDateString);
                event.setMetadata(mHasMetadata);
                event.save(session);
            }
        }
    }

    public void setHasMetadata(boolean hasMetadata) {
        this.mHasMetadata = hasMetadata;
    }
}
