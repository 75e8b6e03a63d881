import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static short[][] fieldArray;
    public static boolean headerLoaded = false;
    public static short[][] spriteFrames = new short[129][];
    public static int frameIndex = 0;
    public static int cursorMoves = 0;
    public static int timer;
    /**
     * Proportional face, bold style, large size.
     */
    public static Font boldFont = Font.getFont(64, 1, 16);
    public static int textMode;
    public static int elapsedTime;
    public static boolean blinkOn;
    public static int[] bonusCounts;
    public static byte gameType;
    public static boolean specialMode;
    public static boolean[] pass = new boolean[110];
    public static Graphics graphics;
    public static boolean advancedMode;
    public static boolean showingOverlay;
    public static short[] pageScroll = new short[100];
    public static short[] itemLayout = new short[100];
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int slideOffset;
    public static int blinkIndex;
    public static Piece[] players;
    public static int effectType;
    public static int effectTimer;
    public static int selectedPage;
    public static int effectTarget;
    public static int accentColorA;
    public static int accentColorB;
    public static int baseColor;
    public static int shadeColorA;
    public static int shadeColorB;
    public static int sparkleFlags;
    public static int[] baseCoords;
    public static int[] screenCoords;
    public static int slideDelta;
    public static int slideTarget;
    public static int centerY;
    public static int currentPlayer;
    public static int lockedFlags;
    public static int[] lineSlots;
    /**
     * Sine table indexed modulo 512.
     */
    public static short[] angleLUT;

    // Draws the rotating card; the side facing the viewer decides which faces are filled.
    private static void drawCard(int angle, boolean horizontal, int yOffset)
    {
        projectCoords(angle, horizontal);
        for (int i = 0; i < 26; i++)
        {
            screenCoords[i * 2 + 1] += yOffset;
            if (effectType == 8 && effectTimer < 200)
            {
                // shake that fades out over the first 200 ms
                int shake = 1 + (200 - effectTimer) * 14 / 200;
                // The seeds change every 33 ms, so the offset changes about once a frame. The
                // second seed gives y its own value, moving twice as far. shake is 15 at timer 0
                // and 8 at timer 100.
                screenCoords[i * 2] += hashInt(elapsedTime / 33) / 1462 % shake - shake / 2;
                screenCoords[i * 2 + 1] += hashInt(elapsedTime / 33 + 82375) / 1462 % (shake * 2) - shake;
            }
        }
        // True when angle mod 512 is in 128..383, the half turn where the cosine index lies in
        // 256..511.
        boolean backFacing = (angle + 128 & 0x1ff) >= 256;
        if (horizontal)
        {
            if (backFacing)
            {
                graphics.setColor(baseColor);
                graphics.fillRect(screenCoords[26], screenCoords[27], screenCoords[24] - screenCoords[26] + 1, screenCoords[31] - screenCoords[27] + 1);
                graphics.fillRect(screenCoords[20], screenCoords[23], screenCoords[22] - screenCoords[20] + 1, screenCoords[35] - screenCoords[23] + 1);
                fillTrapezoidColumns(screenCoords[24], screenCoords[25], screenCoords[29], screenCoords[20], screenCoords[21], screenCoords[33], baseColor, baseColor);
                // Each arc's box mirrors the outer edge point across the inner corner point. The
                // circle therefore centres on the inner corner and rounds the card corner left
                // open between the two rectangles.
                graphics.fillArc(screenCoords[26], screenCoords[25], 2 * (screenCoords[24] - screenCoords[26]) + 1, 2 * (screenCoords[27] - screenCoords[25]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[20] - screenCoords[22], screenCoords[21], 2 * (screenCoords[22] - screenCoords[20]) + 1, 2 * (screenCoords[23] - screenCoords[21]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[32] - screenCoords[34], 2 * screenCoords[35] - screenCoords[33], 2 * (screenCoords[34] - screenCoords[32]) + 1,
                        2 * (screenCoords[33] - screenCoords[35]) + 1, 0, 360);
                graphics.fillArc(screenCoords[30], 2 * screenCoords[31] - screenCoords[29], 2 * (screenCoords[28] - screenCoords[30]) + 1, 2 * (screenCoords[29] - screenCoords[31]) + 1, 0,
                        360);
                fillTrapezoidColumns(screenCoords[16], screenCoords[17], screenCoords[19], screenCoords[8], screenCoords[9], screenCoords[15], shadeColorA, shadeColorB);
                fillTrapezoidColumns(screenCoords[10], screenCoords[11], screenCoords[13], screenCoords[16], screenCoords[17], screenCoords[19], accentColorA, accentColorB);
                // When back-facing, the horizontal rotation reverses the x order, so points 38/42
                // are now the left edge. The y bounds take the inner of the two projected edges so
                // the image stays inside both.
                drawStretchedH(42, screenCoords[38], screenCoords[37] >= screenCoords[39] ? screenCoords[37] : screenCoords[39], screenCoords[42], screenCoords[43] <= screenCoords[41] ? screenCoords[43] : screenCoords[41],
                        false);
            }
            else
            {
                graphics.setColor(baseColor);
                graphics.fillRect(screenCoords[22], screenCoords[23], screenCoords[20] - screenCoords[22] + 1, screenCoords[35] - screenCoords[23] + 1);
                graphics.fillRect(screenCoords[24], screenCoords[27], screenCoords[26] - screenCoords[24] + 1, screenCoords[31] - screenCoords[27] + 1);
                fillTrapezoidColumns(screenCoords[20], screenCoords[21], screenCoords[33], screenCoords[24], screenCoords[25], screenCoords[29], baseColor, baseColor);
                graphics.fillArc(screenCoords[22], screenCoords[21], 2 * (screenCoords[20] - screenCoords[22]) + 1, 2 * (screenCoords[23] - screenCoords[21]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[24] - screenCoords[26], screenCoords[25], 2 * (screenCoords[26] - screenCoords[24]) + 1, 2 * (screenCoords[27] - screenCoords[25]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[28] - screenCoords[30], 2 * screenCoords[31] - screenCoords[29], 2 * (screenCoords[30] - screenCoords[28]) + 1,
                        2 * (screenCoords[29] - screenCoords[31]) + 1, 0, 360);
                graphics.fillArc(screenCoords[34], 2 * screenCoords[35] - screenCoords[33], 2 * (screenCoords[32] - screenCoords[34]) + 1, 2 * (screenCoords[33] - screenCoords[35]) + 1, 0,
                        360);
                fillTrapezoidColumns(screenCoords[8], screenCoords[9], screenCoords[15], screenCoords[16], screenCoords[17], screenCoords[19], shadeColorA, shadeColorB);
                fillTrapezoidColumns(screenCoords[16], screenCoords[17], screenCoords[19], screenCoords[10], screenCoords[11], screenCoords[13], accentColorA, accentColorB);
                drawStretchedH(42, screenCoords[36], screenCoords[39] >= screenCoords[37] ? screenCoords[39] : screenCoords[37], screenCoords[40], screenCoords[41] <= screenCoords[43] ? screenCoords[41] : screenCoords[43],
                        false);
            }
        }
        else
        {
            if (backFacing)
            {
                // mirror the projected x coordinates for the back side
                for (int i = 0; i < 26; i++)
                {
                    // Rotating about the horizontal axis leaves x unchanged, so the back side is
                    // mirrored here around screen centre 88. This overwrites screenCoords, so the
                    // outline at the end uses the mirrored points too.
                    screenCoords[i * 2] = 176 - screenCoords[i * 2];
                }
                graphics.setColor(baseColor);
                graphics.fillRect(screenCoords[28], screenCoords[29], screenCoords[32] - screenCoords[28] + 1, screenCoords[31] - screenCoords[29] + 1);
                graphics.fillRect(screenCoords[24], screenCoords[27], screenCoords[20] - screenCoords[24] + 1, screenCoords[25] - screenCoords[27] + 1);
                fillTrapezoidRows(screenCoords[31], screenCoords[30], screenCoords[34], screenCoords[27], screenCoords[26], screenCoords[22], baseColor, baseColor);
                graphics.fillArc(screenCoords[30], screenCoords[29], 2 * (screenCoords[28] - screenCoords[30]) + 1, 2 * (screenCoords[31] - screenCoords[29]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[32] - screenCoords[34], screenCoords[33], 2 * (screenCoords[34] - screenCoords[32]) + 1, 2 * (screenCoords[35] - screenCoords[33]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[20] - screenCoords[22], 2 * screenCoords[23] - screenCoords[21], 2 * (screenCoords[22] - screenCoords[20]) + 1,
                        2 * (screenCoords[21] - screenCoords[23]) + 1, 0, 360);
                graphics.fillArc(screenCoords[26], 2 * screenCoords[27] - screenCoords[25], 2 * (screenCoords[24] - screenCoords[26]) + 1, 2 * (screenCoords[25] - screenCoords[27]) + 1, 0,
                        360);
                fillTrapezoidRows(screenCoords[19], screenCoords[18], screenCoords[14], screenCoords[17], screenCoords[16], screenCoords[8], shadeColorA, shadeColorB);
                fillTrapezoidRows(screenCoords[13], screenCoords[12], screenCoords[18], screenCoords[11], screenCoords[10], screenCoords[16], accentColorA, accentColorB);
            }
            else
            {
                graphics.setColor(baseColor);
                graphics.fillRect(screenCoords[20], screenCoords[21], screenCoords[24] - screenCoords[20] + 1, screenCoords[23] - screenCoords[21] + 1);
                graphics.fillRect(screenCoords[32], screenCoords[35], screenCoords[28] - screenCoords[32] + 1, screenCoords[33] - screenCoords[35] + 1);
                fillTrapezoidRows(screenCoords[23], screenCoords[22], screenCoords[26], screenCoords[35], screenCoords[34], screenCoords[30], baseColor, baseColor);
                graphics.fillArc(screenCoords[22], screenCoords[21], 2 * (screenCoords[20] - screenCoords[22]) + 1, 2 * (screenCoords[23] - screenCoords[21]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[24] - screenCoords[26], screenCoords[25], 2 * (screenCoords[26] - screenCoords[24]) + 1, 2 * (screenCoords[27] - screenCoords[25]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[28] - screenCoords[30], 2 * screenCoords[31] - screenCoords[29], 2 * (screenCoords[30] - screenCoords[28]) + 1,
                        2 * (screenCoords[29] - screenCoords[31]) + 1, 0, 360);
                graphics.fillArc(screenCoords[34], 2 * screenCoords[35] - screenCoords[33], 2 * (screenCoords[32] - screenCoords[34]) + 1, 2 * (screenCoords[33] - screenCoords[35]) + 1, 0,
                        360);
                fillTrapezoidRows(screenCoords[9], screenCoords[8], screenCoords[16], screenCoords[15], screenCoords[14], screenCoords[18], shadeColorA, shadeColorB);
                fillTrapezoidRows(screenCoords[17], screenCoords[16], screenCoords[10], screenCoords[19], screenCoords[18], screenCoords[12], accentColorA, accentColorB);
            }
            if (effectType != 2 && effectType != 4)
            {
                if (backFacing)
                {
                    // Back-facing flips y, so the bottom edge of the image box becomes the top.
                    drawStretchedV(42, screenCoords[42] + screenCoords[40] >> 1, screenCoords[43], screenCoords[36] + screenCoords[38] >> 1, screenCoords[37], false);
                }
                else
                {
                    drawStretchedV(42, screenCoords[36] + screenCoords[38] >> 1, screenCoords[37], screenCoords[42] + screenCoords[40] >> 1, screenCoords[43], false);
                }
            }
            else
            {
                // Effects 2 and 4 show page text in place of the stretched image. The image is
                // centred on the average of the inner border points.
                drawImage(42, screenCoords[8] + screenCoords[16] + screenCoords[14] + screenCoords[18] >> 2, screenCoords[9] + screenCoords[15] >> 1, 3, 0);
                int textX = backFacing ? screenCoords[46] : screenCoords[44];
                int textY = backFacing ? screenCoords[51] : screenCoords[45];
                if (effectType == 4)
                {
                    // highlight bar behind the selected item
                    short itemTop = itemLayout[effectTarget * 3 + 1];
                    // itemLayout holds three shorts per item, with the top y at slot 1. The next
                    // item's top gives the bar height, so entry effectTarget+1 must exist.
                    short itemBottom = itemLayout[(effectTarget + 1) * 3 + 1];
                    fillGradientRect(textX - 2, textY + itemTop - pageScroll[selectedPage] - 1, 112, itemBottom - itemTop + 1, 16715035, 10488589, 32);
                }
                graphics.setColor(0);
                textMode = 0;
                drawPageText(0, textX, textY, selectedPage);
            }
        }
        // The outline is drawn last so it sits on top of the fills: the inner border quad, then
        // the divider line.
        graphics.setColor(0);
        graphics.drawLine(screenCoords[8], screenCoords[9], screenCoords[10], screenCoords[11]);
        graphics.drawLine(screenCoords[10], screenCoords[11], screenCoords[12], screenCoords[13]);
        graphics.drawLine(screenCoords[12], screenCoords[13], screenCoords[14], screenCoords[15]);
        graphics.drawLine(screenCoords[14], screenCoords[15], screenCoords[8], screenCoords[9]);
        graphics.drawLine(screenCoords[16], screenCoords[17], screenCoords[18], screenCoords[19]);
    }

    /**
     * 26 (x, y) points, so baseCoords and screenCoords need at least 52 entries each. Points 0-3
     * are the outer corners and 4-7 the inset border. 8-9 form the divider, and 10-17 are where
     * the rounded corners meet the edges (146 units in from the sides, 126 from the top and
     * bottom). 18-21 frame the image and 22-25 the text area.
     */
    private static void initBaseCoords()
    {
        baseCoords[0] = -2240;
        baseCoords[1] = -1280;
        baseCoords[2] = 2240;
        baseCoords[3] = -1280;
        baseCoords[4] = 2240;
        baseCoords[5] = 1280;
        baseCoords[6] = -2240;
        baseCoords[7] = 1280;
        baseCoords[8] = -2094;
        baseCoords[9] = -1154;
        baseCoords[10] = 2094;
        baseCoords[11] = -1154;
        baseCoords[12] = 2094;
        baseCoords[13] = 1154;
        baseCoords[14] = -2094;
        baseCoords[15] = 1154;
        baseCoords[16] = -1309;
        baseCoords[17] = -1154;
        baseCoords[18] = -1309;
        baseCoords[19] = 1154;
        baseCoords[20] = -2094;
        baseCoords[21] = -1280;
        baseCoords[22] = -2240;
        baseCoords[23] = -1154;
        baseCoords[24] = 2094;
        baseCoords[25] = -1280;
        baseCoords[26] = 2240;
        baseCoords[27] = -1154;
        baseCoords[28] = 2094;
        baseCoords[29] = 1280;
        baseCoords[30] = 2240;
        baseCoords[31] = 1154;
        baseCoords[32] = -2094;
        baseCoords[33] = 1280;
        baseCoords[34] = -2240;
        baseCoords[35] = 1154;
        baseCoords[36] = -2036;
        baseCoords[37] = -1003;
        baseCoords[38] = -1396;
        baseCoords[39] = -1003;
        baseCoords[40] = -1396;
        baseCoords[41] = 978;
        baseCoords[42] = -2036;
        baseCoords[43] = 978;
        baseCoords[44] = -1163;
        baseCoords[45] = -1029;
        baseCoords[46] = 1949;
        baseCoords[47] = -1154;
        baseCoords[48] = 1949;
        baseCoords[49] = 1154;
        baseCoords[50] = -1163;
        baseCoords[51] = 1029;
    }

    // Rotates the base coordinates around one axis and projects them onto the screen.
    private static void projectCoords(int angle, boolean horizontal)
    {
        // angleLUT has 512 steps per full turn, so the table needs at least 512 entries. Reading
        // 128 steps (a quarter turn) ahead gives the cosine.
        short sin = angleLUT[angle & 0x1ff];
        short cos = angleLUT[angle + 128 & 0x1ff];
        for (int i = 0; i < 26; i++)
        {
            int x = baseCoords[i * 2];
            int y = baseCoords[i * 2 + 1];
            int rx;
            int ry;
            int depth;
            if (horizontal)
            {
                // rx keeps 10 fractional bits but depth drops 12, so depth moves only a quarter as
                // much as the on-screen width.
                rx = cos * x >> 10;
                ry = y;
                depth = sin * x >> 12;
            }
            else
            {
                rx = x;
                ry = cos * y >> 10;
                depth = sin * y >> 12;
            }
            // Perspective divide in 16.16 fixed point; the 5120 bias keeps the divisor positive.
            // With depth 0 and rx 2240: px = 2240*65536/5120 = 28672, and 28672*154*8/7 >> 16 =
            // 77, so x lands at 88 + 77 = 165.
            int px = (rx << 16) / (depth + 5120);
            int py = (ry << 16) / (depth + 5120);
            // 88 is half the 176-pixel screen width. Vertical placement centres on centerY
            // instead.
            screenCoords[i * 2] = (px * 154 * 8 / 7 >> 16) + 88;
            screenCoords[i * 2 + 1] = (py * 102 * 14 / 7 >> 16) + centerY;
        }
    }

    // Draws an image squeezed vertically between y1 and y2, one clipped band of rows at a time.
    private static void drawStretchedV(int tile, int x1, int y1, int x2, int y2, boolean flip)
    {
        // Images are never stretched up. If the target span is as tall as the image, it is drawn
        // once, centred.
        if (y2 - y1 + 1 >= getImageHeight(tile))
        {
            drawImage(tile, x1 + x2 >> 1, y1 + y2 >> 1, 3, flip ? 2 : 0);
            return;
        }
        int targetHeight = y2 - y1 + 1;
        int imageHeight = getImageHeight(tile);
        int error = imageHeight >> 1;
        int screenRow = y1;
        int sourceRow = 0;
        // Downsamples by dropping whole source rows. Each pass draws a run of kept rows, then
        // skips rows while error overflows, so about targetHeight rows survive. Example: 40 rows
        // into 30 gives a first run of 2, then keeps 3 and drops 1 of every 4.
        while (sourceRow < imageHeight)
        {
            int rows = 0;
            for (; error < imageHeight; error += imageHeight - targetHeight)
            {
                rows++;
            }
            // x slides from x1 to x2 with the source row, so the image shears to follow the tilted
            // card edges.
            int rowX = x1 + (sourceRow + rows / 2) * (x2 - x1) / imageHeight;
            setClip(0, screenRow, 176, rows);
            // 17 is Graphics.HCENTER|Graphics.TOP. Offsetting by sourceRow puts that source row at
            // the top of the clip band.
            drawImage(tile, rowX, screenRow - sourceRow, 17, flip ? 2 : 0);
            screenRow += rows;
            sourceRow += rows;
            while (error >= imageHeight)
            {
                error = error - imageHeight + (imageHeight - targetHeight);
                sourceRow++;
            }
        }
        // Restores the full 176x208 screen clip, or later drawing would stay clipped to the last
        // band.
        setClip(0, 0, 176, 208);
    }

    // Draws an image squeezed horizontally between x1 and x2, one clipped band of columns at a time.
    private static void drawStretchedH(int tile, int x1, int y1, int x2, int y2, boolean flip)
    {
        int midY = y1 + y2 >> 1;
        if (x2 - x1 + 1 >= getImageWidth(tile))
        {
            drawImage(tile, x1 + x2 >> 1, midY, 3, flip ? 2 : 0);
            return;
        }
        int targetWidth = x2 - x1 + 1;
        int imageWidth = getImageWidth(tile);
        int error = imageWidth >> 1;
        int screenColumn = x1;
        int sourceColumn = 0;
        // Same column-dropping scheme as drawStretchedV, but without the shear. 6 is
        // Graphics.VCENTER|Graphics.LEFT.
        while (sourceColumn < imageWidth)
        {
            int columns = 0;
            for (; error < imageWidth; error += imageWidth - targetWidth)
            {
                columns++;
            }
            setClip(screenColumn, 0, columns, 208);
            drawImage(tile, screenColumn - sourceColumn, midY, 6, flip ? 2 : 0);
            screenColumn += columns;
            sourceColumn += columns;
            while (error >= imageWidth)
            {
                error = error - imageWidth + (imageWidth - targetWidth);
                sourceColumn++;
            }
        }
        setClip(0, 0, 176, 208);
    }

    // Fills a trapezoid row by row from top to bottom with a vertical color gradient.
    private static void fillTrapezoidRows(int top, int topLeft, int topRight, int bottom, int bottomLeft, int bottomRight, int colorTop, int colorBottom)
    {
        if (bottom <= top)
        {
            return;
        }
        // Always about 128 bands, with y in 8.8 fixed point. bandHeight rounds the step up so
        // bands leave no gaps. A span of 65 rows gives step 130 (about 0.51 rows) and bands 1 row
        // tall.
        int step = (bottom - top + 1 << 8) / 128;
        int bandHeight = (step >> 8) + 1;
        int red = colorTop >> 16 & 0xff;
        int green = colorTop >> 8 & 0xff;
        int blue = colorTop & 0xff;
        int redStep = ((colorBottom >> 16 & 0xff) - red << 8) / 128;
        int greenStep = ((colorBottom >> 8 & 0xff) - green << 8) / 128;
        int blueStep = ((colorBottom & 0xff) - blue << 8) / 128;
        int redFixed = red << 8;
        int greenFixed = green << 8;
        int blueFixed = blue << 8;
        int leftStep = (bottomLeft - topLeft << 8) / 128;
        int rightStep = (bottomRight - topRight << 8) / 128;
        // The added 128 is half a pixel, so edges round instead of truncating.
        int left = (topLeft << 8) + 128;
        int right = (topRight << 8) + 128;
        for (int y = top << 8; y < bottom + 1 << 8; y += step)
        {
            // Rows at or past 208 are off screen, and nothing below them needs drawing.
            if (y >> 8 >= 208)
            {
                return;
            }
            // The colour channels are kept in 8.8 fixed point; each mask takes the integer byte
            // into its RGB slot.
            graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
            graphics.fillRect(left >> 8, y >> 8, (right >> 8) - (left >> 8) + 1, bandHeight);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
            left += leftStep;
            right += rightStep;
        }
    }

    // Fills a trapezoid spanning left to right: sloped corners in solid colors, the middle as a gradient.
    private static void fillTrapezoidColumns(int left, int leftTop, int leftBottom, int right, int rightTop, int rightBottom, int colorTop, int colorBottom)
    {
        if (right <= left)
        {
            return;
        }
        graphics.setColor(colorTop);
        // The solid corner triangles cover the slanted ends. The gradient fills only the rectangle
        // between the inner top (the lower of the two tops) and the inner bottom (the higher of
        // the two bottoms).
        int innerTop;
        if (leftTop < rightTop)
        {
            innerTop = rightTop;
            fillCorner(left, rightTop + 1, right + 1, leftTop);
        }
        else
        {
            innerTop = leftTop;
            fillCorner(right + 1, leftTop + 1, left, rightTop);
        }
        graphics.setColor(colorBottom);
        int innerBottom;
        if (leftBottom > rightBottom)
        {
            innerBottom = rightBottom;
            fillCorner(left, rightBottom, right + 1, leftBottom + 1);
        }
        else
        {
            innerBottom = leftBottom;
            fillCorner(right + 1, leftBottom, left, rightBottom + 1);
        }
        fillGradientRect(left, innerTop + 1, right - left + 1, innerBottom - innerTop - 1, colorTop, colorBottom, 128);
    }

    // Slides the current player's card into place while the slide effects run.
    private static void updateCardSlide()
    {
        // The card is drawn before slideOffset moves, so a new offset shows on the next frame.
        drawPlayerCard(players[currentPlayer].angle, players[currentPlayer].offset, false);
        int progress = 256;
        // progress is out of 256. Effect 1 ramps it up over its first 1000 ms, and effect 13 ramps
        // it down over 1000 ms.
        if (effectType == 1 && effectTimer < 1000)
        {
            progress = (effectTimer << 8) / 1000;
        }
        else if (effectType == 13)
        {
            progress = 256 - (effectTimer << 8) / 1000;
        }
        int cardBottom = centerY + slideOffset - 139 - 34;
        // The distance to move is the gap between the card bottom and row 209, one past the last
        // screen row, weighted by progress.
        int step = lerp(0, 209 - cardBottom, progress, 256);
        slideOffset += step;
        if (effectType == 13 || effectType == 1)
        {
            slideDelta = step;
            slideTarget = 209 - cardBottom;
        }
    }

    private static int panelColor(int page)
    {
        if (page == 9)
        {
            return 2228250;
        }
        return getPageColor(page);
    }

    private static void drawPanelContent(int page, int x, int y)
    {
        if (page == 9)
        {
            int mask = players[currentPlayer].mask;
            if (effectType == 9 && !blinkOn)
            {
                // While blinkOn is false during effect 9, the blinkIndex symbol is hidden, so it
                // blinks.
                mask &= ~(1 << blinkIndex);
            }
            drawSymbols(x + 17, y + 13, 2, players[currentPlayer].pattern, mask, 0, false);
            return;
        }
        drawPanel(page, x, y);
        // Bit 0x10 is a one-shot request and the low four bits pick a 20-pixel slot. It is cleared
        // after four sparkles so they spawn only once.
        if ((sparkleFlags & 0x10) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                addEffect(1, x + 20 * (sparkleFlags & 0xf) + 2 + nextRandom() % 18, y + 2 + nextRandom() % 13);
            }
            sparkleFlags &= ~0x10;
        }
    }

    private static void resetState2()
    {
        currentPlayer = 0;
        lockedFlags = 0;
        for (int i = 0; i < 10; i++)
        {
            // lineSlots must hold at least ten entries.
            lineSlots[i] = -1;
        }
    }
}
