package com.cymevo.visitor.customviews;

/**
 * Picks a colour for a key (e.g. a name) from a fixed palette, always the same colour for the
 * same key. The palette holds darker Material shades so white text stays readable on them.
 */
public class TextColorGenerator {

    public static final TextColorGenerator MATERIAL = new TextColorGenerator(new int[]{
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5, 0xFF039BE5,
            0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A});

    private final int[] mColors;

    private TextColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        return mColors[(key.hashCode() & 0x7fffffff) % mColors.length];
    }
}
