/*
 * Holds one patrol route log entirely as strings: its route, start and end times, start and end
 * images, a version number, and two separate status values. The fields are package-private, so
 * classes in this package can set them directly as well as through the accessors, which do no
 * checks or conversion.
 */
package com.cymevo.visitor.guardpatrol;

public class PatrolRouteLog {

    String route_log_id;
    String route_id;
    /**
     * Start and end times are kept as strings, so any ordering or date arithmetic requires the
     * caller to parse them first.
     */
    String started_on;
    String eneded_on;
    String route_start_image;
    String route_end_image;
    String version_number;
    String log_status;
    String log_sync_status;

    public String getRoute_log_id() {
        return route_log_id;
    }

    public void setRoute_log_id(String route_log_id) {
        this.route_log_id = route_log_id;
    }

    public String getRoute_id() {
        return route_id;
    }

    public void setRoute_id(String route_id) {
        this.route_id = route_id;
    }

    public String getStarted_on() {
        return started_on;
    }

    public void setStarted_on(String started_on) {
        this.started_on = started_on;
    }

    public String getEneded_on() {
        return eneded_on;
    }

    public void setEneded_on(String eneded_on) {
        this.eneded_on = eneded_on;
    }

    public String getRoute_start_image() {
        return route_start_image;
    }

    public void setRoute_start_image(String route_start_image) {
        this.route_start_image = route_start_image;
    }

    public String getRoute_end_image() {
        return route_end_image;
    }

    public void setRoute_end_image(String route_end_image) {
        this.route_end_image = route_end_image;
    }

    public String getVersion_number() {
        return version_number;
    }

    public void setVersion_number(String version_number) {
        this.version_number = version_number;
    }

    public String getLog_status() {
        return log_status;
    }

    public void setLog_status(String log_status) {
        this.log_status = log_status;
    }

    public String getLog_sync_status() {
        return log_sync_status;
    }

    public void setLog_sync_status(String log_sync_status) {
        this.log_sync_status = log_sync_status;
    }

}
