package com.cymevo.visitor.watertanker.models;

/**
 * A staff member who can receive a tanker trip.
 */
public class StaffModel {

    String staff_id;
    String staff_name;

    public String getStaff_id() {
        return staff_id;
    }

    public void setStaff_id(String staff_id) {
        this.staff_id = staff_id;
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }
}
