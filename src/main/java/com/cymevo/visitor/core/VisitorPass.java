/*
 * Holds one visitor gate pass as plain data, with every field a String or Integer stored exactly
 * as given and dates and times kept as unparsed text. Two constructors fill different subsets: the
 * 24-argument one leaves the pass id and number, visit, in and out times, exit gate, cancellation,
 * sync and source fields null, and the 35-argument one fills those too. Neither constructor sets
 * the fields from pass_status down, which stay null until their setters are called. Everything
 * else can only be read after construction.
 */
package com.cymevo.visitor.core;

public class VisitorPass {
    private String visitor_name;
    private String organization;
    private String visitor_phone;
    /**
     * The Integer fields here and below may be null, so a caller that unboxes them to int gets a
     * NullPointerException.
     */
    private Integer number_of_visitors;
    private String vehicle_number;
    private String purpose;
    private String to_meet;
    /**
     * The duration number and its unit are separate values, and no unit conversion happens
     * anywhere in this class.
     */
    private Integer expected_duration;
    private String duration_unit;
    private String approved_by;
    private String entry_gate;
    private String exit_gate;
    private String visit_type;
    private String pass_issued_date;
    private String visitor_image;
    private Integer community_id;
    private String ru_id;
    private String staff_id;
    private String created_by;
    private String created_on;
    private String last_updated_by;
    private String last_updated_on;
    private String verification_code;
    private String verification_status;
    private String guid;
    private Integer gate_pass_id;
    private String pass_number;
    private String visit_date_time;
    private String in_date_time;
    private String out_date_time;
    private String cancellation_reason;
    private String cancelled_date;
    private String cancelled_by;
    private String sync_status;
    private String source;
    private String pass_status;
    private Integer manual;
    private Integer is_pass_status_read;
    private String vis_img_base_url;
    private String visitor_parking_lot_id;
    private String visitor_parking_lot_name;
    private String visitor_type;
    private String vis_body_temp;
    private String vis_body_temp_units;
    private String vis_has_mask;
    private String vis_has_gloves;
    private String security_pin_in_use;
    private String access_card;
    private String oximeter_read;

    /**
     * Parameter order differs from field order: organisation is 20th, to_meet 18th, and
     * verification_code comes before verification_status. Positional calls must follow this
     * signature exactly, because a swapped pair of Strings compiles without error.
     */
    public VisitorPass(String vis_name, Integer num_of_vis, String vis_mob, Integer exp_dur,
                       String dur_type, String visit_type, String purp, String entry_gate,
                       String approved, String ru_id, String staff_id, String guid,
                       String pass_issue_date, String created_by, String created_on,
                       String last_updated_by, String last_updated_on, String to_meet,
                       Integer comm_id, String organisation, String vehicle_number, String visitor_image,
                       String verification_code, String verification_status) {
        this.organization = organisation;
        this.visitor_name = vis_name;
        this.number_of_visitors = num_of_vis;
        this.visitor_phone = vis_mob;
        this.vehicle_number = vehicle_number;
        this.expected_duration = exp_dur;
        this.duration_unit = dur_type;
        this.visit_type = visit_type;
        this.purpose = purp;
        this.entry_gate = entry_gate;
        this.approved_by = approved;
        this.visitor_image = visitor_image;
        this.pass_issued_date = pass_issue_date;
        this.to_meet = to_meet;
        this.ru_id = ru_id;
        this.staff_id = staff_id;
        this.created_by = created_by;
        this.created_on = created_on;
        this.last_updated_by = last_updated_by;
        this.last_updated_on = last_updated_on;
        this.guid = guid;
        this.community_id = comm_id;
        // Fields start as null, so skipping a null argument leaves the same value a plain
        // assignment would, while non-null values are stored unchanged.
        if(verification_code != null)
            this.verification_code = verification_code;
        if(verification_status != null)
            this.verification_status = verification_status;
    }

    /**
     * Here verification_status comes before verification_code, the reverse of the other
     * constructor, so callers switching between the two must swap those arguments.
     */
    public VisitorPass(Integer gate_pass_id, String pass_number, String visit_date_time,
                       String in_date_time, String organization, String visitor_name,
                       Integer number_of_visitors, String visitor_phone, String vehicle_number,
                       String ru_id, String staff_id, String assign_to,
                       Integer expected_duration, String duration_unit, String visit_type,
                       String purpose, String entry_gate, String exit_gate, String approved_by,
                       String visitor_image, String pass_issued_date, String out_date_time,
                       Integer community_id, String cancellation_reason,
                       String cancelled_date, String cancelled_by, String created_by,
                       String created_on, String last_updated_by, String last_updated_on,
                       String verification_status, String verification_code,
                       String sync_status, String guid, String source) {
        this.gate_pass_id = gate_pass_id;
        this.pass_number = pass_number;
        this.visit_date_time = visit_date_time;
        this.in_date_time = in_date_time;
        this.organization = organization;
        this.visitor_name = visitor_name;
        this.number_of_visitors = number_of_visitors;
        this.visitor_phone = visitor_phone;
        this.vehicle_number = vehicle_number;
        this.ru_id = ru_id;
        this.staff_id = staff_id;
        // The assign_to argument fills to_meet, so getToMeet returns it.
        this.to_meet = assign_to;
        this.expected_duration = expected_duration;
        this.duration_unit = duration_unit;
        this.visit_type = visit_type;
        this.purpose = purpose;
        this.entry_gate = entry_gate;
        this.exit_gate = exit_gate;
        this.approved_by = approved_by;
        this.visitor_image = visitor_image;
        this.pass_issued_date = pass_issued_date;
        this.out_date_time = out_date_time;
        this.community_id = community_id;
        this.cancellation_reason = cancellation_reason;
        this.cancelled_date = cancelled_date;
        this.cancelled_by = cancelled_by;
        this.created_by = created_by;
        this.created_on = created_on;
        this.last_updated_by = last_updated_by;
        this.last_updated_on = last_updated_on;
        this.verification_status = verification_status;
        this.verification_code = verification_code;
        this.sync_status = sync_status;
        this.guid = guid;
        this.source = source;
    }

    public String getVisName(){
        return this.visitor_name;
    }

    public String getVisOrg(){
        return this.organization;
    }

    /**
     * This may return null, because both constructors store the Integer argument without a
     * default.
     */
    public Integer getNumOfVis(){
        return this.number_of_visitors;
    }

    public String getVisMob(){
        return this.visitor_phone;
    }

    public String getPurpose(){
        return this.purpose;
    }

    public String getApprovedby(){
        return this.approved_by;
    }

    public String getVehicleNumber() { return this.vehicle_number; }

    public String getVisitType(){
        return this.visit_type;
    }

    /**
     * This returns only the number; the unit comes from getDurUnit.
     */
    public Integer getExpDur(){
        return this.expected_duration;
    }

    public String getDurUnit(){
        return this.duration_unit;
    }

    public String getEntryGate(){
        return this.entry_gate;
    }

    public String getToMeet(){
        return this.to_meet;
    }

    public String getVisitorImage(){
        return this.visitor_image;
    }

    public String getPassIssuedDate() { return this.pass_issued_date; }

    /**
     * This returns ru_id, the value both constructors take under that name, not a separate unit
     * field.
     */
    public String getUnit() {
        return this.ru_id;
    }

    public String getCreatedBy() { return this.created_by;}

    public String getCreatedOn() { return this.created_on; }

    public String getLastUpdatedBy() { return this.last_updated_by; }

    public String getLastUpdatedOn() { return this.last_updated_on; }

    public String getguid() { return this.guid; }

    public String getVerifCode() { return this.verification_code;}

    public String getVerifStatus() { return this.verification_status; }

    public Integer getCommId() { return this.community_id; }

    public String getStaffId() { return this.staff_id; }

    /**
     * This is null for passes built with the 24-argument constructor. getPassNum, getVisitDate,
     * getIndate, getExitGate, getOutDate, the cancellation getters, getSyncStatus and getSource
     * are null in the same case.
     */
    public Integer getGatePassId() { return this.gate_pass_id; }

    public String getPassNum() { return this.pass_number; }

    public String getVisitDate() { return this.visit_date_time; }

    public String getIndate() { return this.in_date_time; }

    public String getExitGate() { return this.exit_gate; }

    public String getOutDate() { return this.out_date_time; }

    public String getCancelReason() { return this.cancellation_reason; }

    public String getCancelDate() { return this.cancelled_date; }

    public String getCancelBy() { return this.cancelled_by; }

    public String getSyncStatus() { return this.sync_status; }

    public String getSource() { return this.source; }

    /**
     * Neither constructor sets this or any property below it, so each getter returns null until
     * its setter is called.
     */
    public String getPass_status() {
        return pass_status;
    }

    public void setPass_status(String pass_status) {
        this.pass_status = pass_status;
    }

    /**
     * This is stored as a nullable Integer, and no range or allowed values are checked.
     */
    public Integer getManual() {
        return manual;
    }

    public void setManual(Integer manual) {
        this.manual = manual;
    }

    public Integer getIs_pass_status_read() {
        return is_pass_status_read;
    }

    public void setIs_pass_status_read(Integer is_pass_status_read) {
        this.is_pass_status_read = is_pass_status_read;
    }

    /**
     * This is separate from visitor_image, which only a constructor sets, and this class never
     * joins the two values.
     */
    public String getVis_img_base_url() {
        return vis_img_base_url;
    }

    public void setVis_img_base_url(String vis_img_base_url) {
        this.vis_img_base_url = vis_img_base_url;
    }

    public String getVisitor_parking_lot_id() {
        return visitor_parking_lot_id;
    }

    public void setVisitor_parking_lot_id(String visitor_parking_lot_id) {
        this.visitor_parking_lot_id = visitor_parking_lot_id;
    }

    public String getVisitor_parking_lot_name() {
        return visitor_parking_lot_name;
    }

    public void setVisitor_parking_lot_name(String visitor_parking_lot_name) {
        this.visitor_parking_lot_name = visitor_parking_lot_name;
    }

    public String getVisitor_type() {
        return visitor_type;
    }

    public void setVisitor_type(String visitor_type) {
        this.visitor_type = visitor_type;
    }

    /**
     * The temperature and its unit are separate text fields, stored as given without parsing or
     * conversion.
     */
    public String getVis_body_temp() {
        return vis_body_temp;
    }

    public void setVis_body_temp(String vis_body_temp) {
        this.vis_body_temp = vis_body_temp;
    }

    public String getVis_body_temp_units() {
        return vis_body_temp_units;
    }

    public void setVis_body_temp_units(String vis_body_temp_units) {
        this.vis_body_temp_units = vis_body_temp_units;
    }

    /**
     * The mask, gloves, PIN, access card and oximeter values are plain text, and their setters
     * accept any string, including null.
     */
    public String getVis_has_mask() {
        return vis_has_mask;
    }

    public void setVis_has_mask(String vis_has_mask) {
        this.vis_has_mask = vis_has_mask;
    }

    public String getVis_has_gloves() {
        return vis_has_gloves;
    }

    public void setVis_has_gloves(String vis_has_gloves) {
        this.vis_has_gloves = vis_has_gloves;
    }

    public String getSecurity_pin_in_use() {
        return security_pin_in_use;
    }

    public void setSecurity_pin_in_use(String security_pin_in_use) {
        this.security_pin_in_use = security_pin_in_use;
    }

    public String getAccess_card() {
        return access_card;
    }

    public void setAccess_card(String access_card) {
        this.access_card = access_card;
    }

    public String getOximeter_read() {
        return oximeter_read;
    }

    public void setOximeter_read(String oximeter_read) {
        this.oximeter_read = oximeter_read;
    }
}
