/*
 * Holds one row of the radios_genres table as a pair of nullable Long values, radio and genre.
 * Both are required by the only constructor and can be changed through plain setters.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "radios_genres".
 */
public class GDAORadioGenre implements Serializable {

    private Long radio;
    private Long genre;

    public GDAORadioGenre(Long radio, Long genre) {
        this.radio = radio;
        this.genre = genre;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public Long getGenre() {
        return genre;
    }

    public void setGenre(Long genre) {
        this.genre = genre;
    }

}
