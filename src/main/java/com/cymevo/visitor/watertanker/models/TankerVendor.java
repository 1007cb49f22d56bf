/*
 * Plain holder for one vendor choice: id and name as Strings, plus a selection flag.
 */
package com.cymevo.visitor.watertanker.models;

/**
 * A tanker vendor the guard can pick; is_selected marks the chosen one.
 */
public class TankerVendor {

    String vendor_id;
    String vendor_name;
    /**
     * Starts false. Setting it on one vendor does not clear it on the others, so keeping a single
     * choice is up to the caller.
     */
    boolean is_selected = false;

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    public void setVendor_name(String vendor_name) {
        this.vendor_name = vendor_name;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
