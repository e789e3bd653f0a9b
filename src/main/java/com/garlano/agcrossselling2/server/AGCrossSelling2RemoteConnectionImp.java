/*
 * Runs each HTTP GET on a new background thread and parses the response body as JSON with Gson.
 * The parsed result goes back to the caller's delegate through the library's AGCS2 queue, while
 * failures are reported to that delegate directly from the background thread. Delegates are held
 * weakly, so a delegate that has been garbage-collected receives nothing. Each call starts its own
 * thread, so responses to overlapping calls may arrive in any order.
 */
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
     * Overwritten on every call; the callbacks below read the per-request reference captured for
     * each call rather than this field.
     */
    private WeakReference<AGCrossSelling2RemoteConnectionDelegate> delegate;

    @Override
    public void sendGetRequestToUrlWithDelegate(final String urlToSend, AGCrossSelling2RemoteConnectionDelegate delegate) {
        AGCrossSelling2Logger.log("Sending request to url " + urlToSend);
        // Each request keeps its own reference, so a later call does not redirect earlier callbacks.
        final WeakReference<AGCrossSelling2RemoteConnectionDelegate> requestDelegate = new WeakReference<>(delegate);
        this.delegate = requestDelegate;

        Thread threadRequest = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking request and the body read run off the calling thread, and any
                    // exception from them or from parsing lands in the catch below.
                    final String responseString = JSONUtils.getStringFromHttpResponse(RemoteConnUtils.executeGetRequestAndGetResponse(urlToSend));
                    AGCrossSelling2Logger.log("Received response " + responseString);

                    final JsonElement responseJson = new JsonParser().parse(responseString);

                    // Only delivery of the parsed result moves onto the queue; the network work
                    // stays on this thread.
                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            receivedServerResponse((responseJson), requestDelegate);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network errors, unreadable bodies and invalid JSON all end here and are
                    // reported as unable to reach the server, and this report runs on the worker
                    // thread rather than through the queue.
                    unableToReachServer(requestDelegate);
                }
            }
        });
        threadRequest.start();
    }

    private void receivedServerResponse(JsonElement result, WeakReference<AGCrossSelling2RemoteConnectionDelegate> requestDelegate) {
        AGCrossSelling2RemoteConnectionDelegate target = requestDelegate.get();
        // A null result or a collected delegate drops the response without any callback.
        if (target != null && result != null) {
            target.receivedResponseFromTheServer(result);
        }
    }

    private void unableToReachServer(WeakReference<AGCrossSelling2RemoteConnectionDelegate> requestDelegate) {
        AGCrossSelling2RemoteConnectionDelegate target = requestDelegate.get();
        if (target != null) {
            target.unableToReachToServer();
        }
    }
}
