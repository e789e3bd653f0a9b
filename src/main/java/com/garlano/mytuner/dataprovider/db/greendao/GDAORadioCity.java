/*
 * Holds one row of the radios_cities table as a serializable object that pairs a radio id and a
 * city id with a frequency string. It has no id field of its own and no relation getters, so both
 * ids are plain nullable Long values.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "radios_cities".
 */
public class GDAORadioCity implements Serializable {

    private Long radio;
    private Long city;
    private String frequency;

    public GDAORadioCity(Long radio, Long city, String frequency) {
        this.radio = radio;
        this.city = city;
        this.frequency = frequency;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public Long getCity() {
        return city;
    }

    public void setCity(Long city) {
        this.city = city;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

}
