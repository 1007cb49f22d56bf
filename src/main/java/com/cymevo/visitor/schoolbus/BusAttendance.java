/*
 * Holds one bus event record as plain fields, with a getter and setter for each. Nothing is
 * checked or converted. The string date and time fields and the Date fields are stored separately,
 * so they can disagree unless callers keep them in step. The fields are package-private, so
 * classes in this package can also read and write them directly.
 */
package com.cymevo.visitor.schoolbus;

import java.util.Date;

public class BusAttendance {
    /**
     * None of these has an initializer, so each string is null until its setter runs.
     */
    String school_bus_id, event_type, event_timestamp,
            event_time, inserted_by, community_id, event_date;
    Date swipe_time, swiped_date;
    /**
     * Starts false, so a record counts as an ordinary entry until setIs_section_header(true) is
     * called.
     */
    boolean is_section_header = false;

    public String getSchool_bus_id() {
        return school_bus_id;
    }

    public String getEvent_timestamp() {
        return event_timestamp;
    }

    public void setEvent_timestamp(String event_timestamp) {
        this.event_timestamp = event_timestamp;
    }

    public void setSchool_bus_id(String school_bus_id) {
        this.school_bus_id = school_bus_id;
    }

    public String getCommunity_id() {
        return community_id;
    }

    public void setCommunity_id(String community_id) {
        this.community_id = community_id;
    }

    public String getEvent_date() {
        return event_date;
    }

    public void setEvent_date(String event_date) {
        this.event_date = event_date;
    }

    public String getEvent_time() {
        return event_time;
    }

    public void setEvent_time(String event_time) {
        this.event_time = event_time;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getInserted_by() {
        return inserted_by;
    }

    public void setInserted_by(String inserted_by) {
        this.inserted_by = inserted_by;
    }

    public Date getSwiped_date() {
        return swiped_date;
    }

    public void setSwiped_date(Date swiped_date) {
        this.swiped_date = swiped_date;
    }

    public Date getSwipe_time() {
        return swipe_time;
    }

    public void setSwipe_time(Date swipe_time) {
        this.swipe_time = swipe_time;
    }

    public boolean isIs_section_header() {
        return is_section_header;
    }

    public void setIs_section_header(boolean is_section_header) {
        this.is_section_header = is_section_header;
    }
}
