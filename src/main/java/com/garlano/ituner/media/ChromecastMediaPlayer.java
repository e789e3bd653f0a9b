/*
 * Plays a Playable on a Cast receiver through a RemoteMediaPlayer, either by sending the URL
 * directly or by restreaming it. Restreaming goes through a local FFmpegMediaPlayer whose server
 * address is sent to the receiver instead. setDataSource picks the path, rebuilds the local player
 * on each load and reuses one RemoteMediaPlayer across loads. Outcomes go to one
 * MediaPlayerListener: onPrepared when the receiver accepts the media, and onCompletion on most
 * failures or when the receiver finishes. setMediaListener must be called before setDataSource,
 * because several paths there call the listener without a null check. Playback controls act on
 * both players, and most queries prefer the remote player once it exists.
 */
package com.garlano.ituner.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;

import wseemann.media.FFmpegMediaPlayer;

public class ChromecastMediaPlayer {

    private static final String TAG = ChromecastMediaPlayer.class.getSimpleName();

    /**
     * Local decoder and restream server. It is non-null only on the restream path, from
     * setDataSource until release or the next load.
     */
    private FFmpegMediaPlayer mFfmpegMediaPlayer;
    /**
     * Created on the first load on either path and kept afterwards. Nothing here sets it back to
     * null, so later queries keep reading its state.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Single receiver of all callbacks; set through setMediaListener.
     */
    private MediaPlayerListener mListener;

    public ChromecastMediaPlayer() {}

    /**
     * Loads a playable on the receiver for the given Cast client. The result is reported
     * asynchronously through the listener, not by a return value.
     */
    public void setDataSource(GoogleApiClient googleApiClient, String url, Playable playable) {
        // The application context is used only to resolve the playable's title and subtitle for
        // the Cast metadata.
        Context context = MyApplication.getInstance().getApplicationContext();
        // With no Cast client there is nowhere to play, so the load is reported as completion
        // immediately.
        if (googleApiClient == null) {
            mListener.onCompletion(this);
        } else {
            // The previous local player is released and cleared first. A server-address task still
            // pending for it then sees a different player and does nothing.
            if (mFfmpegMediaPlayer != null) {
                mFfmpegMediaPlayer.release();
                mFfmpegMediaPlayer = null;
            }
            // Stops whatever the receiver was playing before loading new media; an
            // IllegalStateException is only printed.
            if (mRemoteMediaPlayer != null) {
                try {
                    mRemoteMediaPlayer.stop(googleApiClient);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // Chooses the path. BundledMusic always restreams, even when seekable; any other
            // playable restreams only when it is not seekable. For example, a seekable non-bundled
            // stream goes to the direct branch.
            if (playable instanceof BundledMusic || !playable.isSeekable()) {
                // RESTREAM THROUGH A LOCAL SERVER
                try {
                    mFfmpegMediaPlayer = new FFmpegMediaPlayer();
                    mFfmpegMediaPlayer.reset();
                    mFfmpegMediaPlayer.setDataSource(url, true);
                    // Captured as a final local so the background task keeps this exact instance
                    // and can later compare it with the field.
                    final FFmpegMediaPlayer player = mFfmpegMediaPlayer;

                    // getServerAddress runs off the main thread, and executeParallel keeps it from
                    // queuing behind other serial AsyncTasks.
                    AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return player.getServerAddress();
                        }

                        @Override
                        protected void onPostExecute(String localhostUrl) {
                            // A task left from an earlier load or a released player does nothing.
                            if (player != mFfmpegMediaPlayer) {
                                return;
                            }
                            // A null or empty address means there is nothing for the receiver to
                            // fetch, so the load ends as completion.
                            if (localhostUrl != null && !localhostUrl.isEmpty()) {
                                Log.e("ChromecastMediaPlayer", "Restreaming at " + localhostUrl);

                                try {
                                    // Lazily created, with the status listener attached only at
                                    // creation; the message callbacks are registered again for the
                                    // current client on every load.
                                    if (mRemoteMediaPlayer == null) {
                                        mRemoteMediaPlayer = new RemoteMediaPlayer();
                                        mRemoteMediaPlayer.setOnStatusUpdatedListener(mOnStatusUpdatedListener);
                                    }

                                    Cast.CastApi.setMessageReceivedCallbacks(googleApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);

                                    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, playable.getTitle(context).toString());
                                    mediaMetadata.putString(MediaMetadata.KEY_ARTIST, playable.getSubTitle(context).toString());
                                    // The artwork URL comes from the playable with a size argument
                                    // of 600.
                                    mediaMetadata.addImage(new WebImage(Uri.parse(playable.getImageURL(true, 600))));

                                    // The receiver gets the local server address, not the original
                                    // URL, labelled audio/wav as a buffered stream.
                                    final MediaInfo mediaInfo = new MediaInfo.Builder(localhostUrl)
                                            .setContentType("audio/wav")
                                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                            .setMetadata(mediaMetadata)
                                            .build();

                                    // Local player events are forwarded to the listener through
                                    // the shared adapter fields below.
                                    mFfmpegMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                                    mFfmpegMediaPlayer.setOnErrorListener(mOnErrorListener);
                                    mFfmpegMediaPlayer.setOnInfoListener(mOnInfoListener);
                                    mFfmpegMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                                    mFfmpegMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
                                    // The receiver load waits until the local player has prepared
                                    // and started, so it is only asked to fetch after the server
                                    // side is playing.
                                    mFfmpegMediaPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(FFmpegMediaPlayer mp) {
                                            mp.start();

                                            mRemoteMediaPlayer.load(googleApiClient, mediaInfo).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                                @Override
                                                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                                                    // The receiver's answer decides the reported
                                                    // outcome: success means onPrepared, and any other
                                                    // status means onCompletion.
                                                    if (mediaChannelResult.getStatus().isSuccess()) {
                                                        Log.d(TAG, "Chromecast: media loaded successfully");
                                                        mListener.onPrepared(ChromecastMediaPlayer.this);
                                                    } else {
                                                        Log.d(TAG, "Chromecast: failed to load media");
                                                        mListener.onCompletion(ChromecastMediaPlayer.this);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Returns at once; preparation finishes later in the
                                    // onPrepared callback above.
                                    mFfmpegMediaPlayer.prepareAsync();
                                } catch (Exception e) {
                                    // Failures in this block are logged and reported to the
                                    // listener as completion.
                                    Log.e("ChromecastMediaPlayer", e.getMessage(), e);
                                    mListener.onCompletion(ChromecastMediaPlayer.this);
                                }
                            } else {
                                mListener.onCompletion(ChromecastMediaPlayer.this);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A failed setDataSource is logged and reported to the listener as completion.
                    e.printStackTrace();
                    mListener.onCompletion(this);
                }
            } else {
                // DIRECT STREAMING
                try {
                    // Same lazy creation as the restream path. On this path the local player stays
                    // null because it was cleared above.
                    if (mRemoteMediaPlayer == null) {
                        mRemoteMediaPlayer = new RemoteMediaPlayer();
                        mRemoteMediaPlayer.setOnStatusUpdatedListener(mOnStatusUpdatedListener);
                    }

                    Cast.CastApi.setMessageReceivedCallbacks(googleApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);

                    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, playable.getTitle(context).toString());
                    mediaMetadata.putString(MediaMetadata.KEY_ARTIST, playable.getSubTitle(context).toString());
                    mediaMetadata.addImage(new WebImage(Uri.parse(playable.getImageURL(true, 600))));

                    // The original URL goes to the receiver unchanged, with the same content type
                    // and stream type as the restream path.
                    final MediaInfo mediaInfo = new MediaInfo.Builder(url)
                            .setContentType("audio/wav")
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(mediaMetadata)
                            .build();
                    // Success reports onPrepared and failure reports onCompletion. No local player
                    // is involved on this path.
                    mRemoteMediaPlayer.load(googleApiClient, mediaInfo).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            if (mediaChannelResult.getStatus().isSuccess()) {
                                Log.d(TAG, "Media loaded successfully");
                                mListener.onPrepared(ChromecastMediaPlayer.this);
                            } else {
                                mListener.onCompletion(ChromecastMediaPlayer.this);
                            }
                        }
                    });
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // Logged and reported to the listener as completion.
                    Log.e(e.getClass().getName(), e.getMessage());
                    mListener.onCompletion(ChromecastMediaPlayer.this);
                }
            }
        }
    }

    /**
     * Starts the local player if one exists and resumes the receiver when a client is given;
     * either side may be missing.
     */
    public void start(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.start();
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                // resumes playback on the receiver
                mRemoteMediaPlayer.play(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the local player but keeps the instance, and stops the receiver. The local player
     * must be prepared again before it can play.
     */
    public void stop(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases and clears the local player, but only stops the remote player and keeps it for the
     * next load.
     */
    public void release(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Performs the same steps as stop.
     */
    public void reset(GoogleApiClient googleApiClient) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.reset();
        }
        if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                mRemoteMediaPlayer.stop(googleApiClient);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remote player wins whenever it exists, so after any Cast load the receiver's duration is
     * returned even while restreaming. Its long value is narrowed to int, and -1 means neither
     * player exists.
     */
    public int getDuration() {
        if (mRemoteMediaPlayer != null) {
            return (int) mRemoteMediaPlayer.getStreamDuration();
        } else if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getDuration();
        } else {
            return -1;
        }

    }

    /**
     * Same precedence as getDuration: the approximate receiver position first, then the local
     * player, otherwise -1.
     */
    public int getCurrentPosition() {
        if (mRemoteMediaPlayer != null) {
            return (int) mRemoteMediaPlayer.getApproximateStreamPosition();
        } else if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }

    /**
     * Unlike the queries, the local player takes precedence here. For example, seekTo(client,
     * 30000) while restreaming seeks only the local player and returns 30000. Without a local
     * player it seeks the receiver and returns 30000, or returns -1 if that throws
     * IllegalStateException or no client is given.
     */
    public int seekTo(GoogleApiClient googleApiClient, int pos) {
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.seekTo(pos);
            return pos;
        } else if (mRemoteMediaPlayer != null && googleApiClient != null) {
            try {
                // seeks the receiver to the given position
                mRemoteMediaPlayer.seek(googleApiClient, pos);
                return pos;
            } catch (IllegalStateException e) {}
        }
        return -1;
    }

    /**
     * With a remote player, only a known status in the playing state counts, so a null status
     * gives false.
     */
    public boolean isPlaying() {
        if (mRemoteMediaPlayer != null) {
            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
            return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        } else if (mFfmpegMediaPlayer != null) {
            return mFfmpegMediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Exposes the local player, which is null on the direct path and after release.
     */
    public FFmpegMediaPlayer getPlayer() {
        return mFfmpegMediaPlayer;
    }

    //region MEDIA PLAYER LISTENERS

    public void setMediaListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks reported by this class. Local player events map one-to-one, while the receiver
     * contributes only prepared and completion events.
     */
    public interface MediaPlayerListener {
        public void onCompletion(ChromecastMediaPlayer player);
        public void onError(ChromecastMediaPlayer player, int what, int extra);
        public void onInfo(ChromecastMediaPlayer player, int what, int extra);
        public void onBufferingUpdate(ChromecastMediaPlayer player, int percent);
        public void onSeekComplete(ChromecastMediaPlayer player);
        public void onPrepared(ChromecastMediaPlayer player);
    }

    //FFmpeg listeners

    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onPrepared(ChromecastMediaPlayer.this);
            }
        }
    };

    /**
     * Forwards the local player's completion.
     */
    private FFmpegMediaPlayer.OnCompletionListener mOnCompletionListener = new FFmpegMediaPlayer.OnCompletionListener() {
        public void onCompletion(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onCompletion(ChromecastMediaPlayer.this);
            }
        }
    };

    /**
     * Forwards errors with their codes unchanged and returns false, so the error is not marked as
     * handled.
     */
    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onError(ChromecastMediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private FFmpegMediaPlayer.OnInfoListener mOnInfoListener = new FFmpegMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(ChromecastMediaPlayer.this, what, extra);
            }
            return false;
        }
    };

    private FFmpegMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new FFmpegMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(ChromecastMediaPlayer.this, percent);
            }
        }
    };

    private FFmpegMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new FFmpegMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(FFmpegMediaPlayer mp) {
            if (mListener != null) {
                mListener.onSeekComplete(ChromecastMediaPlayer.this);
            }
        }
    };

    //RemoteMediaPlayer listeners

    private RemoteMediaPlayer.OnStatusUpdatedListener mOnStatusUpdatedListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        // Forwards only a finished idle state as completion. Playing, paused, buffering and idle
        // states for other reasons produce no callback.
        @Override
        public void onStatusUpdated() {
            if (mListener != null && mRemoteMediaPlayer != null && mRemoteMediaPlayer.getMediaStatus() != null) {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if (mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_UNKNOWN) {
                    if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        mListener.onCompletion(ChromecastMediaPlayer.this);
                    }
                }
            }
        }
    };

    //endregion
}
