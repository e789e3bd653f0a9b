// Stand-in for Firebase Cloud Messaging (not served): a message pushed to the app: its sender and data.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
