/*
 * Drives a sliding now-playing panel by reading the current playable, song metadata and play state
 * from the static MediaService.sService and mirroring them into a compact bar and an expanded
 * detail view. Broadcast events registered in onStart trigger updateUI, progress resets,
 * related-tile rebuilds and the native-ad cycle, and the receivers are unregistered in onStop.
 * Taps either go to the media service (play/stop, seek, open next or previous) or up to the host
 * through SlidingPanelActionListener. A stack of previously played radios gives radio scanning its
 * own back history. A weakly referenced handler repeats a 100 ms progress refresh while the player
 * reports a playing state.
 */
package com.garlano.ituner.application.fragments.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.ad.natives.AdvancedNativeAd;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.BadgesActivity;
import com.garlano.ituner.application.activities.SettingsDialogActivity;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.SquareImageView;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Many view fields are null-checked before use, which lets a layout chosen through mLayoutResource
 * leave those views out; state that must outlive a single event lives in the fields below.
 */
public class SlidingPlayerFragment extends Fragment implements View.OnClickListener {
    /**
     * Key in Settings.System whose content URI is observed, so the volume bar follows volume
     * changes made outside this panel.
     */
    private static final String MUSIC_VOLUME_URI = "volume_music_speaker";
    /**
     * The only message code ProgressHandler acts on; any other code is ignored.
     */
    private static final int REFRESH_MESSAGE = 1;
    /**
     * Delay handed to sendMessageDelayed, so it is in milliseconds: about ten label updates per
     * second while playing.
     */
    private static final int REFRESH_DELAY = 100;
    /**
     * Milliseconds the cover or the native ad stays up before scheduleChangeNativeAdsVisibility
     * flips to the other; also the wait before the first flip after showCoverAndReloadNativeAd.
     */
    private static final int NATIVE_TRANSITION_MS = 8000;

    //main player
    private TextView mTvSubtitle;
    private ImageButton mIbMore, mIbFav, mIbPlay, mIbPro;

    //player controls
    private ImageView mIvStation;
    private TextView mTvDetailTitle, mTvDetailSubtitle, mTvEllapsed, mTvDuration;
    private TextView mTvMusicTitle, mTvMusicArtist;
    private ImageButton mIbSongFav, mIbStationFav;
    private ImageButton mIbDetailShare, mIbDetailBuy, mIbAlarm;
    private ImageButton mIbDetailPlay, mIbDetailBuy2, mIbDetailClose;
    private View mIvPlayWrapper, mIvDetailPlayWrapper;
    private MediaRouteButton mMediaRouteButton;
    private LinearLayout mLlRelatedItemsContainer;
    private AdvancedNativeAd mAdvancedNativeAd;
    private Button mIbPrevious, mIbScan;
    private AudioManager mAudioManager;
    private SeekBar mSbVolume, mSbProgress;
    private View mRlSongInfo, mRlProgressContainer;
    private View mPlayerControls, mPlayerCenterWrapper;
    //song info
    private TextView mTvTitle;
    private ImageView mIvArtwork, mIvBlurredBg;
    /**
     * URL last loaded into the blurred background; updateUI compares against it so the blur only
     * reruns when the chosen image changes. Empty URLs are never loaded into the background.
     */
    private String mBlurredBgImageUrl = "";
    private View mSpaceTop, mSpaceBottom;

    /**
     * Radios left by Scan or by tapping a related tile while a radio played. Previous pops from
     * it, updateUI disables Scan at 50 entries, and it is emptied when the playable changes to
     * anything that is not a Radio.
     */
    private final Stack<Radio> mPreviousRadios = new Stack<>();

    /**
     * Runs the alternating cover/ad flips; its pending callbacks are cleared before a new one is
     * posted and when the ad is torn down, so one cycle runs at a time.
     */
    private Handler mAdsAnimationHandler = new Handler();

    /**
     * Holds the fragment only through a WeakReference, so refresh messages still queued do not
     * keep it reachable.
     */
    private final ProgressHandler mProgressHandler = new ProgressHandler(this);
    /**
     * Set only when the host context implements the interface; otherwise the open and close taps
     * just report analytics.
     */
    private SlidingPanelActionListener mListener;
    /**
     * True while the user drags the progress bar; refresh then leaves mElapsed alone, so the thumb
     * stays under the finger instead of jumping back to the player position.
     */
    private boolean mTouchingProgressSeekbar;
    /**
     * Position and length read from the player; -1 until the first updatePlayerProgress, which
     * resets both to 0. mDuration is also the SeekBar maximum, so bar progress uses the same
     * units.
     */
    private int mElapsed = -1;
    private int mDuration = -1;

    /**
     * Every action with a non-null name first triggers a full updateUI; registered actions not
     * matched below (image change, favorite sync, in-app purchase, badge completion) only need
     * that redraw.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            updateUI();

            // Play-state and metadata changes also restart progress tracking and the cover/ad
            // cycle; a new playable rebuilds the related tiles and may clear the radio history.
            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    updatePlayerProgress();
                    showCoverAndReloadNativeAd();
                    break;
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    loadRelatedItems();
                    clearPreviousIfNotRadio();
                    break;
                case "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED":
                    loadRelatedItems();
                    break;
                default:
                    break;
            }

            // Second switch for events that carry extras and touch a single view each.
            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
                    // The extra is a percentage; -1 marks it as missing, which empties the buffer
                    // bar.
                    final int buffering = intent.getIntExtra("com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
                    if (buffering != -1) {
                        // Scales the percentage onto the bar maximum, which is the duration: 40
                        // with a max of 180000 gives a secondary progress of 72000. The float
                        // division keeps values below 100 from truncating to 0.
                        mSbProgress.setSecondaryProgress((int) (mSbProgress.getMax() * (buffering / 100F)));
                    } else {
                        mSbProgress.setSecondaryProgress(0);
                    }
                    break;
                case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE":
                    String message = intent.getStringExtra("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE");
                    // Missing or empty messages are skipped, so an error event can arrive without
                    // a toast.
                    if (message != null && !message.isEmpty()) {
                        Utils.showToast(context, message);
                    }
                    break;
            }
        }
    };

    /**
     * Progress is used directly as the music stream index, because onCreateView sets the bar
     * maximum to that stream's max volume; flags 0 set the volume without asking for the system
     * volume UI.
     */
    private SeekBar.OnSeekBarChangeListener mOnVolumeSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mAudioManager != null) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Tracks the drag locally and seeks only when the finger lifts, so the player gets one seek
     * per drag rather than one per step.
     */
    private SeekBar.OnSeekBarChangeListener mOnProgressSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from refresh arrive with fromUser false and are
            // ignored here.
            if (fromUser) {
                mElapsed = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mTouchingProgressSeekbar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The thumb position is already in player units, since the bar maximum is the player's
            // duration.
            if (MediaService.sService != null) {
                MediaService.sService.seekTo(seekBar.getProgress());
            }
            mTouchingProgressSeekbar = false;
        }
    };

    /**
     * Keeps the volume bar in step with system volume changes; the one-argument callback is routed
     * to the two-argument one so both share the same code.
     */
    private ContentObserver mVolumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (mSbVolume != null && mAudioManager != null) {
                // Reads the live stream volume instead of inspecting the changed URI, so any
                // notification just resynchronises the bar.
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mSbVolume.setProgress(currentVolume);
            }
        }
    };


    /**
     * Layout inflated by onCreateView; protected so a subclass can point it at another layout,
     * whose missing views the null checks tolerate.
     */
    protected int mLayoutResource = R.layout.fragment_sliding_player;

    public SlidingPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(mLayoutResource, container, false);

        mRlSongInfo = v.findViewById(R.id.song_info_wrapper);
        mRlProgressContainer = v.findViewById(R.id.sp_rl_progress_container);
        mLlRelatedItemsContainer = (LinearLayout) v.findViewById(R.id.sp_ll_sp_related_items);
        mAdvancedNativeAd = (AdvancedNativeAd) v.findViewById(R.id.rl_native_container);
        //station
        mIvStation = (ImageView) v.findViewById(R.id.iv_sp_station);
        //song
        mIvArtwork = (ImageView) v.findViewById(R.id.iv_sp_artwork);
        if (mIvArtwork != null) {
            // Tapping the artwork takes the same buy-song branch in onClick as the two buy
            // buttons.
            mIvArtwork.setOnClickListener(this);
        }
        //detail
        mIvDetailPlayWrapper = v.findViewById(R.id.ib_sp_detail_play_wrapper);
        mTvDetailTitle = (TextView) v.findViewById(R.id.tv_sp_detail_title);
        mTvDetailSubtitle = (TextView) v.findViewById(R.id.tv_sp_detail_subtitle);
        mTvMusicTitle = (TextView) v.findViewById(R.id.tv_sp_detail_song_title);
        mTvMusicArtist = (TextView) v.findViewById(R.id.tv_sp_detail_song_artist);
        mTvEllapsed = (TextView) v.findViewById(R.id.tv_ellapsed);
        mTvDuration = (TextView) v.findViewById(R.id.tv_duration);
        //detail buttons
        mIbDetailPlay = (ImageButton) v.findViewById(R.id.ib_sp_detail_play);
        if (mIbDetailPlay != null) {
            mIbDetailPlay.setOnClickListener(this);
        }
        mIbDetailClose = (ImageButton) v.findViewById(R.id.ib_sp_icon_close);
        if (mIbDetailClose != null) {
            mIbDetailClose.setOnClickListener(this);
        }
        mIbDetailBuy = (ImageButton) v.findViewById(R.id.ib_sp_song_buy);
        if (mIbDetailBuy != null) {
            mIbDetailBuy.setOnClickListener(this);
        }
        mIbDetailBuy2 = (ImageButton) v.findViewById(R.id.ib_sp_song_buy_2);
        if (mIbDetailBuy2 != null) {
            mIbDetailBuy2.setOnClickListener(this);
        }
        mIbDetailShare = (ImageButton) v.findViewById(R.id.ib_sp_station_share);
        if (mIbDetailShare != null) {
            mIbDetailShare.setOnClickListener(this);
        }
        mIbStationFav = (ImageButton) v.findViewById(R.id.ib_sp_station_favs);
        if (mIbStationFav != null) {
            mIbStationFav.setOnClickListener(this);
        }
        mIbSongFav = (ImageButton) v.findViewById(R.id.ib_sp_song_fav);
        if (mIbSongFav != null) {
            mIbSongFav.setOnClickListener(this);
        }
        mIbAlarm = (ImageButton) v.findViewById(R.id.ib_sp_alarm);
        if (mIbAlarm != null) {
            mIbAlarm.setOnClickListener(this);
        }
        mIbPrevious = (Button) v.findViewById(R.id.ib_sp_previous);
        if (mIbPrevious != null) {
            mIbPrevious.setOnClickListener(this);
        }
        mIbScan = (Button) v.findViewById(R.id.ib_sp_scan);
        if (mIbScan != null) {
            mIbScan.setOnClickListener(this);
        }

        //space
        mSpaceTop = v.findViewById(R.id.space_top);
        mSpaceBottom = v.findViewById(R.id.space_bottom);

        // chromecast
        mMediaRouteButton = (MediaRouteButton) v.findViewById(R.id.ib_sp_chromecast);
        if (mMediaRouteButton != null) {
            // The cast button lists only routes that match the selector kept by ChromecastManager.
            mMediaRouteButton.setRouteSelector(ChromecastManager.getInstance().getMediaRouteSelector());
        }

        // volume
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSbVolume = (SeekBar) v.findViewById(R.id.sb_volume);
        if (mSbVolume != null) {
            // The stream's maximum index becomes the bar's range, e.g. a maximum of 15 gives
            // positions 0 to 15, so progress maps straight onto setStreamVolume.
            mSbVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mSbVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mSbVolume.setOnSeekBarChangeListener(mOnVolumeSeekbarChanged);
        }
        //progress
        mSbProgress = (SeekBar) v.findViewById(R.id.sb_playable_progress);
        //player
        mPlayerControls = v.findViewById(R.id.sp_player_controls);
        mPlayerCenterWrapper = v.findViewById(R.id.player_center_wrapper);
        if (mPlayerCenterWrapper != null) {
            mPlayerCenterWrapper.setOnClickListener(this);
        }
        mIvPlayWrapper = v.findViewById(R.id.ib_sp_play_wrapper);
        mIvBlurredBg = (ImageView) v.findViewById(R.id.iv_sp_blurred_bg);
        mTvTitle = (TextView) v.findViewById(R.id.tv_sp_title);
        if (mTvTitle != null) {
            // The selected state is what lets a TextView with marquee ellipsizing scroll a long
            // title.
            mTvTitle.setSelected(true);
        }
        mTvSubtitle = (TextView) v.findViewById(R.id.tv_sp_subtitle);
        if (mTvSubtitle != null) {
            mTvSubtitle.setSelected(true);
        }
        mIbPlay = (ImageButton) v.findViewById(R.id.ib_icon_play);
        if (mIbPlay != null) {
            mIbPlay.setOnClickListener(this);
        }
        mIbMore = (ImageButton) v.findViewById(R.id.ib_icon_more);
        if (mIbMore != null) {
            mIbMore.setOnClickListener(this);
        }
        mIbFav = (ImageButton) v.findViewById(R.id.ib_icon_fav);
        if (mIbFav != null) {
            mIbFav.setOnClickListener(this);
        }
        mIbPro = (ImageButton) v.findViewById(R.id.ib_icon_pro);
        if (mIbPro != null) {
            mIbPro.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Draws the current state before registering, because broadcasts sent while the fragment
        // was stopped were never received.
        updateUI();
        updatePlayerProgress();
        loadRelatedItems();

        // Registered here and unregistered in onStop, so events reach the fragment only between
        // onStart and onStop.
        EventsHelper.registerReceiver(getActivity(), mEventReceiver,
                "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.IN_APP_SUCCESSFUL",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED"
        );

        // Passing true also reports changes on URIs below this one.
        Uri uriVolume = Settings.System.getUriFor(MUSIC_VOLUME_URI);
        getActivity().getContentResolver().registerContentObserver(uriVolume, true, mVolumeObserver);

        //reload native ads
        if (mIvArtwork.isShown() || mIvStation.isShown() || mAdvancedNativeAd.isShown()) {
            showCoverAndReloadNativeAd();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getActivity(), mEventReceiver);
        getActivity().getContentResolver().unregisterContentObserver(mVolumeObserver);

        // Cancels pending flips and turns back to the cover, so nothing is scheduled while
        // stopped.
        removeAndDestroyNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume and pause to the shared ChromecastManager so it follows this fragment's
        // foreground lifetime.
        ChromecastManager.getInstance().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChromecastManager.getInstance().onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null.
        if (context instanceof SlidingPanelActionListener) {
            mListener = (SlidingPanelActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The progress refresh loop ends with the screen it draws on.
        mProgressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds every visible field from the media service in one pass. It returns early when the
     * service is not running or the fragment has no context, leaving the previous values on
     * screen.
     */
    private void updateUI() {
        MediaService player = MediaService.sService;
        Context context = getContext();
        if (player == null || context == null) {
            return;
        }

        DaoSession session = MyApplication.getInstance().getDaoSession();
        //update station
        Playable playable = player.getCurrentPlayable();
        String queriedImageUrl = null;
        if (playable != null) {
            queriedImageUrl = playable.getImageURL(true);
        }

        refreshImage(getContext(), queriedImageUrl, mIvStation, true, false);
        CharSequence title = null;
        if (playable != null) {
            title = playable.getTitle(context);
        }
        if (mTvTitle != null) {
            // With nothing playing, both titles fall back to a welcome line built from the
            // app_name string.
            mTvTitle.setText(title != null ? title : String.format("Welcome to %s!", getString(R.string.app_name)));
        }
        if (mTvDetailTitle != null) {
            mTvDetailTitle.setText(title != null ? title : String.format("Welcome to %s!", getString(R.string.app_name)));
        }

        CharSequence subtitle = null;
        if (playable != null) {
            subtitle = playable.getSubTitle(context);
        }
        //subtitle
        String metadata = player.getCurrentMetadataString();
        // Non-empty stream metadata outranks the playable's own subtitle in both subtitle views;
        // otherwise a null subtitle becomes an empty string.
        if (metadata != null && !metadata.isEmpty()) {
            if (mTvSubtitle != null) {
                mTvSubtitle.setText(metadata);
            }
            if (mTvDetailSubtitle != null) {
                mTvDetailSubtitle.setText(metadata);
            }
        } else {
            if (mTvSubtitle != null) {
                mTvSubtitle.setText(subtitle != null ? subtitle : "");
            }
            if (mTvDetailSubtitle != null) {
                mTvDetailSubtitle.setText(subtitle != null ? subtitle : "");
            }
        }

        //fav button
        boolean isSelected = UserSelectedEntity.isFavorite(session, playable);
        if (mIbFav != null) {
            if (playable instanceof BundledMusic) {
                mIbFav.setVisibility(View.INVISIBLE);
            } else {
                mIbFav.setVisibility(View.VISIBLE);
                mIbFav.setImageResource(isSelected ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
            }
        }

        if (mIbStationFav != null) {
            if (playable instanceof BundledMusic) {
                mIbStationFav.setVisibility(View.INVISIBLE);
            } else {
                mIbStationFav.setVisibility(View.VISIBLE);
                mIbStationFav.setImageResource(isSelected ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
            }
        }

        // update song info
        Music currentMusic = player.getCurrentMusic();
        String queriedMusicImage = null;
        if (currentMusic != null) {
            queriedMusicImage = currentMusic.getImage();
        }
        refreshImage(getContext(), queriedMusicImage, mIvArtwork, true, false);
        CharSequence songTitle = null;
        if (currentMusic != null) {
            songTitle = currentMusic.getTitle(context);
        }
        CharSequence songArtist = null;
        if (currentMusic != null) {
            songArtist = currentMusic.getArtist();
        }
        if (mTvMusicTitle != null && songTitle != null) {
            // A layout without a separate artist view gets both in the title, e.g. title "Song"
            // and artist "Band" become "Song • Band".
            if (mTvMusicArtist == null && songArtist != null) {
                mTvMusicTitle.setText(String.format("%s \u2022 %s", songTitle, songArtist));
            } else {
                mTvMusicTitle.setText(songTitle);
            }
        }
        // A null title or artist leaves the previous text in place instead of clearing it.
        if (mTvMusicArtist != null && songArtist != null) {
            mTvMusicArtist.setText(songArtist);
        }

        // A Radio with a known song shrinks the station image and shows the song block; anything
        // else grows it back and shows the progress bar only when the PLAYER_SEEKABLE bit is set.
        if (currentMusic != null && playable instanceof Radio) {
            closeRadioImage();
        } else {
            // Mask test: if the flags carry the seekable bit along with others, the AND keeps only
            // that bit and the equality holds.
            boolean isSeekable = (playable != null && (playable.getPlayerTypeFlags() & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE);
            openRadioImage(isSeekable);
        }

        //enabled state for scan
        if (mIbScan != null && mIbPrevious != null) {
            // Radios drive Scan and Previous from the local history: Scan stays enabled below 50
            // stacked radios and Previous needs at least one. Other playables ask the playable for
            // a next or previous item. Disabled buttons are dimmed to 0.4 alpha.
            if (playable instanceof Radio) {
                mIbScan.setText(getString(R.string.TRANS_PLAYER_SCAN));

                boolean nextEnabled = mPreviousRadios.size() < 50;
                mIbScan.setEnabled(nextEnabled);
                mIbScan.setAlpha(nextEnabled ? 1 : 0.4f);

                boolean previousEnabled = !mPreviousRadios.isEmpty();
                mIbPrevious.setEnabled(previousEnabled);
                mIbPrevious.setAlpha(previousEnabled ? 1 : 0.4f);
            } else {
                mIbScan.setText(getString(R.string.TRANS_PLAYER_NEXT));

                boolean enabled = playable != null && playable.getNextPlayable(session) != null;
                mIbScan.setEnabled(enabled);
                mIbScan.setAlpha(enabled ? 1 : 0.4f);

                boolean previousEnabled = playable != null && playable.getPreviousPlayable(session) != null;
                mIbPrevious.setEnabled(previousEnabled);
                mIbPrevious.setAlpha(previousEnabled ? 1 : 0.4f);
            }
        }

        //fav song selected
        if (mIbSongFav != null) {
            // The song star follows the current track, independent of the station star above.
            isSelected = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), currentMusic);
            mIbSongFav.setImageResource(isSelected ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
        }

        // The blurred background prefers the song artwork, then the playable image; a radio with
        // no song art uses its station image. An empty result leaves the background as it was.
        String imageUrl = "";

        if (queriedMusicImage != null && !queriedMusicImage.isEmpty()) {
            imageUrl = queriedMusicImage;
        } else if (queriedImageUrl != null && !queriedImageUrl.isEmpty()) {
            imageUrl = queriedImageUrl;
        }

        if (mIvBlurredBg != null && !imageUrl.isEmpty() && !imageUrl.equals(mBlurredBgImageUrl)) {
            mBlurredBgImageUrl = imageUrl;
            refreshImage(getContext(), mBlurredBgImageUrl, mIvBlurredBg, false, true);
        }

        //share or buy button
        if (mIbDetailShare != null && mIbDetailBuy2 != null) {
            // Music items show a second buy button in place of share; every other type keeps
            // share.
            if (playable instanceof Music) {
                mIbDetailShare.setVisibility(View.INVISIBLE);
                mIbDetailBuy2.setVisibility(View.VISIBLE);
            } else {
                mIbDetailShare.setVisibility(View.VISIBLE);
                mIbDetailBuy2.setVisibility(View.INVISIBLE);
            }
        }

        //is loading
        if (player.isLoading()) {
            startConnectingAnimation();
        } else {
            stopConnectingAnimation();
        }

        //play state
        if (mIbPlay != null) {
            mIbPlay.setImageResource(player.isPlaying() || player.isLoading() ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
        }
        if (mIbDetailPlay != null) {
            mIbDetailPlay.setImageResource(player.isPlaying() || player.isLoading() ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
        }
        if (mIbPro != null) {
            AppSettingsManager settings = AppSettingsManager.getInstance();
            // The equalizer icon replaces the no-ads icon when the app is not free, when all badge
            // tasks are done, when an invite succeeded, or when either variant flag in the last
            // clause is set.
            if (!settings.isFree() || BadgesHelpers.allTasksFinished() || PreferencesHelpers.didInviteSuccsessfuly(getContext()) ||
                    (settings.isAmazonRadio() || settings.isSamsungRadio())) {
                mIbPro.setImageResource(R.drawable.mytuner_vec_equalizer);
            } else {
                mIbPro.setImageResource(R.drawable.mytuner_vec_no_ads);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click routes through here by view id, and most branches report an analytics event
        // before acting.
        int id = v.getId();
        if (id == R.id.ib_sp_icon_close) {
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLOSE", "CLICKED_CLOSE", 0);
            if (mListener != null) {
                mListener.closePanel();
            }
        } else if (id == R.id.player_center_wrapper || id == R.id.ib_icon_more) {
            String eventLabel;
            if (v.getId() == R.id.ib_icon_more) {
                eventLabel = "CLICKED_MORE";
            } else {
                eventLabel = "CLICKED_ANYWHERE";
            }
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "OPEN", eventLabel, 0);
            if (mListener != null) {
                mListener.openPanel();
            }
        } else if (id == R.id.iv_sp_artwork || id == R.id.ib_sp_song_buy || id == R.id.ib_sp_song_buy_2) {
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "BUY_SONG", "", 0);
            //open buy song if any
            Utils.buySong(getContext(), MediaService.sService);
        } else if (id == R.id.ib_icon_play || id == R.id.ib_sp_detail_play) {
            // The zapping interstitial hook runs before each play/stop toggle; both buttons send
            // "PLAYER" as the command source and differ only in their analytics label.
            AdManager.getInstance().showInterstitialForZapping();
            String label = v.getId() == R.id.ib_icon_play ? "PLAYER" : "DETAIL";
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_PLAY_STOP", label, 0);
            MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "PLAYER");
        } else if (id == R.id.ib_sp_station_share) {
            //show share dialog
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SHARE", "", 0);
            Utils.share(getContext(), MediaService.sService);
        } else if (id == R.id.ib_icon_fav || id == R.id.ib_sp_station_favs) {
            // Marks the favorites badge task before toggling; the star icons are not redrawn here
            // but on the next updateUI.
            BadgesHelpers.setTaskCompleted(R.string.badge_favs);

            String label = v.getId() == R.id.ib_icon_fav ? "PLAYER" : "DETAIL";
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "TOGGLED_FAVORITE", label, 0);
            // Toggles the current playable; with no service running, null is passed.
            UserSelectedEntity.toggleAsFavoriteAndSync(getContext(), MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), MediaService.sService != null ? MediaService.sService.getCurrentPlayable() : null);
            AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        } else if (id == R.id.ib_sp_song_fav) {
            BadgesHelpers.setTaskCompleted(R.string.badge_favs);

            //analytics
            AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "TOGGLED_FAVORITE", "DETAIL_SONG_FROM_RADIO", 0);
            // Toggles the current song track rather than the station.
            UserSelectedEntity.toggleAsFavoriteAndSync(getContext(), MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), MediaService.sService != null ? MediaService.sService.getCurrentMusic() : null);
            AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        } else if (id == R.id.ib_icon_pro) {
            AppSettingsManager settings = AppSettingsManager.getInstance();
            // The equalizer opens for non-free builds, or for free ones only when all badge tasks
            // are finished, an invite succeeded and the app is not a country radio app. Otherwise
            // either variant flag leads to the badges screen, and everything else to the pro
            // purchase.
            if (!settings.isFree() || (BadgesHelpers.allTasksFinished() && PreferencesHelpers.didInviteSuccsessfuly(getContext()) && !settings.isCountryRadioApp())) {
                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_EQUALIZER", "", 0);

                Utils.showEqualizerDialog(getContext());
            } else if (settings.isAmazonRadio() || settings.isSamsungRadio()) {
                Intent badgesIntent = new Intent(getContext(), BadgesActivity.class);
                startActivity(badgesIntent);
            } else {
                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_NO_ADS", "", 0);
                String proUrl = AppSettingsManager.getInstance().getProUrl();
                Utils.buyPro(getActivity(), proUrl, "pro_upgrade");
                // Both checkout steps are reported back to back as the purchase flow starts.
                AnalyticsManager.getInstance().reportEcommerceCheckoutStep(1);
                AnalyticsManager.getInstance().reportEcommerceCheckoutStep(2);
            }
        } else if (id == R.id.ib_sp_scan) {
            // Scan first asks the playable for a next item. A Radio without one instead walks up
            // to 5 related radios in the default country and opens the first not already in the
            // history, pushing the current radio so Previous can return. If every related radio is
            // already stacked, nothing happens.
            if (MediaService.sService != null) {
                Playable current = MediaService.sService.getCurrentPlayable();
                Playable next = current != null ? current.getNextPlayable(MyApplication.getInstance().getDaoSession()) : null;
                if (next != null) {
                    AdManager.getInstance().showInterstitialForZapping();
                    AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "NEXT_OTHER", 0);
                    MediaService.sService.open(next, "PLAYER");
                } else if (current instanceof Radio) {
                    //get radios from country
                    Country country = Preferences.getDefaultCountry();
                    List<Radio> relatedRadios = Radio.getRelated(MyApplication.getInstance().getDaoSession(), current.getObjectId(), country.getId(), 5);
                    if (relatedRadios != null) {
                        for (Radio r : relatedRadios) {
                            // contains compares with Radio equality, so a radio counts as visited
                            // only when it equals one already stacked.
                            if (!mPreviousRadios.contains(r)) {
                                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "NEXT_RADIO", 0);
                                mPreviousRadios.push((Radio) current);
                                MediaService.sService.open(r, "PLAYER");
                                AdManager.getInstance().showInterstitialForZapping();
                                break;
                            }
                        }
                    }
                }
            }
        } else if (id == R.id.ib_sp_previous) {
            // Previous mirrors Scan: the playable's own previous item wins, and only a Radio
            // without one pops the history stack.
            if (MediaService.sService != null) {
                Playable current = MediaService.sService.getCurrentPlayable();
                Playable previous = current != null ? current.getPreviousPlayable(MyApplication.getInstance().getDaoSession()) : null;
                if (previous != null) {
                    AdManager.getInstance().showInterstitialForZapping();
                    AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "PREVIOUS_OTHER", 0);
                    MediaService.sService.open(previous, "PLAYER");
                } else if (current instanceof Radio && !mPreviousRadios.isEmpty()) {
                    AdManager.getInstance().showInterstitialForZapping();
                    AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "PREVIOUS_RADIO", 0);
                    Radio prev = mPreviousRadios.pop();
                    MediaService.sService.open(prev, "PLAYER");
                }
            }
        } else if (id == R.id.ib_sp_alarm) {
            Intent alarmIntent = new Intent(getContext(), SettingsDialogActivity.class);
            // Limits the settings screen to the alarm preference XML.
            alarmIntent.putExtra("SettingsActivity.EXTRA_PREFERENCES_RES", R.xml.preferences_alarm_only);
            startActivity(alarmIntent);
        }
    }

    /**
     * Fades the compact control bar over the second half of the slide: alpha stays 1 up to offset
     * 0.5, then follows -2x+2, so 0.75 gives 0.5 and 1.0 gives 0, where the bar is also made
     * invisible.
     */
    public void setTopControlBarAlpha(float slideOffset) {
        if (mPlayerControls != null) {
            if (slideOffset >= 0.5f) {
                float newAlpha = -2F * slideOffset + 2F;
                mPlayerControls.setVisibility(newAlpha <= 0 ? View.INVISIBLE : View.VISIBLE);
                mPlayerControls.setAlpha(newAlpha);
            } else {
                mPlayerControls.setVisibility(View.VISIBLE);
                mPlayerControls.setAlpha(1F);
            }
        }
    }

    /**
     * Both wrappers get a fresh infinite_rotation each call, and updateUI calls this on every
     * event while loading, which restarts the spin.
     */
    private void startConnectingAnimation() {
        if (mIvPlayWrapper != null) {
            mIvPlayWrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.infinite_rotation));
        }
        if (mIvDetailPlayWrapper != null) {
            mIvDetailPlayWrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.infinite_rotation));
        }
    }

    private void stopConnectingAnimation() {
        if (mIvPlayWrapper != null) {
            mIvPlayWrapper.clearAnimation();
        }

        if (mIvDetailPlayWrapper != null) {
            mIvDetailPlayWrapper.clearAnimation();
        }
    }

    /**
     * Layout for playables without song info: hides the song block, shows the progress bar only
     * when seekable, and otherwise fills the gap with the top and bottom spacers.
     */
    private void openRadioImage(boolean isSeekable) {
        if (mRlSongInfo != null) {
            mRlSongInfo.setVisibility(View.GONE);
        }

        if (mSpaceTop != null) {
            mSpaceTop.setVisibility(isSeekable ? View.GONE : View.VISIBLE);
        }
        if (mSpaceBottom != null) {
            mSpaceBottom.setVisibility(isSeekable ? View.GONE : View.VISIBLE);
        }

        if (mRlProgressContainer != null) {
            mRlProgressContainer.setVisibility(isSeekable ? View.VISIBLE : View.GONE);
        }

        // A scale below 1 means closeRadioImage shrank the image; the check keeps the grow
        // animation from rerunning at full size. Posting 100 ms later reads width and height after
        // the visibility changes above have had a chance to lay out.
        if (mIvStation != null && mIvStation.getScaleY() < 1f) {
            mIvStation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A pivot at the bottom center keeps the image anchored to its lower edge
                    // while it scales.
                    mIvStation.setPivotX(mIvStation.getWidth() / 2);
                    mIvStation.setPivotY(mIvStation.getHeight());
                    mIvStation.animate().scaleX(1f).scaleY(1f)
                            .setDuration(500).start();
                }
            }, 100);
        }
    }

    /**
     * Layout for a radio with song info: song block shown, spacers and progress bar hidden,
     * station image scaled to 0.4.
     */
    private void closeRadioImage() {
        if (mRlSongInfo != null) {
            mRlSongInfo.setVisibility(View.VISIBLE);
        }
        if (mSpaceTop != null) {
            mSpaceTop.setVisibility(View.GONE);
        }
        if (mSpaceBottom != null) {
            mSpaceBottom.setVisibility(View.GONE);
        }
        if (mRlProgressContainer != null) {
            mRlProgressContainer.setVisibility(View.GONE);
        }
        if (mIvStation != null && mIvStation.getScaleY() > 0.4f) {
            mIvStation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIvStation.setPivotX(mIvStation.getWidth() / 2);
                    mIvStation.setPivotY(mIvStation.getHeight());
                    mIvStation.animate().scaleX(.4f).scaleY(.4f)
                            .setDuration(500).start();
                }
            }, 100);
        }
    }

    /**
     * Runs after each playable change and keeps the radio history only while radios follow radios;
     * moving to another type, or to nothing, empties it.
     */
    private void clearPreviousIfNotRadio() {
        MediaService player = MediaService.sService;
        Playable playable = player != null ? player.getCurrentPlayable() : null;
        if (!(playable instanceof Radio)) {
            mPreviousRadios.clear();
        }
    }

    /**
     * Builds five equal tiles from the first source that yields items: for a Radio, its podcasts
     * (skipped in music apps) then related radios; for a PodcastEpisode, related podcasts (skipped
     * in music apps); for Music, a shuffled chart; then, for any playable still empty, top radios
     * near the user's location.
     */
    private void loadRelatedItems() {
        final Context context = getContext();
        if (!isAdded() || context == null || mLlRelatedItemsContainer == null) {
            return;
        }

        List<NavigationEntityItem> relatedItems = new ArrayList<>();
        DaoSession session = MyApplication.getInstance().getDaoSession();

        final Playable playable = MediaService.sService != null ? MediaService.sService.getCurrentPlayable() : null;
        if (playable instanceof Radio) {
            //get podcasts
            List<Podcast> podcasts = API.getRadioPodcasts(playable.getObjectId(), AppSettingsManager.getInstance().getAppCodename());
            //if not music, put podcasts
            if (podcasts != null && !AppSettingsManager.getInstance().isMusicApp()) {
                relatedItems.clear();
                relatedItems.addAll(podcasts);
            }

            //if nothing get related radios
            if (relatedItems.isEmpty()) {
                // Falls back to up to 5 related radios from the local database, matched by the
                // radio's id and country.
                List<Radio> related = Radio.getRelated(session, ((Radio) playable).getId(), ((Radio) playable).getCountry(), 5);
                if (related != null) {
                    relatedItems.clear();
                    relatedItems.addAll(related);
                }
            }
        } else if (playable instanceof PodcastEpisode) {
            if (!AppSettingsManager.getInstance().isMusicApp()) {
                //get related podcasts
                List<Podcast> podcasts = API.getRelatedPodcasts(((PodcastEpisode) playable).getPodcast().getId());
                if (podcasts != null) {
                    relatedItems.clear();
                    relatedItems.addAll(podcasts);
                }
            }
        } else if (playable instanceof Music) {
            //get related songs
            List<Music> musics = API.getCharts(((Music) playable).getCountryCode(), "most-played-on-radio");
            if (musics != null) {
                relatedItems.clear();
                relatedItems.addAll(musics);
                Collections.shuffle(relatedItems);
            }
        }

        // Location fallback; any exception from the location or database calls is printed and
        // ignored, so the row still renders with empty slots.
        if (playable != null && relatedItems.isEmpty()) {
            try {
                Country country = Preferences.getDefaultCountry();
                Double latitude = MytunerLocationManager.getLatitude();
                Double longitude = MytunerLocationManager.getLongitude();
                List<Radio> related = country != null ? Radio.getTopForNearestState(session, country.getId(), latitude, longitude, 5) : null;
                if (related != null) {
                    relatedItems.clear();
                    relatedItems.addAll(related);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Horizontal gap between tiles, applied as left and right margins.
        int margin = Utils.dpToPx(context, 2);

        // Old tiles are removed first, so repeated events never stack more than five children.
        mLlRelatedItemsContainer.removeAllViews();

        // Five slots are added on every rebuild; missing items become empty views with the same
        // weight so real tiles keep their width, e.g. 2 items give 2 tiles followed by 3 blanks.
        // With no playable, all five are blank.
        for (int i = 0; i < 5; i++) {
            //check if there are enough items loaded
            if (i < relatedItems.size()) {
                final NavigationEntityItem item = relatedItems.get(i);
                SquareImageView ivRadio = new SquareImageView(context);
                ivRadio.setDimensionToUse(0);
                ivRadio.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivRadio.setBackgroundColor(Color.WHITE);
                ivRadio.setClickable(true);
                ivRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "PLAYED_RELATED_STATION", "", 0);
                        // Tapping a tile while a radio plays pushes that radio onto the history so
                        // Previous can return to it.
                        if (playable instanceof Radio) {
                            mPreviousRadios.push((Radio) playable);
                        }
                        // Playable items are opened directly; a Podcast instead opens a
                        // PodcastEpisodeEntity screen filtered by that podcast.
                        if (item instanceof Playable) {
                            if (MediaService.sService != null) {
                                AdManager.getInstance().showInterstitialForZapping();
                                MediaService.sService.open((Playable) item, "PLAYER");
                            }
                        } else if (item instanceof Podcast) {
                            //open podcast
                            PodcastEpisodeEntity entity = new PodcastEpisodeEntity();
                            entity.setFilters(null, item);
                            NavigationManager.showScreen(getActivity(), entity, R.id.container, true);
                        }
                    }
                });
                // Zero width and height with weight 1 lets the row split its space evenly.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0, 1);
                llp.bottomMargin = 1;
                llp.topMargin = 1;
                llp.leftMargin = 1;
                llp.rightMargin = 1;
                llp.setMargins(margin, 0, margin, 0);
                mLlRelatedItemsContainer.addView(ivRadio, llp);

                String imageUrl = item.getImageURL(true);
                // Tiles load with the station placeholder as placeholder and error drawable,
                // without blur.
                refreshImage(getContext(), imageUrl, ivRadio, true, false);
            } else {
                View emptyView = new View(context);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, 0, 1);
                mLlRelatedItemsContainer.addView(emptyView, llp);
            }
        }
    }

    /**
     * Zeroes the progress views, then, for a seekable playable that is playing or paused with a
     * positive duration, fills in position and length, reattaches the drag listener and starts the
     * refresh loop. Any other case leaves a zeroed bar without a seek listener.
     */
    private void updatePlayerProgress() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String time = Utils.makeTimeString(context, 0);

        // Drops any pending tick first, so an older loop never writes into the freshly zeroed
        // views.
        mProgressHandler.removeCallbacksAndMessages(null);
        mElapsed = 0;
        mDuration = 0;

        // Clear progress
        mSbProgress.setOnSeekBarChangeListener(null);
        mTvEllapsed.setText(time);
        mTvDuration.setText(time);
        mSbProgress.setMax(0);
        mSbProgress.setProgress(0);
        mSbProgress.setSecondaryProgress(0);

        MediaService player = MediaService.sService;
        if (player == null) {
            return;
        }

        Playable playable = player.getCurrentPlayable();
        if (playable == null || !playable.isSeekable()) {
            return;
        }

        if (player.isPlaying() || player.isPaused()) {
            // A player that is neither playing nor paused leaves both values at 0, which skips the
            // block below.
            mElapsed = player.getCurrentPosition();
            mDuration = player.getDuration();
        }

        //set ellapsed and duration
        if (mDuration > 0) {
            // Player values are divided by 1000 before formatting, e.g. 65000 becomes 65.
            String elapsed = Utils.makeTimeString(getActivity(), mElapsed / 1000);
            String duration = Utils.makeTimeString(getActivity(), mDuration / 1000);
            mSbProgress.setOnSeekBarChangeListener(null);
            mTvEllapsed.setText(elapsed);
            mTvDuration.setText(duration);
            mSbProgress.setMax(mDuration);
            mSbProgress.setProgress(mElapsed);
            mSbProgress.setOnSeekBarChangeListener(mOnProgressSeekbarChanged);

            // queueNextRefresh checks the player state itself, so the loop only starts while the
            // player reports PLAYER_STATE_PLAYING.
            queueNextRefresh(REFRESH_DELAY);
        }
    }

    /**
     * One tick of the loop: takes the position unless the user is dragging, and updates label and
     * thumb only when it lies strictly between 0 and the duration; with a duration of 180000, a
     * position of 180000 leaves the last shown value.
     */
    private void refresh() {
        MediaService player = MediaService.sService;
        if (player == null) {
            return;
        }

        if (!mTouchingProgressSeekbar) {
            mElapsed = player.getCurrentPosition();
        }

        //set ellapsed
        if (mElapsed > 0 && mElapsed < mDuration) {
            String elapsedString = Utils.makeTimeString(getActivity(), mElapsed / 1000);
            mTvEllapsed.setText(elapsedString);
            mSbProgress.setProgress(mElapsed);
        }
    }

    /**
     * Ends the loop once the player is missing or not playing; removing queued REFRESH_MESSAGE
     * entries before sending keeps at most one tick pending.
     */
    private void queueNextRefresh(long delay) {
        MediaService player = MediaService.sService;
        if (player == null || player.getPlayerState() != MediaService.PLAYER_STATE_PLAYING) {
            return;
        }

        Message msg = mProgressHandler.obtainMessage(REFRESH_MESSAGE);
        mProgressHandler.removeMessages(REFRESH_MESSAGE);
        mProgressHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Free builds only: posts a flip after delayMs, and each flip schedules the opposite one
     * NATIVE_TRANSITION_MS later, so cover and ad alternate every 8 seconds until
     * removeAndDestroyNativeAd clears the handler.
     */
    private void scheduleChangeNativeAdsVisibility(final boolean show, long delayMs) {
        if (AppSettingsManager.getInstance().isFree()) {
            mAdsAnimationHandler.removeCallbacksAndMessages(null);
            mAdsAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNativeAdVisibilityState(show);
                    scheduleChangeNativeAdsVisibility(!show, NATIVE_TRANSITION_MS);
                }
            }, delayMs);
        }
    }

    private void setNativeAdVisibilityState(boolean show) {
        // Card flip: the ad and the two cover images rotate 180 degrees apart and cross-fade over
        // 500 ms.
        mAdvancedNativeAd.animate().rotationY(show ? 0 : -180).alpha(show ? 1 : 0).setDuration(500).start();
        mIvArtwork.animate().rotationY(show ? 180 : 0).alpha(show ? 0 : 1).setDuration(500).start();
        mIvStation.animate().rotationY(show ? 180 : 0).alpha(show ? 0 : 1).setDuration(500).start();

        if (show) {
            // Every show starts a new ad load.
            mAdvancedNativeAd.startLoading(new AdvancedNativeAd.Listener() {
                @Override
                public void onAdLoaded() {
                    // The view event is reported only if the ad is still at least partly visible
                    // when loading finishes; a flip back to the cover before then drives alpha
                    // toward 0.
                    if (mAdvancedNativeAd.getAlpha() > 0) {
                        AnalyticsManager.getInstance().reportEvent("VIEW_ADS", "NATIVE", "ADMOB", 0);
                    }
                }
            });
        }
    }

    /**
     * Cancels any scheduled flips and turns back to the cover; the ad view itself stays in the
     * layout.
     */
    private void removeAndDestroyNativeAd() {
        mAdsAnimationHandler.removeCallbacksAndMessages(null);
        setNativeAdVisibilityState(false);
    }

    /**
     * Shows the cover at once and, in free builds, brings the ad in after 8 seconds.
     */
    private void showCoverAndReloadNativeAd() {
        removeAndDestroyNativeAd();
        if (AppSettingsManager.getInstance().isFree()) {
            scheduleChangeNativeAdsVisibility(true, NATIVE_TRANSITION_MS);
        }
    }

    /**
     * The string is first looked up as a resource name in this package; a non-zero id loads that
     * resource, otherwise the string is loaded as a URL. error adds the station placeholder as
     * both placeholder and error drawable; blur adds a BlurTransformation built from the blurred
     * background view's current width and height. An empty URL sets the placeholder only when
     * error is true and leaves the view unchanged otherwise.
     */
    private void refreshImage(Context context, String imageUrl, ImageView view, boolean error, boolean blur) {
        Drawable errorDrawable = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            int id = getContext().getResources().getIdentifier(imageUrl, null, getContext().getPackageName());
            RequestCreator requestCreator;
            if (id != 0) {
                requestCreator = Picasso.with(context).load(id);
            } else {
                requestCreator = Picasso.with(context).load(imageUrl);
            }
            if (error) {
                requestCreator.error(errorDrawable);
                requestCreator.placeholder(errorDrawable);
            }
            if (blur) {
                requestCreator.transform(new BlurTransformation(mIvBlurredBg.getWidth(), mIvBlurredBg.getHeight(), 10));
            }
            requestCreator.into(view);
        } else if (error) {
            view.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
        }
    }

    /**
     * Public hook for the fully closed panel: stops the flip cycle and returns to the cover.
     */
    public void onFullyClosed() {
        removeAndDestroyNativeAd();
    }

    /**
     * Counterpart for the start of opening: restarts the cycle, so in free builds the ad appears 8
     * seconds into an opening panel.
     */
    public void onStartOpening() {
        showCoverAndReloadNativeAd();
    }

    /**
     * Static, so it carries no implicit reference to the fragment; the WeakReference below is its
     * only link.
     */
    private static class ProgressHandler extends Handler {
        WeakReference<SlidingPlayerFragment> mSlidingPlayerFragment;

        ProgressHandler(SlidingPlayerFragment fragment) {
            mSlidingPlayerFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_MESSAGE:
                    // If the fragment has been collected, nothing re-queues the message and the
                    // loop ends.
                    if (mSlidingPlayerFragment.get() != null) {
                        mSlidingPlayerFragment.get().refresh();
                        mSlidingPlayerFragment.get().queueNextRefresh(REFRESH_DELAY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the host (checked in onAttach); this fragment calls openPanel and closePanel
     * from its buttons.
     */
    public interface SlidingPanelActionListener {
        void closePanel();

        boolean isPanelClosed();

        boolean isPanelPresent();

        void openPanel();
    }
}
