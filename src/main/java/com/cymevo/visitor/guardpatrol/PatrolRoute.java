/*
 * Holds one patrol route as plain fields with getters and setters that store any value, null
 * included, without checks. Its stops are RouteStopMapping entries, which are Serializable too, so
 * the whole route, stops included, can be serialized.
 */
package com.cymevo.visitor.guardpatrol;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A patrol route. Times are "HH:mm:ss" text, frequency and expected duration are minutes as text.
 * Serializable because the route travels to AddEditPatrolRoute as an extra.
 */
public class PatrolRoute implements Serializable {

    String route_name;
    String route_id;
    String start_time;
    String end_time;
    String frequency;
    String exp_duration;
    String status;
    String version_number;
    /**
     * Kept apart from patrol_stops: nothing here derives it from the list's size, so the two are
     * set separately.
     */
    int checkpoints_count;
    /**
     * Null until setPatrol_stops is called; each entry gives a stop id and its sequence number.
     */
    ArrayList<RouteStopMapping> patrol_stops;

    public String getRoute_name() {
        return route_name;
    }

    public void setRoute_name(String route_name) {
        this.route_name = route_name;
    }

    public String getRoute_id() {
        return route_id;
    }

    public void setRoute_id(String route_id) {
        this.route_id = route_id;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getExp_duration() {
        return exp_duration;
    }

    public void setExp_duration(String exp_duration) {
        this.exp_duration = exp_duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion_number() {
        return version_number;
    }

    public void setVersion_number(String version_number) {
        this.version_number = version_number;
    }

    public int getCheckpoints_count() {
        return checkpoints_count;
    }

    public void setCheckpoints_count(int checkpoints_count) {
        this.checkpoints_count = checkpoints_count;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this route.
     */
    public ArrayList<RouteStopMapping> getPatrol_stops() {
        return patrol_stops;
    }

    /**
     * Keeps the reference passed in, so a later change to that list shows up in this route.
     */
    public void setPatrol_stops(ArrayList<RouteStopMapping> patrol_stops) {
        this.patrol_stops = patrol_stops;
    }
}
