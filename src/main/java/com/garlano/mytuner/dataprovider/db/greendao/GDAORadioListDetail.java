/*
 * Holds one row of the radio_list_detail table as three nullable Long values: rank, radio and
 * radio_list. It has only the all-fields constructor, so every instance is built with all three
 * values given, though any of them may be null.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "radio_list_detail".
 */
public class GDAORadioListDetail implements Serializable {

    private Long rank;
    private Long radio;
    private Long radio_list;

    public GDAORadioListDetail(Long rank, Long radio, Long radio_list) {
        this.rank = rank;
        this.radio = radio;
        this.radio_list = radio_list;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public Long getRadio_list() {
        return radio_list;
    }

    public void setRadio_list(Long radio_list) {
        this.radio_list = radio_list;
    }

}
