/*
 * Holds one row of the radio_list table: a nullable Long id, a name and an Integer rank.
 * GDAORadioListDao builds instances from cursor rows, binds their fields into statements, and
 * writes the row id SQLite assigns back into id after an insert.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "radio_list".
 */
public class GDAORadioList implements Serializable {

    private Long id;
    private String name;
    private Integer rank;

    public GDAORadioList(Long id, String name, Integer rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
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

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

}
