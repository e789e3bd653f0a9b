/*
 * JSON key names read one by one from the update payload, grouped by the entity they belong to.
 * Many constants share a string, such as "id", "name", "enabled" and "n_ord", because each is read
 * from a different object. Some keys differ from the SQL columns they sit beside in APIQueries:
 * the radio order key is "n_ord" while the column is ord, and the country code key is
 * "country_code" while the column is code.
 */
package com.garlano.mytuner.dataprovider.api;

public class APIResponseKeys {

    /**
     * KEY_UPDATE_GENRES and KEY_UPDATE_RADIO_GENRES_ARRAY both equal "genres", and likewise the
     * cities pair both equal "cities". Which one applies depends only on the object the key is
     * read from.
     */
    public static final String KEY_UPDATE_GENRES = "genres";
    public static final String KEY_UPDATE_COUNTRIES = "countries";
    public static final String KEY_UPDATE_STATES = "states";
    public static final String KEY_UPDATE_CITIES = "cities";
    public static final String KEY_UPDATE_RADIOS = "radios";
    public static final String KEY_UPDATE_GLOBAL_OPS = "global_ops";
    public static final String KEY_UPDATE_LISTS = "radio_app_list";
    public static final String KEY_UPDATE_LISTS_DETAILS = "radio_app_list_detail";
    public static final String KEY_UPDATE_RADIO_STREAMS_ARRAY = "streams";
    public static final String KEY_UPDATE_RADIO_GENRES_ARRAY = "genres";
    public static final String KEY_UPDATE_RADIO_CITIES_ARRAY = "cities";

    public static final String KEY_UPDATE_ERROR = "error_code";
    public static final String KEY_UPDATE_ERROR_MESSAGE = "error_message";
    public static final String KEY_UPDATE_IS_FULL = "is_full";
    public static final String KEY_UPDATE_TIMESTAMP = "timestamp";

    public static final String KEY_UPDATE_GENRE_NAME = "name";
    public static final String KEY_UPDATE_GENRE_ID = "id";
    public static final String KEY_UPDATE_GENRE_ENABLED = "enabled";

    public static final String KEY_UPDATE_COUNTRY_ID = "id";
    public static final String KEY_UPDATE_COUNTRY_CODE = "country_code";
    public static final String KEY_UPDATE_COUNTRY_NAME = "name";
    public static final String KEY_UPDATE_COUNTRY_USE_STATES = "use_states";
    public static final String KEY_UPDATE_COUNTRY_ENABLED = "enabled";
    public static final String KEY_UPDATE_COUNTRY_SHOW = "show_in_list";

    public static final String KEY_UPDATE_STATE_ID = "id";
    public static final String KEY_UPDATE_STATE_COUNTRY_ID = "country_id";
    public static final String KEY_UPDATE_STATE_NAME = "name";
    public static final String KEY_UPDATE_STATE_ENABLED = "enabled";

    public static final String KEY_UPDATE_CITY_ID = "id";
    public static final String KEY_UPDATE_CITY_STATE_ID = "state_id";
    public static final String KEY_UPDATE_CITY_COUNTRY_ID = "country_id";
    public static final String KEY_UPDATE_CITY_NAME = "name";
    public static final String KEY_UPDATE_CITY_LATITUDE = "latitude";
    public static final String KEY_UPDATE_CITY_LONGITUDE = "longitude";
    public static final String KEY_UPDATE_CITY_ENABLED = "enabled";

    /**
     * The stream URL is read from "stream_url", while the stream insert column is url.
     */
    public static final String KEY_UPDATE_RADIO_STREAM_ID = "id";
    public static final String KEY_UPDATE_RADIO_STREAM_NORD = "n_ord";
    public static final String KEY_UPDATE_RADIO_STREAM_QUALITY = "quality";
    public static final String KEY_UPDATE_RADIO_STREAM_URL = "stream_url";

    public static final String KEY_UPDATE_RADIO_ID = "id";
    public static final String KEY_UPDATE_RADIO_ENABLED = "enabled";
    public static final String KEY_UPDATE_RADIO_NAME = "name";
    public static final String KEY_UPDATE_RADIO_IMAGE_URL = "image_url";
    public static final String KEY_UPDATE_RADIO_COUNTRY_ID = "country_id";
    public static final String KEY_UPDATE_RADIO_NORD = "n_ord";
    public static final String KEY_UPDATE_RADIO_HIDDEN = "hidden";
    public static final String KEY_UPDATE_RADIO_HAS_METADATA = "has_metadata";
    public static final String KEY_UPDATE_RADIO_IGNORE_METADATA = "ignore_metadata";
    public static final String KEY_UPDATE_RADIO_GEOLOCATION = "geolocation_codes";

    /**
     * City links carry a frequency alongside the city id, matching the two values after radio in
     * the radios_cities insert.
     */
    public static final String KEY_UPDATE_RADIO_CITY_ID = "city_id";
    public static final String KEY_UPDATE_RADIO_CITY_FREQUENCY = "frequency";

    public static final String KEY_UPDATE_LIST_ID = "id";
    public static final String KEY_UPDATE_LIST_NAME = "name";
    public static final String KEY_UPDATE_LIST_RANK = "rank";

    /**
     * Detail rows refer to their list and radio by "radio_app_list_id" and "radio_id", while the
     * detail insert names those columns radio_list and radio.
     */
    public static final String KEY_UPDATE_LIST_DETAIL_LIST_ID = "radio_app_list_id";
    public static final String KEY_UPDATE_LIST_DETAIL_RADIO_ID = "radio_id";
    public static final String KEY_UPDATE_LIST_DETAIL_RANK = "rank";

    /**
     * Three keys: id, hidden and n_ord. The global-op UPDATE statement binds its three values in
     * the order hidden, ord, id, not in the order listed here.
     */
    public static final String KEY_UPDATE_GLOBAL_OP_ID = "id";
    public static final String KEY_UPDATE_GLOBAL_OP_HIDDEN = "hidden";
    public static final String KEY_UPDATE_GLOBAL_OP_NORD = "n_ord";


}
