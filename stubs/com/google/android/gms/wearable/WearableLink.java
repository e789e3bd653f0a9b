// Stand-in for Google Play services wearable (not served): phone and watch joined by a loopback link: one node id for both ends, one store of data items; messages go to the live WearableListenerServices, data changes to the registered DataListeners, both on the main thread.
// Phone and watch run in one process, or in two (two devices): then one calls Wearable.listenForPeer() and the other connects to
// the loopback port its setting wearable.link.port names; messages then go to the other process, and data items are copied to it.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class WearableLink implements DataApi, MessageApi, NodeApi {
    static final WearableLink INSTANCE = new WearableLink();
    /**
     * Both ends share this id here, and the local node is also listed as the connected node; real
     * devices each have their own node id.
     */
    private static final String NODE_ID = "loopback";
    private static final Status NOT_CONNECTED = new Status(4000, "TARGET_NODE_NOT_CONNECTED");

    /** Whether the other end is another process; then it is connected while mPeer is set. */
    private volatile boolean mLinked;
    private volatile DataOutputStream mPeer;
    final List<WearableListenerService> mServices = new CopyOnWriteArrayList<>();
    private final List<Registration> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Uri, Item> mItems = new HashMap<>();

    private static final Node NODE = new Node() {
        @Override
        public String getId() {
            return NODE_ID;
        }
    };

    private WearableLink() {
        Integer port = Integer.getInteger("wearable.link.port");
        if (port != null) {
            mLinked = true;
            try {
                attach(new Socket(InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                throw new IllegalStateException("no peer on the wearable link's port " + port, e);
            }
        }
    }

    /** Waits, in the background, for the other process to connect; returns the port to give it. */
    int listen() throws IOException {
        mLinked = true;
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try (ServerSocket closing = server) {
                    attach(closing.accept());
                } catch (IOException e) {
                    mPeer = null;
                }
            }
        }, "wearable-link-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Reads what the other process sends: messages ('M') and data items ('D'), each a path and bytes. */
    private void attach(final Socket socket) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mPeer = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket closing = socket) {
                    while (true) {
                        byte kind = in.readByte();
                        String path = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        if (kind == 'M') {
                            deliver(path, data);
                        } else {
                            store(path, data);
                        }
                    }
                } catch (IOException e) {
                    // The other process has gone.
                } finally {
                    mPeer = null;
                }
            }
        }, "wearable-link-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private boolean send(byte kind, String path, byte[] data) {
        DataOutputStream peer = mPeer;
        if (peer == null) return false;
        try {
            synchronized (peer) {
                peer.writeByte(kind);
                peer.writeUTF(path);
                peer.writeInt(data.length);
                peer.write(data);
                peer.flush();
            }
            return true;
        } catch (IOException e) {
            mPeer = null;
            return false;
        }
    }

    private boolean peerConnected() {
        return !mLinked || mPeer != null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Item item = store(request.mPath, request.mData);
        send((byte) 'D', request.mPath, request.mData);
        return itemResult(Status.RESULT_SUCCESS, item);
    }

    private Item store(String path, byte[] data) {
        final Item item = new Item(new Uri.Builder().scheme("wear").authority(NODE_ID).path(path).build(), data);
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
        return item;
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

            @Override
            public void release() {
                // The stream reads bytes held in memory, so there is no descriptor to close.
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
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // A message goes out only when it is addressed to that shared id; the real API sends to
        // whichever node's id is given.
        boolean sent = peerConnected() && NODE_ID.equals(nodeId);
        if (sent && mLinked) {
            sent = send((byte) 'M', path, data == null ? new byte[0] : data);
        } else if (sent) {
            // In one process the message reaches every listed service, the sender's own included;
            // a real message reaches only the target node.
            deliver(path, data);
        }
        final Status status = sent ? Status.RESULT_SUCCESS : NOT_CONNECTED;
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private void deliver(final String path, final byte[] data) {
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
        // Only services already in mServices get the message; the real platform binds to the app's
        // listener service when a message arrives.
        for (final WearableListenerService service : mServices) {
            // Runs on the main thread here, whereas the real service gets onMessageReceived on a
            // background thread.
            post(new Runnable() {
                @Override
                public void run() {
                    service.onMessageReceived(event);
                }
            });
        }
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
        final List<Node> nodes = peerConnected() ? Collections.singletonList(NODE) : new ArrayList<Node>();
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
