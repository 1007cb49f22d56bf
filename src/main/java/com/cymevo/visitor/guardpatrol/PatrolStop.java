package com.cymevo.visitor.guardpatrol;

import java.io.Serializable;

/**
 * A patrol checkpoint. Stops travel between the route screens as serialized copies, so two stops
 * are equal when they have the same stop guid; that is how a stop already on a route is found again
 * in a freshly loaded list.
 */
public class PatrolStop implements Serializable {

    String patrol_stop_point_name;
    String patrol_stop_area_name;
    String stop_guid;
    String latitude;
    String longitude;
    String stop_id;
    int seq_num;
    boolean is_selected = false;

    public PatrolStop(String patrol_stop_point_name, String patrol_stop_area_name, String stop_guid) {
        this.patrol_stop_point_name = patrol_stop_point_name;
        this.patrol_stop_area_name = patrol_stop_area_name;
        this.stop_guid = stop_guid;
    }

    public String getPatrol_stop_point_name() {
        return patrol_stop_point_name;
    }

    public String getPatrol_stop_area_name() {
        return patrol_stop_area_name;
    }

    public String getStop_guid() {
        return stop_guid;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getStop_id() {
        return stop_id;
    }

    public void setStop_id(String stop_id) {
        this.stop_id = stop_id;
    }

    public int getSeq_num() {
        return seq_num;
    }

    public void setSeq_num(int seq_num) {
        this.seq_num = seq_num;
    }

    public boolean getIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatrolStop)) return false;
        PatrolStop other = (PatrolStop) o;
        return stop_guid == null ? other.stop_guid == null : stop_guid.equals(other.stop_guid);
    }

    @Override
    public int hashCode() {
        return stop_guid == null ? 0 : stop_guid.hashCode();
    }
}
