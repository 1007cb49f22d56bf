package com.cymevo.visitor.customviews;

/**
 * One network state change as ConnectionLiveData reports it.
 */
public class ConnectionModel {

    private boolean isConnected;

    public ConnectionModel(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean getIsConnected() {
        return isConnected;
    }
}
