/*
 * Holds one visit entry as seven strings, set through the full constructor or one by one through
 * the setters. Every value, including the visitor count and the in and out times, is stored
 * exactly as passed, with no parsing or checking, so callers must convert them themselves.
 */
package com.cymevo.visitor.clubhouse;

class VisitRecords {

    String facility_track_id;
    String user_id;
    String  community_id;
    /**
     * The visitor count is kept as a String, so a caller needing a number must parse it; a value
     * such as "" or "two" is stored as given.
     */
    String no_of_visitors;
    /**
     * The in and out times are plain text in whatever format the caller supplies; nothing here
     * compares them or checks that out follows in.
     */
    String in_date_time;
    String out_date_time;
    String facility_id;

    /**
     * Every field stays null until its setter is called.
     */
    public VisitRecords() {
    }

    public VisitRecords(String facility_track_id, String user_id, String community_id, String no_of_visitors, String in_date_time, String out_date_time, String facility_id) {
        this.facility_track_id = facility_track_id;
        this.user_id = user_id;
        this.community_id = community_id;
        this.no_of_visitors = no_of_visitors;
        this.in_date_time = in_date_time;
        this.out_date_time = out_date_time;
        this.facility_id = facility_id;
    }

    public String getFacility_track_id() {
        return facility_track_id;
    }

    public void setFacility_track_id(String facility_track_id) {
        this.facility_track_id = facility_track_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCommunity_id() {
        return community_id;
    }

    public void setCommunity_id(String community_id) {
        this.community_id = community_id;
    }

    public String getNo_of_visitors() {
        return no_of_visitors;
    }

    public void setNo_of_visitors(String no_of_visitors) {
        this.no_of_visitors = no_of_visitors;
    }

    public String getIn_date_time() {
        return in_date_time;
    }

    public void setIn_date_time(String in_date_time) {
        this.in_date_time = in_date_time;
    }

    public String getOut_date_time() {
        return out_date_time;
    }

    public void setOut_date_time(String out_date_time) {
        this.out_date_time = out_date_time;
    }

    public String getFacility_id() {
        return facility_id;
    }

    public void setFacility_id(String facility_id) {
        this.facility_id = facility_id;
    }
}
