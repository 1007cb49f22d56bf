/*
 * Links one stop to one route by their ids and gives the stop's position in that route; the
 * setters store values unchecked.
 */
package com.cymevo.visitor.guardpatrol;

import java.io.Serializable;

/**
 * One stop of a patrol route and its place in the route order.
 */
public class RouteStopMapping implements Serializable {

    String route_id;
    String stop_id;
    /**
     * Defaults to 0 when never set, since it is a primitive int.
     */
    int stop_seq_num;

    public String getRoute_id() {
        return route_id;
    }

    public void setRoute_id(String route_id) {
        this.route_id = route_id;
    }

    public String getStop_id() {
        return stop_id;
    }

    public void setStop_id(String stop_id) {
        this.stop_id = stop_id;
    }

    public int getStop_seq_num() {
        return stop_seq_num;
    }

    public void setStop_seq_num(int stop_seq_num) {
        this.stop_seq_num = stop_seq_num;
    }
}
