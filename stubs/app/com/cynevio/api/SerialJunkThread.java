/*
 * Stand-in for the device library's serial port junk drain (com.cynevio.api.SerialJunkThread), needed by SerialPort.
 */
package com.cynevio.api;

/** Reads and drops whatever is pending on the input until it is interrupted. */
class SerialJunkThread extends Thread {
    private final SerialPort port;

    SerialJunkThread(SerialPort port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                while (port.inputStream.available() > 0) {
                    port.inputStream.read();
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // interrupted or stream gone: draining is over
        }
    }
}
