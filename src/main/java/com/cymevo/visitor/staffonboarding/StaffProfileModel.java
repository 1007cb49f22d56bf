/*
 * Holds one service staff profile as eighteen String fields set through setters. Nothing is parsed
 * or validated, so every value, dates included, keeps exactly the text it was given, and unset
 * fields read as null. Most fields have both accessors. service_staff_role_id and status have only
 * setters, so code outside this package can write them but not read them back.
 */
package com.cymevo.visitor.staffonboarding;

/**
 * Profile of a service staff member as loaded for editing in AddServiceStaff.
 */
public class StaffProfileModel {

    /**
     * Stored as given; this class does not load or check the image.
     */
    String profile_image;
    String address;
    String service_staff_alias_name;
    String gender;
    String contact_number;
    /**
     * The role is kept twice, as a name and as an id. Setting one leaves the other unchanged, so
     * callers must keep the two matched.
     */
    String service_staff_role_name;
    String service_staff_role_id;
    String service_staff_name;
    String status;
    /**
     * Kept as text, so leading zeros or letters in the number survive unchanged.
     */
    String id_card_num;
    String nationality;
    String aadhar_no;
    /**
     * Dates are plain text here. Their format is whatever the caller stored, and no comparison or
     * check happens in this class.
     */
    String date_of_birth;
    String expiry_date;
    String additional_info;
    /**
     * All languages sit in one String; any splitting into a list happens outside this class.
     */
    String languages;
    /**
     * Two separate reference slots; either may be left null on its own.
     */
    String reference_name_1;
    String reference_name_2;

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getService_staff_alias_name() {
        return service_staff_alias_name;
    }

    public void setService_staff_alias_name(String service_staff_alias_name) {
        this.service_staff_alias_name = service_staff_alias_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getContact_number() {
        return contact_number;
    }

    public void setContact_number(String contact_number) {
        this.contact_number = contact_number;
    }

    public String getService_staff_role_name() {
        return service_staff_role_name;
    }

    public void setService_staff_role_name(String service_staff_role_name) {
        this.service_staff_role_name = service_staff_role_name;
    }

    public void setService_staff_role_id(String service_staff_role_id) {
        this.service_staff_role_id = service_staff_role_id;
    }

    public String getService_staff_name() {
        return service_staff_name;
    }

    public void setService_staff_name(String service_staff_name) {
        this.service_staff_name = service_staff_name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId_card_num() {
        return id_card_num;
    }

    public void setId_card_num(String id_card_num) {
        this.id_card_num = id_card_num;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getAadhar_no() {
        return aadhar_no;
    }

    public void setAadhar_no(String aadhar_no) {
        this.aadhar_no = aadhar_no;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public void setDate_of_birth(String date_of_birth) {
        this.date_of_birth = date_of_birth;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public String getAdditional_info() {
        return additional_info;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getReference_name_1() {
        return reference_name_1;
    }

    public void setReference_name_1(String reference_name_1) {
        this.reference_name_1 = reference_name_1;
    }

    public String getReference_name_2() {
        return reference_name_2;
    }

    public void setReference_name_2(String reference_name_2) {
        this.reference_name_2 = reference_name_2;
    }
}
