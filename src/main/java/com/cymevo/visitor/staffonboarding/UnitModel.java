/*
 * Holds one unit entry for a staff member, with its name, number, id and start date, reachable
 * both as public fields and through getters and setters.
 */
package com.cymevo.visitor.staffonboarding;

public class UnitModel {

    public String UnitName;
    public String ru_id;
    public String ru_num;
    public String start_date;

    /**
     * The parameters come in the order name, ru_num, ru_id, which differs from the order the
     * fields are declared in.
     */
    public UnitModel(String unitName, String ru_num, String ru_id, String start_date){
        this.UnitName = unitName;
        this.ru_num   = ru_num;
        this.ru_id = ru_id;
        this.start_date = start_date;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    /**
     * Leaves ru_id and start_date null, so their getters return null until the setters are called.
     */
    public UnitModel(String unitName, String ru_num){
        UnitName   = unitName;
        this.ru_num = ru_num;
    }

    public String getUnitName(){
        return this.UnitName;
    }
    public void setUnitName(String item_list){
        this.UnitName = item_list;
    }

    public String getRu_num(){
        return this.ru_num;
    }
    public void setRu_num(String ru_num){
        this.ru_num = ru_num;
    }

    public String getRu_id() {
        return ru_id;
    }

    public void setRu_id(String ru_id) {
        this.ru_id = ru_id;
    }

}
