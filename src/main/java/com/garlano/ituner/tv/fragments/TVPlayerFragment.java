/*
 * Shows a leanback playback screen for whatever MediaService.sService is playing. The screen has a
 * controls row (title, subtitle, artwork, play/pause, skip back, skip forward, favorite, progress)
 * and a row of suggested items. Every update reads the player state again from the static service
 * and copes with it being null. Refreshes come from a broadcast receiver that is active between
 * onStart and onStop, and from a handler that ticks every 100 ms while playing. For radios, skip
 * forward moves through related radios and pushes each radio it leaves onto a stack, and skip back
 * pops that stack.
 */
package com.garlano.ituner.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.model.TVDescriptionWrapper;
import com.garlano.ituner.tv.presenters.TVDescriptionPresenter;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class TVPlayerFragment extends PlaybackFragment {

    /**
     * Milliseconds between progress ticks passed to sendMessageDelayed, so a playing item
     * refreshes its time about ten times a second.
     */
    private static final int REFRESH_DELAY    = 100;
    /**
     * The only message code ProgressHandler reacts to; queueNextRefresh drops any pending message
     * with this code before sending, so at most one tick waits in the queue.
     */
    private static final int REFRESH_MESSAGE  = 1;

    /**
     * Row list for the whole screen: the controls row is added first at position 0 and the
     * suggestions row second, and notifyControlsUpdated relies on that position.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Holds the four buttons; the order they are added in setup is their order on screen.
     */
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    /**
     * Its item is a TVDescriptionWrapper that updateTitles changes in place; updateImages and
     * updateTime also write their image and time fields here.
     */
    private PlaybackControlsRow mPlaybackControlsRow;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private FavoriteAction mFavoriteAction;

    private PicassoBackgroundManager mBackgroundManager;
    /**
     * Last URL handed to the background manager, compared in updateImages so the blurred
     * background is loaded again only when the URL changes.
     */
    private String mCurrentImageUrl;

    private ListRow mSuggestionsRow;
    /**
     * Backs the suggestions row; updateSuggestions replaces its whole content each time.
     */
    private ArrayObjectAdapter mSuggestionsAdapter;

    /**
     * A final field created with the fragment, so onStop and updateTime can always cancel pending
     * ticks on it.
     */
    private final ProgressHandler mProgressHandler = new ProgressHandler(this);

    /** Stack where previous radios are kept in case user wants to skip back */
    private final Stack<Radio> mPreviousRadios = new Stack<>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before setup runs, because setup ends in updateControls, whose updateImages
        // calls updateBackgroundWithBlur on this manager.
        mBackgroundManager = new PicassoBackgroundManager(getActivity());
        mBackgroundManager.onCreate(getActivity());

        // Clicks on suggestion cards go to TVItemViewClickedListener, which is given null as its
        // second argument here.
        setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), null));
        // With fading off, the leanback controls stay on screen instead of hiding after a period
        // of no input.
        setFadingEnabled(false);

        setup();
        updateControls();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulled after release so the null checks in onStart and onStop skip it.
        if(mBackgroundManager != null)
        {
            mBackgroundManager.onDestroy(getActivity());
            mBackgroundManager = null;
        }
    }



    //region Receivers
    @Override
    public void onStart() {
        super.onStart();

        // Events are received only while started; the updateControls and updateSuggestions calls
        // below catch up on anything that changed while the fragment was stopped.
        EventsHelper.registerReceiver(getActivity(), mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE"
        );

        updateControls();
        updateSuggestions();

        // BG_NONE stops the playback fragment from drawing its own background layer.
        setBackgroundType(BG_NONE);

        if(mBackgroundManager != null)
        {
            mBackgroundManager.onStart(getActivity());
        }
    }



    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getActivity(), mEventReceiver);

        // onStart queues the refresh again through updateControls.
        mProgressHandler.removeCallbacksAndMessages(null);

        if(mBackgroundManager != null)
        {
            mBackgroundManager.onStop(getActivity());
        }
    }
    //endregion



    //region Setup
    private void setup()
    {
        // Rows get a presenter chosen by their class: the controls row uses a playback presenter
        // with TVDescriptionPresenter for its text area, and list rows use ListRowPresenter.
        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();
        PlaybackControlsRowPresenter playbackControlsRowPresenter;
        playbackControlsRowPresenter = new PlaybackControlsRowPresenter(new TVDescriptionPresenter());
        rowPresenterSelector.addClassPresenter(PlaybackControlsRow.class,
                playbackControlsRowPresenter);
        rowPresenterSelector.addClassPresenter(ListRow.class,
                new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(rowPresenterSelector);

        // ================  Main controls row  =============== //
        TVDescriptionWrapper descWrapper = new TVDescriptionWrapper();
        // The wrapper starts empty; updateTitles later reads it back through getItem and fills in
        // the title and subtitle.
        mPlaybackControlsRow = new PlaybackControlsRow(descWrapper);
        mRowsAdapter.add(mPlaybackControlsRow);
        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);

        // ================   Now Add Action Buttons that are to be shown  ==================== //
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(getActivity());
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(getActivity());

        // ================= CUSTOM Adding Of Buttons  Begins ==================== //
        mFavoriteAction = new FavoriteAction(getActivity());

        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mSkipNextAction);
        mPrimaryActionsAdapter.add(mFavoriteAction);

        // Header id 0 for the single suggestions row; the cards are drawn by
        // TVNavigationEntityItemPresenter.
        HeaderItem suggestionsHeaderItem = new HeaderItem(0, getString(R.string.TRANS_PLAYER_SUGGESTIONS));
        mSuggestionsAdapter = new ArrayObjectAdapter(
                new TVNavigationEntityItemPresenter(getActivity()));
        mSuggestionsRow = new ListRow(suggestionsHeaderItem, mSuggestionsAdapter);
        mRowsAdapter.add(mSuggestionsRow);

        // Filled now so the row has content on first display; onStart and each
        // PLAYER_PLAYABLE_CHANGED event fill it again.
        updateSuggestions();



        int color = ContextCompat.getColor(getActivity(), R.color.mytuner_main_color);
        playbackControlsRowPresenter.setBackgroundColor(color);
        // Clicks are told apart by comparing action ids against the four actions created above;
        // any other id does nothing.
        playbackControlsRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Fetched on every click and used only by the related, next and previous lookups
                // below.
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();

                long adapterId = action.getId();

                // The play state is not flipped locally: the service is sent a command, and the
                // icon changes when a later updateControls runs updatePlayButton, for example on a
                // PLAYER_PLAYSTATE_CHANGED event.
                if (adapterId == mPlayPauseAction.getId()) {
                    MediaServiceCommandHelper.issuePlayStopCommand(getActivity(),
                            "ANDROID_TV");

                } else if (adapterId == mFavoriteAction.getId()) {
                    if(MediaService.sService != null)
                    {
                        // The star icon is not changed here; updateFavoriteButton redraws it on
                        // the next updateControls.
                        MediaService.sService.toggleCurrentPlayableAsFavorite();
                    }
                }
                else if(adapterId == mSkipNextAction.getId()) {
                    // With no service, skip forward does nothing.
                    if(MediaService.sService != null) {
                        Playable playable = MediaService.sService.getCurrentPlayable();

                        Country country = Preferences.getDefaultCountry();
                        // Only a radio with a default country walks related radios; any other
                        // playable, or a radio when no default country is set, uses
                        // getNextPlayable instead.
                        if(playable instanceof Radio
                                && country != null) {

                            List<Radio> relatedRadios = Radio.getRelated(daoSession,
                                    playable.getObjectId(), country.getId(), 5);

                            // Example: on radio A, related [B, C] and an empty stack, A is pushed
                            // and B opens; then on B, related [A, C], A is skipped as it is on the
                            // stack, B is pushed and C opens.
                            if(relatedRadios != null) {
                                for (Radio r : relatedRadios) {
                                    if (!mPreviousRadios.contains(r)) {
                                        // The radio being left is pushed, so a radio stays
                                        // skipped over while it is on the stack; if all five
                                        // related radios are on it, nothing is opened.
                                        mPreviousRadios.push((Radio) playable);
                                        MediaService.sService.open(r, "ANDROID_TV");
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            if (playable != null) {
                                // The next item is asked of the current one; without a current
                                // playable, null is what gets passed to open.
                                playable = playable.getNextPlayable(daoSession);
                            }

                            MediaService.sService.open(playable, "ANDROID_TV");
                        }
                    }
                }
                else if(adapterId == mSkipPreviousAction.getId()) {
                    if(MediaService.sService != null) {
                        Playable playable = MediaService.sService.getCurrentPlayable();

                        // Back goes through the radio history first. Example: after A to B to C
                        // the stack is [A, B], so back on C opens B and leaves [A]; C itself is
                        // not pushed.
                        if((playable instanceof Radio) && !mPreviousRadios.isEmpty()) {
                            playable = mPreviousRadios.pop();
                        }
                        else if (playable != null) {
                            // A non-radio, or a radio with an empty history, asks the current item
                            // for its predecessor.
                            playable = playable.getPreviousPlayable(daoSession);
                        }

                        MediaService.sService.open(playable, "ANDROID_TV");
                    }
                }


            }
        });
        // Set only after both rows and the click listener are in place.
        setAdapter(mRowsAdapter);
        updateControls();
    }
    //endregion



    //region Suggestions
    private synchronized void updateSuggestions() {

        // Builds the suggestions by priority for the current item's type, then falls back to
        // nearby top radios when nothing was found.
        List<NavigationEntityItem> relatedItems = new ArrayList<>();

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Playable playable = null;
        if(MediaService.sService != null)
        {
            playable = MediaService.sService.getCurrentPlayable();
        }

        // For a radio, that radio's podcasts come first; up to five related radios are looked up
        // only if there are no podcasts.
        if(playable instanceof Radio)
        {
            List<Podcast> relatedPodcasts = API.getRadioPodcasts(playable.getObjectId(),
                    AppSettingsManager.getInstance().getAppCodename());
            if(relatedPodcasts != null) {
                relatedItems.addAll(relatedPodcasts);
            }

            if(relatedItems.isEmpty())
            {
                List<Radio> relatedRadios = Radio.getRelated(daoSession, ((Radio)playable).getId(),
                        ((Radio)playable).getCountry(), 5);
                if(relatedRadios != null) {
                    relatedItems.addAll(relatedRadios);
                }
            }
        }
        else if(playable instanceof PodcastEpisode)
        {
            // For a podcast episode, podcasts related to its podcast are suggested, with no radio
            // step.
            List<Podcast> relatedPodcasts = API.getRelatedPodcasts(
                    ((PodcastEpisode)playable).getPodcast().getId());
            if(relatedPodcasts != null) {
                relatedItems.addAll(relatedPodcasts);
            }
        }
        else if(playable instanceof Music)
        {
            // For music, the chart for the song's country is used; it is shuffled, so the card
            // order differs each time suggestions are rebuilt.
            List<Music> relatedMusics = API.getCharts(
                    ((Music) playable).getCountryCode(), "most-played-on-radio");
            if(relatedMusics != null) {
                relatedItems.addAll(relatedMusics);
                Collections.shuffle(relatedItems);
            }
        }



        // This fallback also covers the cases with no service, no playable or an unhandled type;
        // without a default country the row simply ends up empty.
        Country country = Preferences.getDefaultCountry();
        if(relatedItems.isEmpty() && country != null)
        {
            // no related items found, so fall back to the top radios near the user

            Double currentLatitude = MytunerLocationManager.getLatitude();
            Double currentLongitude = MytunerLocationManager.getLongitude();
            // Up to five top radios for the nearest state in the default country, using the
            // current location values.
            List<Radio> relatedRadios = Radio.getTopForNearestState(daoSession,
                    country.getId(), currentLatitude, currentLongitude, 5);
            if(relatedRadios != null) {
                relatedItems.addAll(relatedRadios);
            }
        }



        // Clear and then insert at 0 replaces all content; an empty list leaves the row in place
        // with no cards.
        mSuggestionsAdapter.clear();
        mSuggestionsAdapter.addAll(0, relatedItems);
    }
    //endregion



    //region Updates
    public synchronized void updateControls()
    {
        // -1 means no buffer percentage is known, so updateTime leaves the buffered progress as it
        // was for seekable items.
        updateControls(-1);
    }


    /**
     * Every step only changes row objects, and the single notify at the end rebinds the row once;
     * updateTime also cancels and queues the progress tick again.
     */
    public synchronized void updateControls(int bufferization)
    {
        updateTitles();
        updateImages();
        updatePlayButton();
        updateFavoriteButton();
        updateTime(bufferization);

        notifyControlsUpdated();
    }



    private synchronized void notifyControlsUpdated()
    {
        // Rebinds only position 0, the controls row; the suggestions row is not redrawn.
        mRowsAdapter.notifyItemRangeChanged(0, 1);
    }



    private synchronized void updateTitles()
    {
        Playable playable = null;
        Music music = null;
        MediaService mediaService = MediaService.sService;
        if(mediaService != null)
        {
            playable = mediaService.getCurrentPlayable();
            music = mediaService.getCurrentMusic();
        }



        // Skipped unless the row item is the wrapper that setup put there.
        Object item = mPlaybackControlsRow.getItem();
        if (item != null && item instanceof TVDescriptionWrapper) {
            TVDescriptionWrapper tvDescWrap = (TVDescriptionWrapper) item;
            if(playable != null)
            {
                // When the service has song metadata, the title becomes artist and song, for
                // example artist X and song Y give "X - Y", and the subtitle becomes the
                // playable's own title.
                if(music != null)
                {
                    tvDescWrap.setTitle(music.getArtist()+" - "+music.getTitle(getActivity()));
                    tvDescWrap.setSubtitle(playable.getTitle(getActivity()).toString());
                }
                else
                {
                    tvDescWrap.setTitle(playable.getTitle(getActivity()).toString());
                    tvDescWrap.setSubtitle(playable.getSubTitle(getActivity()).toString());
                }
            }
            else
            {
                // Empty strings clear text left from a previous item when nothing is playing.
                tvDescWrap.setTitle("");
                tvDescWrap.setSubtitle("");
            }
        }
    }



    private synchronized void updateImages()
    {
        // Resources and the background manager below need the activity, and this can run from the
        // receiver or the handler while the fragment is detached.
        if(!isAdded() || getActivity() == null)
        {
            return;
        }



        // A bitmap drawable here always wraps a copy made further down that only this row uses, so
        // it is recycled before it is replaced; the first call finds no bitmap drawable.
        if(mPlaybackControlsRow.getImageDrawable() instanceof BitmapDrawable){
            ((BitmapDrawable)mPlaybackControlsRow.getImageDrawable()).getBitmap().recycle();
        }

        Playable playable = null;
        Music music = null;
        MediaService mediaService = MediaService.sService;
        if(mediaService != null)
        {
            playable = mediaService.getCurrentPlayable();
            music = mediaService.getCurrentMusic();
        }

        String currentPlayableURL = playable != null ? playable.getImageURL(true) : null;
        String currentMusicURL = music != null ? music.getImage() : null;

        Bitmap currentBitmap = null;
        if(mediaService != null) {
            currentBitmap = mediaService.getCurrentImage();
        }
        // A recycled bitmap is treated as missing. The copy gives the row its own bitmap, which
        // the recycle above can free without touching the service's bitmap.
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            mPlaybackControlsRow.setImageDrawable(
                    new BitmapDrawable(getActivity().getResources(),
                            currentBitmap.copy(Bitmap.Config.ARGB_8888, false)));
        } else {
            // Plain white stands in when the service has no usable image.
            Drawable drawable = new ColorDrawable(Color.WHITE);
            mPlaybackControlsRow.setImageDrawable(drawable);
        }

        // A song image wins over the playable's image, and empty strings count as missing, so the
        // URL stays "" when neither is set.
        String currentImageURL = "";
        if(currentMusicURL != null && !currentMusicURL.isEmpty()) {
            currentImageURL = currentMusicURL;
        }
        else if(currentPlayableURL != null && !currentPlayableURL.isEmpty()) {
            currentImageURL = currentPlayableURL;
        }

        // An empty URL keeps the current background, and an unchanged URL skips the blur reload.
        if(!currentImageURL.isEmpty()
                && !currentImageURL.equals(mCurrentImageUrl))
        {
            mCurrentImageUrl = currentImageURL;

            mBackgroundManager.updateBackgroundWithBlur(getActivity(), currentImageURL,
                    true);
        }
    }



    private synchronized void updatePlayButton()
    {
        MediaService mediaService = MediaService.sService;
        int playPauseDrawableIndex;

        // The play icon shows when there is no service or it is stopped or paused; any other state
        // shows pause.
        if(mediaService == null
                || mediaService.isStoped() || mediaService.isPaused())
        {
            playPauseDrawableIndex = PlaybackControlsRow.PlayPauseAction.PLAY;
        }
        else
        {
            playPauseDrawableIndex = PlaybackControlsRow.PlayPauseAction.PAUSE;
        }

        mPlayPauseAction.setIndex(playPauseDrawableIndex);
        // The chosen index and its drawable are set together; the change becomes visible when
        // notifyControlsUpdated rebinds the row.
        mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(playPauseDrawableIndex));
    }



    private synchronized void updateFavoriteButton()
    {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Playable playable = null;
        MediaService mediaService = MediaService.sService;
        if(mediaService != null)
        {
            playable = mediaService.getCurrentPlayable();
        }

        // The outline star is the default, and the filled star shows when the DAO reports the
        // current playable as a favorite.
        int drawableIndex = FavoriteAction.OUTLINE;
        if (UserSelectedEntity.isFavorite(daoSession, playable)) {
            drawableIndex = FavoriteAction.SOLID;
        }

        mFavoriteAction.setIndex(drawableIndex);
        mFavoriteAction.setIcon(mFavoriteAction.getDrawable(drawableIndex));
    }
    //endregion



    // region Time updates
    private synchronized void updateTime()
    {
        // Used by the handler tick, which has no buffer percentage to pass.
        updateTime(-1);
    }



    private synchronized void updateTime(int bufferization) {
        // Any pending tick is cancelled first, so calls from updateControls and from the handler
        // never queue two at once.
        mProgressHandler.removeCallbacksAndMessages(null);

        Playable playable = null;
        MediaService mediaService = MediaService.sService;
        if(mediaService != null)
        {
            playable = mediaService.getCurrentPlayable();
        }

        // Only seekable items show a timeline, taking duration and position from the service.
        if(playable != null && playable.isSeekable())
        {
            mPlaybackControlsRow.setTotalTimeLong(mediaService.getDuration());
            mPlaybackControlsRow.setCurrentTime(mediaService.getCurrentPosition());

            // The buffer bar changes only when an event supplied a percentage.
            if(bufferization != -1) {
                mPlaybackControlsRow.setBufferedProgress(bufferization);
            }
        }
        else
        {
            // -1 for total, current and buffered values is used for non-seekable items and for no
            // item at all.
            mPlaybackControlsRow.setTotalTime(-1);
            mPlaybackControlsRow.setCurrentTime(-1);
            mPlaybackControlsRow.setBufferedProgress(-1);
        }

        // queueNextRefresh sends only while the service is playing, so the ticks stop once
        // playback leaves that state and start again on the next updateControls.
        queueNextRefresh(REFRESH_DELAY);
    }



    private synchronized void queueNextRefresh(long delay) {
        MediaService mediaService = MediaService.sService;
        if(mediaService != null
                && mediaService.getPlayerState() == MediaService.PLAYER_STATE_PLAYING) {
            // The new message is obtained before removeMessages, which only clears messages
            // already in the queue, so it can still be sent.
            Message msg = mProgressHandler.obtainMessage(REFRESH_MESSAGE);
            mProgressHandler.removeMessages(REFRESH_MESSAGE);
            mProgressHandler.sendMessageDelayed(msg, delay);
        }
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment
     * reachable.
     */
    private static class ProgressHandler extends Handler {

        WeakReference<TVPlayerFragment> mPlayerFragment;



        ProgressHandler(TVPlayerFragment playerFragment)
        {
            mPlayerFragment = new WeakReference<>(playerFragment);
        }



        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case REFRESH_MESSAGE:
                {
                    // If the fragment has been collected, the tick is dropped and nothing is
                    // queued again, which ends the loop.
                    if(mPlayerFragment.get() != null)
                    {
                        // updateTime already queues the next tick, and the call below queues it
                        // again; because queueNextRefresh removes the pending message first, only
                        // one stays queued.
                        mPlayerFragment.get().updateTime();

                        // only the time changed, so a full controls update is not needed
                        mPlayerFragment.get().notifyControlsUpdated();

                        mPlayerFragment.get().queueNextRefresh(REFRESH_DELAY);
                    }
                    break;
                }
            }
        }
    }
    // endregion


    public static class FavoriteAction extends PlaybackControlsRow.MultiAction {
        /**
         * Indexes into the drawable array, also passed to setIndex: 0 is the filled star and 1 the
         * outline.
         */
        public static final int SOLID = 0;
        public static final int OUTLINE = 1;

        public FavoriteAction(Context context) {
            // This id is what the click listener in setup compares against to spot favorite
            // clicks.
            super(R.id.tv_favorite_action);

            Drawable[] favoriteDrawables = new Drawable[2];
            favoriteDrawables[SOLID] = ContextCompat.getDrawable(context,
                    R.drawable.mytuner_vec_star_filled);
            favoriteDrawables[OUTLINE] = ContextCompat.getDrawable(context,
                    R.drawable.mytuner_vec_star);

            setDrawables(favoriteDrawables);
        }
    }


    /**
     * Registered in onStart for the seven player and user events and removed in onStop.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if(intentAction != null) {
                switch (intentAction)
                {
                    // On a new playable, suggestions are rebuilt and the radio history is cleared
                    // unless the new item is a radio, so the history only spans a run of radios in
                    // a row.
                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED": {
                        updateSuggestions();
                        updateControls();

                        Playable playable = MediaService.sService != null
                                ? MediaService.sService.getCurrentPlayable()
                                : null;
                        if(!(playable instanceof Radio))
                        {
                            mPreviousRadios.clear();
                        }
                        break;
                    }
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE":
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                    case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED": {

                        // The buffer percentage extra defaults to -1, so events in this group that
                        // carry none leave the buffer bar unchanged.
                        int percent = intent.getIntExtra("com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
                        updateControls(percent);
                        break;
                    }
                }

                // Runs after the switch for every action, including both handled groups. For
                // seekable items the -1 passed here keeps the buffer percentage set just above.
                updateControls();
            }
        }
    };
}
