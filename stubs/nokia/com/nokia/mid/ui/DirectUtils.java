package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by Maven Central): hands out a
 * DirectGraphics that draws through MIDP's Graphics.drawRGB.
 */
public final class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // only the part inside the clip is handed to drawRGB
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int[] rgb = new int[(right - left) * (bottom - top)];
                // format is ignored, and only the horizontal flip is applied. Nokia's also draws
                // other pixel formats and applies vertical flips and rotations.
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = top; row < bottom; row++) {
                    for (int col = left; col < right; col++) {
                        int source = flip ? width - 1 - (col - x) : col - x;
                        int p = pixels[offset + (row - y) * scanlength + source] & 0xFFFF;
                        // Each 4-bit channel n becomes the 8-bit value n * 17.
                        int argb = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                                | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                        if (!transparency) {
                            argb |= 0xFF000000;
                        }
                        rgb[(row - top) * (right - left) + col - left] = argb;
                    }
                }
                try {
                    g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, transparency);
                } catch (ArrayIndexOutOfBoundsException pastTheEdge) {
                    // MicroEmulator's drawRGB does not stop at the target's edges; an image does
                    g.drawImage(Image.createRGBImage(rgb, right - left, bottom - top, transparency), left, top,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        };
    }
}
