/*
 * Holds one row of the app_playback_events table as a plain serializable bean, which
 * GDAOAppPlaybackEventDao fills from cursors and reads from when binding insert or update
 * statements.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "app_playback_events".
 */
public class GDAOAppPlaybackEvent implements Serializable {

    /**
     * Primary key. It stays null until the row is inserted, and then the DAO writes the generated
     * row id back through setId.
     */
    private Long id;
    /**
     * Every field uses a boxed type so that null can stand for a SQL NULL column. The DAO skips
     * binding null values and reads NULL columns back as null.
     */
    private Long radio;
    /**
     * Dates are kept as text exactly as given, with no parsing or format check in this class.
     */
    private String start_date;
    private String play_date;
    private String end_date;
    /**
     * Stored as INTEGER 1 or 0, and read back as true for any nonzero value.
     */
    private Boolean success;
    private Long stream;
    private String stream_url;
    private Boolean metadata;
    private String error_domain;
    private String error_code;
    private String error_description;

    /**
     * Creates an empty bean with every field null, including id, so inserting it lets the database
     * assign the key.
     */
    public GDAOAppPlaybackEvent() {
    }

    public GDAOAppPlaybackEvent(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order, which readEntity relies on when it passes cursor
     * values by position.
     */
    public GDAOAppPlaybackEvent(Long id, Long radio, String start_date, String play_date, String end_date, Boolean success, Long stream, String stream_url, Boolean metadata, String error_domain, String error_code, String error_description) {
        this.id = id;
        this.radio = radio;
        this.start_date = start_date;
        this.play_date = play_date;
        this.end_date = end_date;
        this.success = success;
        this.stream = stream;
        this.stream_url = stream_url;
        this.metadata = metadata;
        this.error_domain = error_domain;
        this.error_code = error_code;
        this.error_description = error_description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getPlay_date() {
        return play_date;
    }

    public void setPlay_date(String play_date) {
        this.play_date = play_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getStream() {
        return stream;
    }

    public void setStream(Long stream) {
        this.stream = stream;
    }

    public String getStream_url() {
        return stream_url;
    }

    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }

    public Boolean getMetadata() {
        return metadata;
    }

    public void setMetadata(Boolean metadata) {
        this.metadata = metadata;
    }

    public String getError_domain() {
        return error_domain;
    }

    public void setError_domain(String error_domain) {
        this.error_domain = error_domain;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_description() {
        return error_description;
    }

    public void setError_description(String error_description) {
        this.error_description = error_description;
    }

}
