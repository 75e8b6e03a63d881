import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds static menu, high-score and settings state, and draws and drives the menu screens on a
 * 176x208 canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static short[][] spriteFrames = new short[129][];
    public static int speed = 0;
    public static int keyDelay = 1;
    public static PlayerListener playerListener = new PlayerListener()
    {
        public final void playerUpdate(Player player, String event, Object data)
        {
        }
    };
    public static int lastKey;
    /**
     * 64, 1 and 8 are the MIDP constants for a proportional, bold, small font; 16 below selects
     * the large size.
     */
    public static Font fontSmall = Font.getFont(64, 1, 8);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static int cursor;
    public static Graphics currentGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int clockMs;
    public static boolean isSelecting;
    public static int lastTick;
    public static int lastKey2;
    public static int[] defaultStyle = new int[4];
    public static byte[] saveData;
    public static byte[] soundBuffer;
    public static short[] keyMap;
    public static boolean isAnimating;
    public static DataInputStream dataIn;
    public static String[] stringTable = new String[2803];
    public static int counter = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean isGameOver;
    public static int lastInputTime;
    public static boolean idleFlag;
    public static boolean exitRequested2;
    public static boolean dialogOpen;
    public static boolean dialogOpen2;
    public static boolean dialogDismissable;
    public static int bonusTimer;
    public static int[] getNoneIndex = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] bonusSlots = new int[8];
    public static int currentLevel;
    public static int coins;
    public static int dragX;
    public static int animationStep;
    public static int ammo;
    public static int level;
    public static int fadeTimer;
    public static int combo;
    public static int gridCols;
    public static int gridRows;
    // Five columns of ten entries: score, rank, extra value, timestamp, player id
    public static int[] colorBuffer;
    // Two columns of ten entries: name, label
    public static String[] labels;
    public static short[] cellTypes = new short[100];
    public static int cellTotal;
    public static int lineCount;
    public static int maxWidth;
    public static int panelWidth;
    public static int contentHeight;
    public static int buttonX;
    public static int hitY;
    public static int pageBase;
    public static int animTicks;
    public static int animPhase;
    public static short[] sinTable;

    private static void handleInput(int key)
    {
        if(exitRequested2)
            return;
        if(dialogOpen2)
        {
            if(keyMatches(key, 0x40010))
                handleCommand(13, 1);
            if(keyMatches(key, 43))
                handleCommand(14, 1);
            // Left and right keys flip pages, kept within 0..buttonX-1.
            if(keyMatches(key, 0x2000c) && --gridCols < 0)
                gridCols = 0;
            if(keyMatches(key, 0x2000e) && ++gridCols >= buttonX - 1)
                gridCols = buttonX - 1;
            return;
        }
        if(dialogOpen)
        {
            if(dialogDismissable && keyMatches(key, 0x50016))
            {
                dialogOpen = false;
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch(animationStep)
        {
        case 0:
        {
            int step = 0;
            if(keyMatches(key, 0x2000c))
                step = -1;
            if(keyMatches(key, 0x2000e))
                step = 1;
            // Skip over disabled entries
            while(step != 0)
            {
                isSelecting = true;
                lastTick = clockMs;
                coins += step;
                if(coins < 0)
                    coins = dragX - 1;
                if(coins >= dragX)
                    coins = 0;
                // Only an entry with state 0 ends the search, so disabled entries are stepped over
                // and the cursor wraps at both ends.
                if(keyMap[261 + (bonusSlots[coins] * 4 + 2)] == 0)
                    step = 0;
            }

            int item = bonusSlots[coins];
            if(keyMatches(key, 0x40010) || keyMatches(key, 0x2001b) || keyMatches(key, 0x2001d))
            {
                int mode = 1;
                if(!keyMatches(key, 0x40010))
                    if(keyMatches(key, 0x2001b))
                        mode = 2;
                    else
                    if(keyMatches(key, 0x2001d))
                        mode = 3;
                handleCommand(item, mode);
            }
            break;
        }

        case 1:
            if(keyMatches(key, 0x2000e))
                fadeTimer++;
            if(keyMatches(key, 0x2000c))
                fadeTimer--;
            // hitY is the largest first line that can be scrolled to, set by layoutMessage.
            if(fadeTimer > hitY)
                fadeTimer = hitY;
            if(fadeTimer < 0)
                fadeTimer = 0;
            break;

        case 2:
            handleListKey(key, getNoneIndex[currentLevel]);
            if(keyMatches(key, 0x2000c) || keyMatches(key, 0x2000e))
            {
                isSelecting = true;
                lastTick = clockMs;
            }
            return;

        default:
            break;
        }
        if(keyMatches(key, 43))
        {
            if(currentLevel == 0)
            {
                if(isGameOver)
                    handleCommand(0xa, 1);
                else
                    handleCommand(5, 1);
                return;
            }
            handleCommand(12, 1);
        }
    }

    private static void resetMenu()
    {
        currentLevel = -1;
    }

    private static void loadScreen()
    {
        int menuId = getNoneIndex[currentLevel];
        // keyMap[246 + menuId] gives the page's offset into the table at 171. That record holds
        // the page kind, the title string id, then either a count followed by entry ids or a text
        // kind and text id.
        short base = keyMap[246 + menuId];
        animationStep = keyMap[171 + base];
        ammo = keyMap[171 + (base + 1)];
        dragX = 0;
        level = 0;
        // combo is the number of list rows that fit between the title area and the bottom labels.
        combo = (207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                / getFontHeight(1024);
        if(animationStep == 0)
        {
            int firstEnabled = -1;

            for(int k = 3; k < keyMap[171 + (base + 2)] + 3; k++)
            {
                short entry = keyMap[171 + (base + k)];
                // Entries with state 2 are hidden completely, and -1 marks an empty slot.
                if(entry != -1 && keyMap[261 + (entry * 4 + 2)] != 2)
                {
                    bonusSlots[dragX] = entry;
                    if(firstEnabled == -1 && keyMap[261 + (entry * 4 + 2)] == 0)
                        firstEnabled = dragX;
                    dragX++;
                }
            }
            // A cursor carried over from an earlier visit may land on a disabled entry. In that
            // case it moves to the first enabled one.
            if(keyMap[261 + (bonusSlots[coins] * 4 + 2)] != 0 && firstEnabled > -1)
                coins = firstEnabled;
        } else
        if(animationStep == 1)
        {
            String s = "";
            short kind = keyMap[171 + (base + 2)];
            short textId = keyMap[171 + (base + 3)];
            switch(kind)
            {
            case 1:
                s = stringTable[textId];
                if(menuId == 3)
                    s = new StringBuffer().append(s).append("\n\n").append(stringTable[54]).toString();
                break;

            case 2:
                if(textId < 256)
                    s = scoreTableText(textId);
                break;

            default:
                break;
            }
            layoutMessage(1024, s, 166, 207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1), false);
            fadeTimer = 0;
            dragX++;
        } else
        if(animationStep == 2)
            drawDetailPage(menuId);
    }

    private static void pushScreen(int i)
    {
        // The cursor of the page being left is kept so that popScreen can restore it. A
        // currentLevel of -1 means no page is open yet.
        if(currentLevel >= 0)
            cursorStack[currentLevel] = coins;
        currentLevel++;
        // cursorStack and getNoneIndex hold five entries, which limits pages to five deep.
        getNoneIndex[currentLevel] = i;
        coins = 0;
        loadScreen();
    }

    private static void popScreen()
    {
        currentLevel--;
        coins = cursorStack[currentLevel];
        loadScreen();
    }

    private static void drawScrollArrows(boolean flag, boolean flag1)
    {
        if(isAnimating)
            return;
        // Shift binds looser than minus, so this is (h + 1) >> 1. For example, a 16 px font gives
        // size 8 and baseY 200.
        int size = 208 - (207 - getFontHeight(1024)) >> 1;
        int baseY = 208 - size;
        int halfWidth = size;
        // Shadow first, then the arrow one pixel to the right and up
        graphics.setColor(0);
        if(flag)
            fillTriangle(88 - halfWidth, baseY - 1, 88, baseY - size - 1, 88 + halfWidth, baseY - 1);
        if(flag1)
            fillTriangle(88 - halfWidth, baseY + 1, 88, baseY + size + 1, 88 + halfWidth, baseY + 1);
        baseY--;
        graphics.setColor(11187917);
        if(flag)
            fillTriangle(89 - halfWidth, baseY - 1, 89, baseY - size - 1, 89 + halfWidth, baseY - 1);
        if(flag1)
            fillTriangle(89 - halfWidth, baseY + 1, 89, baseY + size + 1, 89 + halfWidth, baseY + 1);
    }

    private static void drawSideArrows(boolean flag, boolean flag1, int width, int top)
    {
        if(isAnimating)
            return;
        int centerY = top + (getFontHeight(1024) >> 1);
        int halfHeight = getFontHeight(1024) >> 1;
        int halfWidth = width >> 1;
        int left = 88 - halfWidth;
        int right = 88 + halfWidth;
        // The arrow width is forced to be odd so the point of the triangle falls on a whole pixel.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        boolean clamped = false;
        if(left - arrowWidth < 0)
        {
            left = arrowWidth;
            clamped = true;
        }
        if(right + arrowWidth >= 176)
        {
            right = 176 - arrowWidth;
            clamped = true;
        }
        // Arrows pushed to the screen edge only show while the selection moves
        if(!clamped || isSelecting)
        {
            graphics.setColor(11187917);
            if(flag)
                fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight);
            if(flag1)
                fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight);
        }
    }

    private static void drawTitles(int i, int j)
    {
        if(isAnimating)
            return;
        cursor = 0;
        graphics.setColor(12833001);
        if(i != -1)
            drawText(1024, stringTable[i], 2, 207 - getFontHeight(1024), 20);
        if(j != -1)
            drawText(1024, stringTable[j], 174, 207 - getFontHeight(1024), 24);
    }

    private static void drawTitle()
    {
        cursor = 0;
        graphics.setColor(11187917);
        // Anchor 17 is TOP|HCENTER.
        drawText(1024, stringTable[ammo], 88, getFontHeight(0) >> 2, 17);
    }

    private static void paintScreen()
    {
        setClipRect(0, 0, 176, 208);
        if(dialogOpen2)
        {
            tickAnimation();
            int textHeight = contentHeight * getFontHeight(1024);
            int top = getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1;
            // Content shorter than the area is centred vertically. Taller content starts at the
            // top of the area.
            if(textHeight < 207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                top = (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1)
                        + (207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1) >> 1) - (textHeight >> 1);
            graphics.setColor(11184810);
            // gridCols is the page number, so drawing starts at the first line of that page.
            drawLines(1024, 5, top, gridCols * panelWidth);
            boolean up = false;
            if(gridCols > 0)
                up = true;
            boolean down = false;
            if(gridCols < buttonX - 1)
                down = true;
            drawScrollArrows(up, down);
            drawTitles(1, 2);
            return;
        }
        if(dialogOpen)
        {
            advancePhase();
            drawTitles(51, -1);
            return;
        }
        idleFlag = true;
        tickAnimation();
        int y = getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1;
        int leftLabel = -1;
        boolean up = false;
        boolean down = false;
        int rightLabel;
        if(currentLevel > 0)
            rightLabel = 5;
        else
        if(isGameOver)
            rightLabel = 8;
        else
            rightLabel = 7;
        switch(animationStep)
        {
        case 0:
        {
            int listHeight = dragX * getFontHeight(1024);
            if(listHeight < 207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                y = (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1)
                        + (207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1) >> 1)
                        - (listHeight >> 1);
            for(int row = level; row < dragX && row - level < combo; row++)
            {
                int offset = bonusSlots[row] * 4;
                short type = keyMap[261 + offset];
                short param = keyMap[261 + (offset + 1)];
                short state = keyMap[261 + (offset + 2)];
                short textId = keyMap[261 + (offset + 3)];
                String s = stringTable[textId];
                int color = 11187917;
                if(type == 4)
                {
                    String prefix = new StringBuffer().append(s).append(" : ").toString();
                    if(saveData[param] == 1)
                        s = new StringBuffer().append(prefix).append(stringTable[9]).toString();
                    else
                        s = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                }
                int x = 88;
                if(type == 5)
                {
                    s = new StringBuffer().append(s).append(" : ").toString();
                    int textWidth = getTextWidth(1024, s);
                    // The label and the 44 px bar are centred together. For example, with
                    // textWidth 60, barX = 88 - 52 + 60 = 96, and the text is centred at 66, so it
                    // spans 36..96 and the bar spans 96..140.
                    int barX = 88 - (textWidth + getItemHeight() >> 1) + textWidth;
                    x = barX - (textWidth >> 1);
                    // A param of 0 refers to the volume stored in saveData[1].
                    if(param == 0)
                        drawVolumeBar(barX, y, getItemHeight(), getFontHeight(1024), saveData[1]);
                    else
                        drawVolumeBar(barX, y, getItemHeight(), getFontHeight(1024), saveData[param]);
                }
                // State 1 entries are shown greyed out and can't get the selection highlight.
                if(state == 1)
                    color = 0x555555;
                else
                if(row == coins)
                {
                    // Selected entry pulses between two colours
                    color = blendColors(4983040, 0xffffff, sinTable[(clockMs << 8) / 1000 & 0x1ff] + 1024 >> 3);
                    if(type == 4)
                        leftLabel = 6;
                    else
                    if(type == 5)
                        leftLabel = param == 0 ? (saveData[1] == 0 ? 9 : 10) : (saveData[param] == 0 ? 9 : 10);
                    else
                        leftLabel = 4;
                }
                cursor = 0;
                graphics.setColor(color);
                drawText(1024, s, x, y, 17);
                if((type == 5 || type == 6) && row == coins)
                {
                    int labelWidth = getTextWidth(1024, new StringBuffer().append(stringTable[keyMap[261 + ((offset >> 2) * 4 + 3)]]).append(type == 5 ? " : " : "").toString());
                    int extraWidth = 1;
                    if(type == 5)
                        extraWidth = getItemHeight();
                    drawSideArrows(true, true, labelWidth + extraWidth + 2 + 2, y);
                }
                y += getFontHeight(1024);
            }

            if(level > 0)
                up = true;
            if(level < dragX - combo)
                down = true;
            drawScrollArrows(up, down);
            drawTitles(leftLabel, rightLabel);
            return;
        }

        case 1:
            graphics.setColor(11187917);
            drawLines(1024, 5, getNoneIndex[currentLevel] == 0 && !dialogOpen2 ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1, fadeTimer);
            if(fadeTimer > 0)
                up = true;
            if(fadeTimer < hitY)
                down = true;
            drawScrollArrows(up, down);
            drawTitles(-1, rightLabel);
            return;

        case 2:
            drawMenuPage(getNoneIndex[currentLevel]);
            break;

        default:
            break;
        }
    }

    private static void adjustVolume(int i, int j)
    {
        switch(i)
        {
        case 0:
            // j == 100 toggles the volume between mute and full. Otherwise the volume moves in
            // steps of 8 and wraps, so 64+8 becomes 0 and 0-8 becomes 64.
            if(j == 100)
            {
                if(saveData[1] > 0)
                    saveData[1] = 0;
                else
                    saveData[1] = 64;
            } else
            if(j > 0)
            {
                saveData[1] += 8;
                if(saveData[1] > 64)
                    saveData[1] = 0;
            } else
            {
                saveData[1] -= 8;
                if(saveData[1] < 0)
                    saveData[1] = 64;
            }
            // saveData[0] records whether sound is on at all, and it follows from the volume being
            // non-zero.
            if(saveData[1] == 0)
                saveData[0] = 0;
            else
                saveData[0] = 1;
            setSoundVolume(saveData[1]);
            break;
        }
    }

    private static int getItemHeight()
    {
        return 44;
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int i)
    {
        // The segment step is kept in 8.8 fixed point. With w = 44, xStep = 1408, which gives 5 px
        // per segment, drawn 4 px wide to leave a 1 px gap.
        int xStep = (w << 8) / 8;
        for(int k = 0; k < 8; k++)
        {
            // Volume 0..64 maps to 0..8 lit segments. For example, 32 lights 4.
            if(i * 8 >> 6 > k)
                graphics.setColor(-1);
            else
                graphics.setColor(-12303292);
            graphics.fillRect(x + k * (xStep >> 8), y + 1, (xStep >> 8) - 1, h - 2);
        }
    }

    private static int insertScore(int slot, String name, int score, int extra, int playerId, String label)
    {
        // The table for a slot is loaded from storage only when another slot, or none, is in
        // memory.
        if(gridRows != slot || colorBuffer == null)
            loadScores(slot);

        int insertPos = -1;

        // A new score has to beat an entry strictly, so on a tie the older entry stays above it.
        for(int i = 0; i < 10; ++i)
        {
            if(score > colorBuffer[i])
            {
                if(playerId == 0)
                {
                    // This loop shifts rows i..8 down one place across all five int columns and
                    // both string columns, so row 9 falls off the table.
                    for(int j = 8; j >= i; --j)
                    {
                        for(int k = 0; k < 5; ++k)
                            colorBuffer[j + 1 + k * 10] = colorBuffer[j + k * 10];
                        for(int k = 0; k < 2; ++k)
                            labels[j + 1 + k * 10] = labels[j + k * 10];
                    }
                } else
                {
                    int existing = -1;
                    for(int j = 0; j < 10; ++j)
                    {
                        if(colorBuffer[j + 40] == playerId)
                            existing = j;
                    }

                    // This player is not in the table yet, so the new entry is inserted as for an
                    // anonymous score.
                    if(existing == -1)
                    {
                        for(int j = 8; j >= i; --j)
                        {
                            for(int k = 0; k < 5; ++k)
                                colorBuffer[j + 1 + k * 10] = colorBuffer[j + k * 10];
                            for(int k = 0; k < 2; ++k)
                                labels[j + 1 + k * 10] = labels[j + k * 10];
                        }
                    } else
                    {
                        // The player already holds a better or equal entry
                        if(existing < i)
                            break;

                        // The player's older, lower entry at row existing is overwritten by this
                        // shift, so each non-zero player id keeps only one row.
                        if(existing > i)
                        {
                            for(int j = existing - 1; j >= i; --j)
                            {
                                for(int k = 0; k < 5; ++k)
                                    colorBuffer[j + 1 + k * 10] = colorBuffer[j + k * 10];
                                for(int k = 0; k < 2; ++k)
                                    labels[j + 1 + k * 10] = labels[j + k * 10];
                            }
                        }
                    }
                }

                colorBuffer[i] = score;
                colorBuffer[i + 10] = i;
                colorBuffer[i + 20] = extra;
                // The time is stored as whole seconds since the epoch, cut down to an int.
                colorBuffer[i + 30] = (int)(System.currentTimeMillis() / 1000L);
                colorBuffer[i + 40] = playerId;
                labels[i] = name;
                // A null label is stored as "" because saveScores writes every label with
                // writeUTF.
                labels[i + 10] = label == null ? "" : label;
                insertPos = i;
                break;
            }
        }

        // No save happens when the score did not place or the player already ranks higher.
        if(insertPos < 0)
            return -1;

        // Recompute ranks, sharing a rank on equal scores
        int rank = 1;
        int lastScore = -1;
        for(int i = 0; i < 10; ++i)
        {
            // Only entries with a non-zero player id share the rank above them. For example,
            // scores 500, 400, 400 from known players give ranks 1, 2, 2, while default entries
            // (id 0) always get their row number.
            if(colorBuffer[i] == lastScore && colorBuffer[i + 40] != 0)
            {
                colorBuffer[i + 10] = rank;
            } else
            {
                colorBuffer[i + 10] = i + 1;
                rank = i + 1;
                lastScore = colorBuffer[i];
            }
        }

        saveScores();

        return insertPos;
    }

    private static boolean loadScores(int i)
    {
        if(colorBuffer == null)
        {
            colorBuffer = new int[50];
            labels = new String[20];
        }
        gridRows = i;
        // Each of the score tables is kept in its own record, named "420" followed by the slot
        // number.
        byte[] res = readRecord(new StringBuffer().append("420").append(gridRows).toString());
        if(res != null)
        {
            try
            {
                loadBuffer = new ByteArrayInputStream(res);
                loadReader = new DataInputStream(loadBuffer);
                for(int j = 0; j < colorBuffer.length; j++)
                    colorBuffer[j] = loadReader.readInt();

                for(int k = 0; k < labels.length; k++)
                    labels[k] = loadReader.readUTF();

                loadBuffer = null;
                loadReader = null;
                return true;
            }
            catch(Exception exception1) { }
            return true;
        }

        // When there is no record, default entries are generated and written straight away, so the
        // next load finds a record.
        initDefaultScores(i);
        return false;
    }

    private static boolean saveScores()
    {
        // A negative gridRows means no table has been chosen, so there is nothing to write.
        if(gridRows < 0)
            return false;
        boolean flag = false;
        try
        {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            // The byte order must match loadScores: 50 ints, then 20 UTF strings.
            for(int i = 0; i < colorBuffer.length; i++)
                saveWriter.writeInt(colorBuffer[i]);

            for(int j = 0; j < labels.length; j++)
                saveWriter.writeUTF(labels[j]);
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            flag = writeRecord(new StringBuffer().append("420").append(gridRows).toString(), bytes);
        }
        catch(Exception exception)
        {
        }
        return flag;
    }

    private static void resetAllScores()
    {
        // initDefaultScores changes gridRows, so the current slot index is put back afterwards.
        int k = gridRows;
        for(int j = 0; j < 3; j++)
            initDefaultScores(j);

        gridRows = k;
    }

    private static void initDefaultScores(int i)
    {
        if(colorBuffer == null)
        {
            colorBuffer = new int[50];
            labels = new String[20];
        }
        gridRows = i;

        for(int k = 0; k < 10; k++)
        {
            colorBuffer[k + 10] = k + 1;
            int j = computeScore(i, k);
            colorBuffer[k] = j;
            // Default entries use player id 0, so they never share a rank and are always pushed
            // down by new scores.
            colorBuffer[k + 20] = pickNoneId();
            labels[k] = randomName();
            colorBuffer[k + 40] = 0;
            colorBuffer[k + 30] = (int)(System.currentTimeMillis() / 1000L);
            labels[k + 10] = "";
        }
        saveScores();
    }

    private static String scoreTableText(int i)
    {
        if(gridRows != i)
            loadScores(i);
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; j < 10; j++)
        {
            // Each row is written as rank, space and name, then a control character, then the
            // score. Text layout reads these two characters.
            stringbuffer.append('\024');
            stringbuffer.append(colorBuffer[j + 10]);
            stringbuffer.append(' ');
            stringbuffer.append(labels[j]);
            stringbuffer.append('\025');
            stringbuffer.append(colorBuffer[j]);
        }
        return stringbuffer.toString();
    }

    private static void layoutMessage(int i, String s, int j, int k, boolean flag)
    {
        layoutText(-1, i, s, j - 2, k, flag, true);
        // panelWidth is the number of lines per page, at least 1 so that page arithmetic never
        // multiplies by 0.
        panelWidth = k / getFontHeight(i);
        if(panelWidth < 1)
            panelWidth = 1;
        contentHeight = lineCount;
        buttonX = 1;
        for(int l = 1; l < lineCount; l++)
        {
            // A new page starts when a line's offset from the current page start reaches maxWidth.
            if(cellTypes[l] - cellTypes[pageBase] >= maxWidth)
            {
                pageBase = l - 1;
                buttonX++;
            }
        }
        hitY = cellTotal - 1;
    }
}
