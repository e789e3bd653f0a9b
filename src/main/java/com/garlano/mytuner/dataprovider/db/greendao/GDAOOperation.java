/*
 * Holds one record of the operations table: the id of an object as a string, two integer type
 * codes and a Long timestamp, all nullable. Unlike the other entities, it has no numeric id and
 * offers a no-argument constructor besides the all-fields one, so an instance can be filled
 * through setters after creation.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "operations".
 */
public class GDAOOperation implements Serializable {

    private String object_id;
    private Integer operation_type;
    private Integer object_type;
    private Long timestamp;

    public GDAOOperation() {
    }

    public GDAOOperation(String object_id, Integer operation_type, Integer object_type, Long timestamp) {
        this.object_id = object_id;
        this.operation_type = operation_type;
        this.object_type = object_type;
        this.timestamp = timestamp;
    }

    public String getObject_id() {
        return object_id;
    }

    public void setObject_id(String object_id) {
        this.object_id = object_id;
    }

    public Integer getOperation_type() {
        return operation_type;
    }

    public void setOperation_type(Integer operation_type) {
        this.operation_type = operation_type;
    }

    public Integer getObject_type() {
        return object_type;
    }

    public void setObject_type(Integer object_type) {
        this.object_type = object_type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}
