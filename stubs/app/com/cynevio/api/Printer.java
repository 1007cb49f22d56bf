/*
 * Stand-in for the printer class of the printer and card-reader device library
 * (com.cynevio.api.Printer; the vendor's library is not served by any registry), written from
 * print.Act_Main's calls and the result codes it compares.
 *
 * Data and lines are queued; iStartPrinting sends the queue to the printer link, iBmpPrint sends
 * a picture at once. Both need the library to be activated (Setup.blActivateLibrary, the licence
 * check, which the Setup stand-in always refuses); otherwise they answer -50, library not valid,
 * and send nothing.
 * What is sent: each text as UTF-8 ending with one line break; a picture as a raster block,
 * GS 'v' '0' 0, then the width in bytes and the height in dots (16-bit little-endian each),
 * then the rows, one bit a dot, the leftmost dot in the high bit, 1 for black.
 *
 * Before printing, the printer is asked for its state over the link (no link: the library
 * throws NullPointerException). The state of the printer itself is the system property
 * "printer.state": ok (default), paper_out, platen_open, low_voltage, no_response, fault, or off
 * (switched off; BluetoothComm cannot connect to it either). The state is answered before the
 * licence is checked.
 *
 * Result codes: 0 success, -1 printer fault, -2 paper out, -3 platen open, -7 improper voltage,
 * -10 parameter error, -11 no response, -50 library not valid, -53 check the device (the link
 * failed or the printer is off).
 */
package com.cynevio.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Printer {

    private static final int PR_SUCCESS = 0;
    private static final int PR_FAIL = -1;
    private static final int PR_PAPER_OUT = -2;
    private static final int PR_PLATEN_OPEN = -3;
    private static final int PR_IMPROPER_VOLTAGE = -7;
    private static final int PR_NO_RESPONSE = -11;
    private static final int PR_PARAM_ERROR = -10;
    private static final int PR_ILLEGAL_LIBRARY = -50;
    private static final int PR_CHECK_DEVICE = -53;

    /** Width of the print head in dots, and in characters of a line. */
    private static final int DOTS_PER_LINE = 384;
    private static final int CHARS_PER_LINE = 24;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Setup setup;
    private final OutputStream out;
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();

    public Printer(Setup setup, OutputStream out, InputStream in) {
        this.setup = setup;
        this.out = out;
    }

    /** Queues a text in font 1 to 4 as one printed line. */
    public int iPrinterAddData(byte font, String text) {
        if (font < 1 || font > 4 || text == null) {
            return PR_PARAM_ERROR;
        }
        byte[] bytes = (text.endsWith("\n") ? text : text + "\n").getBytes(UTF8);
        queue.write(bytes, 0, bytes.length);
        return PR_SUCCESS;
    }

    /** Queues a line across the paper made of the given character. */
    public int iPrinterAddLine(byte font, char c) {
        StringBuilder line = new StringBuilder(CHARS_PER_LINE);
        for (int i = 0; i < CHARS_PER_LINE; i++) {
            line.append(c);
        }
        return iPrinterAddData(font, line.toString());
    }

    /** Drops what is queued and not printed. */
    public int iFlushBuf() {
        queue.reset();
        return PR_SUCCESS;
    }

    /** The printer's answer to a state request over the link: 0 when it is ready. */
    private int printerState() {
        try {
            out.flush();
        } catch (IOException e) {
            return PR_CHECK_DEVICE;
        }
        switch (System.getProperty("printer.state", "ok")) {
            case "paper_out": return PR_PAPER_OUT;
            case "platen_open": return PR_PLATEN_OPEN;
            case "low_voltage": return PR_IMPROPER_VOLTAGE;
            case "no_response": return PR_NO_RESPONSE;
            case "fault": return PR_FAIL;
            case "off": return PR_CHECK_DEVICE;
            default: return PR_SUCCESS;
        }
    }

    /** Prints the queue the given number of times, then empties it. */
    public int iStartPrinting(int copies) {
        int state = printerState();
        if (state != PR_SUCCESS) {
            return state;
        }
        if (setup == null || !setup.isActivated()) {
            return PR_ILLEGAL_LIBRARY;
        }
        if (copies < 1) {
            return PR_PARAM_ERROR;
        }
        try {
            for (int i = 0; i < copies; i++) {
                queue.writeTo(out);
            }
            out.flush();
        } catch (IOException e) {
            return PR_CHECK_DEVICE;
        }
        queue.reset();
        return PR_SUCCESS;
    }

    /** Prints a 24-bit BMP file at most DOTS_PER_LINE wide, dark pixels black. */
    public int iBmpPrint(String bmpPath) {
        int state = printerState();
        if (state != PR_SUCCESS) {
            return state;
        }
        if (setup == null || !setup.isActivated()) {
            return PR_ILLEGAL_LIBRARY;
        }
        byte[] bmp;
        try {
            bmp = readFile(new File(bmpPath));
        } catch (IOException e) {
            return PR_PARAM_ERROR;
        }
        if (bmp.length < 54 || bmp[0] != 'B' || bmp[1] != 'M' || readShort(bmp, 28) != 24 || readInt(bmp, 30) != 0) {
            return PR_PARAM_ERROR;
        }
        int dataOffset = readInt(bmp, 10);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        int rowSize = (width * 3 + 3) & ~3;
        if (width < 1 || width > DOTS_PER_LINE || height > 0xFFFF || dataOffset + rowSize * height > bmp.length) {
            return PR_PARAM_ERROR;
        }

        int bytesPerRow = (width + 7) / 8;
        byte[] raster = new byte[8 + bytesPerRow * height];
        raster[0] = 0x1D;
        raster[1] = 'v';
        raster[2] = '0';
        raster[3] = 0;
        raster[4] = (byte) bytesPerRow;
        raster[5] = (byte) (bytesPerRow >> 8);
        raster[6] = (byte) height;
        raster[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            int src = dataOffset + (bottomUp ? height - 1 - y : y) * rowSize;
            for (int x = 0; x < width; x++) {
                int b = bmp[src + 3 * x] & 0xFF, g = bmp[src + 3 * x + 1] & 0xFF, r = bmp[src + 3 * x + 2] & 0xFF;
                if (r * 299 + g * 587 + b * 114 < 128000) {
                    raster[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        try {
            out.write(raster);
            out.flush();
        } catch (IOException e) {
            return PR_CHECK_DEVICE;
        }
        return PR_SUCCESS;
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int offset) {
        return readShort(b, offset) | readShort(b, offset + 2) << 16;
    }
}
