/*
 * Puts two backends behind one player API: a ChromecastMediaPlayer while a connected cast client
 * exists, otherwise a local FFmpegMediaPlayer. Each setDataSource releases the other backend, so
 * at most one is held at a time. Every backend callback reaches a single MediaPlayerListener with
 * this wrapper as its source, so the listener never sees which backend is running. Volume and
 * equalizer preset live in fields and are applied whenever a local player is created; the
 * Equalizer is bound to that player's audio session and released with it. Call setListener before
 * setDataSource, because open failures are reported at once.
 */
package com.garlano.ituner.media;

import android.media.audiofx.Equalizer;
import android.util.Log;

import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.IOException;

import wseemann.media.FFmpegMediaPlayer;

/**
 * The player MediaService drives. Each data source goes to the Chromecast player while a cast
 * session is connected, otherwise to a local FFmpegMediaPlayer. Preparing is asynchronous and ends
 * in onPrepared, or in onError/onCompletion when the source cannot be played.
 */
public class MediaPlayer {

    private static final String TAG = MediaPlayer.class.getSimpleName();

    /**
     * The single receiver for events from either backend; while it is null, events are dropped.
     */
    private MediaPlayerListener mListener;
    /**
     * Kept and reset between sources rather than recreated. It is null after releaseLocal and
     * while casting.
     */
    private FFmpegMediaPlayer mFfmpegMediaPlayer;
    /**
     * Non-null only after a url was set while casting. Its presence, not the connection state,
     * sends start, pause, seekTo and the getters down the cast path.
     */
    private ChromecastMediaPlayer mChromecastMediaPlayer;
    /**
     * Created lazily for the local player's audio session, the first time a preset of 0 or more is
     * applied.
     */
    private Equalizer mEqualizer;
    /**
     * Last requested volume, 1.0 by default, so a player created later starts at the same level.
     */
    private float mVolume = 1.0f;
    private short mEqualizerPreset;

    public MediaPlayer() {
        // The stored preset applies to every new player, not only when the setting changes.
        try {
            // The preset is stored as a string. "-1", or any value that is not a short such as
            // "abc" or "40000", leaves the equalizer off.
            mEqualizerPreset = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
        } catch (NumberFormatException e) {
            mEqualizerPreset = -1;
        }
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setDataSource(String url, Playable playable) {
        GoogleApiClient client = getCastClient();
        if (client != null) {
            // The local player is released first, so only the receiver plays this source.
            releaseLocal();
            // The cast player and its listener are created once and reused for later urls while it
            // is held.
            if (mChromecastMediaPlayer == null) {
                mChromecastMediaPlayer = new ChromecastMediaPlayer();
                mChromecastMediaPlayer.setMediaListener(mChromecastListener);
            }
            mChromecastMediaPlayer.setDataSource(client, url, playable);
        } else {
            releaseCast();
            try {
                // Either a fresh player with listeners, volume and equalizer, or the existing one
                // reset to take a new source.
                FFmpegMediaPlayer player = createLocal();
                player.setDataSource(url);
                // Returns at once; the outcome arrives later through onPrepared, onError or
                // onCompletion.
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "cannot open " + url, e);
                // Reported synchronously, so the listener can run before setDataSource returns;
                // the codes passed are 1 and 0.
                if (mListener != null) {
                    mListener.onError(this, 1, 0);
                }
            }
        }
    }

    public void setDataSource(FileDescriptor fd, long offset, long length, boolean isSeekable) {
        // A file descriptor always plays locally, even while a cast session is connected.
        releaseCast();
        try {
            FFmpegMediaPlayer player = createLocal();
            player.setDataSource(fd, offset, length);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot open the file", e);
            if (mListener != null) {
                mListener.onError(this, 1, 0);
            }
        }
    }

    public void start() {
        // The cast player gets the current client, which is null if the session has disconnected
        // since the source was set.
        if (mChromecastMediaPlayer != null) {
            mChromecastMediaPlayer.start(getCastClient());
        } else if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.start();
        }
    }

    public void pause() {
        if (mChromecastMediaPlayer != null) {
            // the cast player has no pause
            mChromecastMediaPlayer.stop(getCastClient());
        } else if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.pause();
        }
    }

    /**
     * Both backends are dropped. The wrapper stays usable, because the next setDataSource creates
     * whatever it needs.
     */
    public void release() {
        releaseCast();
        releaseLocal();
    }

    public void setVolume(float volume) {
        // Kept so that a player made later by createLocal gets it; the cast backend is not
        // affected.
        mVolume = volume;
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.setVolume(volume, volume);
        }
    }

    public int getDuration() {
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getDuration();
        }
        // -1 means no player has been set up.
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getCurrentPosition();
        }
        return mFfmpegMediaPlayer != null ? mFfmpegMediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The position sought, or -1 when there is nothing to seek.
     */
    public int seekTo(int msec) {
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.seekTo(getCastClient(), msec);
        }
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.seekTo(msec);
            // The requested position is returned at once; the local seek finishes later through
            // onSeekComplete.
            return msec;
        }
        return -1;
    }

    public boolean isPlaying() {
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.isPlaying();
        }
        return mFfmpegMediaPlayer != null && mFfmpegMediaPlayer.isPlaying();
    }

    /**
     * The FFmpeg player reading the stream (locally or for the cast receiver), or null.
     */
    public FFmpegMediaPlayer getPlayer() {
        // While casting, this is the cast player's FFmpeg instance; mFfmpegMediaPlayer is null
        // then.
        if (mChromecastMediaPlayer != null) {
            return mChromecastMediaPlayer.getPlayer();
        }
        return mFfmpegMediaPlayer;
    }

    /**
     * -1 turns the equalizer off; otherwise an Equalizer preset index.
     */
    public void setEqualizerPreset(short preset) {
        mEqualizerPreset = preset;
        // Takes effect at once on a local player; otherwise only the field changes, and
        // createLocal applies it later.
        applyEqualizer();
    }

    private GoogleApiClient getCastClient() {
        GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();
        // A client that exists but is not connected counts as no cast session.
        return client != null && client.isConnected() ? client : null;
    }

    private FFmpegMediaPlayer createLocal() {
        if (mFfmpegMediaPlayer == null) {
            mFfmpegMediaPlayer = new FFmpegMediaPlayer();
            // Listeners are attached only when the player is first made, not after a reset. Each
            // one passes MediaPlayer.this, not the FFmpeg player, to mListener.
            mFfmpegMediaPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(FFmpegMediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onPrepared(MediaPlayer.this);
                    }
                }
            });
            mFfmpegMediaPlayer.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(FFmpegMediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onCompletion(MediaPlayer.this);
                    }
                }
            });
            mFfmpegMediaPlayer.setOnErrorListener(new FFmpegMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                    if (mListener != null) {
                        mListener.onError(MediaPlayer.this, what, extra);
                    }
                    // handled: the service's timeout moves on to the next url
                    return true;
                }
            });
            mFfmpegMediaPlayer.setOnInfoListener(new FFmpegMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {
                    if (mListener != null) {
                        mListener.onInfo(MediaPlayer.this, what, extra);
                    }
                    // Every info event is marked as handled.
                    return true;
                }
            });
            mFfmpegMediaPlayer.setOnBufferingUpdateListener(new FFmpegMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
                    if (mListener != null) {
                        mListener.onBufferingUpdate(MediaPlayer.this, percent);
                    }
                }
            });
            mFfmpegMediaPlayer.setOnSeekCompleteListener(new FFmpegMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(FFmpegMediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onSeekComplete(MediaPlayer.this);
                    }
                }
            });
            // A new player picks up the stored volume and equalizer preset.
            mFfmpegMediaPlayer.setVolume(mVolume, mVolume);
            applyEqualizer();
        } else {
            // Reuse: reset returns the player to its idle state so setDataSource can be called
            // again. Volume and equalizer are not reapplied on this path.
            mFfmpegMediaPlayer.reset();
        }
        return mFfmpegMediaPlayer;
    }

    private void applyEqualizer() {
        // Without a local player the preset waits in the field; the cast backend gets no
        // equalizer.
        if (mFfmpegMediaPlayer == null) {
            return;
        }
        try {
            // A negative preset disables the Equalizer but keeps it, so a later preset reuses it.
            if (mEqualizerPreset < 0) {
                if (mEqualizer != null) {
                    mEqualizer.setEnabled(false);
                }
            } else {
                if (mEqualizer == null) {
                    // Priority 0, bound to the current local player's audio session.
                    mEqualizer = new Equalizer(0, mFfmpegMediaPlayer.getAudioSessionId());
                }
                mEqualizer.usePreset(mEqualizerPreset);
                mEqualizer.setEnabled(true);
            }
        } catch (RuntimeException e) {
            // no equalizer for this audio session
            Log.w(TAG, "equalizer unavailable", e);
        }
    }

    private void releaseLocal() {
        // The equalizer is released first because it belongs to the player's audio session. Both
        // fields are nulled, so the next createLocal builds new ones.
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
        if (mFfmpegMediaPlayer != null) {
            mFfmpegMediaPlayer.release();
            mFfmpegMediaPlayer = null;
        }
    }

    private void releaseCast() {
        if (mChromecastMediaPlayer != null) {
            // Detached before release, so this wrapper's listener stops hearing from the old cast
            // player.
            mChromecastMediaPlayer.setMediaListener(null);
            mChromecastMediaPlayer.release(getCastClient());
            mChromecastMediaPlayer = null;
        }
    }

    /**
     * Relays each cast event to mListener with this wrapper as the source, just as the local
     * listeners do.
     */
    private final ChromecastMediaPlayer.MediaPlayerListener mChromecastListener = new ChromecastMediaPlayer.MediaPlayerListener() {
        @Override
        public void onCompletion(ChromecastMediaPlayer player) {
            if (mListener != null) {
                mListener.onCompletion(MediaPlayer.this);
            }
        }

        @Override
        public void onError(ChromecastMediaPlayer player, int what, int extra) {
            if (mListener != null) {
                mListener.onError(MediaPlayer.this, what, extra);
            }
        }

        @Override
        public void onInfo(ChromecastMediaPlayer player, int what, int extra) {
            if (mListener != null) {
                mListener.onInfo(MediaPlayer.this, what, extra);
            }
        }

        @Override
        public void onBufferingUpdate(ChromecastMediaPlayer player, int percent) {
            if (mListener != null) {
                mListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        }

        @Override
        public void onSeekComplete(ChromecastMediaPlayer player) {
            if (mListener != null) {
                mListener.onSeekComplete(MediaPlayer.this);
            }
        }

        @Override
        public void onPrepared(ChromecastMediaPlayer player) {
            if (mListener != null) {
                mListener.onPrepared(MediaPlayer.this);
            }
        }
    };

    public interface MediaPlayerListener {
        void onPrepared(MediaPlayer mp);

        void onCompletion(MediaPlayer mp);

        /**
         * what and extra come from the backend, except for open failures in setDataSource, which
         * pass 1 and 0.
         */
        void onError(MediaPlayer mp, int what, int extra);

        void onInfo(MediaPlayer mp, int what, int extra);

        void onSeekComplete(MediaPlayer mp);

        void onBufferingUpdate(MediaPlayer mp, int percent);
    }
}
