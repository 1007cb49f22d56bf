/*
 * A plain value holder for one visit: the constructor stores all eight values as given and each
 * getter returns one of them unchanged, with no parsing, defaults or checks.
 */
package com.cymevo.visitor.clubhouse;

/**
 * One club house visit record as ViewAttendance lists it. no_of_visitors counts the member too,
 * and profile_image is the full URL of the member's picture.
 */
public class AttendanceModel {

    String name;
    String block;
    String mobile_phone;
    /**
     * The visitor count is kept as text, so a caller that needs a number must parse it, and an
     * empty or non-numeric value is not rejected here.
     */
    String no_of_visitors;
    String in_date;
    String in_time;
    String out_time;
    String profile_image;

    /**
     * The arguments are all strings and are read by position, so swapping two of them, such as
     * in_time and out_time, still compiles but fills the wrong getters.
     */
    public AttendanceModel(String name, String block, String mobile_phone, String no_of_visitors,
                           String in_date, String in_time, String out_time, String profile_image) {
        this.name = name;
        this.block = block;
        this.mobile_phone = mobile_phone;
        this.no_of_visitors = no_of_visitors;
        this.in_date = in_date;
        this.in_time = in_time;
        this.out_time = out_time;
        this.profile_image = profile_image;
    }

    public String getName() {
        return name;
    }

    public String getBlock() {
        return block;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public String getNo_of_visitors() {
        return no_of_visitors;
    }

    public String getIn_date() {
        return in_date;
    }

    public String getIn_time() {
        return in_time;
    }

    public String getOut_time() {
        return out_time;
    }

    public String getProfile_image() {
        return profile_image;
    }
}
