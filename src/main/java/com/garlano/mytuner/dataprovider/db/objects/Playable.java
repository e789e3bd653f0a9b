/*
 * Forms the base of playable items: subclasses supply stream URLs, file descriptor data and player
 * flags. This class keeps links to the next and previous items, three timestamps that are set only
 * once, and an enabled state stored through UserSelectedEntity. Navigation skips items that are
 * not enabled, and equality is by concrete class plus object id.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.io.FileDescriptor;
import java.util.Date;
import java.util.List;

public abstract class Playable implements NavigationEntityItem, UserSelectable {
    private static final long serialVersionUID = -1589094981643071885L;
    private Playable mNextPlayable;
    private Playable mPreviousPlayable;
    private Date mPlayDate;
    private Date mStartDate;
    private Date mEndDate;

    // region Overridden methods
    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " - "
                + getObjectId()
                + " ("
                + getTitle(null).toString()
                + " - "
                + getSubTitle(null).toString()
                + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Playable) {
            if (this == o)
                return true;

            Playable withWhat = (Playable) o;
            // Both the concrete class and getObjectId must match, so a Music and a PodcastEpisode
            // with the same id are never equal.
            if (getClass().equals(withWhat.getClass()) && getObjectId() == withWhat.getObjectId()) {
                return true;
            }
        }

        return false;
    }
    // endregion

    // region Abstract methods
    public abstract List<StreamWrapper> getUrls();

    public abstract boolean isPausable();

    public abstract FileDescriptor getFileDescriptor(Context context, int expansionversion);

    public abstract long getFileDescriptorOffset();

    public abstract long getFileDescriptorLength();

    public abstract int getPlayerTypeFlags();

    public abstract Music getMusic();
    //endregion

    // region Setters/Getters
    public boolean isSeekable() {
        // Bit test on the flags: PLAYER_SEEKABLE combined with PLAYER_RECORDABLE (0x3) gives true,
        // while PLAYER_RECORDABLE alone (0x2) gives false.
        return (getPlayerTypeFlags() & PLAYER_SEEKABLE) == PLAYER_SEEKABLE;
    }

    public Playable getNextPlayable(DaoSession dao_session) {
        Playable next = mNextPlayable;
        // Skips disabled items, and each skipped item's own getNextPlayable skips further. In a
        // chain A, B, C with B disabled, A returns C if C is enabled, and null once the chain runs
        // out.
        while (next != null && !next.isEnabled(dao_session)) {
            next = next.getNextPlayable(dao_session);
        }

        return next;
    }

    public void setNextPlayable(Playable playable) {
        mNextPlayable = playable;
    }

    public Playable getPreviousPlayable(DaoSession dao_session) {
        Playable prev = mPreviousPlayable;
        while (prev != null && !prev.isEnabled(dao_session)) {
            prev = prev.getPreviousPlayable(dao_session);
        }

        return prev;
    }

    public void setPreviousPlayable(Playable playable) {
        mPreviousPlayable = playable;
    }

    @Override
    public boolean isEnabled(DaoSession dao_session) {
        // Enabled means no UserSelectedEntity record of type 2 exists for this item;
        // setEnabled(false) creates that record and setEnabled(true) deletes it.
        return !UserSelectedEntity.isUserSelectedEntity(dao_session, this, 2);
    }

    @Override
    public void setEnabled(Context context, DaoSession dao_session, boolean enabled) {
        if (enabled) {
            UserSelectedEntity.delete(context, dao_session, this, 2);
        } else {
            UserSelectedEntity.create(context, dao_session, this, 2, 0);
        }
    }
    //endregion

    // region Player Types
    public static final int PLAYER_NORMAL = 0;
    public static final int PLAYER_SEEKABLE = 0x1;
    public static final int PLAYER_RECORDABLE = 0x2;
    //endregion

    // region Methods to be overridden by subclasses
    public boolean testReachedLimit(long timePlayed) {
        // By default no limit is ever reported; subclasses may override this.
        return false;
    }
    //endregion

    public void setStartDateToNow() {
        // Only the first call sets the date, so repeated calls keep the earliest time; the end and
        // play dates follow the same rule.
        if(mStartDate == null) mStartDate = DateTimeHelpers.getCurrentDate();
    }

    public void setEndDateToNow() {
        if(mEndDate == null) mEndDate = DateTimeHelpers.getCurrentDate();
    }

    public void setPlayDateToNow() {
        if(mPlayDate == null) mPlayDate = DateTimeHelpers.getCurrentDate();
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public Date getPlayDate() {
        return mPlayDate;
    }
}
