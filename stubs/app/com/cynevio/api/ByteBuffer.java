/*
 * Stand-in for the device library's byte buffer (com.cynevio.api.ByteBuffer). SerialPort creates
 * one and uses none of its members.
 */
package com.cynevio.api;

class ByteBuffer {
}
