/*
 * Holds one member's display data (name, phone numbers, relationship, user id, PIN, image paths
 * and a selection flag), each exposed through a plain getter and setter with no validation.
 */
package com.cymevo.visitor.clubhouse;

public class RUMember
{
    /**
     * The =null initializer applies only to preview_prof_img; the other two image fields are null
     * by default as Java fields, and neither constructor sets them, so they stay null until their
     * setters run.
     */
    String profile_img,prof_img_full_path,preview_prof_img=null;
    String member_name,mobile_numbers,relationship,user_id,member_pin;
    Boolean isSelected;

    /**
     * Leaves relationship and isSelected null, so callers of getSelected must not unbox the result
     * without a null check.
     */
    public RUMember(String member_name,String mobile_numbers,String user_id,String member_pin,String  preview_prof_img)
    {
        this.member_name        =   member_name;
        this.mobile_numbers     =   mobile_numbers;
        this.user_id            =   user_id;
        this.member_pin         =   member_pin;
        this.preview_prof_img   =   preview_prof_img;
    }


    /**
     * The only constructor that sets relationship and the selection flag; its argument order puts
     * relationship before mobile_numbers, unlike the shorter constructor.
     */
    public RUMember(String member_name,String relationship,String mobile_numbers,String user_id,String member_pin,String  preview_prof_img,Boolean isSelected)
    {
        this.member_name        =   member_name;
        this.relationship       =   relationship;
        this.mobile_numbers     =   mobile_numbers;
        this.user_id            =   user_id;
        this.member_pin         =   member_pin;
        this.preview_prof_img   =   preview_prof_img;
        this.isSelected         =   isSelected;
    }


    /**
     * Returns a boxed Boolean that is null for members built with the shorter constructor until
     * setSelected is called.
     */
    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getMember_pin() {
        return member_pin;
    }

    public void setMember_pin(String member_pin) {
        this.member_pin = member_pin;
    }

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getMobile_numbers() {
        return mobile_numbers;
    }

    public void setMobile_numbers(String mobile_numbers) {
        this.mobile_numbers = mobile_numbers;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getProfile_img() {
        return profile_img;
    }

    public void setProfile_img(String profile_img) {
        this.profile_img = profile_img;
    }

    public String getPreview_prof_img() {
        return preview_prof_img;
    }

    public void setPreview_prof_img(String preview_prof_img) {
        this.preview_prof_img = preview_prof_img;
    }

    public String getProf_img_full_path() {
        return prof_img_full_path;
    }

    public void setProf_img_full_path(String prof_img_full_path) {
        this.prof_img_full_path = prof_img_full_path;
    }
}
