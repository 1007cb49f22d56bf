/*
 * Stand-in for the device library's serial port junk flush timer (com.cynevio.api.SerialJunkTask), needed by SerialPort.
 */
package com.cynevio.api;

import java.util.TimerTask;

/** Fires when the junk drain has had its time. */
class SerialJunkTask extends TimerTask {
    private final SerialPort port;

    SerialJunkTask(SerialPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        port.junkFlushed = true;
    }
}
