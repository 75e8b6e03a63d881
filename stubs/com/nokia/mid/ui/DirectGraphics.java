// A small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what this MIDlet calls and is written from what the callers need.
package com.nokia.mid.ui;

/**
 * Pixel drawing on a MIDP Graphics, obtained from {@link DirectUtils#getDirectGraphics}.
 *
 * <p>Manipulations: 0, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_90, ROTATE_180, ROTATE_270 (rotations
 * are counter-clockwise), or the sum of one flip and one rotation. For a sum the flip is applied
 * first, to the source image, and the flipped image is then rotated.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    /** One pixel per short, 0x0RGB, 4 bits per channel, opaque. */
    int TYPE_USHORT_444_RGB = 444;
    /** One pixel per short, 0xARGB, 4 bits per channel; alpha 0 is fully transparent. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height source pixels read from pixels[offset + row * scanlength + column].
     * After ROTATE_90 or ROTATE_270 the drawn area is height x width, with its top-left corner
     * at (x, y). Alpha is used only when transparency is true and format is 4444.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
