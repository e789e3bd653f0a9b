// Stand-in for Google Play services cast (not served): the media channel of the stand-in receiver; it loads, plays, seeks and stops the item and reports each change of status.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    private OnStatusUpdatedListener mListener;
    private MediaInfo mMediaInfo;
    private MediaStatus mMediaStatus;
    /** Stream position in ms when playback last started or was stopped or moved. */
    private long mPosition;
    /** SystemClock.elapsedRealtime() when playback last started, or -1 when not playing. */
    private long mPlayingSince = -1;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mListener = listener;
    }

    /** Loads the item and starts playing it at once. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo) {
        if (!attached(client)) return result(new Status(2100, "Media channel not registered"));
        mMediaInfo = mediaInfo;
        mPosition = 0;
        mPlayingSince = -1;
        return changeState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        if (!attached(client) || mMediaInfo == null) return result(new Status(2100, "No media loaded"));
        return changeState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        if (!attached(client) || mMediaInfo == null) return result(new Status(2100, "No media loaded"));
        mPosition = position;
        if (mPlayingSince != -1) mPlayingSince = SystemClock.elapsedRealtime();
        return changeState(mMediaStatus.getPlayerState(), mMediaStatus.getIdleReason());
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        if (!attached(client) || mMediaInfo == null) return result(new Status(2100, "No media loaded"));
        return changeState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public long getStreamDuration() {
        // This stub never sets mStreamDuration after a load, so this stays -1, while Play services
        // takes the duration from the receiver's media status.
        return mMediaInfo == null ? 0 : mMediaInfo.mStreamDuration;
    }

    public long getApproximateStreamPosition() {
        // Nothing in this stub ends playback, so the position keeps growing past the end and
        // IDLE_REASON_FINISHED never comes, while a real receiver goes idle when the item
        // finishes.
        return mPlayingSince == -1 ? mPosition : mPosition + SystemClock.elapsedRealtime() - mPlayingSince;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // The stand-in receiver sends no status messages of its own; changes are reported as they are made.
    }

    private boolean attached(GoogleApiClient client) {
        Cast.CastOptions options = Cast.running(client);
        return options != null && options.mDevice.mChannels.get(NAMESPACE) == this;
    }

    private PendingResult<MediaChannelResult> changeState(int playerState, int idleReason) {
        mPosition = getApproximateStreamPosition();
        mPlayingSince = playerState == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.elapsedRealtime() : -1;
        mMediaStatus = new MediaStatus(playerState, idleReason);
        Cast.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onStatusUpdated();
            }
        });
        return result(Status.RESULT_SUCCESS);
    }

    private static PendingResult<MediaChannelResult> result(final Status status) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }
}
