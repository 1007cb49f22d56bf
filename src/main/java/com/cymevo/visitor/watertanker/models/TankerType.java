package com.cymevo.visitor.watertanker.models;

/**
 * A tanker type (capacity in litres) the guard can pick; is_selected marks the chosen one.
 */
public class TankerType {

    String tanker_type_id;
    String tanker_capacity;
    boolean is_selected = false;

    public String getTanker_type_id() {
        return tanker_type_id;
    }

    public void setTanker_type_id(String tanker_type_id) {
        this.tanker_type_id = tanker_type_id;
    }

    public String getTanker_capacity() {
        return tanker_capacity;
    }

    public void setTanker_capacity(String tanker_capacity) {
        this.tanker_capacity = tanker_capacity;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
