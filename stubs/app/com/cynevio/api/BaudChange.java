/*
 * Stand-in for the device library's baud rate class (com.cynevio.api.BaudChange). The app only
 * declares a field of this type (print.Act_Main) and calls nothing on it.
 */
package com.cynevio.api;

public class BaudChange {
}
