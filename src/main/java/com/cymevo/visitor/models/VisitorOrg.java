/*
 * Plain holder for one visitor organisation: each field is a String stored exactly as passed to
 * its setter, with no checks, so a field never set reads as null.
 */
package com.cymevo.visitor.models;

/**
 * One visitor organisation (row of visitor_orgs): id, name, purpose of visit and logo URL.
 */
public class VisitorOrg {

    String org_id;
    String org_name;
    String purpose_of_visit;
    /**
     * Kept as given; an organisation without a logo can carry an empty string here.
     */
    String org_logo;

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getPurpose_of_visit() {
        return purpose_of_visit;
    }

    public void setPurpose_of_visit(String purpose_of_visit) {
        this.purpose_of_visit = purpose_of_visit;
    }

    public String getOrg_logo() {
        return org_logo;
    }

    public void setOrg_logo(String org_logo) {
        this.org_logo = org_logo;
    }
}
