/*
 * Holds one row of the country table as a mutable, serializable object: an id, a name, a code and
 * two nullable flags. It has no relation getters or session, so it behaves the same whether or not
 * a DAO produced it. The country DAO stores both Boolean fields as INTEGER 1 or 0, or NULL when
 * they are null.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.io.Serializable;

/**
 * Entity mapped to table "country".
 */
public class GDAOCountry implements Serializable {

    private Long id;
    private String name;
    private String code;
    private Boolean use_states;
    private Boolean show_in_list;

    public GDAOCountry(Long id, String name, String code, Boolean use_states, Boolean show_in_list) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.use_states = use_states;
        this.show_in_list = show_in_list;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getUse_states() {
        return use_states;
    }

    public void setUse_states(Boolean use_states) {
        this.use_states = use_states;
    }

    public Boolean getShow_in_list() {
        return show_in_list;
    }

    public void setShow_in_list(Boolean show_in_list) {
        this.show_in_list = show_in_list;
    }

}
