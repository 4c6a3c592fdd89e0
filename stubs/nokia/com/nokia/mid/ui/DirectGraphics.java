package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by Maven Central): pixel drawing of
 * 16-bit ARGB 4444 data, with the horizontal flip.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
