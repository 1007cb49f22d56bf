/*
 * Stand-in for the device library's device mode type (com.cynevio.api.DeviceMode), needed by
 * MagCard and SerialPort.
 */
package com.cynevio.api;

enum DeviceMode {
    DEVICE_LIST, FULL_VERSION, DEMO_MODE
}
