/*
 * Shows the player controls: a volume bar tied to the music stream, a mute toggle, a settings
 * button, and a progress bar with elapsed and total time for the current playable. onCreateView
 * finds the views and sets the volume bar's range; onStart fills the progress, registers for
 * metadata and play-state broadcasts and watches the system volume setting, and onStop removes all
 * of these and any pending refresh message. updatePlayerProgress resets the display, reads
 * position and duration while playing, and starts a Handler loop that calls refresh every
 * REFRESH_DELAY milliseconds as long as the service reports playing. While the user drags the
 * progress bar, refresh stops overwriting the position, and releasing the bar seeks the service.
 */
package com.garlano.mytunernews.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.Utils;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytunernews.R;
import com.garlano.mytunernews.activities.MainActivity;

public class PlayerFragment extends Fragment {

    private ImageButton mIbSettings;
    private SeekBar mSbVolume;

    /**
     * System setting whose URI is observed so volume changes made outside this screen move the
     * volume bar.
     */
    private static final String MUSIC_VOLUME_URI = "volume_music_speaker";

    private SeekBar mSbProgress;
    private TextView mTvEllapsed;
    private TextView mTvDuration;

    /**
     * Milliseconds between progress refreshes.
     */
    private static final int REFRESH_DELAY = 100;
    /**
     * Kept in the units the service reports and fed to seekTo; divided by 1000 only for the time
     * labels.
     */
    private int mElapsed = -1;
    private int mDuration = -1;
    /**
     * True from the start to the end of a drag on the progress bar, so refresh leaves mElapsed to
     * the drag.
     */
    private boolean mTouchingProgressSeekbar = false;

    private AudioManager mAudioManager;

    /**
     * The Handler is created on the thread that builds the fragment, and onChange runs there; the
     * one-argument form forwards so both callback forms update the bar.
     */
    private ContentObserver mVolumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The checks cover notifications arriving before onCreateView has set these fields.
            if ( (mSbVolume != null) && (mAudioManager != null) ) {
                int currentVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mSbVolume.setProgress(currentVolumeLevel);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnVolumeSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mAudioManager != null) {
                // Flags 0 change the level without showing the system volume panel.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.news_player_ib_settings:
                    Activity activity = getActivity();
                    // Acts only when hosted by MainActivity.
                    if ( (activity instanceof MainActivity) && (mIbSettings != null) ) {
                        ((MainActivity) activity).togglePreferences();
                    }
                    break;
                case R.id.news_player_ib_volume:
                    toggleMute();
                    break;
            }
        }
    };

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                {
                    // Both events re-run the full reset-and-read, which also restarts the refresh
                    // loop when playing.
                    updatePlayerProgress();
                    break;
                }
            }
        }
    };

    public PlayerFragment() {}

    /** Message Handler */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Each message refreshes, then queues the next one; queueNextRefresh only queues while the
        // service is playing, so the loop ends by itself once playback stops.
        @Override
        public void handleMessage(Message msg) {
            refresh();
            queueNextRefresh(REFRESH_DELAY);
        }
    };

    private void toggleMute() {
        if (mAudioManager != null) {
            // Reads the current mute state and sends the opposite adjustment, so each tap flips
            // it.
            boolean muted = mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, muted ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_player, container, false);

        mIbSettings = (ImageButton) v.findViewById(R.id.news_player_ib_settings);
        if (mIbSettings != null) {
            mIbSettings.setOnClickListener(mOnClickListener);
        }
        View ibVolume = v.findViewById(R.id.news_player_ib_volume);
        if (ibVolume != null) {
            ibVolume.setOnClickListener(mOnClickListener);
        }

        // Assumes the fragment is attached while its view is created.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSbVolume = (SeekBar) v.findViewById(R.id.news_player_sb_volume);
        if (mSbVolume != null) {
            int currentVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Max equals the stream's maximum, so progress maps one-to-one to volume steps: with a
            // maximum of 15, progress 7 is level 7.
            mSbVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mSbVolume.setProgress(currentVolumeLevel);
            mSbVolume.setOnSeekBarChangeListener(mOnVolumeSeekbarChanged);
        }

        mSbProgress = (SeekBar) v.findViewById(R.id.news_player_progress);
        mTvEllapsed = (TextView) v.findViewById(R.id.news_player_ellapsed_time);
        mTvDuration = (TextView) v.findViewById(R.id.news_player_total_time);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fills the display first so it is current even if no broadcast arrives.
        updatePlayerProgress();
        EventsHelper.registerReceiver(getContext(), mPlayerReceiver,
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        Uri uri = Settings.System.getUriFor(MUSIC_VOLUME_URI);
        getActivity().getContentResolver().registerContentObserver(uri, true, mVolumeObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears pending refreshes so the loop does not keep running after stop.
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPlayerReceiver);
        getActivity().getContentResolver().unregisterContentObserver(mVolumeObserver);
    }

    /**
     * Example while playing, with position 65000 and duration 180000: labels come from 65 and 180,
     * max becomes 180000 and progress 65000. When not playing, both values stay 0 from the reset
     * and nothing more is shown.
     */
    public void updatePlayerProgress() {
        resetPlayerProgress();

        MediaService service = MediaService.sService;
        if (service != null && service.getCurrentPlayable() != null) {
            if (service.getPlayerState() == MediaService.PLAYER_STATE_PLAYING) {
                mElapsed = service.getCurrentPosition();
                mDuration = service.getDuration();
            }

            if (mDuration > 0) {
                // The listener is detached while max and progress are set from code, then
                // reattached.
                mSbProgress.setOnSeekBarChangeListener(null);

                mTvEllapsed.setText(Utils.makeTimeString(getActivity(), mElapsed / 1000));
                mTvDuration.setText(Utils.makeTimeString(getActivity(), mDuration / 1000));

                mSbProgress.setMax(mDuration);
                mSbProgress.setProgress(mElapsed);
                mSbProgress.setOnSeekBarChangeListener(mOnProgressSeekbarChanged);
                queueNextRefresh(REFRESH_DELAY);
            }
        }
    }

    /**
     * The pending message is removed before sending, so at most one refresh is queued at a time,
     * and only while the service is playing.
     */
    private void queueNextRefresh(long delay) {
        MediaService service = MediaService.sService;
        if (service != null) {
            if (service.getPlayerState() == MediaService.PLAYER_STATE_PLAYING) {
                Message msg = mHandler.obtainMessage(1);
                mHandler.removeMessages(1);
                mHandler.sendMessageDelayed(msg, delay);
            }
        }
    }

    private void resetPlayerProgress() {
        // Drops every pending message so an old loop cannot overwrite the fresh zeros.
        mHandler.removeCallbacksAndMessages(null);
        mElapsed = 0;
        mDuration = 0;
        mSbProgress.setOnSeekBarChangeListener(null);

        mTvEllapsed.setText(Utils.makeTimeString(getActivity(), 0L));
        mTvDuration.setText(Utils.makeTimeString(getActivity(), 0L));

        // Progress bar
        mSbProgress.setMax(0);
        mSbProgress.setProgress(0);
    }

    private void refresh() {
        MediaService service = MediaService.sService;
        if (service == null)
            return;

        if (!mTouchingProgressSeekbar) {
            mElapsed = service.getCurrentPosition();
        }
        // Positions of 0 or at or past the duration are not shown; with duration 180000, a
        // position of 180000 leaves the display unchanged.
        if ( (mElapsed > 0) && (mElapsed < mDuration) ) {
            mTvEllapsed.setText(Utils.makeTimeString(getActivity(), mElapsed / 1000));
            mSbProgress.setProgress(mElapsed);
        }
    }
    private SeekBar.OnSeekBarChangeListener mOnProgressSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                // Only user drags change mElapsed; programmatic changes are ignored here.
                mElapsed = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mTouchingProgressSeekbar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            MediaService service = MediaService.sService;
            if (service != null) {
                // Seeks to the position where the drag ended, in the same units as the bar's max.
                service.seekTo(bar.getProgress());
            }
            mTouchingProgressSeekbar = false;
        }

    };

}
