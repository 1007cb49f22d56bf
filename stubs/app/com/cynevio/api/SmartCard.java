/*
 * Stand-in for the device library's smart card reader state (com.cynevio.api.SmartCard): only
 * what SmartCardTimeoutTask sets when a card read times out.
 */
package com.cynevio.api;

class SmartCard {
    static volatile boolean help = Setup.help;

    volatile boolean receiveTimedOut = false;
    volatile int statusCode = 0;
}
