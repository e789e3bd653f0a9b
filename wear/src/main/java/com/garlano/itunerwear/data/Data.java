/*
 * Bridges the watch and the phone over the Wearable data layer: control messages go to the first
 * connected node, and lists of DisplayableObject and images are read from data items addressed to
 * that node. getData and loadImageInto first look for an existing data item under a path built
 * from the list type or the encoded image URL. If that item is missing or older than its cutoff,
 * requestData or requestImageInto registers a DataListener on that exact URI, arms a main-thread
 * timeout, and only then sends a request message, so the phone's reply item is not missed. The
 * listener and the timeout each cancel the other, and all results reach callers asynchronously
 * through the listener interfaces.
 */
package com.garlano.itunerwear.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.garlano.itunerwear.model.DisplayableObject;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Data {

    private static final String TAG = Data.class.getSimpleName();

    /**
     * Bounds the local data item lookup in getData and the asset fetch in loadAssetInto.
     */
    private static final int LOCAL_TIMEOUT_MS = 2 * 1000; // 2s
    /**
     * Bounds the image data item lookup and how long requestData and requestImageInto wait for the
     * phone's reply.
     */
    private static final int REQUEST_TIMEOUT_MS = 10 * 1000; // 10s
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int.
     */
    private static final int IMAGES_TIMEOUT_MS = 7 * 24 * 60 * 60 * 1000; // 1w

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // publics
    ///////////////////////////////////////////////////////////////////////////////////////////////////////


    public static void sendMessageStartPlaying(GoogleApiClient googleApiClient) {
        // Control messages carry an empty payload; only the path tells the phone what to do.
        sendMessage(googleApiClient, "/mytunerwear/MESSAGE/STARTPLAYING/");
    }

    public static void sendMessageStopPlaying(GoogleApiClient googleApiClient) {
        sendMessage(googleApiClient, "/mytunerwear/MESSAGE/STOPPLAYING/");
    }

    public static void sendMessageToggleFavorite(GoogleApiClient googleApiClient) {
        sendMessage(googleApiClient, "/mytunerwear/MESSAGE/TOGGLEFAVORITE/");
    }

    public static void sendMessageToPlayItem(GoogleApiClient googleApiClient, DisplayableObject displayableObject) {
        // When toJSON gives null, nothing is sent and the caller gets no signal.
        String json = displayableObject.toJSON();
        if (json != null) {
            sendMessage(googleApiClient, "/mytunerwear/MESSAGE/PLAYITEM/", json);
        }
    }

    public static void sendMessageToOpenApp(GoogleApiClient googleApiClient) {
        sendMessage(googleApiClient, "/mytunerwear/MESSAGE/OPENAPP/");
    }

    //region LIST
    public static void getData(GoogleApiClient googleApiClient, String type, DataResultListener dataResultListener) {
        // Example: type "FAVORITES" gives
        // "/mytunerwear/com.garlano.mytunerwear/DATA/FAVORITES/".
        String path = String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/DATA/%s/", type);
        // When no node is connected, the caller is told of failure at once and no request is sent
        // to the phone.
        getUriForDataItem(googleApiClient, path, new UriResultListener() {
            @Override
            public void onGetUriSuccess(Uri uri) {
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.getDataItem(googleApiClient, uri);
                pendingResult.setResultCallback(new ResultCallbacks<DataApi.DataItemResult>() {
                    @Override
                    public void onSuccess(@NonNull DataApi.DataItemResult dataItemResult) {
                        List<DisplayableObject> objectsList = getObjectsFromDataItem(dataItemResult.getDataItem(), type);
                        if (objectsList != null) {
                            dataResultListener.onObjectsLoadingSuccess(objectsList);
                        } else {
                            // A null list covers a missing item, an item without a map, and one
                            // whose timestamp is past the type's cutoff; all of these fall back to
                            // asking the phone.
                            requestData(googleApiClient, type, dataResultListener);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Status status) {
                        // A failed lookup, including one that passes LOCAL_TIMEOUT_MS, also falls
                        // back to a request instead of reporting failure.
                        requestData(googleApiClient, type, dataResultListener);
                    }
                },
                LOCAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onGetUriFailure() {
                dataResultListener.onObjectsLoadingFailure();
            }
        });
    }

    private static void requestData(GoogleApiClient googleApiClient, final String type, final DataResultListener dataResultListener) {
        // Builds the same path as getData, so the listener watches exactly the item that getData
        // looked for.
        String path = String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/DATA/%s/", type);
        getUriForDataItem(googleApiClient, path, new UriResultListener() {
            @Override
            public void onGetUriSuccess(Uri uri) {
                // Bound to the main looper so the timeout runnable and removeCallbacksAndMessages
                // work on one queue, whatever thread this callback runs on.
                final Handler timeoutHandler = new Handler(Looper.getMainLooper());
                final DataApi.DataListener dataListener = new DataApi.DataListener() {
                    @Override
                    public void onDataChanged(DataEventBuffer dataEventBuffer) {
                        // Removed on the first delivery, so one request yields at most one batch
                        // of events.
                        Wearable.DataApi.removeListener(googleApiClient, this);

                        // Freezing copies the events so they stay usable after the buffer is
                        // released.
                        List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);
                        for (DataEvent event : events) {
                            // The timeout is cancelled only inside the loop, so an empty batch
                            // leaves it armed and the caller still gets onObjectsLoadingFailure
                            // after REQUEST_TIMEOUT_MS.
                            timeoutHandler.removeCallbacksAndMessages(null);
                            List<DisplayableObject> objects = getObjectsFromDataItem(event.getDataItem(), type);
                            // Called once per event, and objects is null when the reply item is
                            // stale or has no map, so the listener must accept a null list and
                            // repeated calls.
                            dataResultListener.onObjectsLoadingSuccess(objects);
                        }
                    }
                };
                // On expiry the listener is dropped and the caller is told of failure, so an
                // answer that arrives later is not heard.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Wearable.DataApi.removeListener(googleApiClient, dataListener);
                        dataResultListener.onObjectsLoadingFailure();
                    }
                }, REQUEST_TIMEOUT_MS);
                // FILTER_LITERAL matches only this exact URI, not other items that share it as a
                // prefix.
                Wearable.DataApi.addListener(googleApiClient, dataListener, uri, DataApi.FILTER_LITERAL);
                // The listener is registered before this send so a quick reply cannot arrive
                // before anyone listens; the list type travels as the payload.
                sendMessage(googleApiClient, "/mytunerwear/MESSAGE/REQUEST", type);
            }

            @Override
            public void onGetUriFailure() {
                dataResultListener.onObjectsLoadingFailure();
            }
        });
    }

    /**
     * Returns null to mean the item counts as absent: there is no item, no map, or its timestamp
     * is too old.
     */
    private static List<DisplayableObject> getObjectsFromDataItem(DataItem dataItem, String type) {
        if (dataItem == null) {
            return null;
        }
        final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        if (dataMap == null) {
            return null;
        }
        // A value of -1 marks an item without a timestamp, which never expires. For example, a
        // FAVORITES item stamped 40,000 ms ago gives 40,000 > 30,000, so it is stale; one stamped
        // 20,000 ms ago is kept.
        long timestamp = dataMap.getLong("com.garlano.mytunerwear.extra.list.timestamp", -1);
        if (timestamp != -1 && System.currentTimeMillis() - timestamp > getTimeoutForListType(type)) {
            return null;
        }

        List<DisplayableObject> objects = new ArrayList<>();

        Set<String> objectsKeySet = dataMap.keySet();
        // Each top-level key whose value getDataMap can read becomes one object; entries for which
        // it yields null are skipped.
        for (String key : objectsKeySet) {
            DataMap objectData = dataMap.getDataMap(key);
            if (objectData != null) {
                // Missing numeric keys read as 0 and missing strings as null, by DataMap's
                // defaults.
                long objectId = objectData.getLong("com.garlano.mytunerwear.extra.object.id");
                int objectOrd = objectData.getInt("com.garlano.mytunerwear.extra.object.ord");
                String objectType = objectData.getString("com.garlano.mytunerwear.extra.object.type");
                String objectTitle = objectData.getString("com.garlano.mytunerwear.extra.object.title");
                String objectSubtitle = objectData.getString("com.garlano.mytunerwear.extra.object.subtitle");
                String objectImageUrl = objectData.getString("com.garlano.mytunerwear.extra.object.image_url");
                String objectMediaUrl = objectData.getString("com.garlano.mytunerwear.extra.object.media_url");
                String objectCountryCode = objectData.getString("com.garlano.mytunerwear.extra.object.country_code");
                // Boxed from a primitive getLong, so it is never null here; a missing podcast id
                // shows up as 0.
                Long objectPodcastId = objectData.getLong("com.garlano.mytunerwear.extra.object.podcast_id");
                DisplayableObject displayableObject = new DisplayableObject(objectId, objectOrd, objectType, objectTitle, objectSubtitle, objectImageUrl, objectMediaUrl, objectCountryCode, objectPodcastId, -1);
                objects.add(displayableObject);
            }
        }

        // The order comes from DisplayableObject's natural ordering, not from the order of keys in
        // the map.
        Collections.sort(objects);

        return objects;
    }
    //endregion

    //region IMAGE
    public static void clearImageCache() {
        // NOP
    }

    public static void loadImageInto(GoogleApiClient googleApiClient, final String imageUrl, final ImageView imageView) {
        // Does nothing if any argument is missing, leaving the view's current image in place.
        if (googleApiClient == null || imageUrl == null || imageUrl.isEmpty() || imageView == null) {
            return;
        }
        // The same Base64 form names the item path here and in requestImageInto, and it is the
        // payload sent to the phone.
        final String imageUrlBase64 = urlToBase64(imageUrl);
        String path = String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/IMAGES/%s/", imageUrlBase64);
        getUriForDataItem(googleApiClient, path, new UriResultListener() {
            @Override
            public void onGetUriSuccess(Uri uri) {
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.getDataItem(googleApiClient, uri);
                pendingResult.setResultCallback(new ResultCallbacks<DataApi.DataItemResult>() {
                    @Override
                    public void onSuccess(@NonNull DataApi.DataItemResult dataItemResult) {
                        // A stale item or one without an asset counts as absent, the same as a
                        // missing item.
                        Asset asset = getAssetFromDataItem(dataItemResult.getDataItem());
                        if (asset == null) {
                            // not stored locally yet, ask the phone for it
                            requestImageInto(googleApiClient, imageUrl, imageView);
                        } else {
                            loadAssetInto(googleApiClient, asset, imageView);
                        }
                    }

                    // On failure or timeout no request is sent, so the view keeps its current
                    // image.
                    @Override
                    public void onFailure(@NonNull Status status) {
                        // NOP
                    }
                },
                REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onGetUriFailure() {
                // NOP
            }
        });
    }

    /**
     * Follows the same order as requestData, but the result is drawn straight into imageView and
     * nothing reports failure to the caller.
     */
    private static void requestImageInto(GoogleApiClient googleApiClient, final String imageUrl, final ImageView imageView) {
        if (googleApiClient == null || imageUrl == null || imageUrl.isEmpty() || imageView == null) {
            return;
        }
        final String imageUrlBase64 = urlToBase64(imageUrl);
        String path = String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/IMAGES/%s/", imageUrlBase64);
        getUriForDataItem(googleApiClient, path, new UriResultListener() {
            @Override
            public void onGetUriSuccess(Uri uri) {
                final Handler timeoutHandler = new Handler(Looper.getMainLooper());
                final DataApi.DataListener dataListener = new DataApi.DataListener() {
                    @Override
                    public void onDataChanged(DataEventBuffer dataEventBuffer) {
                        Wearable.DataApi.removeListener(googleApiClient, this);

                        List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);
                        for (DataEvent event : events) {
                            // Cancelled per event as in requestData; an event without an asset
                            // leaves the view unchanged.
                            timeoutHandler.removeCallbacksAndMessages(null);
                            Asset asset = getAssetFromDataItem(event.getDataItem());
                            if (asset != null) {
                                loadAssetInto(googleApiClient, asset, imageView);
                            }
                        }
                    }
                };
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only unregisters the listener; nothing else tells the view, which keeps
                        // its previous image.
                        Wearable.DataApi.removeListener(googleApiClient, dataListener);
                    }
                }, REQUEST_TIMEOUT_MS);
                Wearable.DataApi.addListener(googleApiClient, dataListener, uri, DataApi.FILTER_LITERAL);
                // The phone receives the encoded URL, not the raw one.
                sendMessage(googleApiClient, "/mytunerwear/MESSAGE/IMAGE", imageUrlBase64);
            }

            @Override
            public void onGetUriFailure() {
                // NOP
            }
        });
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch is not expected to run;
     * null comes back only for a null url.
     */
    private static String urlToBase64(String url) {
        String base64 = null;
        if (url != null) {
            try {
                base64 = Base64.encodeToString(url.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                // NOP
            }
        }
        return base64;
    }

    private static Asset getAssetFromDataItem(DataItem dataItem) {
        if (dataItem == null) {
            return null;
        }
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        // Images reuse the list timestamp key and the same -1 rule, but with the one-week cutoff.
        long timestamp = dataMap.getLong("com.garlano.mytunerwear.extra.list.timestamp", -1);
        if (timestamp != -1 && System.currentTimeMillis() - timestamp > IMAGES_TIMEOUT_MS) {
            return null;
        }
        // Null when the map holds no asset under this key; callers treat that like a missing
        // image.
        return dataMap.getAsset("com.garlano.mytunerwear.extra.image.asset");
    }

    private static void loadAssetInto(GoogleApiClient googleApiClient, Asset asset, final ImageView imageView) {
        if (asset == null || imageView == null) {
            return;
        }
        // The asset's bytes are fetched within LOCAL_TIMEOUT_MS; on failure the view is left as it
        // was.
        PendingResult<DataApi.GetFdForAssetResult> pendingResult = Wearable.DataApi.getFdForAsset(googleApiClient, asset);
        pendingResult.setResultCallback(new ResultCallbacks<DataApi.GetFdForAssetResult>() {
            @Override
            public void onSuccess(@NonNull DataApi.GetFdForAssetResult getFdForAssetResult) {
                InputStream assetInputStream = getFdForAssetResult.getInputStream();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeStream returns null for undecodable data, and setting a null bitmap clears
                // the view, so a null bitmap is not set.
                Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream, null, opts);
                // The stream is closed and the result released before the view is touched, whether
                // or not decoding succeeded.
                try {
                    if (assetInputStream != null) {
                        assetInputStream.close();
                    }
                } catch (IOException e) {
                    // NOP
                }
                getFdForAssetResult.release();
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(@NonNull Status status) {
                // NOP
            }
        }, LOCAL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }
    //endregion

    //region HELPER
    private static void sendMessage(GoogleApiClient googleApiClient, final String path) {
        sendMessage(googleApiClient, path, null);
    }

    private static void sendMessage(GoogleApiClient googleApiClient, final String path, final String content) {
        getRemoteNodeId(googleApiClient, new NodeIdResultListener() {
            @Override
            public void onGetNodeIdSuccess(final String nodeId) {
                // Null content becomes an empty payload; otherwise the payload is the string's
                // bytes in the platform's default charset.
                PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi.sendMessage(googleApiClient, nodeId, path, content != null ? content.getBytes() : new byte[0]);
                pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                        // Logged at error level for every result, success included, along with the
                        // status message.
                        Log.e(TAG, String.format(Locale.US, "message (%s - %s - %s) status: %s", nodeId, path, content, sendMessageResult.getStatus().getStatusMessage()));
                    }
                });
            }

            @Override
            public void onGetNodeIdFailure() {
                // There is no retry, so the message is dropped when no node is found.
                Log.e(TAG, String.format(Locale.US, "message not sent (%s - %s)", path, content));
            }
        });
    }

    public static void getUriForDataItem(GoogleApiClient googleApiClient, final String path, final UriResultListener uriResultListener) {
        getRemoteNodeId(googleApiClient, new NodeIdResultListener() {
            @Override
            public void onGetNodeIdSuccess(String nodeId) {
                Uri uri = new Uri.Builder()
                        .scheme("wear")
                        .authority(nodeId)
                        .path(path)
                        .build();
                uriResultListener.onGetUriSuccess(uri);
            }

            @Override
            public void onGetNodeIdFailure() {
                uriResultListener.onGetUriFailure();
            }
        });
    }

    private static void getRemoteNodeId(GoogleApiClient googleApiClient, final NodeIdResultListener nodeIdResultListener) {
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallbacks<NodeApi.GetConnectedNodesResult>() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onSuccess(@NonNull NodeApi.GetConnectedNodesResult nodesResult) {
                List<Node> nodeList = nodesResult.getNodes();
                if (nodeList != null && nodeList.size() > 0) {
                    // Only the first node in the returned list is used, even if others are
                    // connected.
                    nodeIdResultListener.onGetNodeIdSuccess(nodeList.get(0).getId());
                } else {
                    nodeIdResultListener.onGetNodeIdFailure();
                }
            }

            @Override
            public void onFailure(@NonNull Status status) {
                nodeIdResultListener.onGetNodeIdFailure();
            }
        });
    }

    /**
     * Types are matched by prefix, so a type such as "TOP_SONGS_US" gets the 10-minute cutoff. An
     * unrecognised or null type gives 0, so any item with a timestamp in the past is already stale
     * and the list is requested from the phone.
     */
    private static long getTimeoutForListType(String type) {
        long timeout = 0;
        if (type != null) {
            if (type.startsWith("FAVORITES")) {
                // 30s
                timeout = 30 * 1000;
            } else if (type.startsWith("TOP_STATIONS")) {
                // 30s
                timeout = 30 * 1000;
            } else if (type.startsWith("PODCASTS")) {
                // 10m
                timeout = 10 * 60 * 1000;
            } else if (type.startsWith("TOP_SONGS")) {
                // 10m
                timeout = 10 * 60 * 1000;
            } else if (type.startsWith("PODCAST_EPISODES")) {
                // 10m
                timeout = 10 * 60 * 1000;
            }
        }
        return timeout;
    }
    //endregion

    //region listeners
    interface NodeIdResultListener {
        void onGetNodeIdSuccess(String nodeId);

        void onGetNodeIdFailure();
    }

    /**
     * Receives the results of getData. Success can come more than once for one request, and its
     * list can be null when the reply is unreadable.
     */
    public interface DataResultListener {
        void onObjectsLoadingSuccess(List<DisplayableObject> objectsList);

        void onObjectsLoadingFailure();
    }

    public interface UriResultListener {
        void onGetUriSuccess(Uri uri);

        void onGetUriFailure();
    }
    //endregion
}
