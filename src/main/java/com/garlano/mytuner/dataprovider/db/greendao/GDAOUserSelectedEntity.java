/*
 * Holds one row of the user_selected_entities table: a Long id, an Integer type and subtype, and a
 * Long timestamp. The row has no primary key of its own, so GDAOUserSelectedEntityDao treats it as
 * keyless. The table's unique index on id, type and subtype is what keeps those combinations
 * distinct.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "user_selected_entities".
 */
public class GDAOUserSelectedEntity implements Serializable {

    private Long id;
    private Integer type;
    private Integer subtype;
    private Long timestamp;

    public GDAOUserSelectedEntity() {
    }

    public GDAOUserSelectedEntity(Long id, Integer type, Integer subtype, Long timestamp) {
        this.id = id;
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSubtype() {
        return subtype;
    }

    public void setSubtype(Integer subtype) {
        this.subtype = subtype;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}
