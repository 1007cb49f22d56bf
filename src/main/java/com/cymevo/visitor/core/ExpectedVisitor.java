/*
 * Holds one expected visitor's details as plain strings, plus a nullable Integer for package
 * acceptance, with a getter and setter for each field and no checks. The fragment's load task
 * fills an instance through the no-argument constructor and the setters, and the list adapter and
 * filter read it back. The two constructors that take arguments fill only some fields and leave
 * the rest null.
 */
package com.cymevo.visitor.core;

public class ExpectedVisitor {
    private String visitor_name;
    private String visitor_phone;
    /**
     * Kept as text; the list adapter expects the yyyy-MM-dd form and shows " - " when it is null
     * or cannot be parsed.
     */
    private String visit_date;
    /**
     * The list code compares it with equals and stores "" rather than null when the source has no
     * type.
     */
    private String visitor_type;
    /**
     * The list load task stores the unit's resolved name here, and the adapter and the search show
     * and match that name.
     */
    private String unit_id;
    private String to_meet;
    private String verification_code;
    private String exp_guid;
    private String vis_org_name;
    private String vis_veh_num;
    private String approval_start_datetime, approval_end_datetime, created_by;
    /**
     * An Integer, so it is null until set; unboxing it to int before then throws a
     * NullPointerException.
     */
    private Integer can_accept_package;

    /**
     * Leaves the visit date, type, vehicle number, organisation name, approval times and creator
     * null.
     */
    public ExpectedVisitor(String visitor_name, String visitor_phone, String unit_id, String to_meet, String verification_code, String exp_guid) {
        this.visitor_name = visitor_name;
        this.visitor_phone = visitor_phone;
        this.unit_id = unit_id;
        this.to_meet = to_meet;
        this.verification_code = verification_code;
        this.exp_guid = exp_guid;
    }

    /**
     * Every field starts null; the fragment's load task builds rows this way and then calls the
     * setters.
     */
    public ExpectedVisitor() {

    }

    /**
     * Sets the same fields as the six-argument constructor, plus vehicle number and organisation
     * name, which come in the opposite order to their field declarations.
     */
    public ExpectedVisitor(String visitor_name, String visitor_phone, String unit_id, String to_meet, String verification_code, String exp_guid, String vis_veh_num, String vis_org_name) {
        this.visitor_name = visitor_name;
        this.visitor_phone = visitor_phone;
        this.unit_id = unit_id;
        this.to_meet = to_meet;
        this.verification_code = verification_code;
        this.exp_guid = exp_guid;
        this.vis_veh_num = vis_veh_num;
        this.vis_org_name = vis_org_name;
    }

    public String getVis_veh_num() {
        return vis_veh_num;
    }

    public void setVis_veh_num(String vis_veh_num) {
        this.vis_veh_num = vis_veh_num;
    }

    public String getVis_org_name() {
        return vis_org_name;
    }

    public void setVis_org_name(String vis_org_name) {
        this.vis_org_name = vis_org_name;
    }

    public String getVisitor_name() {
        return visitor_name;
    }

    public void setVisitor_name(String visitor_name) {
        this.visitor_name = visitor_name;
    }

    public String getVisitor_phone() {
        return visitor_phone;
    }

    public void setVisitor_phone(String visitor_phone) {
        this.visitor_phone = visitor_phone;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getTo_meet() {
        return to_meet;
    }

    public void setTo_meet(String to_meet) {
        this.to_meet = to_meet;
    }

    public String getVerification_code() {
        return verification_code;
    }

    public void setVerification_code(String verification_code) {
        this.verification_code = verification_code;
    }

    public String getExp_guid() {
        return exp_guid;
    }

    public void setExp_guid(String exp_guid) {
        this.exp_guid = exp_guid;
    }

    public String getVisit_date() {
        return visit_date;
    }

    public void setVisit_date(String visit_date) {
        this.visit_date = visit_date;
    }

    public String getVisitor_type() {
        return visitor_type;
    }

    public void setVisitor_type(String visitor_type) {
        this.visitor_type = visitor_type;
    }

    public String getApproval_start_datetime() {
        return approval_start_datetime;
    }

    public void setApproval_start_datetime(String approval_start_datetime) {
        this.approval_start_datetime = approval_start_datetime;
    }

    public String getApproval_end_datetime() {
        return approval_end_datetime;
    }

    public void setApproval_end_datetime(String approval_end_datetime) {
        this.approval_end_datetime = approval_end_datetime;
    }

    public Integer getCan_accept_package() {
        return can_accept_package;
    }

    public void setCan_accept_package(Integer can_accept_package) {
        this.can_accept_package = can_accept_package;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }
}
