package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.JSONUtils;
import com.garlano.agcrossselling2.utils.RemoteConnUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;

public class AGCrossSelling2RemoteConnectionImp implements AGCrossSelling2RemoteConnection {

    /**
     * Held weakly so a pending request does not keep the delegate alive; a collected delegate just
     * gets no callback.
     */
    private WeakReference<AGCrossSelling2RemoteConnectionDelegate> delegate;

    @Override
    public void sendGetRequestToUrlWithDelegate(final String urlToSend, AGCrossSelling2RemoteConnectionDelegate delegate) {
        AGCrossSelling2Logger.log("Sending request to url " + urlToSend);
        // One field per instance, so a later call redirects callbacks of requests still running.
        this.delegate = new WeakReference<>(delegate);

        // Network work runs on a new thread. Success is handed to the AGCS2 queue, but failure is
        // reported from this worker thread.
        Thread threadRequest = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String responseString = JSONUtils.getStringFromHttpResponse(RemoteConnUtils.executeGetRequestAndGetResponse(urlToSend));
                    AGCrossSelling2Logger.log("Received response " + responseString);

                    // A body that fails to parse also lands in the catch and is reported as
                    // unreachable.
                    final JsonElement responseJson = new JsonParser().parse(responseString);

                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            receivedServerResponse((responseJson));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    unableToReachServer();
                }
            }
        });
        threadRequest.start();
    }

    private void receivedServerResponse(JsonElement result) {
        if (AGCrossSelling2RemoteConnectionImp.this.delegate.get() != null && result != null) {
            AGCrossSelling2RemoteConnectionImp.this.delegate.get().receivedResponseFromTheServer(result);
        }
    }

    private void unableToReachServer() {
        if (AGCrossSelling2RemoteConnectionImp.this.delegate.get() != null) {
            AGCrossSelling2RemoteConnectionImp.this.delegate.get().unableToReachToServer();
        }
    }
}
