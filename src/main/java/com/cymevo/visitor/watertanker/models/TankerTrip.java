/*
 * Plain holder for one tanker trip: five String fields and one Date, each stored unchanged by its
 * setter with no checks.
 */
package com.cymevo.visitor.watertanker.models;

import java.util.Date;

/**
 * One delivered tanker trip as listed in TankerTrips. delivered_on is the display text and
 * tanker_delv_on the same time as a Date, used for sorting.
 */
public class TankerTrip {

    String tanker_vendor_name;
    String tanker_capacity;
    /**
     * Capacity and delivered volume are text, so comparing or adding them needs parsing outside
     * this class.
     */
    String volume_delivered;
    String delivered_on;
    String guid;
    /**
     * Not derived from delivered_on: the two are set separately, so sorting by this Date matches
     * the shown text only if the caller keeps them in agreement.
     */
    Date tanker_delv_on;

    public String getTanker_vendor_name() {
        return tanker_vendor_name;
    }

    public void setTanker_vendor_name(String tanker_vendor_name) {
        this.tanker_vendor_name = tanker_vendor_name;
    }

    public String getTanker_capacity() {
        return tanker_capacity;
    }

    public void setTanker_capacity(String tanker_capacity) {
        this.tanker_capacity = tanker_capacity;
    }

    public String getVolume_delivered() {
        return volume_delivered;
    }

    public void setVolume_delivered(String volume_delivered) {
        this.volume_delivered = volume_delivered;
    }

    public String getDelivered_on() {
        return delivered_on;
    }

    public void setDelivered_on(String delivered_on) {
        this.delivered_on = delivered_on;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Date getTanker_delv_on() {
        return tanker_delv_on;
    }

    public void setTanker_delv_on(Date tanker_delv_on) {
        this.tanker_delv_on = tanker_delv_on;
    }
}
