/*
 * Carries one vehicle record as seven String fields with plain getters and setters; nothing is
 * validated or derived, and every field stays null until its setter is called.
 */
package com.cymevo.visitor.models;

public class Vehicle {

    /**
     * Package-private, so classes in this package can read or write these directly, bypassing the
     * accessors; unit_name and unit_id are set independently and nothing keeps them consistent.
     */
    String veh_num, sticker_num, unit_name, veh_brand, veh_model, park_lot_num, unit_id;

    public String getVeh_num() {
        return veh_num;
    }

    public void setVeh_num(String veh_num) {
        this.veh_num = veh_num;
    }

    public String getSticker_num() {
        return sticker_num;
    }

    public void setSticker_num(String sticker_num) {
        this.sticker_num = sticker_num;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public String getVeh_brand() {
        return veh_brand;
    }

    public void setVeh_brand(String veh_brand) {
        this.veh_brand = veh_brand;
    }

    public String getVeh_model() {
        return veh_model;
    }

    public void setVeh_model(String veh_model) {
        this.veh_model = veh_model;
    }

    public String getPark_lot_num() {
        return park_lot_num;
    }

    public void setPark_lot_num(String park_lot_num) {
        this.park_lot_num = park_lot_num;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }
}
