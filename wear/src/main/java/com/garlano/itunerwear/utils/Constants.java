/*
 * Shared string keys, path strings and integer codes for the wear module. The groups cover
 * crash-report extras, item type and list names, path strings for data items and messages, and
 * intent extra keys for item fields and playback metadata. They also hold the JSON keys written by
 * DisplayableObject.toJSON and integer player states.
 */
package com.garlano.itunerwear.utils;

public class Constants {

    // General constants
    public static final String EXTRA_CRASHLYTICS_FINGERPRINT = "fingerprint";
    public static final String EXTRA_CRASHLYTICS_BOARD = "board";
    public static final String EXTRA_CRASHLYTICS_MODEL = "model";
    public static final String EXTRA_CRASHLYTICS_MANUFACTURER = "manufacturer";
    public static final String EXTRA_CRASHLYTICS_PRODUCT = "product";

    public static final String EXTRA_CRASHLYTICS_WEAR_EXCEPTION = "wear_exception";

    public static final String EXTRA_IMAGE_ASSET = "com.garlano.mytunerwear.extra.image.asset";


    // Constants for data paths
    public static final String DATA_TYPE_PODCAST = "PODCAST";
    public static final String DATA_TYPE_SONG = "SONG";
    public static final String DATA_TYPE_PODCAST_EPISODE = "PODCAST_EPISODE";
    public static final String DATA_TYPE_RADIO = "RADIO";

    /**
     * List names. Any of them can fill the single %s slot of the data list path below, e.g.
     * "TOP_SONGS" gives "/mytunerwear/com.garlano.mytunerwear/DATA/TOP_SONGS/".
     */
    public static final String DATA_LIST_NONE = "NONE";
    public static final String DATA_LIST_PODCASTS = "PODCASTS";
    public static final String DATA_LIST_TOP_SONGS = "TOP_SONGS";
    public static final String DATA_LIST_TOP_STATIONS = "TOP_STATIONS";
    public static final String DATA_LIST_PODCAST_EPISODES = "PODCAST_EPISODES";
    public static final String DATA_LIST_FAVORITES = "FAVORITES";

    /**
     * %s takes one path segment, e.g. formatting with "PODCASTS" gives
     * "/mytunerwear/com.garlano.mytunerwear/DATA/PODCASTS/".
     */
    public static final String WEAR_DATA_LIST_PATH_FORMAT = "/mytunerwear/com.garlano.mytunerwear/DATA/%s/";
    /**
     * Has the same one-segment %s slot as the list path, but sits under IMAGES instead of DATA.
     */
    public static final String WEAR_IMAGES_PATH_FORMAT = "/mytunerwear/com.garlano.mytunerwear/IMAGES/%s/";
    /**
     * Fixed path with no format slot.
     */
    public static final String WEAR_METADATA_PATH = "/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/";

    /**
     * These two request paths have no trailing slash, while the message paths after them end in
     * "/". Any exact string comparison must keep each form exactly as written.
     */
    public static final String MESSAGE_REQUEST_LIST = "/mytunerwear/MESSAGE/REQUEST";
    public static final String MESSAGE_REQUEST_IMAGE = "/mytunerwear/MESSAGE/IMAGE";
    public static final String MESSAGE_PLAY_ITEM = "/mytunerwear/MESSAGE/PLAYITEM/";
    public static final String MESSAGE_OPEN_APP = "/mytunerwear/MESSAGE/OPENAPP/";
    public static final String MESSAGE_START_PLAYING = "/mytunerwear/MESSAGE/STARTPLAYING/";
    public static final String MESSAGE_STOP_PLAYING = "/mytunerwear/MESSAGE/STOPPLAYING/";
    public static final String MESSAGE_REPORT_ERROR = "/mytunerwear/MESSAGE/ERROR/";
    public static final String MESSAGE_TOGGLE_FAVORITE = "/mytunerwear/MESSAGE/TOGGLEFAVORITE/";


    // Other constants
    public static final String EXTRA_LIST_TIMESTAMP = "com.garlano.mytunerwear.extra.list.timestamp";

    /**
     * One key per DisplayableObject field except mImageResId, nine in all.
     */
    public static final String EXTRA_OBJECT_ID = "com.garlano.mytunerwear.extra.object.id";
    public static final String EXTRA_OBJECT_ORD = "com.garlano.mytunerwear.extra.object.ord";
    public static final String EXTRA_OBJECT_TYPE = "com.garlano.mytunerwear.extra.object.type";
    public static final String EXTRA_OBJECT_TITLE = "com.garlano.mytunerwear.extra.object.title";
    public static final String EXTRA_OBJECT_SUBTITLE = "com.garlano.mytunerwear.extra.object.subtitle";
    public static final String EXTRA_OBJECT_IMAGE_URL = "com.garlano.mytunerwear.extra.object.image_url";
    public static final String EXTRA_OBJECT_MEDIA_URL = "com.garlano.mytunerwear.extra.object.media_url";
    public static final String EXTRA_OBJECT_COUNTRY_CODE = "com.garlano.mytunerwear.extra.object.country_code";
    public static final String EXTRA_OBJECT_PODCAST_ID = "com.garlano.mytunerwear.extra.object.podcast_id";

    public static final String EXTRA_METADATA_TITLE = "com.garlano.mytunerwear.extra.metadata.title";
    public static final String EXTRA_METADATA_SUBTITLE = "com.garlano.mytunerwear.extra.metadata.subtitle";
    public static final String EXTRA_METADATA_IMAGE = "com.garlano.mytunerwear.extra.metadata.image";
    public static final String EXTRA_METADATA_IS_FAVORITE = "com.garlano.mytunerwear.extra.metadata.isfavorite";
    public static final String EXTRA_METADATA_PLAYING = "com.garlano.mytunerwear.extra.metadata.playing";


    /**
     * Keys written by DisplayableObject.toJSON. Only these four fields are serialised.
     */
    public static final String JSON_PLAY_ID = "id";
    public static final String JSON_PLAY_TYPE = "type";
    public static final String JSON_PLAY_COUNTRY_CODE = "country_code";
    public static final String JSON_PLAY_PODCAST_ID = "podcast_id";


    /**
     * Declared out of numeric order: PLAYER_STATE_STOPED is 0, LOADING 1, PLAYING 2 and PAUSED 3.
     */
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_STOPED = 0;
}
