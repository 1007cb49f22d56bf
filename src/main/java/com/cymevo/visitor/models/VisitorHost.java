/*
 * Holds one host record, keyed by host_id and linked through gate_pass_id, as a mutable bean:
 * identifier, audit and approval fields are plain Strings, three fields are Integers, and each
 * getter and setter reads or writes one field with no validation or conversion. Two approval
 * groups sit side by side, the pn_ fields and the manual_ fields, and nothing here relates one to
 * the other or to host_status.
 */
package com.cymevo.visitor.models;

public class VisitorHost {

    /**
     * All fields are package-private and unset Strings default to null, so other classes in this
     * package can read them directly and a partly filled object returns null from most getters.
     */
    String host_id, gate_pass_id, ru_id, staff_id, to_meet, community_id, gu_id;
    /**
     * inserted_on and updated_on are strings, so no date parsing or ordering check happens here;
     * callers comparing them must parse them first.
     */
    String host_status, inserted_on, inserted_by, updated_on, updated_by;
    /**
     * Status and timestamp values are stored as given, with no check that they agree with each
     * other.
     */
    String pn_approval_status, pn_initiated_timestamp, pn_approval_decision_timestamp, pn_responded_by_user_id;
    String manual_approval_status, manual_approval_timestamp, manual_approved_by, intimation_guid;
    /**
     * Has no initializer, so getPreapproved_by_host returns null until set; unboxing that result
     * into an int throws NullPointerException.
     */
    Integer preapproved_by_host;
    /**
     * Both start at 0 rather than null, unlike preapproved_by_host, so their getters return 0 on a
     * fresh object; the setters take Integer and accept null, which replaces that default.
     */
    Integer exp_vis_accept_package = 0,is_pass_host_status_read=0;

    /**
     * Declared apart from the other Strings but behaves the same: null until setHost_approver is
     * called.
     */
    String host_approver;

    public String getHost_id() {
        return host_id;
    }

    public void setHost_id(String host_id) {
        this.host_id = host_id;
    }

    public String getGate_pass_id() {
        return gate_pass_id;
    }

    public void setGate_pass_id(String gate_pass_id) {
        this.gate_pass_id = gate_pass_id;
    }

    public String getRu_id() {
        return ru_id;
    }

    public void setRu_id(String ru_id) {
        this.ru_id = ru_id;
    }

    public String getStaff_id() {
        return staff_id;
    }

    public void setStaff_id(String staff_id) {
        this.staff_id = staff_id;
    }

    public String getTo_meet() {
        return to_meet;
    }

    public void setTo_meet(String to_meet) {
        this.to_meet = to_meet;
    }

    public String getPn_approval_status() {
        return pn_approval_status;
    }

    public void setPn_approval_status(String pn_approval_status) {
        this.pn_approval_status = pn_approval_status;
    }

    public String getPn_initiated_timestamp() {
        return pn_initiated_timestamp;
    }

    public void setPn_initiated_timestamp(String pn_initiated_timestamp) {
        this.pn_initiated_timestamp = pn_initiated_timestamp;
    }

    public String getPn_approval_decision_timestamp() {
        return pn_approval_decision_timestamp;
    }

    public void setPn_approval_decision_timestamp(String pn_approval_decision_timestamp) {
        this.pn_approval_decision_timestamp = pn_approval_decision_timestamp;
    }

    public String getPn_responded_by_user_id() {
        return pn_responded_by_user_id;
    }

    public void setPn_responded_by_user_id(String pn_responded_by_user_id) {
        this.pn_responded_by_user_id = pn_responded_by_user_id;
    }

    public String getManual_approval_status() {
        return manual_approval_status;
    }

    public void setManual_approval_status(String manual_approval_status) {
        this.manual_approval_status = manual_approval_status;
    }

    public String getManual_approval_timestamp() {
        return manual_approval_timestamp;
    }

    public void setManual_approval_timestamp(String manual_approval_timestamp) {
        this.manual_approval_timestamp = manual_approval_timestamp;
    }

    public String getHost_status() {
        return host_status;
    }

    public void setHost_status(String host_status) {
        this.host_status = host_status;
    }

    public String getInserted_on() {
        return inserted_on;
    }

    public void setInserted_on(String inserted_on) {
        this.inserted_on = inserted_on;
    }

    public String getCommunity_id() {
        return community_id;
    }

    public void setCommunity_id(String community_id) {
        this.community_id = community_id;
    }

    public String getInserted_by() {
        return inserted_by;
    }

    public void setInserted_by(String inserted_by) {
        this.inserted_by = inserted_by;
    }

    public String getUpdated_on() {
        return updated_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public String getGu_id() {
        return gu_id;
    }

    public void setGu_id(String gu_id) {
        this.gu_id = gu_id;
    }

    public String getManual_approved_by() {
        return manual_approved_by;
    }

    public void setManual_approved_by(String manual_approved_by) {
        this.manual_approved_by = manual_approved_by;
    }

    public String getIntimation_guid() {
        return intimation_guid;
    }

    public void setIntimation_guid(String intimation_guid) {
        this.intimation_guid = intimation_guid;
    }

    public Integer getPreapproved_by_host() {
        return preapproved_by_host;
    }

    public void setPreapproved_by_host(Integer preapproved_by_host) {
        this.preapproved_by_host = preapproved_by_host;
    }

    public Integer getExp_vis_accept_package() {
        return exp_vis_accept_package;
    }

    public void setExp_vis_accept_package(Integer exp_vis_accept_package) {
        this.exp_vis_accept_package = exp_vis_accept_package;
    }

    public String getHost_approver() {
        return host_approver;
    }

    public void setHost_approver(String host_approver) {
        this.host_approver = host_approver;
    }

    public Integer getIs_pass_host_status_read() {
        return is_pass_host_status_read;
    }

    public void setIs_pass_host_status_read(Integer is_pass_host_status_read) {
        // Overwrites the 0 default; passing null makes the getter return null afterwards.
        this.is_pass_host_status_read = is_pass_host_status_read;
    }
}
