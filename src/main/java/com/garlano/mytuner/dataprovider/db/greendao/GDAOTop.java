/*
 * Holds one row of the tops table: a Long id plus five Strings for name, artist, image_url,
 * stream_url and country_code. The empty constructor allows filling the object through setters.
 * GDAOTopDao builds instances from cursor rows with the six-argument constructor, passing null for
 * each NULL column.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "tops".
 */
public class GDAOTop implements Serializable {

    private Long id;
    private String name;
    private String artist;
    private String image_url;
    private String stream_url;
    private String country_code;

    public GDAOTop() {
    }

    /**
     * The argument order matches the table's column order, which GDAOTopDao.readEntity relies on
     * when it passes columns 0 through 5.
     */
    public GDAOTop(Long id, String name, String artist, String image_url, String stream_url, String country_code) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.image_url = image_url;
        this.stream_url = stream_url;
        this.country_code = country_code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getStream_url() {
        return stream_url;
    }

    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

}
