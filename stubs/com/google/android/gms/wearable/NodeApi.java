// Stand-in for Google Play services wearable (not served): the node API (implemented by WearableLink).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {
    PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client);

    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    interface GetLocalNodeResult extends Result {
        Node getNode();
    }

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }
}
