package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by Maven Central): hands out a
 * DirectGraphics that draws through MIDP's Graphics.drawRGB.
 */
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        // Each 4-bit channel n becomes the 8-bit value n * 17.
                        int argb = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                                | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                        if (!transparency) {
                            argb |= 0xFF000000;
                        }
                        rgb[row * width + (flip ? width - 1 - col : col)] = argb;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
