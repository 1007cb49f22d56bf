/*
 * Plain holder for one school bus: six String fields, each stored unchanged by its setter and
 * returned by its getter, with no checks, so unset fields read as null.
 */
package com.cymevo.visitor.schoolbus;

/**
 * One school bus (row of school_bus). The fields are package-visible because the list adapter reads
 * them directly.
 */
public class SchoolBusListModel {

    String school_bus_id;
    String school_name;
    String route_number;
    String driver_name;
    /**
     * Kept as text, so any formatting or leading zeros of the number survive as entered.
     */
    String contact_number;
    /**
     * Stored as given; loading or showing the image is left to whoever reads it.
     */
    String profile_image;

    public String getSchool_bus_id() {
        return school_bus_id;
    }

    public void setSchool_bus_id(String school_bus_id) {
        this.school_bus_id = school_bus_id;
    }

    public String getSchool_name() {
        return school_name;
    }

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    public String getRoute_number() {
        return route_number;
    }

    public void setRoute_number(String route_number) {
        this.route_number = route_number;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }
}
