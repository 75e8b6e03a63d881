// A small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what this MIDlet calls and is written from what the callers need.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Gives a {@link DirectGraphics} that draws on a MIDP 2.0 Graphics. */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Bound(g);
    }

    private static final class Bound implements DirectGraphics {
        private final Graphics g;

        Bound(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_444_RGB && format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("pixel format " + format);
            }
            int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            rotation = (rotation % 360 + 360) % 360;
            if (rotation % 90 != 0) {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            boolean turned = rotation == 90 || rotation == 270;
            int outW = turned ? height : width;
            int outH = turned ? width : height;
            int[] argb = new int[outW * outH];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int p = pixels[offset + sy * scanlength + sx];
                    // Each 4-bit channel n becomes the 8-bit value n * 17 (0x0 -> 0x00, 0xF -> 0xFF).
                    int c = ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
                    c |= (alpha ? (p >> 12 & 15) * 17 : 255) << 24;
                    // Flip first, in source coordinates, then rotate counter-clockwise.
                    int fx = flipH ? width - 1 - sx : sx;
                    int fy = flipV ? height - 1 - sy : sy;
                    int dx;
                    int dy;
                    if (rotation == 0) {
                        dx = fx;
                        dy = fy;
                    } else if (rotation == 90) {
                        // The top-right corner of the source ends at the top-left.
                        dx = fy;
                        dy = width - 1 - fx;
                    } else if (rotation == 180) {
                        dx = width - 1 - fx;
                        dy = height - 1 - fy;
                    } else {
                        // 270: the top-left corner of the source ends at the top-right.
                        dx = height - 1 - fy;
                        dy = fx;
                    }
                    argb[dy * outW + dx] = c;
                }
            }
            blit(argb, x, y, outW, outH, alpha);
        }

        /**
         * Drawn as an RGB image rather than with drawRGB: MicroEmulator 2.0.4's drawRGB ignores
         * the clip and the translation, does not blend alpha, and throws when the area runs past
         * the edge of the target. Both give the same pixels on a conforming MIDP.
         */
        private void blit(int[] argb, int x, int y, int w, int h, boolean alpha) {
            g.drawImage(Image.createRGBImage(argb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
