/*
 * Holds one facility as a mutable record: identifiers, display name, intercom, booking start and
 * end times split into hour and minute, four Boolean flags and an extension string, each exposed
 * through a getter and setter. Neither constructor sets the time fields, the flags or the
 * extension, so they start null and only the setters fill them. Because those fields are boxed
 * Integer and Boolean, assigning an unset one to an int or boolean unboxes null and throws
 * NullPointerException.
 */
package com.cymevo.visitor.clubhouse;

public class facility {

    String facility_id,facility_name,enc_facility_id, intercom;
    /**
     * Start and end are each split into an hour and a minute; for example, a booking window from
     * 9:30 to 18:00 is start_hr 9, start_min 30, end_hr 18, end_min 0. No range or ordering check
     * is made.
     */
    Integer start_hr,start_min,end_hr,end_min;
    /**
     * Boxed Booleans give three states: true, false and null for a flag that was never set.
     */
    Boolean is_approval,is_chargable,is_extension,is_timeslot;
    String extension ;

    /**
     * The parameter order puts intercom before enc_facility_id, unlike the field declaration;
     * since all four are Strings, passing them in field order compiles but silently swaps the two
     * values.
     */
    public facility(String facility_id, String facility_name, String intercom,String enc_facility_id) {
        this.facility_id = facility_id;
        this.facility_name = facility_name;
        this.intercom = intercom;
        this.enc_facility_id = enc_facility_id;
    }

    /**
     * This shorter form fills only the name and enc_facility_id, leaving facility_id and intercom
     * null.
     */
    public facility(String facility_name, String enc_facility_id) {
        this.facility_name = facility_name;
        this.enc_facility_id = enc_facility_id;
    }

    public String getEnc_facility_id() {
        return enc_facility_id;
    }

    public void setEnc_facility_id(String enc_facility_id) {
        this.enc_facility_id = enc_facility_id;
    }

    public String getIntercom() {
        return intercom;
    }

    public void setIntercom(String intercom) {
        this.intercom = intercom;
    }

    /**
     * Returns the boxed value, which is null unless setEnd_min was called; the other Integer and
     * Boolean getters behave the same way.
     */
    public Integer getEnd_min() {
        return end_min;
    }

    public void setEnd_min(Integer end_min) {
        this.end_min = end_min;
    }

    public String getFacility_name() {
        return facility_name;
    }

    public void setFacility_name(String facility_name) {
        this.facility_name = facility_name;
    }

    public Integer getStart_hr() {
        return start_hr;
    }

    public void setStart_hr(Integer start_hr) {
        this.start_hr = start_hr;
    }

    public Integer getStart_min() {
        return start_min;
    }

    public void setStart_min(Integer start_min) {
        this.start_min = start_min;
    }

    public Integer getEnd_hr() {
        return end_hr;
    }

    public void setEnd_hr(Integer end_hr) {
        this.end_hr = end_hr;
    }

    public String getFacility_id() {
        return facility_id;
    }

    public void setFacility_id(String facility_id) {
        this.facility_id = facility_id;
    }

    public Boolean getIs_chargable() {
        return is_chargable;
    }

    public void setIs_chargable(Boolean is_chargable) {
        this.is_chargable = is_chargable;
    }

    public Boolean getIs_approval() {
        return is_approval;
    }

    public void setIs_approval(Boolean is_approval) {
        this.is_approval = is_approval;
    }

    public Boolean getIs_extension() {
        return is_extension;
    }

    public void setIs_extension(Boolean is_extension) {
        this.is_extension = is_extension;
    }

    public Boolean getIs_timeslot() {
        return is_timeslot;
    }

    public void setIs_timeslot(Boolean is_timeslot) {
        this.is_timeslot = is_timeslot;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
