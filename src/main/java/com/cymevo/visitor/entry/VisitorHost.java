/*
 * Holds one host of a gate pass, keyed by host_id, ru_id, staff_id or others_person_name, with the
 * host's status and its push-notification and manual approval details. It implements Serializable,
 * so a whole object can travel as an Intent or Bundle extra. Every field is a plain value read and
 * written through the accessors, with no checks or derived values.
 */
package com.cymevo.visitor.entry;

import java.io.Serializable;

public class VisitorHost implements Serializable {

    /**
     * All fields are package-private, so classes in this package can also read and write them
     * directly, skipping the setters.
     */
    String host_id, gate_pass_id, host_status, ru_id, ru_name, staff_id, staff_name, manual_appr_by;
    String push_notification_approval_status, manual_appr_status, manual_appr_ts;

    /**
     * Boxed Integer, so it stays null until set; unboxing a null from getPreapproved_by_host into
     * an int would throw NullPointerException.
     */
    Integer preapproved_by_host;
    String intimation_guid, others_person_name;
    /**
     * Defaults to false when never set.
     */
    boolean is_appr_decided;

    public String getHost_id() {
        return host_id;
    }

    public void setHost_id(String host_id) {
        this.host_id = host_id;
    }

    public String getHost_status() {
        return host_status;
    }

    public void setHost_status(String host_status) {
        this.host_status = host_status;
    }

    public String getRu_id() {
        return ru_id;
    }

    public void setRu_id(String ru_id) {
        this.ru_id = ru_id;
    }

    public String getGate_pass_id() {
        return gate_pass_id;
    }

    public void setGate_pass_id(String gate_pass_id) {
        this.gate_pass_id = gate_pass_id;
    }

    public String getRu_name() {
        return ru_name;
    }

    public void setRu_name(String ru_name) {
        this.ru_name = ru_name;
    }

    public String getPush_notification_approval_status() {
        return push_notification_approval_status;
    }

    public void setPush_notification_approval_status(String push_notification_approval_status) {
        this.push_notification_approval_status = push_notification_approval_status;
    }

    /**
     * Unlike the other getters, named after the field itself rather than with a get or is prefix.
     */
    public boolean is_appr_decided() {
        return is_appr_decided;
    }

    public void setIs_appr_decided(boolean is_appr_decided) {
        this.is_appr_decided = is_appr_decided;
    }

    public String getManual_appr_status() {
        return manual_appr_status;
    }

    public void setManual_appr_status(String manual_appr_status) {
        this.manual_appr_status = manual_appr_status;
    }

    public String getManual_appr_ts() {
        return manual_appr_ts;
    }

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

    public void setManual_appr_ts(String manual_appr_ts) {
        this.manual_appr_ts = manual_appr_ts;
    }

    public String getOthers_person_name() {
        return others_person_name;
    }

    public void setOthers_person_name(String others_person_name) {
        this.others_person_name = others_person_name;
    }

    public String getManual_appr_by() {
        return manual_appr_by;
    }

    public void setManual_appr_by(String manual_appr_by) {
        this.manual_appr_by = manual_appr_by;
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
}
