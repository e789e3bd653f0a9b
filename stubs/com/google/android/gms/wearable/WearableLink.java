// Stand-in for Google Play services wearable (not served): phone and watch in one process, joined by a loopback link: one node id for both ends, one store of data items; messages go to the live WearableListenerServices, data changes to the registered DataListeners, both on the main thread.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class WearableLink implements DataApi, MessageApi, NodeApi {
    static final WearableLink INSTANCE = new WearableLink();
    private static final String NODE_ID = "loopback";
    private static final Status NOT_CONNECTED = new Status(4000, "TARGET_NODE_NOT_CONNECTED");

    volatile boolean mPeerConnected = true;
    final List<WearableListenerService> mServices = new CopyOnWriteArrayList<>();
    private final List<Registration> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Uri, Item> mItems = new HashMap<>();

    private static final Node NODE = new Node() {
        @Override
        public String getId() {
            return NODE_ID;
        }
    };

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Item item = new Item(new Uri.Builder().scheme("wear").authority(NODE_ID).path(request.mPath).build(), request.mData);
        Item previous;
        synchronized (mItems) {
            previous = mItems.put(item.mUri, item);
        }
        // Like the real data layer, storing the same bytes again is no change.
        if (previous == null || !Arrays.equals(previous.mData, item.mData)) {
            for (final Registration registration : mListeners) {
                if (registration.matches(item.mUri)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            registration.mListener.onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(new Event(item))));
                        }
                    });
                }
            }
        }
        return itemResult(Status.RESULT_SUCCESS, item);
    }

    @Override
    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        synchronized (mItems) {
            return itemResult(Status.RESULT_SUCCESS, mItems.get(uri));
        }
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        final Status status = asset == null ? new Status(4005, "ASSET_UNAVAILABLE") : Status.RESULT_SUCCESS;
        return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public InputStream getInputStream() {
                return asset == null ? null : new ByteArrayInputStream(asset.mData);
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        return addListener(client, listener, null, FILTER_PREFIX);
    }

    @Override
    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener, Uri uri, int filterType) {
        mListeners.add(new Registration(listener, uri, filterType));
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        for (Registration registration : mListeners) {
            if (registration.mListener == listener) mListeners.remove(registration);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
        final Status status = mPeerConnected && NODE_ID.equals(nodeId) ? Status.RESULT_SUCCESS : NOT_CONNECTED;
        if (status.isSuccess()) {
            final MessageEvent event = new MessageEvent() {
                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return data;
                }
            };
            for (final WearableListenerService service : mServices) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        service.onMessageReceived(event);
                    }
                });
            }
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    @Override
    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public Node getNode() {
                return NODE;
            }
        });
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = mPeerConnected ? Collections.singletonList(NODE) : new ArrayList<Node>();
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        });
    }

    private static PendingResult<DataItemResult> itemResult(final Status status, final DataItem item) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        });
    }

    /** A stored item; it never changes, so it is its own frozen copy. */
    private static final class Item implements DataItem {
        final Uri mUri;
        final byte[] mData;

        Item(Uri uri, byte[] data) {
            mUri = uri;
            mData = data;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public DataItem freeze() {
            return this;
        }
    }

    private static final class Event implements DataEvent {
        private final Item mItem;

        Event(Item item) {
            mItem = item;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }
    }

    private static final class Registration {
        final DataListener mListener;
        final Uri mUri;
        final int mFilterType;

        Registration(DataListener listener, Uri uri, int filterType) {
            mListener = listener;
            mUri = uri;
            mFilterType = filterType;
        }

        boolean matches(Uri uri) {
            if (mUri == null) return true;
            String wanted = mUri.toString();
            return mFilterType == FILTER_LITERAL ? uri.toString().equals(wanted) : uri.toString().startsWith(wanted);
        }
    }
}
