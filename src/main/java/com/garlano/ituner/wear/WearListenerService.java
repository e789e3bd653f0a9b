/*
 * Handles messages that a paired wearable sends to the phone and, for list, image and now-playing
 * updates, answers by publishing data items the watch can read. onMessageReceived picks a branch
 * by the message path: playback commands go through MediaServiceCommandHelper, error reports go to
 * Crashlytics, and any work needing the network or the database runs on a new thread. List sync,
 * metadata sync and image sync each build their own GoogleApiClient and wait up to five seconds
 * for it to connect. Each then puts a DataMap at a path under "/mytunerwear/". Playback and
 * now-playing data both depend on the static MediaService.sService instance being set.
 */
package com.garlano.ituner.wear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.AppleSongsAPI;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WearListenerService extends WearableListenerService {

    /**
     * Tag used by every log call in the data-item result callbacks below.
     */
    private static final String TAG = WearListenerService.class.getSimpleName();

    /**
     * Longest time each runnable blocks waiting for the GoogleApiClient to connect. If it does not
     * connect in time, that runnable sends nothing and does not retry.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Pixel size requested for item image URLs in list sync, and the width and height that image
     * sync resizes into before cropping.
     */
    private static final int IMAGE_SIZE = 200;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // We get here the MessageEvents that enables the communication between the Wearable and the Mobile
        Context ctx = MyApplication.getInstance().getApplicationContext();

        if ("/mytunerwear/MESSAGE/REQUEST".equalsIgnoreCase(messageEvent.getPath())) {

            // Payload bytes are decoded with the platform default charset into a list type string
            // such as "TOP_STATIONS" or "PODCAST_EPISODES:42".
            String listExtra = new String(messageEvent.getData());
            syncListType(getApplicationContext(), listExtra);

        } else if ("/mytunerwear/MESSAGE/IMAGE".equalsIgnoreCase(messageEvent.getPath())) {

            // The payload stays Base64 text here, because SyncImageRunnable decodes it and also
            // reuses the encoded form in its data path.
            String urlBase64 = new String(messageEvent.getData());
            syncImage(getApplicationContext(), urlBase64);

        } else if ("/mytunerwear/MESSAGE/OPENAPP/".equalsIgnoreCase(messageEvent.getPath())) {

            // Asks for this app's own launch intent and starts it only when some activity resolves
            // it.
            PackageManager manager = getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(getPackageName());
            if (i.resolveActivity(manager) != null) {
                startActivity(i);
            }

        } else if ("/mytunerwear/MESSAGE/PLAYITEM/".equalsIgnoreCase(messageEvent.getPath())) {

            String extra = new String(messageEvent.getData());
            playItem(ctx, extra);

        } else if ("/mytunerwear/MESSAGE/STARTPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {

            // The start branch sends the play/stop command and the stop branch sends the stop
            // command. Both tag "ANDROID_WEAR" as the source.
            MediaServiceCommandHelper.issuePlayStopCommand(ctx, "ANDROID_WEAR");

        } else if ("/mytunerwear/MESSAGE/STOPPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {

            MediaServiceCommandHelper.issueStopCommand(ctx, "ANDROID_WEAR");

        } else if ("/mytunerwear/MESSAGE/TOGGLEFAVORITE/".equalsIgnoreCase(messageEvent.getPath())) {

            // Toggles the favourite state through the media service; unlike the play commands, it
            // passes no source tag.
            MediaServiceCommandHelper.issueToggleFavoriteCommand(ctx);

        } else if ("/mytunerwear/MESSAGE/ERROR/".equalsIgnoreCase(messageEvent.getPath())) {

            // The error payload is itself a serialized DataMap. It carries a Java-serialized
            // Throwable under "exception" and the watch's build strings under "board",
            // "fingerprint", "model", "manufacturer" and "product".
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

            ByteArrayInputStream in = new ByteArrayInputStream(dataMap.getByteArray("exception"));

            try {

                // If the bytes cannot be read, or the throwable's class is not on the phone's
                // classpath, the exception is only printed and nothing goes to Crashlytics.
                ObjectInputStream is = new ObjectInputStream(in);
                Throwable ex = (Throwable) is.readObject();

                // The custom keys are set before logException so they are attached to this report;
                // "wear_exception" marks it as coming from the watch.
                Crashlytics.setBool("wear_exception", true);
                Crashlytics.setString("board", dataMap.getString("board"));
                Crashlytics.setString("fingerprint", dataMap.getString("fingerprint"));
                Crashlytics.setString("model", dataMap.getString("model"));
                Crashlytics.setString("manufacturer", dataMap.getString("manufacturer"));
                Crashlytics.setString("product", dataMap.getString("product"));
                Crashlytics.logException(ex);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns at once. The JSON payload is parsed and played on a new thread, because the podcast
     * and song branches make network calls.
     */
    private static void playItem(Context context, String data) {
        // Work is done on a new thread so that onMessageReceived can return
        new Thread(new PlayItemRunnable(context, data)).start();
    }

    private static void syncListType(Context context, String listExtra) {
        // Work is done on a new thread so that onMessageReceived can return
        new Thread(new SyncListTypeRunnable(context, listExtra)).start();
    }

    /**
     * Public entry point that pushes the current now-playing state to the watch. No message branch
     * in this class calls it.
     */
    public static void syncMetadata(Context context) {
        // We send the metadata
        new Thread(new SyncMetadataRunnable(context)).start();
    }

    /**
     * Plays one item chosen on the watch, described by a JSON object with "id", "type" and, where
     * needed, "country_code" or "podcast_id".
     */
    private static class PlayItemRunnable implements Runnable {

        private final Context mContext;
        private final String mMessage;

        public PlayItemRunnable(Context context, String message) {
            mContext = context;
            mMessage = message;
        }

        @Override
        public void run() {
            try {
                JSONObject json = new JSONObject(mMessage);

                // "id" and "type" are required: getLong and getString throw JSONException when
                // either is missing, which drops the whole request. The other two are optional and
                // default to "" and 0.
                long id = json.getLong("id");
                String type = json.getString("type");
                String country_code = json.optString("country_code");
                long podcast_id = json.optLong("podcast_id");

                // A radio is started entirely by an intent command, so this branch needs no
                // service check and no lookup.
                if ("RADIO".equals(type)) {

                    MediaServiceCommandHelper.issueStartRadioFromIntentCommand(mContext, id);

                } else if ("PODCAST_EPISODE".equals(type)) {

                    // Starts the service first, then looks up the podcast in the local database
                    // and fetches its episodes. The episode is opened only if sService is set by
                    // the time the fetch returns; otherwise the request ends silently.
                    MediaServiceCommandHelper.startService(mContext);

                    Podcast podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcast_id);
                    // When podcast_id was missing it is 0. If Podcast.get returns null for it, the
                    // fetch is skipped and nothing plays.
                    List<PodcastEpisode> episodes = podcast != null ? API.getPodcastEpisodes(podcast) : null;
                    if (episodes != null && MediaService.sService != null) {
                        // Linear search by episode id; the first match is opened and the loop
                        // stops.
                        for (PodcastEpisode ep : episodes) {
                            if (ep.mId.longValue() == id) {

                                MediaService.sService.open(ep, "ANDROID_WEAR");
                                break;
                            }
                        }
                    }

                } else if ("SONG".equals(type)) {

                    // Song details are fetched by id together with the country code that list sync
                    // stored for the song. The song plays only if the fetch succeeds and the
                    // service instance exists.
                    MediaServiceCommandHelper.startService(mContext);

                    Music mus = AppleSongsAPI.getSongInfo(id, country_code);
                    if (mus != null && MediaService.sService != null) {
                        MediaService.sService.open(mus, "ANDROID_WEAR");
                    }
                }

            } catch (JSONException e) {
                // Only JSONException is caught here; any other exception ends this worker thread.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the list the watch asked for and publishes it as one data item per list type.
     */
    public static class SyncListTypeRunnable implements Runnable {

        private final Context mContext;
        private final String mListType;

        public SyncListTypeRunnable(Context context, String listType) {
            mContext = context;
            mListType = listType;
        }

        @Override
        public void run() {
            /*
             * The list is sent to the wearable through the DataApi, which needs a connected
             * GoogleApiClient and a Data Request
             */
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Wearable.API)
                    .build();

            // Nothing is built or sent unless the client connects within the timeout.
            if (googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS).isSuccess()) {
                // Some objects that we will need during the code
                DaoSession session = MyApplication.getInstance().getDaoSession();
                // Building and sending both require a default country. Without one, no data item
                // is put at all, so the watch receives no update.
                Country defCountry = Preferences.getDefaultCountry();
                List<NavigationEntityItem> myEntities = new ArrayList<>();

                if (defCountry != null) {
                    // With a null list type, no entries are built. The item is still put, at a
                    // path ending in "/DATA/null/", holding only the timestamp.
                    if (mListType != null) {
                        // We check the type to get the list, as needed
                        if (mListType.startsWith("FAVORITES")) {

                            // Each favourite is resolved to its object through getObject. A null
                            // result is added as it is, and the instanceof chain below then skips
                            // it, because null matches no branch.
                            List<UserSelectedEntity> favoritesList = UserSelectedEntity.getAll(session, 0, new int[]{0, 1});
                            if (favoritesList != null) {
                                for (UserSelectedEntity use : favoritesList) {
                                    NavigationEntityItem myEntity = use.getObject(session);
                                    myEntities.add(myEntity);
                                }
                            }

                        } else if (mListType.startsWith("TOP_STATIONS")) {

                            Double latitude = MytunerLocationManager.getLatitude();
                            Double longitude = MytunerLocationManager.getLongitude();
                            // Top 15 stations of the default country for the state nearest the
                            // current location.
                            List<Radio> radiosList = Radio.getTopForNearestState(session, defCountry.getId(), latitude, longitude, 15);
                            if (radiosList != null) {
                                myEntities.addAll(radiosList);
                            }

                        } else if (mListType.startsWith("PODCASTS")) {

                            // Podcasts for the default country's code are fetched remotely rather
                            // than read from the database.
                            List<Podcast> podcastsList = API.getPodcasts(defCountry.getCode());
                            if (podcastsList != null) {
                                myEntities.addAll(podcastsList);
                            }

                        } else if (mListType.startsWith("PODCAST_EPISODES")) {
                            try {

                                // The podcast id follows the list type, separated by ':'
                                String[] res = mListType.split(":");
                                // For "PODCAST_EPISODES:42", res[1] is "42" and the id is 42. For
                                // a bare "PODCAST_EPISODES", res has one element, and
                                // parseLong(null) throws NumberFormatException. That exception is
                                // caught, so an empty list is still sent.
                                long podcast_id = Long.parseLong(res.length > 1 ? res[1] : null);
                                // The podcast is looked up in the local database and passed
                                // straight to the episode fetch, even when the lookup finds
                                // nothing.
                                List<PodcastEpisode> episodes = API.getPodcastEpisodes(Podcast.get(session, podcast_id));
                                if (episodes != null) {
                                    myEntities.addAll(episodes);

                                }

                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        } else if (mListType.startsWith("TOP_SONGS")) {

                            // Top 15 chart songs for the default country's code.
                            List<Music> topSongsList = AppleSongsAPI.getCharts(defCountry.getCode(), 15L);
                            if (topSongsList != null) {
                                myEntities.addAll(topSongsList);
                            }
                        }
                    }

                    // The full list type becomes part of the path, so each type, and each podcast
                    // id for episodes, has its own data item. A later send replaces the earlier
                    // one. For example, "TOP_STATIONS" goes to ".../DATA/TOP_STATIONS/".
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create(String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/DATA/%s/", mListType));
                    DataMap dataMap = dataMapRequest.getDataMap();
                    // A fresh timestamp changes the item's content on every send, so the Data API
                    // treats the item as changed and delivers it even when the list itself is the
                    // same.
                    dataMap.putLong("com.garlano.mytunerwear.extra.list.timestamp", System.currentTimeMillis());

                    // Each entry becomes a nested DataMap. Its "ord" field keeps the list
                    // position, because the outer map's keys carry no order.
                    for (int i = 0; i < myEntities.size(); i++) {
                        NavigationEntityItem item = myEntities.get(i);

                        if (item instanceof Radio) {

                            Radio radio = (Radio) item;
                            DataMap dm = new DataMap();
                            dm.putLong("com.garlano.mytunerwear.extra.object.id", radio.getId());
                            dm.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                            dm.putString("com.garlano.mytunerwear.extra.object.type", "RADIO");
                            dm.putString("com.garlano.mytunerwear.extra.object.title", radio.getTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.subtitle", radio.getSubTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.image_url", item.getImageURL(true, IMAGE_SIZE));
                            // Radios and podcasts are keyed by their own id, so two entries with
                            // the same id leave only the later one. For example, radio 7 at index
                            // 3 is stored under key "7" with ord 3.
                            dataMap.putDataMap(Long.toString(radio.getId()), dm);

                        } else if (item instanceof Podcast) {

                            Podcast podcast = (Podcast) item;
                            DataMap dm = new DataMap();
                            dm.putLong("com.garlano.mytunerwear.extra.object.id", podcast.getId());
                            dm.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                            dm.putString("com.garlano.mytunerwear.extra.object.type", "PODCAST");
                            dm.putString("com.garlano.mytunerwear.extra.object.title", podcast.getTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.subtitle", podcast.getSubTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.image_url", item.getImageURL(true, IMAGE_SIZE));
                            dataMap.putDataMap(Long.toString(podcast.getId()), dm);

                        } else if (item instanceof PodcastEpisode) {

                            PodcastEpisode episode = (PodcastEpisode) item;
                            DataMap dm = new DataMap();
                            dm.putLong("com.garlano.mytunerwear.extra.object.id", episode.mId);
                            dm.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                            dm.putString("com.garlano.mytunerwear.extra.object.type", "PODCAST_EPISODE");
                            dm.putString("com.garlano.mytunerwear.extra.object.title", episode.getTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.subtitle", episode.getSubTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.image_url", item.getImageURL(true, IMAGE_SIZE));
                            // The parent podcast id is stored because a PLAYITEM request for an
                            // episode looks the podcast up again by this id.
                            dm.putLong("com.garlano.mytunerwear.extra.object.podcast_id", episode.getPodcast().getId());
                            // Episodes and songs are keyed by list index instead of id.
                            dataMap.putDataMap(Long.toString(i), dm);

                        } else if (item instanceof Music) {

                            Music song = (Music) item;
                            DataMap dm = new DataMap();
                            dm.putLong("com.garlano.mytunerwear.extra.object.id", song.getId());
                            dm.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                            dm.putString("com.garlano.mytunerwear.extra.object.type", "SONG");
                            dm.putString("com.garlano.mytunerwear.extra.object.title", song.getTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.subtitle", song.getSubTitle(mContext).toString());
                            dm.putString("com.garlano.mytunerwear.extra.object.image_url", item.getImageURL(true, IMAGE_SIZE));
                            // The country code is stored because PlayItemRunnable needs it to
                            // fetch the song's details.
                            dm.putString("com.garlano.mytunerwear.extra.object.country_code", song.getCountryCode());
                            dataMap.putDataMap(Long.toString(i), dm);

                        }

                    }

                    PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                    // The put is asynchronous, and both callbacks only log the outcome for this
                    // list type.
                    Wearable.DataApi.putDataItem(googleApiClient, dataRequest).setResultCallback(
                            new ResultCallbacks<DataApi.DataItemResult>() {
                                @Override
                                public void onSuccess(DataApi.DataItemResult dataItemResult) {
                                    Log.e(TAG, "Successfully sent list for type " + mListType);
                                }

                                @Override
                                public void onFailure(Status status) {
                                    Log.e(TAG, "Failed to send list for type " + mListType);
                                }
                            }
                    );
                }

                // Disconnects as soon as the put has been issued, without waiting for its
                // callback. This also runs when the default country was null.
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Publishes what is playing now: title, subtitle, player state, favourite flag and, when
     * available, the current artwork.
     */
    private static class SyncMetadataRunnable implements Runnable {

        private final Context mContext;

        SyncMetadataRunnable(Context context) {
            mContext = context;
        }

        @Override
        public void run() {

            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Wearable.API)
                    .build();

            if (googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS).isSuccess()) {

                // The static service is read once into a local variable, so every later check and
                // call uses the same instance.
                MediaService service = MediaService.sService;
                Playable playable = service != null ? service.getCurrentPlayable() : null;
                Music currentMusic = service != null ? service.getCurrentMusic() : null;
                // The favourite flag is computed before the service check, so it may be asked
                // about a null playable.
                boolean isFavorite = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), playable);

                // Without a running service nothing is sent, and the previous now-playing item
                // stays as it was.
                if (service != null) {
                    // A single fixed path is used, so each sync replaces the previous now-playing
                    // item.
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/");
                    DataMap dataMap = dataMapRequest.getDataMap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap currentImage = service.getCurrentImage();
                    // The rest of the now-playing data goes out with or without artwork.
                    if (currentImage != null && !currentImage.isRecycled()) {
                        // Recycled bitmaps are skipped because they cannot be compressed. PNG is
                        // lossless, so the quality value of 100 has no effect.
                        currentImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        Asset asset = com.google.android.gms.wearable.Asset.createFromBytes(baos.toByteArray());
                        dataMap.putAsset("com.garlano.mytunerwear.extra.metadata.image", asset);
                    }
                    // The player state is sent as the raw integer the service returns.
                    dataMap.putInt("com.garlano.mytunerwear.extra.metadata.playing", service.getPlayerState());
                    dataMap.putBoolean("com.garlano.mytunerwear.extra.metadata.isfavorite", isFavorite);
                    if (playable != null) {
                        if (currentMusic != null) {
                            // When a track is known within the playable, for example a song on a
                            // station, the subtitle becomes "artist - song". A station "X" playing
                            // song "S" by "A" gives title "X" and subtitle "A - S".
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", playable.getTitle(mContext).toString());
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", currentMusic.getArtist() + " - " + currentMusic.getTitle(mContext));
                        } else {
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", playable.getTitle(mContext).toString());
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", playable.getSubTitle(mContext).toString());
                        }
                    } else {
                        // With nothing playing, empty strings are sent, so the keys are present
                        // either way.
                        dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", "");
                        dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", "");
                    }

                    PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                    PendingResult<DataApi.DataItemResult> pendingResult =
                            Wearable.DataApi.putDataItem(googleApiClient, dataRequest);

                    // The result callback only logs the status code and message.
                    pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (dataItemResult.getStatus().isSuccess()) {
                                Log.e(TAG, "syncMetadata() success - " + dataItemResult.getStatus().getStatusCode() + " - " + dataItemResult.getStatus().getStatusMessage());
                            } else {
                                Log.e(TAG, "syncMetadata() error - " + dataItemResult.getStatus().getStatusCode() + " - " + dataItemResult.getStatus().getStatusMessage());
                            }
                        }
                    });
                }

                // Disconnects right after the put is issued, as the list runnable does.
                googleApiClient.disconnect();

            }

        }
    }

    /**
     * Instance method, unlike the other sync helpers; the download and send run on a new thread.
     */
    private void syncImage(Context context, String urlBase64) {
        // Downloads the image on a new thread and sends it to the wearable
        new Thread(new SyncImageRunnable(context, urlBase64)).start();
    }

    /**
     * Downloads the image whose Base64-encoded URL the watch sent and publishes it as a circular
     * PNG asset.
     */
    private static class SyncImageRunnable implements Runnable {
        private final Context mContext;
        private final String mUrlBase64;

        public SyncImageRunnable(Context context, String urlBase64) {
            mContext = context;
            mUrlBase64 = urlBase64;
        }

        @Override
        public void run() {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Wearable.API)
                    .build();

            if (googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS).isSuccess()) {

                try {
                    // The payload is Base64-decoded and read as UTF-8. An unsupported encoding is
                    // an IOException and is caught below.
                    byte[] data = Base64.decode(mUrlBase64, Base64.DEFAULT);
                    String imgUrl = new String(data, "UTF-8");

                    // Picasso's get() loads synchronously, which is allowed here because this runs
                    // on a worker thread. The image is fitted inside 200x200 and then
                    // circle-cropped; a failed load throws IOException.
                    Bitmap bitmap = Picasso.with(mContext)
                            .load(imgUrl)
                            .resize(IMAGE_SIZE, IMAGE_SIZE).centerInside()
                            .transform(new CircleImageTransformation())
                            .get();

                    // With no bitmap, the client is disconnected and nothing is sent.
                    if (bitmap == null) {
                        googleApiClient.disconnect();
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    // The bitmap can be recycled at this point because its PNG bytes are already
                    // in baos.
                    bitmap.recycle();

                    Asset asset = Asset.createFromBytes(baos.toByteArray());
                    // The path uses the Base64 string exactly as received, so each requested URL
                    // has its own image item.
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create(String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/IMAGES/%s/", mUrlBase64));
                    DataMap dataMap = dataMapRequest.getDataMap();
                    dataMap.putAsset("com.garlano.mytunerwear.extra.image.asset", asset);
                    // A fresh timestamp makes each send a changed item, even when the image bytes
                    // are identical.
                    dataMap.putLong("com.garlano.mytunerwear.extra.list.timestamp", System.currentTimeMillis());
                    PutDataRequest dataRequest = dataMapRequest.asPutDataRequest();
                    PendingResult<DataApi.DataItemResult> pendingResult =
                            Wearable.DataApi.putDataItem(googleApiClient, dataRequest);

                    pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (dataItemResult.getStatus().isSuccess()) {
                                Log.e(TAG, "syncMetadata() success - " + dataItemResult.getStatus().getStatusCode() + " - " + dataItemResult.getStatus().getStatusMessage());
                            } else {
                                Log.e(TAG, "syncMetadata() error - " + dataItemResult.getStatus().getStatusCode() + " - " + dataItemResult.getStatus().getStatusMessage());
                            }

                            // Here the disconnect waits until the put has completed, unlike the
                            // list and metadata runnables.
                            googleApiClient.disconnect();

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // On a decode or load failure, the client is disconnected and nothing is sent.
                    googleApiClient.disconnect();
                }
            }
        }
    }

    /**
     * Maps an item to the same type strings that list sync writes into "type"; returns null for
     * any other kind of item, including null.
     */
    private static String getItemType(NavigationEntityItem item) {
        return (item instanceof Radio) ? "RADIO" :
                (item instanceof Podcast) ? "PODCAST" :
                        (item instanceof PodcastEpisode) ? "PODCAST_EPISODE" :
                                (item instanceof Music) ? "SONG" :
                                        null;
    }
}
