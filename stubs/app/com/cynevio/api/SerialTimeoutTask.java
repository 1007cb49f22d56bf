/*
 * Stand-in for the device library's serial port read timeout (com.cynevio.api.SerialTimeoutTask), needed by SerialPort.
 */
package com.cynevio.api;

import java.util.TimerTask;

/** Fires when the wait for serial data has run out (SerialPort reads "received" as its timeout flag). */
class SerialTimeoutTask extends TimerTask {
    private final SerialPort port;

    SerialTimeoutTask(SerialPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        port.received = true;
    }
}
