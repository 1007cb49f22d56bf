/*
 * Stand-in for the device library's serial port input watcher (com.cynevio.api.SerialTimeoutThread), needed by SerialPort.
 */
package com.cynevio.api;

/** Watches the input during a read and flags when data has arrived. */
class SerialTimeoutThread extends Thread {
    private final SerialPort port;

    SerialTimeoutThread(SerialPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            while (!port.available && !port.received) {
                if (port.inputStream.available() > 0) {
                    port.available = true;
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // stream gone or interrupted: the timeout task ends the read
        }
    }
}
