/*
 * Holds one song-event record as a plain serializable bean: a row id, a radio id, a song id,
 * free-text metadata, start and end date strings and a zapping flag. Every field is a nullable
 * wrapper or String, and the getters and setters read and write them directly, with no checks,
 * parsing or conversion.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

public class GDAOAppSongEvent implements Serializable {

    private Long id;
    private Long radio;
    private Long song;
    private String metadata;
    /**
     * Dates are kept as raw Strings, so nothing here parses them or checks that start comes before
     * end.
     */
    private String start_date;
    private String end_date;
    /**
     * A Boolean wrapper, so it can be null as well as true or false; unboxing a null value throws.
     */
    private Boolean was_zapping;

    // <editor-fold desc="Constructors / Getters / Setters">
    public GDAOAppSongEvent() {
    }

    public GDAOAppSongEvent(Long id) {
        this.id = id;
    }

    /**
     * Assigns all seven fields exactly as passed, nulls included.
     */
    public GDAOAppSongEvent(Long id, Long radio, Long song, String metadata, String start_date, String end_date, Boolean was_zapping) {
        this.id = id;
        this.radio = radio;
        this.song = song;
        this.metadata = metadata;
        this.start_date = start_date;
        this.end_date = end_date;
        this.was_zapping = was_zapping;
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

    public Long getSong() {
        return song;
    }

    public void setSong(Long song) {
        this.song = song;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Boolean getWas_zapping() {
        return was_zapping;
    }

    public void setWas_zapping(Boolean was_zapping) {
        this.was_zapping = was_zapping;
    }
    // </editor-fold>
}
