/*
 * Plays audio in an Android service. open() stops the current item, then either plays a file
 * descriptor or queues the playable's stream wrappers for playNext. playNext works through that
 * queue one step per play-next command: it hands a resolved URL to the player with a start
 * timeout, resolves playlist URLs in a background task, or records a failure and moves on. Player
 * callbacks (prepared, completion, ICY metadata) update the shared state, current song and
 * metadata and broadcast events. The service's own receiver turns those events into notification,
 * lock-screen, widget and wearable updates. Focus changes, network drops, a free-tier play limit
 * and a 30-second idle stop are handled through Handlers, while outside commands arrive as intents
 * in onStartCommand.
 */
package com.garlano.ituner.media.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.AlarmActivity;
import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.media.MediaPlayer;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AutoHelpers;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.ReachabilityTestTask;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.wear.WearListenerService;
import com.garlano.ituner.widget.MyTunerWidgetProvider;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.GetSongInfoTask;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;
import com.garlano.mytuner.dataprovider.db.objects.URLWrapper;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;
import com.garlano.player.utils.DetermineActionTask;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Also listens to the media player, the song-info lookup and the playlist resolver, so all three
 * sets of callbacks work on this instance's shared fields.
 */
public class MediaService extends Service implements MediaPlayer.MediaPlayerListener, GetSongInfoTask.MetadataRetrieverPreparedListener, DetermineActionTask.MusicRetrieverPreparedListener {
    /**
     * Intent action that marks a command for onStartCommand; the same string is also the extra key
     * that holds which command to run.
     */
    static final String CMD = "NOTIFICATION_COMMAND";
    static final String CMD_STOP = "STOP";
    static final String CMD_PLAY = "PLAY";
    static final String CMD_OPEN_LAST_RADIO = "OPEN_LAST_RADIO";
    static final String CMD_PLAY_STOP = "PLAY_STOP";
    static final String CMD_CLOSE = "CLOSE";
    static final String CMD_FAVORITE = "FAVORITE";
    /**
     * Starts the alarm radio only if nothing plays and the device is not in car UI mode, but opens
     * the alarm activity in every case.
     */
    static final String CMD_ALARM = "ALARM";
    static final String CMD_RADIO_FROM_INTENT = "INTENT_RADIO";
    /**
     * Routed to playNext; the stream fallback loop issues this command for each further step
     * instead of calling playNext recursively.
     */
    static final String CMD_PLAY_NEXT = "PLAY_NEXT";
    /**
     * Extra key for the caller's origin label, passed on to open, pause and stop; open and stop
     * put it into their analytics events.
     */
    static final String CMD_EXTRA_FROM = "EXTRA_FROM";

    // public service instance
    public static MediaService sService;

    // logger
    private static String TAG = MediaService.class.getName();

    // binder
    public class Binder extends android.os.Binder {
        /**
         * Returns the running instance so bound clients can call its public methods directly.
         */
        public MediaService getService() {
            return MediaService.this;
        }
    }

    // service in use
    private boolean mServiceInUse = false;
    // current player state
    private int mPlayerState = PLAYER_STATE_STOPED;
    // timestamps to count time spent in playing
    private long mStartedAt;
    /**
     * Seconds from Utils.getCurrentTimeInSeconds: play() sets mStartedAt, stop() sets this, and
     * updatePlayTimePreference adds the difference to the stored totals.
     */
    private long mStopedAt;

    private Binder mBinder = new Binder();
    private MediaPlayer mMediaPlayer;

    // audio system
    private AudioManager mAudioManager;
    /**
     * Registered in onCreate; open, play, pause and stop keep its playback state in step with
     * mPlayerState (buffering, playing, paused, paused).
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;

    // notification stuff
    private static final int MEDIASERVICE_ID = 2;
    private static final int REQUEST_CODE_REMOTE = 0;
    /**
     * Each notification button gets its own request code because Android tells PendingIntents
     * apart by request code and intent but not by extras; the small and expanded views need
     * separate codes even for the same command.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PLAY_STOP = 1;
    private static final int REQUEST_CODE_NOTIFICATION_CLOSE = 2;
    private static final int REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY = 3;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP = 4;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_CLOSE = 5;
    private static final String ENTRY_ACTIVITY = "com.garlano.ituner.ENTRY_ACTIVITY";

    // Wake lock
    private static final String WAKELOCK_ID = "myTunerWakelock";
    private static final String WIFILOCK_ID = "myTunerWifilock";
    /**
     * A new lock is created and acquired on each open of a non-null playable, held until the next
     * stop or onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    // Delayed stop handler
    private DelayedStopHandler mDelayedStopHandler;
    /**
     * Delay in ms before DelayedStopHandler checks whether the service may end.
     */
    private static final int IDLE_DELAY = 30 * 1000;
    /**
     * Time in ms a URL given to the player may take to start playing before the start check issues
     * another play-next step.
     */
    private static final int TIMEOUT = 30 * 1000;

    // Player states
    public static final int PLAYER_STATE_STOPED = 0;
    /**
     * open sets LOADING, play sets PLAYING, pause sets PAUSED, and stop returns to STOPED.
     */
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    // player handler
    private Handler mMediaplayerHandler;

    // internal handler state
    public static final int TRACK_ENDED = 1;
    public static final int SERVER_DIED = 3;
    /**
     * Message codes for MediaPlayerHandler; FOCUSCHANGE carries the audio manager's focus-change
     * constant in arg1.
     */
    private static final int FOCUSCHANGE = 4;
    private static final int FADEDOWN = 5;
    private static final int FADEUP = 6;

    /**
     * Lower-case scheme prefixes that getValidUrls matches and rewrites between.
     */
    private static final String HTTP = "http://";
    private static final String MMS = "mms://";
    private static final String MMSH = "mmsh://";
    private static final String MMST = "mmst://";

    // current playable and metadata
    private Playable mCurrentPlayable;
    /**
     * Song tied to the current item: seeded from the playable in open, then replaced by song
     * lookups as ICY titles change. Title, subtitle, image and favorites prefer it over
     * mCurrentPlayable.
     */
    private Music mCurrentMusic;
    /**
     * Stream being tried; playNext stays with it until it reports didFail, then takes the next one
     * from mItemsToPlay.
     */
    private StreamWrapper mCurrentStream;
    /**
     * Last accepted ICY title; onInfo compares against it to skip repeats, and stop reports it as
     * a song event before clearing it.
     */
    private String mCurrentMetadataString;
    private Date mCurrentMetadataSetAt;
    /**
     * The service's own copy of the loaded artwork, recycled when replaced or when a load fails.
     */
    private Bitmap mCurrentImage;
    /**
     * URL of the last artwork request, so fetchCurrentImage does not reload the same image.
     */
    private String mCurrentImageUrl;

    // streams to play
    private Queue<StreamWrapper> mItemsToPlay = new LinkedList<>();
    // already processed urls
    private List<String> mProcessedUrls = new ArrayList<>();

    // tasks
    private DetermineActionTask mDetermineActionTask;
    /**
     * Pending song lookup for the latest title, cancelled when newer metadata arrives.
     */
    private GetSongInfoTask mGetSongInfoTask;

    // timeout handler
    private Handler mTimeoutHandler;

    // timers
    private static final int _1_HOUR = 60 * 60;
    /**
     * Thresholds in seconds: 3,600, 36,000 and 360,000, compared with the stored total play time.
     */
    private static final int _10_HOURS = 10 * _1_HOUR;
    private static final int _100_HOURS = 10 * _10_HOURS;

    // the limit message
    private static final int LIMIT_MSG = 1;
    /**
     * Interval in ms between free-tier limit checks.
     */
    private static final long LIMIT_MSG_DELAY = 100;

    // local variables
    private boolean mRemoveNotification = false;
    /**
     * True while playback is held by a transient focus loss. It keeps stop from giving up focus,
     * keeps the service alive in DelayedStopHandler and onUnbind, and tells the next focus gain to
     * resume.
     */
    private boolean mPausedByTransientLossOfFocus;
    /**
     * Seconds timestamp of a connectivity loss that happened while playing, or 0; the network
     * receiver compares it with the reconnect time.
     */
    private long mWasPlayingWhenConnectionDropAt;
    /**
     * Seconds after a drop within which a reconnect resumes a radio.
     */
    private static final long RECONNECTION_TIMEOUT_SECONDS = 1 * 60;
    /**
     * Duration read once the player is prepared; 0 before any item is prepared, -1 if the player
     * was gone at that moment.
     */
    private int mCurrentDuration = 0;

    /**
     * Handler para mensajes del MediaPlayer
     */
    private static class MediaPlayerHandler extends Handler {
        private final MediaService mService;
        /**
         * Volume the handler last applied; fades move it between 0.1 and 1.0 across separate
         * messages.
         */
        private float mCurrentVolume = 1.0f;

        public MediaPlayerHandler(MediaService service) {
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each message lowers the volume by 0.05 and reschedules itself every 10 ms until
                // 0.1 is reached: from 1.0 that is about 18 steps, roughly 180 ms.
                case FADEDOWN:
                    if (mService.mMediaPlayer != null) {
                        mCurrentVolume -= .05f;
                        if (mCurrentVolume > .1f)
                            sendEmptyMessageDelayed(FADEDOWN, 10);
                        else
                            mCurrentVolume = .1f;
                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }
                    break;
                // Each message raises the volume by 0.01 every 10 ms up to 1.0: from the ducked
                // 0.1 that is about 90 steps, roughly 0.9 s, so recovery is slower than ducking.
                case FADEUP:
                    if (mService.mMediaPlayer != null) {
                        mCurrentVolume += .01f;
                        if (mCurrentVolume < 1.0f)
                            sendEmptyMessageDelayed(FADEUP, 10);
                        else
                            mCurrentVolume = 1.0f;
                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }
                    break;
                // Focus changes come here from mAudioFocusListener, so they run on this handler's
                // thread rather than inside the audio manager callback.
                case FOCUSCHANGE:
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Only a transient loss sets the flag, so a later focus gain resumes
                            // what was playing. A permanent loss gives focus up.
                            if (mService.isPlaying()) {
                                mService.mPausedByTransientLossOfFocus = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;

                                // Pausable items keep their player and position; anything else is
                                // torn down with stop.
                                if(mService.mCurrentPlayable != null && mService.mCurrentPlayable.isPausable()) {
                                    mService.pause("LOST_FOCUS");
                                } else {
                                    mService.stop("LOST_FOCUS");
                                }

                                // On a permanent loss focus is given up and the idle timer
                                // restarts, so the service can end after IDLE_DELAY if nothing
                                // resumes.
                                if (!mService.mPausedByTransientLossOfFocus) {
                                    mService.mAudioManager.abandonAudioFocus(mService.mAudioFocusListener);
                                    mService.mDelayedStopHandler.removeCallbacksAndMessages(null);
                                    mService.mDelayedStopHandler.sendEmptyMessageDelayed(0, IDLE_DELAY);
                                }

                            } else {
                                // Loading, paused or stopped items are stopped outright, which
                                // also discards a stream still loading; the flag is left unset, so
                                // no later gain resumes it.
                                mService.stop("LOST_FOCUS");
                            }
                            break;
                        // Ducking cancels any fade-up in progress and starts a fade-down, leaving
                        // playback running.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(FADEUP);
                            sendEmptyMessage(FADEDOWN);
                            break;
                        // A gain resumes only what a transient loss interrupted: a paused player
                        // restarts, otherwise the playable is reopened because stop discarded the
                        // player.
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (mService.mPausedByTransientLossOfFocus) {
                                if (mService.isPaused()) {
                                    mService.play();
                                } else {
                                    mService.playCurrentPlayable("RECOVER_FOCUS");
                                }
                            }
                            // The fade-up runs on every gain, which also undoes an earlier duck.
                            removeMessages(FADEDOWN);
                            sendEmptyMessage(FADEUP);
                            mService.mPausedByTransientLossOfFocus = false;
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handler para parar el servicio pasado un tiempo de inactividad
     */
    private static class DelayedStopHandler extends Handler {
        private final MediaService mMediaService;

        public DelayedStopHandler(MediaService service) {
            mMediaService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stops the service only when nothing plays, no transient focus pause waits to resume
            // and no client is bound; otherwise the message is dropped and the next command or
            // idle transition re-arms it.
            if (!mMediaService.isPlaying() && !mMediaService.mPausedByTransientLossOfFocus && !mMediaService.mServiceInUse) {
                // No queda mas nada que reproducir ...
                // Parar servicio.
                Log.e(getClass().getName(), "DelayedStopHandler stoping self!");
                mMediaService.stopSelf();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any incoming command cancels a pending idle stop; it is re-armed after the command runs.
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CMD)) {
                String cmd = intent.getStringExtra(CMD);
                String from = intent.getStringExtra(CMD_EXTRA_FROM);

                switch (cmd) {
                    // Toggle: loading or playing pauses pausable items and stops the rest, paused
                    // resumes the same player, stopped reopens the current playable.
                    case CMD_PLAY_STOP:
                        if (mPlayerState != PLAYER_STATE_STOPED && mPlayerState != PLAYER_STATE_PAUSED) {

                            if(mCurrentPlayable != null && mCurrentPlayable.isPausable()) {
                                pause(from);
                            } else {
                                stop(false, from);
                            }

                        } else if (mPlayerState == PLAYER_STATE_PAUSED) {
                            play();
                        } else {
                            playCurrentPlayable(from);
                        }
                        break;
                    // Never stops anything; with no playable opened yet it falls back to the last
                    // radio.
                    case CMD_PLAY:
                        if (mPlayerState == PLAYER_STATE_PAUSED) {
                            play();
                        } else if (mCurrentPlayable != null) {
                            playCurrentPlayable(from);
                        } else {
                            openLastRadio();
                        }
                        break;
                    // Ignored unless stopped, so a loading, playing or paused item is left alone.
                    case CMD_OPEN_LAST_RADIO:
                        if(isStoped()) {
                            openLastRadio();
                        }
                        break;
                    // Loading always stops; playing pauses when the item is pausable. Already
                    // stopped or paused does nothing.
                    case CMD_STOP:
                        if (mPlayerState != PLAYER_STATE_STOPED && mPlayerState != PLAYER_STATE_PAUSED) {
                            if(mCurrentPlayable != null && mCurrentPlayable.isPausable() && isPlaying()) {
                                pause(from);
                            } else {
                                stop(false, from);
                            }
                        }
                        break;
                    // Stops and drops the notification, after which the idle check may end the
                    // service.
                    case CMD_CLOSE:
                        stop(true, from);
                        break;
                    case CMD_FAVORITE:
                        toggleCurrentPlayableAsFavorite();
                        break;
                    case CMD_ALARM:
                        // para el alarma
                        if (!isPlaying() && !AutoHelpers.isCarUiMode(this)) {
                            // si no está sonando algo y no está en modo auto, entonces toma el
                            // valor de alarm_radio y sino el último radio escuchado.
                            String sAlarmRadio = Preferences.getStringSetting(R.string.pref_key_alarm_radio, "0");
                            // "0" is the default and means no alarm radio was chosen; any other
                            // value must be a numeric radio id.
                            if (sAlarmRadio.equals("0")) {
                                // usá el mecanismo de abrir el último radio escuchado
                                openLastRadio();
                            } else {
                                // si no es cero entonces tomamos el valor y cargamos ese radio
                                long radioId = Long.parseLong(sAlarmRadio);
                                Radio radioToPlay = Radio.get(MyApplication.getInstance().getDaoSession(), radioId);
                                open(radioToPlay, CMD_ALARM);
                            }
                        }
                        // Abrir actividad para apagar alarma.
                        Intent alarmActivity = new Intent(this, AlarmActivity.class);
                        // Needed because the activity is started from a service context, which has
                        // no task of its own.
                        alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alarmActivity);
                        break;
                    case CMD_RADIO_FROM_INTENT:
                        // recibimos un hook para abrir un radio desde un intent (deep link)
                        long radioId = intent.getLongExtra("intent_radio_id", -1);
                        // -1 is the missing-extra default, so an intent without a radio id does
                        // nothing.
                        if (radioId != -1) {
                            Radio radioToPlay = Radio.get(MyApplication.getInstance().getDaoSession(), radioId);
                            open(radioToPlay, "DEEP_LINK");
                        }
                        break;
                    case CMD_PLAY_NEXT:
                        playNext();
                        break;
                }
            }
        }

        // Re-armed after every command, so idleness is checked 30 s after the last one; the
        // handler decides whether to stop.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // deliver a null intent, which the null check skips.
        return START_STICKY;
    }

    /**
     * Sets up shared state before any command arrives: onStartCommand uses mDelayedStopHandler at
     * once, and focus messages need mMediaplayerHandler. Then media-button routing, the remote
     * control client and the event and connectivity receivers are set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // set the service
        sService = this;
        // start analytics
        AnalyticsManager.getInstance().onServiceCreate(this);

        // player handler
        mMediaplayerHandler = new MediaPlayerHandler(this);
        // delayed stop handler
        mDelayedStopHandler = new DelayedStopHandler(this);

        // audiomanager setup
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware media buttons go to MediaButtonIntentReceiver, and the same component backs the
        // remote control client's pending intent.
        ComponentName mediaButtonReceiverComponent = new ComponentName(this, MediaButtonIntentReceiver.class);
        mAudioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);

        // remote control setup
        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, REQUEST_CODE_REMOTE, mediaButtonIntent, 0));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        // Only play and pause are offered on lock-screen and remote controls.
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        // events listeners
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED",
                "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    /**
     * Undoes onCreate and any playback: unregisters receivers, releases the player, focus and
     * remote control client, and clears pending handler messages so none runs against a destroyed
     * service. Locks still held are released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Code that reaches the service through the static field no longer gets this instance.
        sService = null;
        // al final eliminamos los listener y liberamos todo
        EventsHelper.unregisterReceiver(this, mEventReceiver);
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
        destroyPlayer();

        mPausedByTransientLossOfFocus = false;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        mNonFreeMusicHandler.removeCallbacksAndMessages(null);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        // end analytics
        AnalyticsManager.getInstance().onServiceDestroy(this);
    }

    // === open the latest played radio ==============================================================================
    public void openLastRadio() {
        // obtenemos el pais y el ultimo radio escuchado
        Country selectedCountry = Preferences.getDefaultCountry();
        // Picks a radio in this order: the id saved by play() for the last radio, else the default
        // country's top radio, else the overall top radio. A saved id skips both fallbacks even if
        // its lookup returns null, and then nothing opens.
        long lLastRadioId = Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1);
        Radio radioToPlay = null;

        // si no tenemos ninguno abrimos el top country para probar
        DaoSession session = MyApplication.getInstance().getDaoSession();
        if (lLastRadioId != -1) {
            // si lo tenemos lo obtenemos
            radioToPlay = Radio.get(session, lLastRadioId);
        } else if (selectedCountry != null) {
            // sino podriamos intentar abrir el top country
            List<Radio> lTopRadios = Radio.getTopForCountry(session, selectedCountry.getId(), 1);
            if (lTopRadios == null || lTopRadios.isEmpty()) {
                lTopRadios = Radio.getTop(session, 1);
            }
            if (lTopRadios != null && !lTopRadios.isEmpty()) {
                radioToPlay = lTopRadios.get(0);
            }
        }

        // si tenemos un radio a reproducir lo pasamos a reproducir :-)
        if (radioToPlay != null) {
            open(radioToPlay, "LAST_RADIO");
        }
    }

    // === service bindings ==========================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        // Binding cancels the idle stop and marks the service in use; the play-state event makes
        // the receiver refresh the notification, widget and wearable for the new client.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client leaves, playback stops with the notification removed, which arms
        // the idle stop. That happens only if nothing plays, no transient focus pause is pending,
        // no stream is queued and no TRACK_ENDED message waits. Returning true makes the system
        // call onRebind for later binds.
        mServiceInUse = false;
        Log.e(getClass().getName(), "service unbound!");
        // si no estamos reproduciendo o perdimos el foco entonces
        if (!isPlaying() && !mPausedByTransientLossOfFocus) {
            // si no tenemos nada pendiente por reproducir
            // detenemos el servicio.
            if ((mItemsToPlay == null || mItemsToPlay.isEmpty()) && !mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
                Log.e(getClass().getName(), "stoping self!");
                stop(true, "SERVICE_UNBOUND");
            } else {
                Log.e(getClass().getName(), "not stoping self! (mItemsToPlay != null && !mItemsToPlay.isEmpty()) || mMediaplayerHandler.hasMessages(TRACK_ENDED)");
            }
        } else {
            Log.e(getClass().getName(), "not stoping self! isPlaying() || mPausedByTransientLossOfFocus");
        }
        return true;
    }

    // === player state ==============================================================================================
    public boolean isPlaying() {
        return mPlayerState == PLAYER_STATE_PLAYING;
    }

    public boolean isStoped() {
        return mPlayerState == PLAYER_STATE_STOPED;
    }

    public boolean isPaused() {
        return mPlayerState == PLAYER_STATE_PAUSED;
    }

    public boolean isLoading() {
        return mPlayerState == PLAYER_STATE_LOADING;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    // === opens a playable ==========================================================================================
    public void open(Playable playable, String from) {
        // creamos un contexto sincronizado para evitar problemas :-)
        synchronized (this) {

            // reportamos la apertura
            AnalyticsManager.getInstance().reportEvent("MEDIA", "OPENING", from != null ? from : "", 0);

            // cerramos el elemento actual
            stop("NEXT_PLAYABLE");

            // si la geolocalización no permite reproducir el playable
            // mostramos un mensaje de error.
            if (!AppSettingsManager.getInstance().isGeolocationPermited(playable)) {
                // The previous item has already been stopped, so a playable refused here leaves
                // the service stopped with only an error event.
                reportGeolocationErrorToUser();
            } else if (playable != null) {
                // inicializamos un data session para poder persistir los valores
                // y agregar el radio y el music a history.
                DaoSession session = MyApplication.getInstance().getDaoSession();
                // Podcasts and songs complete badges; any other playable that is already recent
                // but not a favorite raises the engagement prompt event.
                if (playable instanceof PodcastEpisode) {
                    BadgesHelpers.setTaskCompleted(R.string.badge_podcast);

                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_PODCAST", "", "", 0);

                } else if (playable instanceof Music) {
                    // publicamos el badge si es music
                    BadgesHelpers.setTaskCompleted(R.string.badge_song);
                } else if (UserSelectedEntity.isRecent(session, playable) && !UserSelectedEntity.isFavorite(session, playable)) {
                    // si ya estaba seleccionado y ahora se abre de nuevo pedimos que se muestre el engagement.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY_EXTRA_PLAYABLE", playable);
                    EventsHelper.sendEvent(this, "com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY", bundle);
                }

                // wakelock the app
                mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_ID);
                // A partial wake lock keeps the CPU running and the Wi-Fi lock keeps Wi-Fi active
                // while streaming with the screen off; stop releases both.
                mWakeLock.acquire();

                // wifilock the app
                mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WIFILOCK_ID);
                mWifiLock.acquire();

                // Crash reports carry the type, title and id of the item being opened.
                Crashlytics.setString("PLAYABLE_TYPE", playable.getClass().getSimpleName());
                Crashlytics.setString("PLAYABLE_NAME", playable.getTitle(this).toString());
                Crashlytics.setLong("PLAYABLE_ID", playable.getObjectId());

                // crear el reproductor
                mMediaPlayer = new MediaPlayer();
                // A new player for each open; the stop above has already destroyed the previous
                // one.
                mMediaPlayer.setListener(this);

                // establecemos que no debe eliminarse la notificación a futuro
                mRemoveNotification = false;

                // set current playable
                mCurrentPlayable = playable;

                // reestablecer valores
                mWasPlayingWhenConnectionDropAt = 0;
                // Cleared so playNext takes the first stream of the new queue instead of carrying
                // over the previous one.
                mCurrentStream = null;

                // actualizar history
                UserSelectedEntity.createRecent(this, session, mCurrentPlayable);
                // A playable may already carry a song; it stands as mCurrentMusic until a metadata
                // lookup replaces it.
                mCurrentMusic = mCurrentPlayable.getMusic();
                if (mCurrentMusic != null) {
                    UserSelectedEntity.createRecent(MediaService.this, session, mCurrentMusic);
                }

                // marcar el inicio del playback
                mCurrentPlayable.setStartDateToNow();

                // actualizar estado
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                // LOADING lasts until onPrepared calls play() or something calls stop.
                mPlayerState = PLAYER_STATE_LOADING;

                // emitir eventos para avisar el nuevo estado
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");

                // verificar si hay un archivo de expansión disponible
                // y tomar el filedescriptor para reproducirlo en caso de estar disponible
                FileDescriptor fd = playable.getFileDescriptor(this, AppSettingsManager.getInstance().getExpansionVersion());
                long offset = playable.getFileDescriptorOffset();
                long length = playable.getFileDescriptorLength();
                // A descriptor counts only with a known offset and length; -1 in either falls back
                // to the stream list.
                if (fd != null && offset != -1 && length != -1) {
                    // se pudo abrir del archivo de expansión entonces lo reproducimos
                    mItemsToPlay.clear();
                    // Emptying the queue keeps hasNextStream and onUnbind from seeing streams left
                    // from a previous item.
                    playFileDescriptor(fd, offset, length, playable.isSeekable());
                } else {
                    // se inicializan variables
                    List<StreamWrapper> playableStreams = playable.getUrls();

                    // play streams if they are available
                    if (playableStreams != null && !playableStreams.isEmpty()) {
                        // add available streams
                        mItemsToPlay.clear();
                        // playNext takes streams from the head, so the order of getUrls is the
                        // order of attempts.
                        mItemsToPlay.addAll(playableStreams);

                        // Checks reachability in the background only to warn the user; the
                        // play-next command below starts playback whatever the result.
                        new ReachabilityTestTask(new ReachabilityTestTask.ReachabilityListener() {
                            @Override
                            public void onTrue() {
                            }

                            @Override
                            public void onFalse() {
                                Utils.showToast(MediaService.this, getString(R.string.TRANS_NETWORK_ERROR));
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // para comenzar a reproducirlo entonces reproducimos
                        // el siguiente elemento y se inicia el flujo de
                        // trabajo.
                        MediaServiceCommandHelper.issuePlayNextCommand(this);
                    } else {
                        // no hay nada que reproducir, detenemos
                        stop("NOTHING_ELSE_TO_PLAY");
                    }
                }

            }
        }
    }

    /**
     * Something is left to try when a stream is queued, or when the current stream has not failed
     * and may still hold URLs. Example: an empty queue with a current stream that has not failed
     * gives true; once that stream fails it gives false.
     */
    private boolean hasNextStream() {
        return !mItemsToPlay.isEmpty() || ((mCurrentStream != null && !mCurrentStream.didFail()));
    }

    /**
     * Runs one step of the stream fallback loop for each play-next command. It picks the current
     * or next stream, then hands a resolved URL to the player, resolves the next unresolved URL in
     * the background, or records a failure. Each branch that needs another step issues a new
     * command rather than looping here.
     */
    private void playNext() {
        // stop timer to open url
        stopTimeoutHandler();

        synchronized (this) {
            // After stop the player is gone, so a command that was queued before the stop ends
            // here.
            if (mItemsToPlay == null || mMediaPlayer == null) {
                // detenemos el elemento actual
                stop("NOTHING_ELSE_TO_PLAY");
                return;
            }

            if (hasNextStream()) {
                // The current stream is kept until it fails; only then is the head of the queue
                // taken.
                if (mCurrentStream == null || mCurrentStream.didFail()) {

                    try {
                        // When this runs, hasNextStream guarantees a non-empty queue; an exception
                        // from the stream leaves it null and leads to the error branch.
                        mCurrentStream = mItemsToPlay.poll();
                        mCurrentStream.setStartDateToNow();
                    } catch (Exception ignored) {
                        mCurrentStream = null;
                    }
                }

                if (mCurrentStream != null && mCurrentStream.hasResolved()) {
                    Log.e(TAG, "currentStream.hasResolved()");

                    // tenemos un stream resuelto entonces lo tomamos
                    URLWrapper resolvedWrapper = mCurrentStream.getNextResolved();
                    // A wrapper that already played, or has no URL left, is dropped and the loop
                    // moves on.
                    if (resolvedWrapper.didPlay() || !resolvedWrapper.hasNext()) {
                        // eliminamos el item si ya fue reproducido o no
                        // tiene mas items por reproducir.
                        mCurrentStream.removeNextResolved();
                        // buscamos el siguiente objeto por reproducir y volvemos
                        // a empezar todo con esto.
                        MediaServiceCommandHelper.issuePlayNextCommand(this);
                    } else {
                        // Hands the wrapper's next URL to the player; the timeout below issues
                        // another step if it has not started within TIMEOUT.
                        String nextUrl = resolvedWrapper.getNextURL();
                        Log.e(TAG, "nextUrl: " + nextUrl);
                        mMediaPlayer.setDataSource(nextUrl, mCurrentPlayable);

                        // si no empieza a reproducir a tiempo probamos el siguiente
                        setTimeoutHandler();
                    }

                } else if (mCurrentStream != null && mCurrentStream.hasUnresolved()) {
                    Log.e(TAG, "currentStream.hasUnresolved()");

                    try {
                        // Removed before use, so a retry never takes the same unresolved entry
                        // again.
                        URLWrapper unresolvedWrapper = mCurrentStream.getNextUnresolved();
                        mCurrentStream.removeNextUnresolved();

                        // vamos a buscar todos los resolved si los hay
                        String urlString = unresolvedWrapper.getNextURL();

                        // mProcessedUrls keeps any URL from being resolved twice for the same
                        // item, so playlists that point back to each other cannot loop; stop
                        // clears it for the next open.
                        if (urlString != null && !mProcessedUrls.contains(urlString)) {
                            // lo agregamos a las procesadas para evitar que un item se trate de reproducir mas de una vez.
                            mProcessedUrls.add(urlString);
                            Log.e(getClass().getName(), "processed url: " + urlString);

                            // Only one resolver task runs at a time; an older one is cancelled.
                            if (mDetermineActionTask != null) {
                                mDetermineActionTask.cancel(true);
                                mDetermineActionTask = null;
                            }
                            mDetermineActionTask = new DetermineActionTask(this);
                            // The task reports through onMusicRetrieverPrepared, which adds its
                            // results to mCurrentStream and continues the loop.
                            mDetermineActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString});
                        } else {
                            MediaServiceCommandHelper.issuePlayNextCommand(this);
                        }

                    } catch (EmptyStackException ignored) {
                        // An empty unresolved stack lands here; it counts as a failed attempt and
                        // the loop continues.
                        reportError(mCurrentStream, "The stream could not play", true, false, false);
                        MediaServiceCommandHelper.issuePlayNextCommand(this);
                    }

                } else {
                    // no hay ninguno resuelto ni sin resolver
                    // entonces marcamos el error y continuamos con
                    // los próximos.
                    reportError(mCurrentStream, "The stream could not play", true, false, false);
                    MediaServiceCommandHelper.issuePlayNextCommand(this);
                }
            } else {
                // detenemos el elemento actual
                stop("NOTHING_ELSE_TO_PLAY");
                // Nothing left to try: stop first, then report to server, analytics and the user,
                // and record the failure in the rater error preference.
                reportError(mCurrentStream, "The radio could not play", true, true, true);
                Preferences.setBooleanSetting(R.string.pref_key_other_rater_errors, true);
            }
        }
    }

    /**
     * Plays a region of an open descriptor, as open does for the expansion file; needs the player
     * created by open.
     */
    public void playFileDescriptor(FileDescriptor fd, long offset, long len, boolean isSeekable) {
        mMediaPlayer.setDataSource(fd, offset, len, isSeekable);
    }

    /**
     * Reopens mCurrentPlayable from scratch; stop keeps that field, so this also works after a
     * stop.
     */
    public void playCurrentPlayable(String from) {
        open(mCurrentPlayable, from);
    }

    /**
     * Ends the current item but keeps mCurrentPlayable for a later reopen. Order matters: the song
     * event and success are reported while the player still exists for getCurrentPosition, and
     * queues are cleared before the player is destroyed. removeNotification picks between dropping
     * the notification with the idle stop armed and only leaving the foreground.
     */
    public synchronized void stop(boolean removeNotification, String from) {
        // A transient focus pause keeps focus requested, so the later gain still arrives and can
        // resume playback.
        if (!mPausedByTransientLossOfFocus) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }

        // report the song stop event
        if (mCurrentPlayable instanceof Radio) {
            // For radios, logs the song heard until now with its start time and song id, or 0 when
            // no song was recognized.
            AppSongEvent.report(MyApplication.getInstance().getDaoSession(), mCurrentPlayable.getObjectId(), mCurrentMusic != null ? mCurrentMusic.getId() : 0, mCurrentMetadataString, true, mCurrentMetadataSetAt);
        }
        // report radio success to server if it was playing
        if (isPlaying()) {
            // Success is reported only for an item that reached PLAYING.
            reportSuccess(mCurrentPlayable, mCurrentStream, getCurrentPosition());
        }
        // Cancels the sleep timer notification.
        stopTimer();
        stopTimeoutHandler();

        // Cleared so a reopen retries every URL and hasNextStream starts from an empty queue.
        mItemsToPlay.clear();
        mProcessedUrls.clear();
        mCurrentMetadataString = null;
        mCurrentMusic = null;

        destroyPlayer();

        // actualizar estado
        if (mPlayerState != PLAYER_STATE_STOPED && mRemoteControlClientCompat != null) {
            // Only a real transition sends the event, so repeated stops do not refresh every view.
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            mPlayerState = PLAYER_STATE_STOPED;

            EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        }

        if (removeNotification) {
            // gotoIdleState leaves the foreground and removes the notification;
            // mRemoveNotification then keeps the event receiver from posting it again until the
            // next open.
            gotoIdleState();
            mRemoveNotification = true;
        } else {
            // Keeps the notification visible while the service leaves the foreground.
            stopForeground(false);
        }
        // Set on every stop, but time is added only when play() set mStartedAt since the last
        // count.
        mStopedAt = Utils.getCurrentTimeInSeconds();
        updatePlayTimePreference();

        // remove any pending message to limit user listening
        mNonFreeMusicHandler.removeCallbacksAndMessages(null);

        // release the wakelock
        PowerManager.WakeLock wakeLock = mWakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // release the wifilock
        WifiManager.WifiLock wifiLock = mWifiLock;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        // publish the stop event
        AnalyticsManager.getInstance().reportEvent("MEDIA", "STOPPED", from, 0);
    }

    /**
     * Stops while keeping the notification.
     */
    public synchronized void stop(String from) {
        stop(false, from);
    }

    /**
     * Releases the player and detaches this listener; the null field is what the other methods
     * test for "no player".
     */
    private synchronized void destroyPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer.setListener(null);
            mMediaPlayer = null;
        }
    }

    /**
     * Adds the last play span to the lifetime and session totals. A goal fires only when the
     * stored total was below its threshold and the new one reaches it: 35,000 s stored plus a
     * 1,200 s span gives 36,200 ≥ 36,000, firing the 10-hour goal. The next stop starts from
     * 36,200 and does not fire it again. The one-hour badge is set on each count once the total is
     * at least 3,600 s.
     */
    private void updatePlayTimePreference() {

        // counts the playtime when it started and when it stoped
        if (mStopedAt != 0 && mStartedAt != 0 && mStopedAt > mStartedAt) {
            long lTotalPlayedTime = Preferences.getLongSetting(R.string.pref_key_other_played_time, 0);
            // total playtime más el playtime actual
            lTotalPlayedTime += (mStopedAt - mStartedAt);

            // si estamos arriba de 1 hora publicar badge
            if (lTotalPlayedTime >= _1_HOUR) {
                BadgesHelpers.setTaskCompleted(R.string.badge_one_hour);
            }
            // si pasamos las 10 horas reportamos el objetivo
            if (Preferences.getLongSetting(R.string.pref_key_other_played_time, 0) < _10_HOURS && lTotalPlayedTime >= _10_HOURS) {
                AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_10H", 5, R.string.pref_key_goal_listened_10_h);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_10H", "", "", 0);
                AppEventsLogger.newLogger(this).logEvent("LISTENED_TO_10H", null);
            }
            // si pasamos las 100 horas reportamos el objetivo
            if (Preferences.getLongSetting(R.string.pref_key_other_played_time, 0) < _100_HOURS && lTotalPlayedTime >= _100_HOURS) {
                AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_100H", 6, R.string.pref_key_goal_listened_100_h);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_100H", "", "", 0);
                AppEventsLogger.newLogger(this).logEvent("LISTENED_TO_100H", null);
            }
            // guardamos el playtime de nuevo
            Preferences.setLongSetting(R.string.pref_key_other_played_time, lTotalPlayedTime);

            long lTotalSessionPlayedTime = Preferences.getLongSetting(R.string.pref_key_other_session_played_time, 0);
            // total session playtime más el playtime actual
            lTotalSessionPlayedTime += (mStopedAt - mStartedAt);

            // guardamos el playtime de nuevo
            Preferences.setLongSetting(R.string.pref_key_other_session_played_time, lTotalSessionPlayedTime);

            // restablecemos los valores para evitar hacer incrementos grandes.
            mStartedAt = 0;
            // Zeroing both means a second stop without a new play adds nothing, since the guard
            // needs both non-zero.
            mStopedAt = 0;
        }
    }

    /**
     * Cancels the sleep timer's notification.
     */
    private void stopTimer() {
        // cancelar la notificación del timer
        NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID);
    }

    /**
     * Schedules the idle check and removes the foreground notification.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        stopForeground(true);
    }

    /**
     * Pauses but keeps the player, position and mCurrentStream so play() can resume; does nothing
     * without a player, and the event fires only on a state change.
     */
    public void pause(String from) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();

            if (mPlayerState != PLAYER_STATE_PAUSED) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                mPlayerState = PLAYER_STATE_PAUSED;

                // Emit playstate event
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
            }
        }
    }

    /**
     * Starts or resumes the player, from onPrepared after a new source and from the resume paths.
     * Each call requests focus again, saves a radio for openLastRadio, restarts the play-time
     * span, counts a successful play and asks for the rater prompt.
     */
    public void play() {
        if (mMediaPlayer != null) {
            stopTimeoutHandler();

            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


            if (mCurrentPlayable instanceof Radio) {
                // This saved id is what openLastRadio, and through it the alarm and PLAY commands,
                // falls back to.
                Preferences.setLongSetting(R.string.pref_key_other_previous_radio_id, mCurrentPlayable.getObjectId());
            }

            mMediaPlayer.start();

            if (mPlayerState != PLAYER_STATE_PLAYING) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mPlayerState = PLAYER_STATE_PLAYING;

                // Emit playstate event
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
            }

            // Count started time
            mStartedAt = Utils.getCurrentTimeInSeconds();

            // Metadata
            if (mCurrentMetadataString != null && !mCurrentMetadataString.isEmpty()) {
                ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);
            }
            // Aumentar number of successfull plays
            int iTrackCount = Preferences.getIntSetting(R.string.pref_key_other_rater_successfull_plays, 0) + 1;
            // Successful play count stored for the rater logic.
            Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, iTrackCount);

            // pedir que se muestre el rater
            EventsHelper.sendEvent(MediaService.this, "com.garlano.mytuner.events.SHOW_RATER");

            AnalyticsManager.getInstance().reportEvent("MEDIA", "STARTED", mCurrentPlayable != null ? mCurrentPlayable.getClass().getSimpleName() : "Unknown", 0);
        }
    }

    // === media player listeners implementation =====================================================================
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The URL started, so the stream counts as played and its head resolved wrapper is
        // removed; a later playNext on this stream goes on to the next wrapper.
        if (mCurrentStream != null) {
            mCurrentStream.setDidPlay(true);
            mCurrentStream.setPlayDateToNow();
            mCurrentStream.removeNextResolved();
        }

        if (mCurrentPlayable != null) {
            mCurrentPlayable.setPlayDateToNow();
        }

        // Read once here; getDuration returns this cached value.
        mCurrentDuration = mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;

        play();
        // Starts free-tier limit polling for this item.
        queueNextLimitMessage();
    }

    /**
     * A radio stream that ends while streams remain counts as a drop: it is marked not played and
     * the loop tries again. A radio with nothing left, or any other item, opens the next playable.
     * Non-radios are stopped before the lookup, and stop keeps mCurrentPlayable, so
     * getNextPlayable still has a source.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        DaoSession session = MyApplication.getInstance().getDaoSession();

        if (mCurrentPlayable instanceof Radio) {
            if (!hasNextStream()) {
                if (mCurrentStream != null)
                    mCurrentStream.setDidPlay(true);
                // reportamos antes de abrir el siguiente playable.
                reportSuccess(mCurrentPlayable, mCurrentStream, getCurrentPosition());

                Playable nextPlayable = mCurrentPlayable.getNextPlayable(session);
                open(nextPlayable, "NEXT_PLAYABLE");
            } else {
                if (mCurrentStream != null)
                    mCurrentStream.setDidPlay(false);

                // Sends the loop back to playNext, which reuses the current stream until it fails.
                MediaServiceCommandHelper.issuePlayNextCommand(this);
            }
        } else {
            if (mCurrentStream != null)
                mCurrentStream.setDidPlay(true);
            stop("NEXT_PLAYABLE");
            if (mCurrentPlayable != null) {
                Playable nextPlayable = mCurrentPlayable.getNextPlayable(session);
                open(nextPlayable, "NEXT_PLAYABLE");
            }
        }
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {

        String error = String.format(Locale.US, "%s - error: %d - type: %d", TAG, what, extra);
        Log.e(TAG, error);

        // Extra crash logging with a logcat dump, only on devices that Utils flags.
        if (Utils.isAffectedSamsungDevice()) {
            Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
            Crashlytics.logException(new Exception(error));
        }

        // Radio errors are not shown here; radio failures reach the user through the fallback
        // loop, only when no stream is left.
        if (!(mCurrentPlayable instanceof Radio)) {
            reportErrorToUser();
        }
    }

    /**
     * Handles ICY metadata updates from FFmpegMediaPlayer. The title goes to ChromecastManager on
     * every update, but song events, lookup and metadata events run only when the text changed and
     * the radio does not ignore metadata.
     */
    @Override
    public void onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != null) {
            switch (what) {
                case FFmpegMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    // Get FFmpegMediaPlayer metadata.
                    FFmpegMediaPlayer player = mp.getPlayer();
                    String metadata = "";
                    if (player != null)
                        metadata = player.getIcyMetadata();

                    ChromecastManager.getInstance().sendMetadataTitle(metadata);

                    // Marks the stream as one that sends titles, only for non-empty text.
                    if (mCurrentStream != null && metadata != null && !metadata.isEmpty()) {
                        mCurrentStream.setHasMetadata(true);
                    }

                    // si es null o no cambió abortamos la ejecución sino obtiene la información
                    // de la canción actual de nuestra API.
                    if (metadata != null && !metadata.equals(mCurrentMetadataString)) {
                        boolean ignoreMetadata = false;
                        // saber si hay algo que ignorar
                        if (mCurrentPlayable instanceof Radio) {
                            // report the song event
                            AppSongEvent.report(MyApplication.getInstance().getDaoSession(), mCurrentPlayable.getObjectId(), mCurrentMusic != null ? mCurrentMusic.getId() : 0, mCurrentMetadataString, false, mCurrentMetadataSetAt);

                            // The song event uses the previous title and start time before they
                            // are replaced, closing the last song's span even when the new title
                            // is ignored.
                            ignoreMetadata = ((Radio) mCurrentPlayable).getIgnoreMetadata();
                        }

                        if (!ignoreMetadata) {
                            // Actualizar string y fire notify
                            mCurrentMetadataString = metadata;
                            // Start time of this title, reported with it when it is replaced or
                            // playback stops.
                            mCurrentMetadataSetAt = Utils.getCurrentDate();

                            updateMetadata(mCurrentMetadataString);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Clears the recognized song, cancels an unfinished lookup and starts one for non-empty text.
     * The metadata event is sent in every case, so views drop the old song at once.
     */
    private void updateMetadata(String icyMetadata) {
        // Reestablecer metadata y cancelar tarea anterior
        mCurrentMusic = null;
        if (mGetSongInfoTask != null) {
            mGetSongInfoTask.cancel(true);
            mGetSongInfoTask = null;
        }

        if (icyMetadata != null && !icyMetadata.isEmpty()) {
            mGetSongInfoTask = new GetSongInfoTask(Preferences.getDefaultCountryCode(), this);
            mGetSongInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icyMetadata);
        }

        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED");
    }

    /**
     * Forwards the buffering percent as an event extra.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // emitir evento de buffer changed para poder mostrar el porcentaje
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED", "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", percent);
    }

    // === implementation of playlist loader =========================================================================
    @Override
    public void onMusicRetrieverPrepared(Playlist list) {
        // Handles a playlist resolved by DetermineActionTask. Entries marked playable become
        // resolved wrappers with protocol variants, the rest become unresolved URLs for later
        // steps. The loop then continues, also for a null list, but not when no stream is current.
        if (list != null && mItemsToPlay != null) {
            // si tenemos un elemento actual añadimos todas las urls
            // de la playlist a nuestra cola. Luego simplemente volvemos
            // a reproducir el siguiente para volver a comenzar nuestro flujo.

            if (mCurrentStream == null) {
                // With no current stream, as after stop, the results have nowhere to go and the
                // loop is not restarted.
                return;
            }
            List<PlaylistEntry> entries = list.getPlaylistEntries();
            List<String> notPlayableList = new ArrayList<>();

            // Walking the entries reversed means the playlist's first resolvable entry is the last
            // one added to the stream.
            Collections.reverse(entries);

            for (PlaylistEntry entry : entries) {
                // An entry counts as playable when it has any value under "playable".
                boolean playable = entry.get("playable") != null;
                String urlString = entry.get("uri");
                String title = entry.get("title");

                if (title != null && !title.isEmpty()) {
                    // Because of the reversal, the title that remains is the one from the earliest
                    // entry with a non-empty title.
                    mCurrentMetadataString = title;
                }

                if (playable) {
                    // Each playable URL is expanded into protocol alternatives by getValidUrls.
                    URLWrapper currentWrapper = getValidUrls(urlString);

                    // tenemos un nuevo resolved en la stack el cual
                    // debe ser reproducido.
                    mCurrentStream.addResolved(currentWrapper);

                } else {
                    // no es playable todavía, lo resolveremos más tarde.
                    notPlayableList.add(urlString);

                }
            }

            // Reversing again restores playlist order, so unresolved URLs are added first entry
            // first.
            Collections.reverse(notPlayableList);

            // agregar a la pila las no playables
            for (String urlString : notPlayableList) {
                URLWrapper currentWrapper = new URLWrapper(urlString);

                // tenemos un nuevo unresolved en la stack el cual
                // debe ser resuelto.
                mCurrentStream.addUnresolved(currentWrapper);
            }
        }

        // se reproducirá el siguiente elemento si hay alguno. Esto puede
        // resultar en un urlwrapper sin procesar y entonces se llamará a
        // playnext() nuevamente.
        MediaServiceCommandHelper.issuePlayNextCommand(this);
    }

    /**
     * Result of the song lookup for the current ICY title: null clears the song, a found one is
     * added to recents, and either way a metadata event refreshes the views.
     */
    @Override
    public void onMetadataRetrieverPrepared(Music music) {
        mCurrentMusic = music;

        if(mCurrentMusic != null){
            UserSelectedEntity.createRecent(MediaService.this, MyApplication.getInstance().getDaoSession(), music);
        }
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED");

    }

    // === Audio and network connection reconnect stuff ==============================================================
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Only posts the change; MediaPlayerHandler does the work.
            mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Resumes a radio when the network comes back soon after dropping during playback.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = true;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                isConnected = false;
            }

            if (isConnected) {
                long lElapsedSeconds = Utils.getCurrentTimeInSeconds() - mWasPlayingWhenConnectionDropAt;

                // Example: a drop at 1,000 s while playing and a reconnect at 1,045 s gives 45 <
                // 60, so the radio reopens. If nothing played at the drop the stamp is 0, the
                // elapsed time is the whole clock, and nothing reopens.
                if (lElapsedSeconds < RECONNECTION_TIMEOUT_SECONDS) {
                    // Only radios resume; the stamp is cleared either way.
                    if (mCurrentPlayable instanceof Radio) {
                        // si es un radio reanudamos la reproducción automáticamente
                        MediaService.this.open(mCurrentPlayable, "NETWORK_RECONNECTION");
                    }

                    mWasPlayingWhenConnectionDropAt = 0;
                }
            } else {
                // Stamped only while playing, so a drop during loading or pause never causes a
                // resume.
                mWasPlayingWhenConnectionDropAt = isPlaying() ? Utils.getCurrentTimeInSeconds() : 0;
            }
        }
    };

    /**
     * Arms one start check TIMEOUT after a URL is handed to the player: if a player exists but is
     * not playing by then, another play-next step runs. Any earlier check is removed first, so
     * only the latest URL is timed. The handler is created lazily on the calling thread's looper.
     */
    private void setTimeoutHandler() {
        // validar si hay que crear el timeout handler primero
        if (mTimeoutHandler == null) {
            mTimeoutHandler = new Handler();
        }
        // remover cualquier callback en caso de que algún otro
        // se encontrara en ejecución.
        stopTimeoutHandler();
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // verificar si la reproducción se inició
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    // si no se inició probamos con el siguiente
                    MediaServiceCommandHelper.issuePlayNextCommand(MediaService.this);
                }
            }
        }, TIMEOUT);
    }


    /**
     * Cancels a pending start check; called when playback starts, on each playNext step and on
     * stop.
     */
    private void stopTimeoutHandler() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds the candidate URLs for one playlist entry, in the order they are tried.
     */
    public URLWrapper getValidUrls(String url) {
        List<String> validRealUrlList = new ArrayList<>();
        // (?i) lets replaceFirst match the scheme in any letter case.
        String strMiddleReplaceFormat = "(?i)%s";
        String httpReplaceFormat = String.format(strMiddleReplaceFormat, HTTP);
        String mmsReplaceFormat = String.format(strMiddleReplaceFormat, MMS);
        if (url.toLowerCase(Locale.US).startsWith(HTTP)) {
            // For HTTP streams we first try the given protocol, then mmsh:// and mmst://.
            validRealUrlList.add(url.replaceFirst(httpReplaceFormat, HTTP));
            validRealUrlList.add(url.replaceFirst(httpReplaceFormat, MMSH));
            validRealUrlList.add(url.replaceFirst(httpReplaceFormat, MMST));
        } else if (url.toLowerCase(Locale.US).startsWith(MMS)) {
            validRealUrlList.add(url.replaceFirst(mmsReplaceFormat, MMSH));
            validRealUrlList.add(url.replaceFirst(mmsReplaceFormat, MMST));
            validRealUrlList.add(url.replaceFirst(mmsReplaceFormat, HTTP));
        } else {
            validRealUrlList.add(url);
        }

        Log.e(TAG, "getValidUrls original: " + url);

        for (String validUrl : validRealUrlList) {
            Log.e(TAG, "getValidUrls(): " + validUrl);
        }

        return new URLWrapper(validRealUrlList);
    }

    // === favorite calls ============================================================================================
    public void toggleCurrentPlayableAsFavorite() {
        // Toggles the playable, not the recognized song, logs the event and refreshes the wearable
        // metadata.
        UserSelectedEntity.toggleAsFavoriteAndSync(this, MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), mCurrentPlayable);
        AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        WearListenerService.syncMetadata(this);
    }

    public boolean isCurrentPlayableFavorite() {
        return UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), mCurrentPlayable);
    }

    /**
     * Prefers the recognized song; with none, a playable that is itself Music is toggled instead,
     * and otherwise nothing happens.
     */
    public void toggleCurrentMusicAsFavorite() {
        if (mCurrentMusic != null) {
            UserSelectedEntity.toggleAsFavoriteAndSync(this, MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), mCurrentMusic);
            AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        } else if (mCurrentPlayable instanceof Music) {
            toggleCurrentPlayableAsFavorite();
        }
    }

    /**
     * Same choice as the toggle: song first, then a Music playable, else false.
     */
    public boolean isCurrentMusicFavorite() {
        if (mCurrentMusic != null) {
            return UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), mCurrentMusic);
        } else if (mCurrentPlayable instanceof Music) {
            return isCurrentPlayableFavorite();
        } else {
            return false;
        }
    }

    // getters
    public Playable getCurrentPlayable() {
        return mCurrentPlayable;
    }

    public Music getCurrentMusic() {
        return mCurrentMusic;
    }

    public String getCurrentMetadataString() {
        return mCurrentMetadataString;
    }

    // getters MediaPlayer
    public int getCurrentPosition() {
        // -1 when no player exists, as after stop.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return mCurrentDuration;
    }

    /**
     * -1 without a player; otherwise the player's own result.
     */
    public int seekTo(int msec) {
        return mMediaPlayer != null ? mMediaPlayer.seekTo(msec) : -1;
    }

    // helpers
    public String getCurrentTitle() {
        // The recognized song wins over the playable; empty string when neither exists.
        String title = "";
        if (mCurrentMusic != null) {
            title = mCurrentMusic.getTitle(this).toString();
        } else if (mCurrentPlayable != null) {
            title = mCurrentPlayable.getTitle(this).toString();
        }
        return title;
    }

    public String getCurrentSubtitle() {
        String subtitle = "";
        if (mCurrentMusic != null) {
            subtitle = mCurrentMusic.getSubTitle(this).toString();
        } else if (mCurrentPlayable != null) {
            subtitle = mCurrentPlayable.getSubTitle(this).toString();
        }
        return subtitle;
    }

    public Bitmap getCurrentImage() {
        if (mCurrentImage != null) {
            return mCurrentImage;
        }
        return null;
    }

    // update stuff
    private void updateRemoteControls() {
        // editMetadata(true) starts from empty metadata, so any field not set here is cleared.
        final RemoteControlClientCompat.MetadataEditorCompat metadataEditor = mRemoteControlClientCompat.editMetadata(true);

        final Bitmap bitmap = getCurrentImage();
        if (bitmap != null) {
            metadataEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, bitmap);
        } else {
            // Falls back to the launcher icon, decoded again on each update.
            metadataEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }

        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentTitle());
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getCurrentSubtitle());

        metadataEditor.apply();
    }

    /**
     * Takes the image from the recognized song, else the playable. A changed URL is loaded once;
     * it may name a resource in this package or a remote URL, which is also sent to
     * ChromecastManager. Results arrive in mCurrentImageTarget.
     */
    private void fetchCurrentImage() {
        String strImage = "";
        if (mCurrentMusic != null) {
            strImage = mCurrentMusic.getImageURL(true, 400);
        } else if (mCurrentPlayable != null) {
            strImage = mCurrentPlayable.getImageURL(true, 400);
        }
        if (strImage != null && !strImage.isEmpty()) {
            if (!strImage.equals(mCurrentImageUrl)) {
                mCurrentImageUrl = strImage;

                // getIdentifier returns 0 when the string is not a resource name in this package.
                int resource = getResources().getIdentifier(mCurrentImageUrl, null, getPackageName());
                if (resource != 0) {
                    Picasso.with(this).load(resource).into(mCurrentImageTarget);
                } else {
                    Picasso.with(this).load(strImage).into(mCurrentImageTarget);
                    ChromecastManager.getInstance().sendMetadataImageUrl(strImage);
                }
            }
        } else {
            // Without a URL the launcher icon loads through the same target, so views still get an
            // image event.
            Picasso.with(this).load(R.mipmap.ic_launcher).into(mCurrentImageTarget);
        }
    }

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target; a local one could
     * be collected before the load ends.
     */
    private Target mCurrentImageTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load recycles and drops the old artwork, so views show the launcher icon.
            if (mCurrentImage != null) {
                mCurrentImage.recycle();
            }
            mCurrentImage = null;
            EventsHelper.sendEvent(MediaService.this, "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED");
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The service keeps its own copy, so recycling it later leaves the bitmap Picasso
            // passed in untouched.
            if (!bitmap.equals(mCurrentImage)) {
                if (mCurrentImage != null) {
                    mCurrentImage.recycle();
                }
                mCurrentImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // The receiver handles this event without fetching again, which keeps image and
            // playstate events from triggering each other in a loop.
            EventsHelper.sendEvent(MediaService.this, "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED");
        }
    };

    /**
     * Rebuilds the notification from the current title, subtitle, image and state and posts it
     * with startForeground each time, which keeps the service in the foreground and replaces the
     * earlier notification under the same id.
     */
    private void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_status).setContentTitle(getCurrentTitle()).setContentText(getCurrentSubtitle()).setWhen(0);

        // Open intent
        Intent intent = new Intent("com.garlano.ituner.NOTIFICATION_LAUNCH_ACTIVITY");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for the launch intent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        Notification notification = buildExpandedView(builder.build());

        startForeground(MEDIASERVICE_ID, notification);
    }

    /**
     * Swaps in custom layouts: the small one in all cases, the expanded one on API 16 and later,
     * where bigContentView exists.
     */
    private Notification buildExpandedView(Notification rv) {
        RemoteViews newView = new RemoteViews(getPackageName(), R.layout.notification_small);
        setupContentView(newView);
        rv.contentView = newView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newView = new RemoteViews(getPackageName(), R.layout.notification_expanded);
            setupExpandedContentView(newView);
            rv.bigContentView = newView;
        }
        return rv;
    }

    /**
     * Fills the small layout. With a playable it shows image, texts and a button that shows pause
     * while playing, a spinner while loading and play otherwise; with none it shows the app name
     * and hides the controls. The buttons send PLAY_STOP and CLOSE back to this service.
     */
    private void setupContentView(RemoteViews newView) {
        if (mCurrentPlayable != null) {
            // Image
            Bitmap bitmap = getCurrentImage();
            if (bitmap != null) {
                newView.setImageViewBitmap(R.id.coverart, bitmap);
            } else {
                newView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            }

            // Title
            String title = getCurrentTitle();
            newView.setTextViewText(R.id.title, title);

            // Subtitle
            String subtitle = getCurrentSubtitle();
            newView.setTextViewText(R.id.subtitle, subtitle);

            // play / pause / loading
            if (isPlaying()) {
                newView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_pause_dark);
                newView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                newView.setViewVisibility(R.id.play_pause, View.GONE);
                newView.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                newView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_play_dark);
                newView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            // Imagen
            newView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);

            // Titulo
            newView.setTextViewText(R.id.title, getString(R.string.app_name));

            // Subtitulo
            newView.setTextViewText(R.id.subtitle, "Nothing to play right now");

            // loading, play pause
            newView.setViewVisibility(R.id.pb_loading, View.GONE);
            newView.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // Create intents
        newView.setOnClickPendingIntent(R.id.play_pause, createPendingIntent(REQUEST_CODE_NOTIFICATION_PLAY_STOP, CMD_PLAY_STOP));
        newView.setOnClickPendingIntent(R.id.close, createPendingIntent(REQUEST_CODE_NOTIFICATION_CLOSE, CMD_CLOSE));
    }

    /**
     * Same content for the expanded layout, with its own request codes so its button intents do
     * not replace the small view's.
     */
    private void setupExpandedContentView(RemoteViews newView) {
        if (mCurrentPlayable != null) {
            // Image
            Bitmap bitmap = getCurrentImage();
            if (bitmap != null) {
                newView.setImageViewBitmap(R.id.coverart, bitmap);
            } else {
                newView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            }

            // Title
            String title = getCurrentTitle();
            newView.setTextViewText(R.id.title, title);

            // Subtitle
            String subtitle = getCurrentSubtitle();
            newView.setTextViewText(R.id.subtitle, subtitle);

            // play / pause / loading
            if (isPlaying()) {
                newView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_pause_dark);
                newView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                newView.setViewVisibility(R.id.play_pause, View.GONE);
                newView.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                newView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_play_dark);
                newView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            // Imagen
            newView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);

            // Titulo
            newView.setTextViewText(R.id.title, getString(R.string.app_name));

            // Subtitulo
            newView.setTextViewText(R.id.subtitle, "Nothing to play right now");

            // loading, play pause
            newView.setViewVisibility(R.id.pb_loading, View.GONE);
            newView.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // Create intents
        newView.setOnClickPendingIntent(R.id.play_pause, createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP, CMD_PLAY_STOP));
        newView.setOnClickPendingIntent(R.id.close, createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_CLOSE, CMD_CLOSE));
    }

    /**
     * Service intent carrying the command, with NOTIFICATION as origin. FLAG_CANCEL_CURRENT drops
     * any earlier PendingIntent with the same request code, so each build installs fresh extras.
     */
    private PendingIntent createPendingIntent(int requestCode, String command) {
        // Create intents
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(CMD);
        intent.putExtra(CMD, command);
        intent.putExtra(CMD_EXTRA_FROM, "NOTIFICATION");
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Sends one failure to several places: toUser sends the error event, plus crash logging on
     * flagged devices. With network available, radios report a failed stream to the server when
     * toServer is set and send an analytics event when toFirebase is set; podcast episodes report
     * their own error whatever the flags.
     */
    private void reportError(StreamWrapper currentStream, String errorType, boolean toServer, boolean toFirebase, boolean toUser) {

        if (toUser) {
            reportErrorToUser();
            if (Utils.isAffectedSamsungDevice()) {
                String error = String.format(Locale.US, "%s - %s", TAG, errorType);
                Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
                Crashlytics.logException(new Exception(error));
            }
        }

        // report to server
        if (MyApplication.getInstance().isNetworkAvailable()) {
            DaoSession session = MyApplication.getInstance().getDaoSession();

            if (mCurrentPlayable instanceof Radio) {
                if (currentStream != null && currentStream.didFail() && toServer) {
                    currentStream.reportError(session, errorType, mCurrentPlayable.getTitle(this).toString());
                }

                if (currentStream != null && toFirebase) {
                    String sId = mCurrentPlayable != null ? mCurrentPlayable.toString() : "NO_PLAYABLE";
                    AnalyticsManager.getInstance().reportEvent("ERROR", errorType, sId, 0);
                }

            } else if (mCurrentPlayable instanceof PodcastEpisode) {
                ((PodcastEpisode) mCurrentPlayable).reportError(session);
            }

        }
    }

    /**
     * Error event that the UI shows as the generic player message.
     */
    private void reportErrorToUser() {
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE", "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE", getString(R.string.TRANS_PLAYER_ERROR));
    }

    private void reportGeolocationErrorToUser() {
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE", "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE", getString(R.string.TRANS_PLAYER_LOCATION_ERROR));
    }

    /**
     * Radios report success only for a stream marked as played; podcast episodes report with the
     * position, which is -1 when no player exists.
     */
    private void reportSuccess(Playable playable, StreamWrapper currentStream, int currentPos) {
        DaoSession session = MyApplication.getInstance().getDaoSession();

        if (playable instanceof Radio) {
            String sId = playable.toString();
            if (currentStream != null && currentStream.didPlay()) {
                // report success
                currentStream.reportSuccess(session);
                AnalyticsManager.getInstance().reportEvent("SUCCESS", "radio did play", sId, 0);
            }
        } else if (playable instanceof PodcastEpisode) {
            ((PodcastEpisode) playable).reportSuccess(session, currentPos);
        }
    }

    // Non free playable limit handler
    private final Handler mNonFreeMusicHandler = new Handler() {
        // Runs every LIMIT_MSG_DELAY ms while an item is loaded. In the free tier, once the
        // playable says the position reached its limit, it starts the pro purchase, shows a toast
        // and opens the next playable. It re-queues itself after each run; stop and onDestroy
        // remove pending messages to end the polling.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LIMIT_MSG:
                    if (AppSettingsManager.getInstance().isFree()) {
                        // compare current position to the end of the playback
                        if (mCurrentPlayable != null && mCurrentPlayable.testReachedLimit(getCurrentPosition())) {
                            // purchase pro
                            BillingManager.getInstance().purchaseInapp("pro_upgrade");
                            // Show error
                            Utils.showToast(MediaService.this, getString(R.string.TRANS_OFFLINE_SONGS_LIMIT_REACHED), Toast.LENGTH_LONG);
                            // open next playable
                            Playable nextPlayable = mCurrentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession());
                            open(nextPlayable, "NEXT_PLAYABLE");

                        }
                    }
                    break;
            }

            queueNextLimitMessage();
        }
    };

    private void queueNextLimitMessage() {
        // obtainMessage only builds the message, so removing pending LIMIT_MSG first leaves one
        // check queued.
        Message msg = mNonFreeMusicHandler.obtainMessage(LIMIT_MSG);
        mNonFreeMusicHandler.removeMessages(LIMIT_MSG);
        mNonFreeMusicHandler.sendMessageDelayed(msg, LIMIT_MSG_DELAY);
    }

    // Event receiver. Updates every necessary component state thanks to it
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playstate, metadata and playable events redraw the notification and remote controls
            // and fetch the image; image events redraw without fetching. Wearable and widget sync
            // happen in both cases, even after the notification was removed.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                        if (!mRemoveNotification) {
                            updateNotification();
                            updateRemoteControls();
                            fetchCurrentImage();
                        }
                        WearListenerService.syncMetadata(MediaService.this);
                        updateWidget();
                        break;
                    case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                        if (!mRemoveNotification) {
                            updateNotification();
                            updateRemoteControls();
                        }
                        WearListenerService.syncMetadata(MediaService.this);
                        updateWidget();
                        break;
                    // A route change while playing or loading reopens the playable so playback
                    // restarts on the new route; the current title is sent either way.
                    case "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED":
                        // call play current playable
                        if (isPlaying() || isLoading()) {
                            playCurrentPlayable("ROUTE_TO_CHROMECAST");
                        }
                        ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);

                        break;
                    case "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED":
                        if (mMediaPlayer != null) {
                            // The preset preference is stored as a numeric string; "-1" is the
                            // default when none is stored.
                            short preset = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                            mMediaPlayer.setEqualizerPreset(preset);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Pushes title, subtitle, state and artwork to every placed widget through one update
     * broadcast. The image goes as PNG bytes, an empty array when there is none, and nothing is
     * sent if getAppWidgetIds returns null.
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisAppWidget = new ComponentName(getApplicationContext(), MyTunerWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        if (appWidgetIds != null) {
            byte[] mImage = new byte[0];
            Bitmap bitmap = getCurrentImage();

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                mImage = stream.toByteArray();
            }

            Intent broadcast = new Intent(getApplicationContext(), MyTunerWidgetProvider.class);
            broadcast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            broadcast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            broadcast.putExtra("MyTunerWidgetProvider.mTitle", getCurrentTitle());
            broadcast.putExtra("MyTunerWidgetProvider.mSubitle", getCurrentSubtitle());
            broadcast.putExtra("MyTunerWidgetProvider.hasPlayable", mCurrentPlayable != null);
            broadcast.putExtra("MyTunerWidgetProvider.mImage", mImage);
            broadcast.putExtra("MyTunerWidgetProvider.mPlayerState", mPlayerState);

            getApplicationContext().sendBroadcast(broadcast);
        }
    }

    /**
     * Ad keywords from the playable's and the song's titles and subtitles, plus genre names for
     * radios; empty when nothing is open.
     */
    public List<String> getAdKeywords() {
        List<String> keywords = new ArrayList<>();
        if (mCurrentPlayable != null) {
            keywords.add(mCurrentPlayable.getTitle(MediaService.this).toString());
            keywords.add(mCurrentPlayable.getSubTitle(MediaService.this).toString());
        }
        if (mCurrentMusic != null) {
            keywords.add(mCurrentMusic.getTitle(MediaService.this).toString());
            keywords.add(mCurrentMusic.getSubTitle(MediaService.this).toString());
        }
        if (mCurrentPlayable instanceof Radio) {
            List<Genre> genres = Genre.getAllForRadio(MyApplication.getInstance().getDaoSession(), mCurrentPlayable.getObjectId());
            if (genres != null) {
                for (Genre g : genres) {
                    keywords.add(g.getName());
                }
            }
        }
        return keywords;
    }
}
