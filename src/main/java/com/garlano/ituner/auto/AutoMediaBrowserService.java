/*
 * Exposes the app's radios and podcasts to media browser clients as a browsable tree and drives
 * playback through a media session. onLoadChildren hands each browse request to a background
 * MenuAsyncTask, which builds the root menu, radio lists from the local database, or podcasts and
 * episodes fetched from the API. Podcast ids and episode lists are kept in two static caches so
 * later browse and play requests can resolve them. Play requests reach the session callback, which
 * rebuilds a queue for the item's parent menu off the main thread and then opens the chosen radio
 * or episode through the shared MediaService instance. App player events trigger
 * updatePlaybackState, which mirrors the current playable, state, allowed actions and a favorite
 * toggle onto the session.
 */
package com.garlano.ituner.auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AutoHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoMediaBrowserService extends MediaBrowserServiceCompat implements ServiceConnection {
    private static final String TAG = "AutoMediaBrowserService";

    /**
     * Media ids of the root and its five fixed submenus; getQueue and MenuAsyncTask match parent
     * ids against these with equals, so they must stay distinct from numeric radio ids and from
     * the podcast prefixes.
     */
    private static final String MEDIA_ROOT_ID = "__ROOT__";
    private static final String MEDIA_FAVORITES_ID = "__FAVORITES__";
    private static final String MEDIA_RECENTS_ID = "__RECENTS__";
    private static final String MEDIA_NEAR_ME_ID = "__NEAR_ME__";
    private static final String MEDIA_TOPS_ID = "__TOPS__";
    private static final String MEDIA_PODCASTS_ID = "__PODCASTS__";

    /**
     * Keys under which each playable item carries its parent menu id and its index in that menu;
     * onPlayFromMediaId reads them back to rebuild the queue and set the current position.
     */
    private static final String MEDIA_ITEM_EXTRA_PARENT_ID = "AutoMediaBrowserService.MEDIA_ITEM_EXTRA_PARENT_ID";
    private static final String MEDIA_ITEM_EXTRA_QUEUE_POSITION = "AutoMediaBrowserService.MEDIA_ITEM_EXTRA_QUEUE_POSITION";

    /**
     * Podcast items use this prefix plus the object id, episodes use their prefix plus their index
     * in sPodcastEpisodesCache, so an episode id only means something while that cache holds the
     * same list. "podcast_episode:" differs from "podcast:" at its eighth character, so startsWith
     * on the podcast prefix never matches an episode id.
     */
    private static final String MEDIA_ITEM_PODCAST_PREFIX = "podcast:";
    private static final String MEDIA_ITEM_PODCAST_EPISODE_PREFIX = "podcast_episode:";

    private MediaSessionCompat mMediaSession;
    private PackageValidator mPackageValidator;

    private MenuAsyncTask mMenuAsyncTask;

    /**
     * Kept so onDestroy, or a repeated onCreate, can unbind.
     */
    private Utils.ServiceToken mServiceToken;

    /**
     * True only while the last item started by playFromMediaId was a podcast episode;
     * updatePlaybackState then reports mCurrentQueuePosition as the active queue item.
     */
    private boolean mQueueReportPosition;
    /**
     * Index in mCurrentQueue of the item playing, -1 when unknown; the skip callbacks and the skip
     * action flags both check it against the queue size.
     */
    private long mCurrentQueuePosition = -1;

    /**
     * Queue set by onPlayFromMediaId; null when the parent menu has no list behind it.
     */
    private List<MediaSessionCompat.QueueItem> mCurrentQueue;

    /**
     * Shared between background tasks and the main thread, so each access synchronizes on the
     * collection itself. sPodcastCache maps podcast media ids to the podcasts of the last podcast
     * menu load; sPodcastEpisodesCache holds the episodes most recently listed or queued, for one
     * podcast at a time.
     */
    private static final List<PodcastEpisode> sPodcastEpisodesCache = new ArrayList<>();
    private static final HashMap<String, Podcast> sPodcastCache = new HashMap<>();

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            MediaServiceCommandHelper.issuePlayCommand(AutoMediaBrowserService.this, "ANDROID_AUTO");
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            final String menuId = extras != null ? extras.getString(MEDIA_ITEM_EXTRA_PARENT_ID) : null;
            final String playMediaId = mediaId;
            // Bundle.getLong returns 0 for a missing key, so extras without a position start at
            // the first item; only null extras give -1.
            mCurrentQueuePosition = extras != null ? extras.getLong(MEDIA_ITEM_EXTRA_QUEUE_POSITION) : -1;
            // For a podcast parent this refetches the episodes and replaces sPodcastEpisodesCache,
            // so queue indexes and episode ids refer to the same list. Ids with no list behind
            // them, such as the root or the podcasts menu, give a null queue.
            // The queue is built off the main thread because podcast lists come from the API.
            new AsyncTask<Void, Void, List<MediaSessionCompat.QueueItem>>() {
                @Override
                protected List<MediaSessionCompat.QueueItem> doInBackground(Void... params) {
                    return getQueue(AutoMediaBrowserService.this, menuId);
                }

                @Override
                protected void onPostExecute(List<MediaSessionCompat.QueueItem> queue) {
                    // This runs after doInBackground has refreshed the episode cache, so an
                    // episode id passed to playFromMediaId resolves against the new list.
                    mCurrentQueue = queue;
                    mMediaSession.setQueue(mCurrentQueue);
                    mMediaSession.setQueueTitle("Current Queue");
                    playFromMediaId(playMediaId);
                }
            }.execute();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // An empty or null query replays the last radio; otherwise the first match among the
            // default country's radios is opened. Nothing happens when no country is set, no radio
            // matches, or the media service is not running.
            if (TextUtils.isEmpty(query)) {
                MediaServiceCommandHelper.issueOpenLastRadioCommand(AutoMediaBrowserService.this);
            } else {
                Country country = Preferences.getDefaultCountry();
                if (country != null) {
                    List<Radio> radios = Radio.searchForString(MyApplication.getInstance().getDaoSession(), query, country.getId());
                    Radio radio = radios != null && !radios.isEmpty() ? radios.get(0) : null;

                    if (MediaService.sService != null && radio != null) {
                        MediaService.sService.open(radio, "ANDROID_AUTO");
                    }
                }
            }
        }

        @Override
        public void onSkipToNext() {
            // Advances only when a next item exists: in a queue of 5, position 3 moves to 4, while
            // at 4 the request is ignored. These are the same bounds that add ACTION_SKIP_TO_NEXT
            // in updatePlaybackState.
            if (mCurrentQueue != null
                    && !mCurrentQueue.isEmpty()
                    && mCurrentQueuePosition >= 0
                    && mCurrentQueuePosition < mCurrentQueue.size() - 1) {
                ++mCurrentQueuePosition;

                MediaSessionCompat.QueueItem item = mCurrentQueue.get((int) mCurrentQueuePosition);
                String mediaId = item.getDescription().getMediaId();
                playFromMediaId(mediaId);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Steps back only from positions 1 through size - 1; at 0 the request is ignored,
            // matching the ACTION_SKIP_TO_PREVIOUS check.
            if (mCurrentQueue != null
                    && !mCurrentQueue.isEmpty()
                    && mCurrentQueuePosition > 0
                    && mCurrentQueuePosition < mCurrentQueue.size()) {
                --mCurrentQueuePosition;

                MediaSessionCompat.QueueItem item = mCurrentQueue.get((int) mCurrentQueuePosition);
                String mediaId = item.getDescription().getMediaId();
                playFromMediaId(mediaId);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // getQueue gives each queue item its index as id, so the id the session passes back is
            // used directly as a list position.
            if (mCurrentQueue != null
                    && id < mCurrentQueue.size()) {
                mCurrentQueuePosition = (int) id;

                MediaSessionCompat.QueueItem item = mCurrentQueue.get((int) mCurrentQueuePosition);
                String mediaId = item.getDescription().getMediaId();
                playFromMediaId(mediaId);
            }
        }

        @Override
        public void onStop() {
            MediaServiceCommandHelper.issueStopCommand(AutoMediaBrowserService.this, "ANDROID_AUTO");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only the favorite action is handled; its star icon is recomputed the next time
            // updatePlaybackState runs.
            if (action != null) {
                switch (action) {
                    case "com.garlano.ituner.CUSTOM_ACTION_FAVORITE":
                        if (MediaService.sService != null) {
                            MediaService.sService.toggleCurrentPlayableAsFavorite();
                        }
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each listed player event rebuilds the whole session metadata and playback state; the
            // car connection status is only logged.
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                        updatePlaybackState();
                        break;

                    case "com.google.android.gms.car.media.STATUS":
                        String status = intent.getStringExtra("media_connection_status");
                        boolean isConnectedToCar = "media_connected".equals(status);
                        Log.e(TAG, "isConnectedToCar: " + isConnectedToCar);
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mPackageValidator = new PackageValidator(this);

        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setCallback(mMediaSessionCallback);
        // Lets the session receive media button and transport control callbacks.
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setActive(true);

        Bundle extras = new Bundle();
        AutoHelpers.setSlotReservationFlags(extras, true, true, true);
        mMediaSession.setExtras(extras);

        // Publishing the token lets connected browser clients control this session.
        setSessionToken(mMediaSession.getSessionToken());

        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.google.android.gms.car.media.STATUS");
        // Pushes an initial state so clients see metadata, the welcome title when nothing plays,
        // before any event arrives.
        updatePlaybackState();

        // Any earlier binding is dropped before binding again; the connection callbacks are empty,
        // and playback goes through the static MediaService.sService.
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered alongside the release, so no event reaches
        // updatePlaybackState with a released session.
        mMediaSession.release();
        EventsHelper.unregisterReceiver(this, mEventReceiver);

        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null. No further calls will
            // be made to other media browsing methods.
            return null;
        }
        // Every allowed client starts browsing at the root id, whose children MenuAsyncTask lists.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Only one browse load runs at a time: a new request cancels the previous task, whose
        // onCancelled still sends what its doInBackground returned, so the earlier request is
        // answered too.
        if (mMenuAsyncTask != null) {
            mMenuAsyncTask.cancel(true);
            mMenuAsyncTask = null;
        }
        // detach() must happen before this method returns so the result can be sent later from the
        // task.
        result.detach();
        mMenuAsyncTask = new MenuAsyncTask(this, result);
        mMenuAsyncTask.execute(parentId);
    }

    /**
     * Root submenus are browsable only, with a title from the string resource and no icon.
     */
    private static MediaBrowserCompat.MediaItem createRootMenuItem(Context context,
                                                                   String id,
                                                                   int titleRes) {
        String title = context.getString(titleRes);
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title);
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Draws the bitmap through an SRC_ATOP color filter onto a new ARGB_8888 bitmap of the same
     * size, so drawn pixels take the color while transparent ones stay clear. The input bitmap is
     * recycled, so callers must not use it afterwards.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return bitmapResult;
    }

    /**
     * The media id built here is also the key under which MenuAsyncTask stores the podcast in
     * sPodcastCache.
     */
    private static MediaBrowserCompat.MediaItem createPodcastMenuItem(Context context, Podcast podcast) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ITEM_PODCAST_PREFIX + podcast.getObjectId())
                .setTitle(podcast.getTitle(context))
                .setSubtitle(podcast.getSubTitle(context))
                .setIconUri(Uri.parse(podcast.getImageURL(false)));
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The position goes into the extras and, for episodes, into the media id: the third episode
     * gets "podcast_episode:2" and position 2, which playFromMediaId turns back into index 2 of
     * sPodcastEpisodesCache.
     */
    private static MediaBrowserCompat.MediaItem createPlayableMediaItem(Context context,
                                                                        Playable playable,
                                                                        String menuParentId,
                                                                        long queuePosition) {
        Bundle extras = new Bundle();
        extras.putString(MEDIA_ITEM_EXTRA_PARENT_ID, menuParentId);
        extras.putLong(MEDIA_ITEM_EXTRA_QUEUE_POSITION, queuePosition);

        String mediaId = playable instanceof PodcastEpisode ? MEDIA_ITEM_PODCAST_EPISODE_PREFIX + queuePosition
                : String.valueOf(playable.getObjectId());
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(playable.getTitle(context))
                .setSubtitle(playable.getSubTitle(context))
                .setIconUri(Uri.parse(playable.getImageURL(false)))
                .setExtras(extras);
        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Rebuilds the list behind a menu id with the same loaders MenuAsyncTask uses, so queue index
     * i matches the position given to the i-th browse item. Returns null for the root, the
     * podcasts menu, unknown ids, or when a loader returns null, such as near me without a
     * location. May block on the database or network.
     */
    private List<MediaSessionCompat.QueueItem> getQueue(Context context, String id) {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        List<? extends Playable> playables = null;
        if (MEDIA_FAVORITES_ID.equals(id)) {
            playables = getFavorites(daoSession);

        } else if(MEDIA_RECENTS_ID.equals(id)) {
            playables = getRecent(daoSession);

        } else if(MEDIA_TOPS_ID.equals(id)) {
            playables = getTops(daoSession);

        } else if(MEDIA_NEAR_ME_ID.equals(id)) {
            playables = getNearMe(daoSession);

        } else if(id != null && id.startsWith(MEDIA_ITEM_PODCAST_PREFIX)) {
            playables = getPodcastEpisodes(id);
        }

        if (playables == null) {
            return null;
        }

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        int position = 0;
        for (Playable playable : playables) {
            // Ids follow createPlayableMediaItem, so a queue item and the browse item at the same
            // position resolve to the same content.
            String mediaId = playable instanceof PodcastEpisode ? MEDIA_ITEM_PODCAST_EPISODE_PREFIX + position
                    : String.valueOf(playable.getObjectId());
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playable.getImageURL(false))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playable.getTitle(context).toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playable.getSubTitle(context).toString())
                    .build();

            // The item id equals its index, which onSkipToQueueItem and setActiveQueueItemId rely
            // on.
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(metadata.getDescription(), position++);
            queue.add(item);
        }
        return queue;
    }

    /**
     * Builds session metadata from the media service, then a playback state with actions and the
     * favorite custom action; a null service gives the welcome title and STATE_NONE.
     */
    private void updatePlaybackState() {
        MediaService s = MediaService.sService;

        Playable currentPlayable = s != null ? s.getCurrentPlayable() : null;
        Music music = s != null ? s.getCurrentMusic() : null;
        String metadata = s != null ? s.getCurrentMetadataString() : null;
        int duration = s != null ? s.getDuration() : 0;
        MediaMetadataCompat mediaMetadataCompat = null;

        // With current music and a nonempty metadata string, the music art and the metadata line
        // are shown under the playable's title; otherwise the playable's own details and duration;
        // with nothing playing, only the welcome title.
        if (music != null && currentPlayable != null && metadata != null && !metadata.isEmpty()) {
            mediaMetadataCompat = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(music.getId()))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, music.getImageURL(false))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentPlayable.getTitle(this).toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, metadata)
                    .build();
        } else if (currentPlayable != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(currentPlayable.getObjectId()))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentPlayable.getImageURL(false))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentPlayable.getTitle(this).toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentPlayable.getSubTitle(this).toString());
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            mediaMetadataCompat = builder.build();
        } else {
            mediaMetadataCompat = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.TRANS_WELCOME))
                    .build();
        }

        mMediaSession.setMetadata(mediaMetadataCompat);

        // 0 is STATE_NONE, kept when the service is absent or no flag is set. The checks run in
        // this order, so stopped wins over paused, loading and playing.
        int state = 0;
        if (s != null) {
            if (s.isStoped()) {
                state = PlaybackStateCompat.STATE_STOPPED;
            } else if (s.isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            } else if (s.isLoading()) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else if (s.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            }
        }

        // These actions are always offered; skip actions are added below only when the current
        // position has a neighbour in the queue.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        if (mCurrentQueue != null
                && !mCurrentQueue.isEmpty()
                && mCurrentQueuePosition > 0
                && mCurrentQueuePosition < mCurrentQueue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        if (mCurrentQueue != null
                && !mCurrentQueue.isEmpty()
                && mCurrentQueuePosition >= 0
                && mCurrentQueuePosition < mCurrentQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        // The star icon reflects whether the current playable is a favorite.
        int icon = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), currentPlayable) ?
                R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star;

        // The position comes from the media service, -1 when it is absent; playback speed is given
        // as 1.
        long elapsedRealtime = s != null ? s.getCurrentPosition() : -1;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setState(state, elapsedRealtime, 1)
                .setActions(actions);

        String favoriteTitle = getString(R.string.TRANS_HOME_HEADER_FAVORITES);
        PlaybackStateCompat.CustomAction customAction =
                new PlaybackStateCompat.CustomAction.Builder("com.garlano.ituner.CUSTOM_ACTION_FAVORITE", favoriteTitle, icon).build();
        builder.addCustomAction(customAction);
        // The active queue item is only set while an episode plays; radios leave it unset.
        if (mQueueReportPosition) {
            builder.setActiveQueueItemId(mCurrentQueuePosition);
        }

        PlaybackStateCompat playbackStateCompat = builder.build();
        mMediaSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * Favorites and recents differ only in the second argument to getAll, 0 here and 1 below;
     * entries whose object is not Playable are dropped.
     */
    private static List<Playable> getFavorites(DaoSession daoSession) {
        List<UserSelectedEntity> usList = UserSelectedEntity
                .getAll(daoSession, 0, new int[]{0});
        return convertUserSelectedListToPlayable(daoSession, usList);
    }

    private static List<Playable> getRecent(DaoSession daoSession) {
        List<UserSelectedEntity> usList = UserSelectedEntity
                .getAll(daoSession, 1, new int[]{0});
        return convertUserSelectedListToPlayable(daoSession, usList);
    }

    /**
     * Up to 20 closest radios; null when either coordinate is unknown, which leaves the menu empty
     * and the queue null.
     */
    private static List<Radio> getNearMe(DaoSession daoSession) {
        final Double lat = MytunerLocationManager.getLatitude();
        final Double lng = MytunerLocationManager.getLongitude();
        return lat != null && lng != null ?
                Radio.getClosest(daoSession, lat, lng, 20) : null;
    }

    /**
     * Needs only a default country; the coordinates may be null and are passed on as they are.
     */
    private static List<Radio> getTops(DaoSession daoSession) {
        final Double lat = MytunerLocationManager.getLatitude();
        final Double lng = MytunerLocationManager.getLongitude();
        Country country = Preferences.getDefaultCountry();
        return country != null ?
                Radio.getTopForNearestState(daoSession, country.getId(), lat, lng, 20) : null;
    }

    /**
     * Calls the API, so it runs only from MenuAsyncTask's background thread.
     */
    private static List<Podcast> getPodcasts() {
        final String countryIsoCode = Preferences.getDefaultCountryCode();
        return API.getPodcasts(countryIsoCode);
    }

    /**
     * The podcast must have been cached by an earlier load of the podcasts menu, else null is
     * returned. On success the episode cache is replaced whole, so episode ids from an earlier
     * listing now refer to this list.
     */
    private static List<PodcastEpisode> getPodcastEpisodes(String podcastMediaId) {
        List<PodcastEpisode> episodes = null;
        Podcast podcast;
        synchronized (sPodcastCache) {
            podcast = sPodcastCache.get(podcastMediaId);
        }
        if (podcast != null) {
            episodes = API.getPodcastEpisodes(podcast);

            if (episodes != null) {
                synchronized (sPodcastEpisodesCache) {
                    sPodcastEpisodesCache.clear();
                    sPodcastEpisodesCache.addAll(episodes);
                }
            }
        }
        return episodes;
    }

    private static List<Playable> convertUserSelectedListToPlayable(DaoSession daoSession, List<UserSelectedEntity> usList) {
        List<Playable> radios = new ArrayList<>();
        if (usList != null) {
            for (UserSelectedEntity us: usList) {
                UserSelectable object = us.getObject(daoSession);
                if (object instanceof Playable) {
                    radios.add((Playable) object);
                }
            }
        }
        return radios;
    }

    /**
     * Does nothing when the media service is not running. Episode ids are parsed after the colon,
     * so "podcast_episode:4" gives 4, and positions outside the cache are ignored. Any other id
     * must be a numeric radio id, looked up in the database.
     */
    private void playFromMediaId(String mediaId) {
        if (MediaService.sService != null) {
            if (mediaId.startsWith(MEDIA_ITEM_PODCAST_EPISODE_PREFIX)) {
                mQueueReportPosition = true;
                int index = mediaId.indexOf(":");
                int position = Integer.parseInt(mediaId.substring(index + 1));
                PodcastEpisode ep = null;
                synchronized (sPodcastEpisodesCache) {
                    if (position >= 0 && position < sPodcastEpisodesCache.size()) {
                        ep = sPodcastEpisodesCache.get(position);
                    }
                }
                if (ep != null) {
                    MediaService.sService.open(ep, "ANDROID_AUTO");
                }
            } else {
                mQueueReportPosition = false;
                Radio radio = Radio.get(MyApplication.getInstance().getDaoSession(), Long.parseLong(mediaId));
                MediaService.sService.open(radio, "ANDROID_AUTO");
            }
        }
    }

    /**
     * Binding callbacks are empty; the media service is reached through MediaService.sService.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    /**
     * Builds one browse node's children off the main thread and completes the detached Result. The
     * context is held weakly; the Result is held strongly because it must always be answered.
     */
    private static class MenuAsyncTask extends AsyncTask<String, Void, List<MediaBrowserCompat.MediaItem>> {
        private final WeakReference<Context> mContext;
        private final Result<List<MediaBrowserCompat.MediaItem>> mResult;

        public MenuAsyncTask(Context context, Result<List<MediaBrowserCompat.MediaItem>> result) {
            mContext = new WeakReference<>(context);
            mResult = result;
        }

        @Override
        protected List<MediaBrowserCompat.MediaItem> doInBackground(String... params) {
            final MyApplication app    = MyApplication.getInstance();
            final DaoSession daoSession = app.getDaoSession();
            final List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

            List<? extends Playable> playables;
            // A null or unknown parent id yields an empty list, not null.
            String parentId = params != null && params.length > 0 ? params[0] : null;
            if (parentId != null) {
                if(MEDIA_ROOT_ID.equals(parentId)) {
                    // Items are added in display order.
                    mediaItems.add(createRootMenuItem(mContext.get(), MEDIA_FAVORITES_ID, R.string.TRANS_HOME_HEADER_FAVORITES));
                    mediaItems.add(createRootMenuItem(mContext.get(), MEDIA_RECENTS_ID, R.string.TRANS_HOME_HEADER_RECENTS));
                    mediaItems.add(createRootMenuItem(mContext.get(), MEDIA_TOPS_ID, R.string.TRANS_HOME_HEADER_TOP));
                    mediaItems.add(createRootMenuItem(mContext.get(), MEDIA_NEAR_ME_ID, R.string.TRANS_HOME_HEADER_NEAR_ME));
                    mediaItems.add(createRootMenuItem(mContext.get(), MEDIA_PODCASTS_ID, R.string.TRANS_DRAWER_ROW_PODCASTS));

                } else if(MEDIA_FAVORITES_ID.equals(parentId)) {
                    playables = getFavorites(daoSession);
                    if (playables != null) {
                        int position = 0;
                        for (Playable playable : playables) {
                            // Positions count from 0 in loader order, matching getQueue's indexes.
                            mediaItems.add(createPlayableMediaItem(mContext.get(), playable, parentId, position++));
                        }
                    }

                } else if(MEDIA_RECENTS_ID.equals(parentId)) {
                    playables = getRecent(daoSession);
                    if (playables != null) {
                        int position = 0;
                        for (Playable playable : playables) {
                            mediaItems.add(createPlayableMediaItem(mContext.get(), playable, parentId, position++));
                        }
                    }

                } else if(MEDIA_NEAR_ME_ID.equals(parentId)) {
                    playables = getNearMe(daoSession);
                    if (playables != null) {
                        int position = 0;
                        for (Playable playable : playables) {
                            mediaItems.add(createPlayableMediaItem(mContext.get(), playable, parentId, position++));
                        }
                    }

                } else if(MEDIA_TOPS_ID.equals(parentId)) {
                    playables = getTops(daoSession);
                    if (playables != null) {
                        int position = 0;
                        for (Playable playable : playables) {
                            mediaItems.add(createPlayableMediaItem(mContext.get(), playable, parentId, position++));
                        }
                    }

                } else if(MEDIA_PODCASTS_ID.equals(parentId)) {
                    List<Podcast> podcasts = getPodcasts();
                    if (podcasts != null) {
                        // Clearing and refilling under one lock means getPodcastEpisodes sees
                        // either the whole old map or the whole new one.
                        synchronized (sPodcastCache) {
                            sPodcastCache.clear();
                            for (Podcast podcast : podcasts) {
                                MediaBrowserCompat.MediaItem podcastItem =  createPodcastMenuItem(mContext.get(), podcast);
                                mediaItems.add(podcastItem);
                                sPodcastCache.put(podcastItem.getDescription().getMediaId(), podcast);
                            }
                        }
                    }

                } else if(parentId.startsWith(MEDIA_ITEM_PODCAST_PREFIX)) {
                    // Listing episodes replaces the episode cache, so the positions given to these
                    // items index the new list.
                    List<PodcastEpisode> episodes = getPodcastEpisodes(parentId);
                    if (episodes != null) {
                        int position = 0;
                        for (PodcastEpisode episode : episodes) {
                            mediaItems.add(createPlayableMediaItem(mContext.get(), episode, parentId, position++));
                        }
                    }
                }
            }
            return mediaItems;
        }

        @Override
        protected void onPostExecute(List<MediaBrowserCompat.MediaItem> mediaItems) {
            // Delivers the children to the client that made the detached request.
            if (mResult != null) {
                mResult.sendResult(mediaItems);
            }
        }

        @Override
        protected void onCancelled(List<MediaBrowserCompat.MediaItem> mediaItems) {
            // Even after cancel, the list doInBackground returned is sent, so every detached
            // result is answered.
            if (mResult != null) {
                mResult.sendResult(mediaItems);
            }
        }
    }
}
