/*
 * Stand-in for the setup class of the printer and card-reader device library
 * (com.cynevio.api.Setup; the vendor's library is not served by any registry), written from the
 * calls of print.Act_Main, MagCard and SerialPort.
 * blActivateLibrary is the library's licence check: this stand-in holds no licence and always
 * refuses, so the library stays unactivated and the device functions answer "library not valid".
 */
package com.cynevio.api;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public class Setup {

    static volatile boolean help = false;

    private boolean activated = false;
    private int currentMode = 0;
    private boolean magCardUpdatePending = false;
    private boolean serialPortUpdatePending = false;

    /** The licence check: always refused. */
    public boolean blActivateLibrary(Context context, int licenceResId) {
        activated = false;
        return false;
    }

    boolean isActivated() {
        return activated;
    }

    boolean isLicensed() {
        return activated;
    }

    boolean isMagCardEnabled() {
        return true;
    }

    boolean isSerialPortEnabled() {
        return true;
    }

    /** The streams given at construction of the peripherals are never replaced. */
    boolean isStreamsUpdated() {
        return false;
    }

    InputStream getInputStream() {
        return null;
    }

    OutputStream getOutputStream() {
        return null;
    }

    boolean isMagCardUpdatePending() {
        return magCardUpdatePending;
    }

    void setMagCardUpdatePending(boolean pending) {
        magCardUpdatePending = pending;
    }

    boolean isSerialPortUpdatePending() {
        return serialPortUpdatePending;
    }

    void setSerialPortUpdatePending(boolean pending) {
        serialPortUpdatePending = pending;
    }

    /** Without an activation the library only knows the demo mode; the device reports no other. */
    void refreshDeviceMode(OutputStream out, InputStream in) {
    }

    DeviceMode getDeviceMode() {
        return DeviceMode.DEMO_MODE;
    }

    boolean isDeviceIdVerified() {
        return false;
    }

    /** The device id list belongs to the licence: no id is ever accepted (10 would be success). */
    int verifyDeviceId(String deviceId, OutputStream out, InputStream in) {
        return -1;
    }

    int getCurrentMode() {
        return currentMode;
    }

    /** Selects the peripheral the device talks through (1 mag card, 5 serial port); 10 is success. */
    int switchMode(int mode, OutputStream out, InputStream in) {
        if (out == null || in == null) {
            return -1;
        }
        currentMode = mode;
        return 10;
    }
}
