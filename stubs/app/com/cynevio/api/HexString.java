/*
 * Stand-in for the device library's hex helper (com.cynevio.api.HexString), used by MagCard and
 * SerialPort: conversions between bytes, text and hex digits (two digits a byte).
 */
package com.cynevio.api;

import java.nio.charset.Charset;

class HexString {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** @throws NumberFormatException when the text is not an even number of hex digits */
    static byte[] hexToBuffer(String hex) {
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits: " + hex);
        }
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return buf;
    }

    static String bufferToHex(byte[] buf) {
        StringBuilder sb = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    static String stringToHex(String text) {
        return bufferToHex(text.getBytes(LATIN1));
    }

    static String hexToString(String hex) {
        return new String(hexToBuffer(hex), LATIN1);
    }
}
