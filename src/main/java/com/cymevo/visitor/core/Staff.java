/*
 * Holds one staff member's details as strings plus a Bitmap picture, with a getter and setter for
 * each field and no validation or conversion between them.
 */
package com.cymevo.visitor.core;

import android.graphics.Bitmap;

class Staff {
     /**
      * The fields are package-private, so classes in this package can read or write them directly
      * as well as through the accessors.
      */
     String staff_name;
     String staff_role;
     String staff_mob_no;
     String staff_user_id;
     String staff_prof_pic;
     String staff_id;
     String staff_status;
     String staff_prof_pic_path;
     String staff_id_card_num;
     String staff_type;
    String staff_unique_id;
    /**
     * Kept alongside the String picture field and its path, and nothing here keeps the three
     * consistent with each other.
     */
    Bitmap staff_prof_pic_unencoded;

    public String getStaff_prof_pic_path() {
        return staff_prof_pic_path;
    }

    public void setStaff_prof_pic_path(String staff_prof_pic_path) {
        this.staff_prof_pic_path = staff_prof_pic_path;
    }

    public String getStaff_status() {
        return staff_status;
    }

    public void setStaff_status(String staff_status) {
        this.staff_status = staff_status;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    public String getStaff_id() {
        return staff_id;
    }

    public void setStaff_id(String staff_id) {
        this.staff_id = staff_id;
    }

    /**
     * Only the name is set here; every other field stays null until its setter is called.
     */
    public Staff(String staff_name) {
        this.staff_name = staff_name;
    }

    public String getStaff_name() {

        return staff_name;
    }

    public String getStaff_prof_pic() {
        return staff_prof_pic;
    }

    public void setStaff_prof_pic(String staff_prof_pic) {
        this.staff_prof_pic = staff_prof_pic;
    }

    public String getStaff_role() {
        return staff_role;
    }

    public void setStaff_role(String staff_role) {
        this.staff_role = staff_role;
    }

    public String getStaff_mob_no() {
        return staff_mob_no;
    }

    public void setStaff_mob_no(String staff_mob_no) {
        this.staff_mob_no = staff_mob_no;
    }

    public String getStaff_user_id() {
        return staff_user_id;
    }

    public void setStaff_user_id(String staff_user_id) {
        this.staff_user_id = staff_user_id;
    }

    public Bitmap getStaff_prof_pic_unencoded() {
        return staff_prof_pic_unencoded;
    }

    public void setStaff_prof_pic_unencoded(Bitmap staff_prof_pic_unencoded) {
        this.staff_prof_pic_unencoded = staff_prof_pic_unencoded;
    }

    public String getStaff_id_card_num() {
        return staff_id_card_num;
    }

    public void setStaff_id_card_num(String staff_id_card_num) {
        this.staff_id_card_num = staff_id_card_num;
    }

    public String getStaff_type() {
        return staff_type;
    }

    public void setStaff_type(String staff_type) {
        this.staff_type = staff_type;
    }

    public String getStaff_unique_id() {
        return staff_unique_id;
    }

    public void setStaff_unique_id(String staff_unique_id) {
        this.staff_unique_id = staff_unique_id;
    }
}
