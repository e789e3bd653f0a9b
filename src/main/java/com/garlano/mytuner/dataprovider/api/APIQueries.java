/*
 * SQL statement text with positional ? placeholders, which the caller binds in the same order as
 * each column list. The inserts use INSERT OR REPLACE, so a row whose key conflicts with an
 * existing one is replaced, and one statement serves both add and update. The DELETE statements
 * carry no WHERE clause and empty the whole table.
 */
package com.garlano.mytuner.dataprovider.api;

public class APIQueries {

    public static final String QUERY_INSERT_REPLACE_COUNTRY = "INSERT OR REPLACE INTO country "
            + "(id, name, code, use_states, show_in_list) VALUES (?,?,?,?,?)";
    public static final String QUERY_INSERT_REPLACE_STATE = "INSERT OR REPLACE INTO state (id, name,"
            + " country) VALUES (?,?,?)";
    public static final String QUERY_INSERT_REPLACE_CITY = "INSERT OR REPLACE INTO city (id, name, "
            + "state, country, latitude, longitude) VALUES (?,?,?,?,?,?)";
    public static final String QUERY_INSERT_REPLACE_GENRE = "INSERT OR REPLACE INTO genre (id, "
            + "name) VALUES (?,?)";
    public static final String QUERY_INSERT_REPLACE_RADIOS_GENRES = "INSERT OR REPLACE INTO " +
            "radios_genres(radio, genre) VALUES(?, ?)";
    public static final String QUERY_INSERT_REPLACE_RADIOS_CITIES = "INSERT OR REPLACE INTO " +
            "radios_cities(radio, city, frequency) VALUES(?, ?, ?)";
    public static final String QUERY_INSERT_REPLACE_STREAM = "INSERT OR REPLACE INTO stream(id, " +
            "radio, quality, url, rank) VALUES(?, ?, ?, ?, ?)";
    /**
     * Nine placeholders, bound in order: id, name, ord, country, image_url, has_metadata, hidden,
     * ignore_metadata, geolocation_codes.
     */
    public static final String QUERY_INSERT_REPLACE_RADIOS =
            "INSERT OR REPLACE INTO radio (id, name, ord, country, image_url, has_metadata, hidden, " +
                    "ignore_metadata, geolocation_codes) VALUES (?,?,?,?,?,?,?,?,?)";
    public static final String QUERY_INSERT_REPLACE_RADIO_LIST =
            "INSERT OR REPLACE INTO radio_list (id, name, rank) VALUES (?,?,?)";
    public static final String QUERY_INSERT_REPLACE_RADIO_LIST_DETAIL =
            "INSERT OR REPLACE INTO radio_list_detail (radio_list, radio, rank) VALUES (?,?,?)";
    /**
     * Each DELETE here removes every row of its table.
     */
    public static final String QUERY_DELETE_ALL_LIST_DETAILS = "DELETE FROM radio_list_detail";
    public static final String QUERY_DELETE_ALL_LISTS = "DELETE FROM radio_list";
    public static final String QUERY_DELETE_ALL_COUNTRIES = "DELETE FROM country";
    public static final String QUERY_DELETE_ALL_STATES = "DELETE FROM state";
    public static final String QUERY_DELETE_ALL_CITIES = "DELETE FROM city";
    public static final String QUERY_DELETE_ALL_GENRES = "DELETE FROM genre";
    /**
     * Despite its constant name this is an UPDATE: it only changes an existing radio row and
     * creates none if the id is absent. Bind order is hidden, ord, then id.
     */
    public static final String QUERY_INSERT_REPLACE_GLOBAL_OP = "UPDATE radio SET "
            + "hidden=(?),ord=(?) WHERE id=(?)";

}
