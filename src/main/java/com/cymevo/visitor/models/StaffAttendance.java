/*
 * Plain holder for one attendance row: each field is set through its setter and nothing is
 * derived. The Date and text forms of the swipe date and time therefore agree only if the caller
 * sets both. Only the swipe date, the time text and the status have getters. The other fields are
 * package-visible, so code in this package can read them directly.
 */
package com.cymevo.visitor.models;

import java.util.Date;

/**
 * One staff swipe as the attendance screens list it. The swipe date is kept both as a Date (for
 * sorting) and as text (for display); a section header row carries only the date.
 */
public class StaffAttendance {

    String staff_id;
    String staff_type;
    String staff_full_name;
    String staff_role_name;
    String device_id;
    String device_name;
    String device_type;
    String swiped_date_str;
    String swipe_time_str;
    String swipe_status;
    /**
     * Swipe time as a Date. It has only a setter, while its text form swipe_time_str has both
     * accessors. Setting either one leaves the other unchanged.
     */
    Date swipe_time;
    Date swiped_date;
    /**
     * Starts false, so a row is an ordinary swipe until setIs_section_header(true) marks it as a
     * header.
     */
    boolean is_section_header = false;

    public void setStaff_id(String staff_id) {
        this.staff_id = staff_id;
    }

    public void setStaff_type(String staff_type) {
        this.staff_type = staff_type;
    }

    public void setStaff_full_name(String staff_full_name) {
        this.staff_full_name = staff_full_name;
    }

    public void setStaff_role_name(String staff_role_name) {
        this.staff_role_name = staff_role_name;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getSwiped_date_str() {
        return swiped_date_str;
    }

    public void setSwiped_date_str(String swiped_date_str) {
        this.swiped_date_str = swiped_date_str;
    }

    public String getSwipe_time_str() {
        return swipe_time_str;
    }

    public void setSwipe_time_str(String swipe_time_str) {
        this.swipe_time_str = swipe_time_str;
    }

    public String getSwipe_status() {
        return swipe_status;
    }

    public void setSwipe_status(String swipe_status) {
        this.swipe_status = swipe_status;
    }

    public void setSwipe_time(Date swipe_time) {
        this.swipe_time = swipe_time;
    }

    public Date getSwiped_date() {
        return swiped_date;
    }

    public void setSwiped_date(Date swiped_date) {
        this.swiped_date = swiped_date;
    }

    public void setIs_section_header(boolean is_section_header) {
        this.is_section_header = is_section_header;
    }
}
