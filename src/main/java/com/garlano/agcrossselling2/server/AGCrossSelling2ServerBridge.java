/*
 * Turns pings into GET URLs and pushes them through a remote connection one at a time, keeping the
 * rest in a first-in, first-out queue. Only one URL is in flight, held in
 * currentURLBeingProcessed, and a new URL equal to the in-flight one or to a queued one is
 * dropped. The queue plus the in-flight URL are written to a file at several points and read back
 * in the constructor, so pending requests carry over to the next instance. When a response
 * arrives, the bridge clears the in-flight URL, starts the next queued one, then converts the JSON
 * to a map for its own weakly held delegate.
 */
package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.ping.AGCrossSelling2Ping;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class AGCrossSelling2ServerBridge implements AGCrossSelling2RemoteConnection.AGCrossSelling2RemoteConnectionDelegate
{

    /**
     * setDelegate must be called before any response arrives, because
     * receivedResponseFromTheServer dereferences this field without a null check.
     */
    private WeakReference<AGCrossSelling2ServerBridgeDelegate> delegate;
    private String currentURLBeingProcessed = null;
    private AGCrossSelling2RemoteConnection remoteConnection;
    private LinkedList<String> unprocessedURLs = new LinkedList<>();

    public AGCrossSelling2ServerBridge(AGCrossSelling2RemoteConnection remoteConnection) {
        super();
        this.remoteConnection = remoteConnection;
        load();
    }

    public WeakReference<AGCrossSelling2ServerBridgeDelegate> getDelegate() {
        return this.delegate;
    }

    public void setDelegate(AGCrossSelling2ServerBridgeDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Returns true only when this ping's own URL went straight to the network; a queued or
     * duplicate ping returns false, and a ping with null attributes sends nothing.
     */
    public boolean sendPing(AGCrossSelling2Ping ping) {
        boolean requestSent = false;
        if (ping.getAttributes() != null) {
            String baseURL = AGCrossSelling2Utils.AGCS2_REMOTE_URL;
            String urlWithQueryParameters = this.getQueryStringFromBaseURLWithAttributes(baseURL, ping.getAttributes());
            // For attributes {a=1, b=x y} this yields base?a=1&b=x+y, with the pair order set by
            // the map's iteration order.
            String requestURL = baseURL + "?" + urlWithQueryParameters;
            requestSent = this.sendRequestWithURL(requestURL,false);
        }
        return requestSent;
    }

//    Si hay una request en progreso, la URL se encola.
//    Si hay requests en cola, la URL se encola y se procesa la siguiente; si no, se manda por red.
    private boolean sendRequestWithURL(String urlWithQueryParameters, boolean isPending) {
        boolean requestSent = false;
        // A URL equal to the in-flight one or to a queued one is ignored, and false is returned.
        if (!this.isRequestWithUrlAlreadyPresent(urlWithQueryParameters)) {
            if (this.isRequestInProgress()) {
                this.addURLToUnprocessed(urlWithQueryParameters);
                this.save();
            }else{
                // Here a new URL joins the back of the queue and the oldest queued URL is sent
                // instead, keeping the order; this path reports false even though a request goes
                // out. isPending is true only when called from executePendingRequests, which has
                // already removed its URL from the queue.
                if(!isPending && this.areUnprocessedRequests()) {
                    this.addURLToUnprocessed(urlWithQueryParameters);
                    this.executePendingRequests();
                }else{
                    this.markRequestInProgressWithURL(urlWithQueryParameters);
                    // Saved before sending, so the in-flight URL is already on disk if the process
                    // stops before a reply arrives.
                    this.save();
                    this.remoteConnection.sendGetRequestToUrlWithDelegate(urlWithQueryParameters,this);
                    requestSent = true;
                }
            }
        }
        return requestSent;
    }

    private boolean isRequestWithUrlAlreadyPresent(String urlWithQueryParameters) {
        return (this.currentURLBeingProcessed != null && this.currentURLBeingProcessed.equals(urlWithQueryParameters)) || this.unprocessedURLs.contains(urlWithQueryParameters);
    }

    private boolean areUnprocessedRequests() {
        return this.unprocessedURLs.size() > 0;
    }

    private boolean isRequestInProgress() {
        return this.currentURLBeingProcessed != null;
    }

    private void addURLToUnprocessed(String URL) {
        this.unprocessedURLs.add(URL);
    }

    private void markRequestInProgressWithURL(String URL) {
        this.currentURLBeingProcessed = URL;
    }

    /**
     * Does nothing while a request is in flight; otherwise it removes the queue head and sends it,
     * which makes it the in-flight URL.
     */
    public void executePendingRequests() {
        if (!this.isRequestInProgress()) {
            String nextURL = this.fetchNextRequestURL();
            if (nextURL != null) {
                this.sendRequestWithURL(nextURL,true);
            }
        }
    }

    public String fetchNextRequestURL() {
        // poll returns null on an empty queue, which executePendingRequests treats as nothing to
        // send.
        return this.unprocessedURLs.poll();
    }

    public String getQueryStringFromBaseURLWithAttributes(String baseURL, AbstractMap<String, Object> attributes) {
        String queryString = "";

        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            String value = null;
            try {
                value = pairs.getValue().toString();
                // If encoding throws, value keeps the unencoded string; keys are appended without
                // encoding.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            queryString += pairs.getKey().toString() + "=" + value;
            if (it.hasNext()) {
                queryString += "&";
            }
        }

        return queryString;
    }

    // AGCrossSelling2RemoteConnectionDelegate

    @Override
    public void receivedResponseFromTheServer(JsonElement serverResponse) {
        // The in-flight slot is cleared and saved before executePendingRequests, which sends only
        // when nothing is in flight. This order makes the next queued URL go out before the
        // delegate sees this response.
        this.urlBeingProcessedFinished();
        this.save();
        this.executePendingRequests();
        if (this.delegate.get() != null) {
            HashMap<String,Object> responseAsMap = new HashMap<>();
            // With the raw HashMap class, Gson builds an untyped map in which JSON numbers come
            // back as Double.
            responseAsMap = new Gson().fromJson(serverResponse, responseAsMap.getClass());
            this.delegate.get().receivedResponseFromServer(responseAsMap);
        }
    }

    private void urlBeingProcessedFinished() {
        this.currentURLBeingProcessed = null;
    }

    @Override
    public void unableToReachToServer() {
        // The failed URL goes to the back of the queue, behind any URLs queued meanwhile, and
        // nothing is resent or saved here. It goes out again on the next sendPing or
        // executePendingRequests call.
        this.addURLToUnprocessed(this.currentURLBeingProcessed);
        this.urlBeingProcessedFinished();
    }

    private void save() {
        // Copied so the in-flight URL can be placed first in the saved list without touching the
        // live queue. For example, queue [B, C] with A in flight is saved as [A, B, C], so A
        // becomes the queue head on the next load.
        LinkedList<String> urlsWithCurrentURLAdded = (LinkedList<String>)this.unprocessedURLs.clone();
        if (this.currentURLBeingProcessed != null) {
            urlsWithCurrentURLAdded.add(0, this.currentURLBeingProcessed);
        }
        String toSave = AGCrossSelling2Gson.getSingleton().toJson(urlsWithCurrentURLAdded);
        FileUtils.saveStringToFileWithName(toSave, AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }

    private void load() {
        String loadStringFromFileWithName = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
        if (loadStringFromFileWithName != null) {
            // Read back as a raw LinkedList; when no file exists, the field keeps its empty
            // initial list.
            this.unprocessedURLs = AGCrossSelling2Gson.getSingleton().fromJson(loadStringFromFileWithName, LinkedList.class);
            if (this.unprocessedURLs == null) {
                this.unprocessedURLs = new LinkedList<>();
            }
        }
    }

    /**
     * Drops all queued and in-flight state, both in memory and on disk.
     */
    public void reset() {
        this.unprocessedURLs = new LinkedList<>();
        this.currentURLBeingProcessed = null;
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }


    /**
     * Returns the live queue rather than a copy, so a caller's changes affect what is later sent
     * and saved.
     */
    public LinkedList <String> getUnprocessedURLs() {
        return this.unprocessedURLs;
    }

    public String getCurrentURLBeingProcessed() {
        return this.currentURLBeingProcessed;
    }
}
