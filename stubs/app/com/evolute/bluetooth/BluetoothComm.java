/*
 * Stand-in for the printer vendor's Bluetooth link class (com.evolute.bluetooth.BluetoothComm, a
 * proprietary SDK that no registry serves), written from the app's calls.
 * The link to the printer is a file: what the app prints is appended to the file named by the
 * system property "printer.output", by default printer-output.bin in java.io.tmpdir, so it can be
 * read back. Nothing comes back from the printer: the input stream is empty.
 * Connecting needs the host's Bluetooth adapter (under Robolectric, its shadow) switched on, a
 * valid MAC address and the printer switched on (system property "printer.state" not "off", see
 * com.cynevio.api.Printer).
 */
package com.evolute.bluetooth;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothComm {

    public static OutputStream mosOut = null;
    public static InputStream misIn = null;

    private final String mac;

    public BluetoothComm(String mac) {
        this.mac = mac;
    }

    private static File outputFile() {
        return new File(System.getProperty("printer.output",
                new File(System.getProperty("java.io.tmpdir"), "printer-output.bin").getPath()));
    }

    public boolean createConn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        closeConn();
        if ("off".equals(System.getProperty("printer.state"))) {
            return false;
        }
        try {
            mosOut = new FileOutputStream(outputFile(), true);
            misIn = new ByteArrayInputStream(new byte[0]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void closeConn() {
        try {
            if (mosOut != null) mosOut.close();
            if (misIn != null) misIn.close();
        } catch (IOException e) {
            // already closed
        }
        mosOut = null;
        misIn = null;
    }
}
