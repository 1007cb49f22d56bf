/*
 * Holds one stored host row of a gate pass, with more fields than VisitorHost: push-notification
 * and manual approval details plus insert and update audit columns. VisitorHostStatusChangeComp
 * reads host_id, ru_id, staff_id and others_person_name to choose how each object is written,
 * reads host_status for the broadcast it sends, and hands the whole object to the data source. The
 * constructor gives two Integer flags and is_appr_decided a starting value; every other field
 * starts null until its setter runs. Unlike VisitorHost it does not implement Serializable.
 */
package com.cymevo.visitor.entry;

public class VisitorHostDB {

    /**
     * Package-private like every field here, so code in the same package can bypass the setters.
     */
    String host_id, gate_pass_id, ru_id, staff_id, to_meet, pn_approval_status;
    String pn_initiated_timestamp, pn_approval_decision_timestamp, pn_responded_by_user_id, manual_approval_status, manual_approval_timestamp;
    String host_status, inserted_on, community_id, inserted_by, updated_on, updated_by;
    String gu_id, manual_approved_by, intimation_guid, others_person_name;
    String host_approver;

    /**
     * Boxed so each can be null; preapproved_by_host is the one the constructor leaves null.
     */
    Integer preapproved_by_host, is_pass_host_status_read, exp_vis_accept_package;

    String ru_name, staff_name;

    boolean is_appr_decided;

    /**
     * Starting both Integer flags at 0 rather than null means reading them into an int right after
     * construction does not throw; is_appr_decided would be false anyway, and the assignment only
     * makes that explicit.
     */
    public VisitorHostDB() {
        exp_vis_accept_package = 0;
        is_pass_host_status_read = 0;
        is_appr_decided = false;
    }

    /**
     * A non-null host ID that the data source already knows makes VisitorHostStatusChangeComp
     * update by ID; a null ID sends the object to the ru_id, staff_id or others_person_name
     * branches.
     */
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

    /**
     * Checked after the host ID lookup fails; a non-null value keys the update with type 0.
     */
    public String getRu_id() {
        return ru_id;
    }

    public void setRu_id(String ru_id) {
        this.ru_id = ru_id;
    }

    /**
     * Used only when both the host ID lookup and ru_id fail; the update is keyed with type 1.
     */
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

    /**
     * Copied into the host_status extra of each status broadcast, and null if never set.
     */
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

    /**
     * Null unless set, since the constructor leaves it out; unboxing the result into an int would
     * then throw.
     */
    public Integer getPreapproved_by_host() {
        return preapproved_by_host;
    }

    public void setPreapproved_by_host(Integer preapproved_by_host) {
        this.preapproved_by_host = preapproved_by_host;
    }

    /**
     * The last-resort key, type -1, when host ID, ru_id and staff_id all miss; it may itself be
     * null.
     */
    public String getOthers_person_name() {
        return others_person_name;
    }

    public void setOthers_person_name(String others_person_name) {
        this.others_person_name = others_person_name;
    }

    public boolean isIs_appr_decided() {
        return is_appr_decided;
    }

    public void setIs_appr_decided(boolean is_appr_decided) {
        this.is_appr_decided = is_appr_decided;
    }

    public String getRu_name() {
        return ru_name;
    }

    public void setRu_name(String ru_name) {
        this.ru_name = ru_name;
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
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
        this.is_pass_host_status_read = is_pass_host_status_read;
    }
}
