/*
 * Holds one row of staff attendance data with plain accessors and no logic; a row can also be
 * flagged as a section header through is_section_header.
 */
package com.cymevo.visitor.models;

import java.util.Date;

public class ViewStaffAttendance {

    /**
     * The swipe date is kept both as a Date and as the separate string attend_swipe_date_str; the
     * two setters are independent, so callers must keep them in step.
     */
    Date attend_swipe_date;
    String attend_swipe_type;
    /**
     * Times are plain strings, so nothing here parses them, and net_work_time is stored as given
     * rather than computed from the in and out times.
     */
    String swipe_in_time;
    String swipe_out_time;
    String swipe_mov_time;
    String net_work_time;
    String attend_swipe_date_str;
    /**
     * Defaults to false, so a row counts as an ordinary entry unless setIs_section_header(true) is
     * called.
     */
    boolean is_section_header = false;

    public Date getAttend_swipe_date() {
        return attend_swipe_date;
    }

    public void setAttend_swipe_date(Date attend_swipe_date) {
        this.attend_swipe_date = attend_swipe_date;
    }

    public String getAttend_swipe_type() {
        return attend_swipe_type;
    }

    public void setAttend_swipe_type(String attend_swipe_type) {
        this.attend_swipe_type = attend_swipe_type;
    }

    public String getSwipe_in_time() {
        return swipe_in_time;
    }

    public void setSwipe_in_time(String swipe_in_time) {
        this.swipe_in_time = swipe_in_time;
    }

    public String getSwipe_out_time() {
        return swipe_out_time;
    }

    public void setSwipe_out_time(String swipe_out_time) {
        this.swipe_out_time = swipe_out_time;
    }

    public String getSwipe_mov_time() {
        return swipe_mov_time;
    }

    public void setSwipe_mov_time(String swipe_mov_time) {
        this.swipe_mov_time = swipe_mov_time;
    }

    public String getNet_work_time() {
        return net_work_time;
    }

    public void setNet_work_time(String net_work_time) {
        this.net_work_time = net_work_time;
    }

    public String getAttend_swipe_date_str() {
        return attend_swipe_date_str;
    }

    public void setAttend_swipe_date_str(String attend_swipe_date_str) {
        this.attend_swipe_date_str = attend_swipe_date_str;
    }

    public boolean isIs_section_header() {
        return is_section_header;
    }

    public void setIs_section_header(boolean is_section_header) {
        this.is_section_header = is_section_header;
    }
}
