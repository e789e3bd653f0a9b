package com.garlano.player.playlist;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a playlist, as key/value pairs: "uri" (the stream or playlist address), "title"
 * (optional) and "playable" (set only when the uri is known to be a media stream).
 */
public class PlaylistEntry {
    public static final String URI = "uri";
    public static final String TITLE = "title";
    public static final String PLAYABLE = "playable";

    private final Map<String, String> mValues = new HashMap<>();

    public PlaylistEntry(String uri, String title, boolean playable) {
        mValues.put(URI, uri);
        if (title != null && !title.isEmpty()) {
            mValues.put(TITLE, title);
        }
        if (playable) {
            mValues.put(PLAYABLE, "true");
        }
    }

    public String get(String key) {
        return mValues.get(key);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
