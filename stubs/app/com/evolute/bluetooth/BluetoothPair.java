/*
 * Stand-in for the printer vendor's pairing helper (com.evolute.bluetooth.BluetoothPair, a
 * proprietary SDK that no registry serves), written from the app's calls: it asks the host's
 * Bluetooth stack (under Robolectric, its shadow) to bond with or unbond from a device.
 */
package com.evolute.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothPair {

    public static boolean createBond(BluetoothDevice device) throws Exception {
        return device.createBond();
    }

    // removeBond is not in the public SDK, hence the reflective call.
    public static boolean removeBond(BluetoothDevice device) throws Exception {
        return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
    }
}
