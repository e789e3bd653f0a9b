/*
 * Helpers for Wearable node ids and data-item URIs. Both lookups block on await, so they must run
 * off the UI thread with a connected client.
 */
package com.garlano.ituner.wear;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class Utils {

    public static Uri getUriForDataItem(GoogleApiClient googleApiclient, String path) {
        String nodeId = getLocalNodeId(googleApiclient);
        return new Uri.Builder()
                .scheme("wear")
                .authority(nodeId)
                .path(path)
                .build();
    }

    public static String getLocalNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetLocalNodeResult result = Wearable.NodeApi.getLocalNode(googleApiClient).await();
        return result.getNode().getId();
    }

    public static String getRemoteNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
        List<Node> nodes = result.getNodes();
        // Returns the first node in the connected list, or null when no device is connected.
        if (nodes != null && nodes.size() > 0) {
            return nodes.get(0).getId();
        }
        return null;
    }
}
