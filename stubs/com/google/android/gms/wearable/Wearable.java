// Stand-in for Google Play services wearable (not served): entry point to the in-process wearable link (see WearableLink).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

import java.io.IOException;

public class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");
    public static final DataApi DataApi = WearableLink.INSTANCE;
    public static final MessageApi MessageApi = WearableLink.INSTANCE;
    public static final NodeApi NodeApi = WearableLink.INSTANCE;

    /**
     * Stand-in only: lets the other device run in another process, which joins the link by
     * connecting to the returned loopback port (its setting wearable.link.port).
     */
    public static int listenForPeer() throws IOException {
        return WearableLink.INSTANCE.listen();
    }
}
