package com.cymevo.visitor.print;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP file (the form the printer library prints):
 * 14-byte file header, 40-byte info header, then the rows bottom-up, each pixel as blue, green,
 * red, each row padded to a multiple of 4 bytes.
 */
public class AndroidBmpUtil {

    private static final int HEADERS_SIZE = 14 + 40;

    public boolean save(Bitmap bitmap, String path) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] bmp = new byte[HEADERS_SIZE + imageSize];

        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, HEADERS_SIZE);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;                    // colour planes
        bmp[28] = 24;                   // bits per pixel
        putInt(bmp, 34, imageSize);
        putInt(bmp, 38, 2835);          // 72 dpi, in pixels per metre
        putInt(bmp, 42, 2835);

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            int offset = HEADERS_SIZE + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                bmp[offset++] = (byte) pixel;
                bmp[offset++] = (byte) (pixel >> 8);
                bmp[offset++] = (byte) (pixel >> 16);
            }
        }

        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bmp);
        } finally {
            out.close();
        }
        return true;
    }

    private static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
        buf[offset + 2] = (byte) (value >> 16);
        buf[offset + 3] = (byte) (value >> 24);
    }
}
