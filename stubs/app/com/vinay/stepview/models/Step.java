/*
 * Stand-in for the step model of the StepView library (com.vinay.stepview.models.Step; no
 * registry serves the library), written from PatrolRouteScan's calls: a named step with its
 * state and the guid of the patrol stop it stands for.
 */
package com.vinay.stepview.models;

public class Step {

    public enum State {
        NOT_COMPLETED, CURRENT, COMPLETED
    }

    private final String name;
    private State state;
    private String stop_guid;

    public Step(String name, State state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getStop_guid() {
        return stop_guid;
    }

    public void setStop_guid(String stop_guid) {
        this.stop_guid = stop_guid;
    }
}
