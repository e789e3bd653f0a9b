/*
 * Converts between server payloads and the local database. Incoming favorites are dispatched by
 * which id each element carries. Music and podcasts are fetched in the background through
 * GetSongInfoTask and GetPodcastInfoTask and saved only when their callback runs on the main
 * thread. Radios and bundled music are recorded at once, and achievement names set badge flags in
 * preferences. Outgoing, the stored playback, song, podcast and usage events are flattened into
 * lists of key/value maps. BADGES links the badge preference keys to their names both ways,
 * through addAllToFavorites and getCompletedTasks.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIUtils {

    /**
     * Badge string resources. Each id is both the preference key for the badge flag and, through
     * getString, the name compared with achievements sent by the server.
     */
    private static final Integer[] BADGES = {
            R.string.badge_alarm,
            R.string.badge_favs,
            R.string.badge_location,
            R.string.badge_login,
            R.string.badge_one_hour,
            R.string.badge_podcast,
            R.string.badge_search,
            R.string.badge_share,
            R.string.badge_song
    };

    /**
     * Builds a map whose key is the name translateTypeIntToString gives for type, mapped to id.
     * country_code is added only when it is non-null and non-empty, so a null or "" code gives a
     * one-entry map.
     */
    public static Map<String, Object> createElementJSON (int type, long id, String country_code) {
        String stringType = UserSelectedEntity.translateTypeIntToString(type);
        HashMap<String, Object> map = new HashMap<>();
        map.put(stringType, id);
        if (country_code != null && !country_code.isEmpty()) {
            map.put("country_code", country_code);
        }
        return map;
    }

    /**
     * A null collection does nothing. For each element the ids are tested in a fixed order: music,
     * podcast, radio, bundled music, then achievement. Only the first non-zero id is used, so an
     * element carrying both a music id and a radio id is stored only as music.
     */
    public static void addAllToFavorites(final Context context, final DaoSession session, Collection<APIResponse.FavoritesElement> favorites) {
        if (favorites != null) {
            for (final APIResponse.FavoritesElement element : favorites) {
                // An exception from one element is caught here, so the remaining elements are
                // still processed.
                try {
                    if (element.mMusicId != 0) {
                        addMusicsToFavorites(context, session, element);
                    } else if (element.mPodcastId != 0) {
                        addPodcastsToFavorites(context, session, element);
                    } else if (element.mRadioId != 0) {
                        addRadiosToFavorites(context, session, element);
                    } else if (element.mBundledMusicId != 0) {
                        addBundledMusicsToFavorites(context, session, element);
                    } else if (element.mAchievement != null) {
                        // Every badge whose name equals the achievement gets its flag set; an
                        // achievement matching no badge changes nothing.
                        for(Integer stringId : BADGES) {
                            if (element.mAchievement.equals(context.getString(stringId))) {
                                PreferencesHelpers.setBooleanSetting(context, stringId, true);
                            }
                        }
                    }
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Falls back to "us" when the element has no country code. The id is passed as a string with
     * lookup mode on, so the task resolves the track by id. The song and favorite are written
     * later, on the main thread, and only if a song came back.
     */
    private static void addMusicsToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        String code = element.mCountryCode != null ? element.mCountryCode : "us";
        new GetSongInfoTask(true, code, new GetSongInfoTask.MetadataRetrieverPreparedListener() {
            @Override
            public void onMetadataRetrieverPrepared(Music song) {
                if (song != null) {
                    Music.insertOrReplace(session, song);
                    UserSelectedEntity.createFavorite(context, session, song, element.mTimestamp);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.mMusicId + "");
    }

    /**
     * Reads the radio from the local database by id rather than from the network, then records it
     * as a favorite with the server's timestamp.
     */
    private static void addRadiosToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        Radio radio = Radio.get(session, element.mRadioId);
        UserSelectedEntity.createFavorite(context, session, radio, element.mTimestamp);
    }

    private static void addBundledMusicsToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        UserSelectedEntity.create(context, session, element.mBundledMusicId, 3, 0, 0L);
    }

    /**
     * The podcast is loaded in the background from API.sPodcastCache; the callback stores it and
     * then records the favorite with the element's timestamp.
     */
    private static void addPodcastsToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        new GetPodcastInfoTask(session, new GetPodcastInfoTask.PodcastRetrieverPreparedListener() {
            @Override
            public void onPodcastRetrieverPrepared(Podcast podcast) {
                Podcast.insertOrReplace(session, podcast);
                UserSelectedEntity.createFavorite(context, session, podcast, element.mTimestamp);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.mPodcastId);
    }

    /**
     * Returns null, not an empty list, when no playback events are stored. Otherwise it gives one
     * map per event, in the order getAll returns them; connecting_date is filled from getPlayDate.
     */
    public static List<HashMap<String, Object>> getAllPlaybackEvents (DaoSession session) {
        List<AppPlaybackEvent> pbEvents = AppPlaybackEvent.getAll(session);
        if (pbEvents == null || pbEvents.isEmpty()) {
            return null;
        } else {
            List<HashMap<String, Object>> playbackEvents = new ArrayList<>();
            for (AppPlaybackEvent event : pbEvents) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("radio_id", event.getRadio());
                map.put("stream_id", event.getStream());
                map.put("success", event.getSuccess());
                map.put("start_date", event.getStartDate());
                map.put("end_date", event.getEndDate());
                map.put("connecting_date", event.getPlayDate());
                map.put("error_description", event.getErrorDescription());
                map.put("has_metadata", event.getMetadata());
                playbackEvents.add(map);
            }
            return playbackEvents;
        }
    }

    public static List<HashMap<String, Object>> getAllSongEvents (DaoSession session) {
        List<AppSongEvent> songEvents = AppSongEvent.getAll(session);
        if (songEvents == null || songEvents.isEmpty()) {
            return null;
        } else {
            List<HashMap<String, Object>> songPlays = new ArrayList<>();
            for (AppSongEvent event : songEvents) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("radio_id", event.getRadio());
                map.put("song_id", event.getSong());
                map.put("start_date", event.getStartDate());
                map.put("end_date", event.getEndDate());
                map.put("was_zapping", event.getWasZapping());
                map.put("metadata", event.getMetadata());
                songPlays.add(map);
            }
            return songPlays;
        }
    }

    /**
     * Only a null result gives null here; an empty event list gives an empty list.
     */
    public static List<HashMap<String, Object>> getAllPodcastEvents (DaoSession session) {
        List<AppPodcastEvent> podEvents = AppPodcastEvent.getAll(session);
        if (podEvents == null) {
            return null;
        } else {
            List<HashMap<String, Object>> podcastPlays = new ArrayList<>();
            for (AppPodcastEvent event : podEvents) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("podcast_id", event.getPodcastId());
                map.put("episode_id", event.getEpisodeId());
                map.put("start_date", event.getStartDate());
                map.put("connecting_date", event.getPlayDate());
                map.put("time_played", event.getTimePlayed());
                map.put("success", event.getSuccess());
                podcastPlays.add(map);
            }
            return podcastPlays;
        }
    }

    /**
     * Startup and shutdown events with the same session id are merged into one map. Example:
     * startup "s1" at "100", shutdown "s1" at "200" and shutdown "s2" at "300" yield one entry
     * {start_date 100, end_date 200}, and "s2" is dropped because it has no start. The result
     * follows HashMap iteration order, not event order.
     */
    public static List<HashMap<String, Object>> getAllUsageEvents(DaoSession session) {
        List<AppUsageEvent> usageEvents = AppUsageEvent.getAll(session);
        Map<String, HashMap<String, Object>> appSessions = new HashMap<>();
        List<HashMap<String, Object>> sessionsList = new ArrayList<>();
        if (usageEvents == null || usageEvents.isEmpty()) {
            return null;
        } else {
            // Merge startup and shutdown events of the same session into one entry
            for (AppUsageEvent event : usageEvents) {
                String id = event.getSessionId();
                HashMap<String, Object> map;
                if (appSessions.containsKey(id)) {
                    map = appSessions.get(id);
                } else {
                    map = new HashMap<>();
                }
                if (event.getStartup()) {
                    map.put("start_date", event.getDate());
                } else {
                    // A shutdown date equal to "0" is sent as an explicit null end_date, not as
                    // the string "0".
                    if (event.getDate().equals("0"))
                        map.put("end_date", null);
                    else
                        map.put("end_date", event.getDate());
                }
                appSessions.put(id, map);
            }
            // Sessions seen only through a shutdown event are left out.
            for (HashMap<String, Object> map : appSessions.values()) {
                if (map.containsKey("start_date"))
                    sessionsList.add(map);
            }
            return sessionsList;
        }
    }

    /**
     * Collects the names of the badges whose preference flag is true, in BADGES order. With no
     * flag set the list is empty, never null.
     */
    public static List<String> getCompletedTasks(Context context) {
        List<String> achievements = new ArrayList<>();
        for(int stringId : BADGES) {
            boolean done = PreferencesHelpers.getBooleanSetting(context, stringId, false);
            if (done) {
                achievements.add(context.getString(stringId));
            }
        }
        return achievements;
    }
}
