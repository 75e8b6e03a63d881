import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileMap;
    public static short[][] spriteFrames = new short[129][];
    public static int loadStage = 0;
    public static int speed = 1;
    public static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object eventData) {
        }

    };
    /**
     * Proportional, bold, large, using the MIDP Font constants.
     */
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static int cursor;
    public static int lastIndex = -1;
    public static int keyHeld = 0;
    public static int keyPressed = 0;
    public static int globalTime;
    public static boolean isPaused;
    public static int frameDelay;
    public static int lastTick;
    public static int tickStart;
    public static int deltaTime;
    public static int tickCount;
    public static int[] keyCodes = new int[4];
    public static byte[] saveData;
    public static int[] resourceOffsets;
    public static int loadProgress;
    public static String[] stringTable = new String[2803];
    public static boolean[] eventFlags = new boolean[110];
    public static int menuDepth = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static boolean repaintNeeded;
    public static boolean running;
    public static int gameState;
    public static boolean exitRequested;
    public static int previousScreen;
    public static int layerCount;
    public static int hintIndex;
    public static short[] cellTypes = new short[100];
    public static short[] entityFlags = new short[100];
    public static int listHeight;
    public static int listWidth;
    public static int listTop;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int paletteIndex;
    public static String inputText;
    public static int pieceX;
    public static int pieceY;
    public static int pieceRotation;
    public static int pieceColor;
    public static int dropTimer;
    public static int dropSpeed;
    public static int[] depthTable;
    public static int screenX;
    public static int screenY;
    public static int hintRight;
    public static int hintBottom;
    public static int cameraX;
    public static int cameraY;
    public static int bounce;
    public static int duration;
    public static boolean alive;
    public static int roundCount;
    public static int projectedX;
    public static int projectedY;
    public static Piece[] players;
    public static int currentFrame;
    public static int baseScore;
    public static int dialogTimer;
    public static int currentScreen;
    public static int animTime;
    public static int difficultyLevel;
    public static int currentPlayer;
    public static int frameCount;
    public static int keyStart;
    public static int cellTotalCount;
    public static boolean hasMatch;
    public static int lockedFlags;
    public static int menuSelection;
    public static int dragX2;
    public static int dragY;
    public static int[] cellFlags;
    public static int iconHeight;
    public static int menuChoice;
    public static boolean showOptions;
    public static int optionIndex;
    public static int[] itemIndex;
    public static short[] sineTable;
    public static int[] colorTable;
    public static byte[] pendingRecord;

    private static void setState2(int newScreen) {
        currentScreen = newScreen;
        animTime = 0;
        // The score at the moment of entry is kept in both fields, so later drawing can compare
        // against it.
        currentFrame = baseScore = players[currentPlayer].score;
        switch (currentScreen) {
        case 1:
            players[currentPlayer].level++;
            findHintPoint();
            frameCount = randomNonNegative() % 6 + 1;
            keyStart = randomNonNegative() % 3;
            assignPiece(currentPlayer, frameCount);
            playSound(1, 128, 1);
            break;
        case 2:
            dialogTimer = players[currentPlayer].moves + 1;
            projectLocal(screenX, screenY);
            cameraX = projectedX;
            cameraY = projectedY;
            bounce = 65536;
            alive = false;
            break;
        case 128:
            sortDrawOrder();
            resetBoard();
            playSound(8, 128, 1);
            break;
        case 3:
            playSound(4, 128, 1);
            break;
        case 4:
            if (difficultyLevel == 2) {
                selectCell(randomNonNegative() % 6, randomNonNegative() % 3);
            } else {
                int cell;
                // depthTable holds 12 entries per row. A value of 6 picks a random cell, and
                // values of 10 or more are brought back into 0 to 9 here.
                if ((cell = depthTable[players[currentPlayer].row * 12 + players[currentPlayer].kind]) == 6)
                    cell = randomNonNegative() % 6;
                if (cell >= 10)
                    cell -= 10;
                selectCell(cell, keyStart);
            }
            applyPalette();
            break;
        case 133:
            players[currentPlayer].cellMask |= 0x40;
            lockPiece();
            refreshScreen();
            break;
        case 138:
            resetMatchState();
            refreshScreen();
            hasMatch = false;
            for (int i = 0; i < cellTotalCount; i++) {
                if (difficultyLevel != 2 || i == currentPlayer) {
                    int j;
                    if ((j = insertScore(difficultyLevel, players[i].name, players[i].score,
                            players[i].shapeCounter, 0, null)) >= 0) {
                        hasMatch = true;
                        // Shift the ten-entry list down from position j. The last entry drops off
                        // before the new slot number is placed at j.
                        for (int k = 9; k > j; k--)
                            itemIndex[k] = itemIndex[k - 1];
                        itemIndex[j] = players[i].shapeCounter;
                        // A top-three entry sets bit 1 of saveData[4], which frees slot 7 in
                        // showHelpPanel. Bits 3 to 5 record a top-three finish at difficulty 0, 1
                        // and 2.
                        if (j < 3) {
                            if ((saveData[4] & 2) == 0) {
                                lockedFlags |= 2;
                                saveData[4] |= 2;
                                saveOptions();
                            }
                            if ((saveData[4] & 4) == 0) {
                                saveData[4] |= 1 << (3 + difficultyLevel);
                                // 0x38 is all three difficulty bits. Once all are set, bit 2 frees
                                // slot 8. lockedFlags queues each newly freed slot for a message
                                // in state 150.
                                if ((saveData[4] & 0x38) == 56) {
                                    lockedFlags |= 4;
                                    saveData[4] |= 4;
                                }
                                saveOptions();
                            }
                        }
                    }
                }
            }
            if ((players[currentPlayer].cellMask & 0x3f) == 63 && players[currentPlayer].charges > 0)
                playSound(0, 128, 1);
            break;
        case 140:
            showScoreTable();
            break;
        case 141:
            showStatsPage();
            break;
        case 142:
            showRoundSummary();
            break;
        case 148:
            // With more than one player the round summary is shown; a single player goes to the
            // score table instead.
            if (cellTotalCount > 1)
                setState2(142);
            else
                setState2(140);
            break;
        case 150:
            showResultMessage();
            break;
        }
    }

    private static int findNextActivePlayer() {
        // The search starts with the player after the current one and reaches the current player
        // last. It returns -1 only when every player is out.
        for (int i = 1; i <= cellTotalCount; i++) {
            int j;
            if (!players[j = (currentPlayer + i) % cellTotalCount].out)
                return j;
        }
        return -1;
    }

    private static void advanceState() {
        switch (currentScreen) {
        case 1:
            setState2(2);
            break;
        case 3:
            if (players[currentPlayer].kind == 9)
                setState2(1);
            else {
                setState2(4);
                playSound(4, 128, 1);
            }
            break;
        // If cellMask is not yet 63, this falls through to the turn-end handling of case 133.
        case 4:
            if (players[currentPlayer].cellMask == 63) {
                setState2(133);
                break;
            }
        case 133:
            boolean flag1;
            // A waiting player who is not out keeps the turn, so the level is not advanced and the
            // same player goes again.
            if (flag1 = players[currentPlayer].waiting && !players[currentPlayer].out)
                flag1 = true;
            else
                flag1 = false;
            if (!flag1)
                players[currentPlayer].level++;
            if (players[currentPlayer].out) {
                setState2(138);
                break;
            }
            int i;
            if ((i = findNextActivePlayer()) == -1) {
                setState2(148);
                break;
            }
            if (flag1)
                i = currentPlayer;
            // At difficulty 0, when the only active player left is the current one, the turn
            // continues instead of starting a new one.
            if (difficultyLevel == 0 && currentPlayer == i)
                flag1 = true;
            currentPlayer = i;
            if (difficultyLevel == 2) {
                if (flag1)
                    setState2(4);
                else
                    setState2(128);
            } else if (flag1)
                setState2(1);
            else
                setState2(128);
            refreshScreen();
            break;
        case 128:
            players[currentPlayer].fresh = false;
            if (difficultyLevel == 2)
                setState2(4);
            else
                setState2(1);
            break;
        case 138:
            // This reuses the i declared in case 133, since all cases of a switch share one scope.
            if ((i = findNextActivePlayer()) == -1) {
                setState2(148);
            } else {
                currentPlayer = i;
                setState2(128);
                refreshScreen();
            }
            break;
        case 140:
            setState2(141);
            break;
        case 141:
        case 142:
            if (hasMatch) {
                openOptionsPage(difficultyLevel, true, false);
                setState2(21);
            } else {
                finishRound();
            }
            break;
        // This falls through into case 21, so the next queued flag, if any, is shown.
        case 150:
            // clear the lowest pending flag, it has just been shown
            lockedFlags &= lockedFlags - 1;
        case 21:
            if (lockedFlags != 0)
                setState2(150);
            else
                finishRound();
            break;
        default:
            setState2(currentScreen + 1);
            break;
        }
    }

    private static void updateAnimation(int timer) {
        animTime += timer;
        switch (currentScreen) {
        case 1:
            // Progress is in 16.16 fixed point over 1400 ms. For example, at 700 ms it is (700 <<
            // 16) / 1400 = 32768, which is half.
            int j = blendSine(0, 65536, (animTime << 16) / 1400, 65536);
            // The camera eases from the point mirrored through the hint point (2 * hintRight -
            // screenX) back to the screen position.
            projectLocal(lerp(2 * hintRight - screenX, screenX, j, 65536), lerp(2 * hintBottom - screenY, screenY, j, 0x10000));
            cameraX = projectedX;
            cameraY = projectedY;
            bounce = j;
            if (animTime > 1400) {
                advanceState();
            }
            break;
        default:
            break;
        case 3:
            if (animTime > duration)
                advanceState();
            break;
        case 4:
            updateGame(timer);
            break;
        }
    }

    // bit 0: slot taken, bits 1-4: free slots before it, bits 5+: free slots after it
    private static void setSlotOccupied(int i, boolean flag) {
        cellFlags[i] = (cellFlags[i] & 0xfffe) | (flag ? 1 : 0);
        // Claiming slot i takes one free slot away from every slot before it, so each of their
        // "after" counts drops by one; freeing it adds one back. Calls must alternate true and
        // false for a slot, or the counts drift.
        for (int j = i - 1; j >= 0; j--) {
            int k = cellFlags[j];
            cellFlags[j] = (k & 0x1f) | (((k >> 5) + (flag ? -1 : 1)) << 5);
        }

        // Slots after i adjust their "before" count instead. The mask 0x1e1 keeps bit 0 and the
        // four-bit "after" count, which is enough because a count never exceeds 8.
        for (int l = i + 1; l < 9; l++) {
            int i1 = cellFlags[l];
            cellFlags[l] = (i1 & 0x1e1) | (((i1 >> 1 & 0xf) + (flag ? -1 : 1)) << 1);
        }

    }

    private static void showHelpPanel() {
        menuSelection = 0;
        dragY = 0;
        dragX2 = -1;
        iconHeight = getTextWidth(1024, "M");
        for (int i = 0; i < 9; i++)
            cellFlags[i] = (i << 1) | ((8 - i) << 5);

        for (int j = 0; j < cellTotalCount; j++)
            setSlotOccupied(players[j].shapeCounter, true);

        // Slots 6 to 8 stay taken until bits 0 to 2 of saveData[4] are set, so only six slots are
        // offered at first.
        for (int j = 0; j < 3; j++)
            if ((saveData[4] & 1 << j) == 0)
                setSlotOccupied(6 + j, true);

        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append('\030');
        stringbuffer.append('\026');
        stringbuffer.append('\033');
        stringbuffer.append("1:");
        stringbuffer.append(stringTable[23]);
        stringbuffer.append('\030');
        stringbuffer.append("\n");
        stringbuffer.append('\030');
        stringbuffer.append('\024');
        stringbuffer.append('\031');
        stringbuffer.append("2:");
        stringbuffer.append('\025');
        stringbuffer.append('\031');
        stringbuffer.append("3:");
        stringbuffer.append('\026');
        stringbuffer.append('\033');
        stringbuffer.append("2:");
        stringbuffer.append(stringTable[37]);
        stringbuffer.append('\030');
        stringbuffer.append("\n");
        for (int k = 0; k < 6; k++) {
            int l = (k + 1) * 4;
            stringbuffer.append('\030');
            stringbuffer.append('\024');
            stringbuffer.append('\031');
            stringbuffer.append(l);
            stringbuffer.append(":");
            stringbuffer.append('\025');
            stringbuffer.append('\031');
            stringbuffer.append(l + 2);
            stringbuffer.append(":");
            stringbuffer.append('\031');
            stringbuffer.append(l + 1);
            stringbuffer.append(":");
            stringbuffer.append('\031');
            stringbuffer.append(l + 3);
            stringbuffer.append(":");
            stringbuffer.append('\030');
            stringbuffer.append("\n");
        }

        stringbuffer.append('\030');
        stringbuffer.append('\030');
        // The list height is 207 minus the footer font height minus the header, which is 7/4 of
        // the font height. With a 16 px font this gives 207 - 16 - 28 = 163.
        layoutText(10, 1024, stringbuffer.toString(), 166, 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)), true, false);
        new StringBuffer();
    }

    private static void drawMenuFrame() {
        cursor = 0;
        graphics.setColor(11187917);
        drawLines(1024, 5, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), dragY);
        // Scroll arrows appear only when the bottom of the last row lies below the visible height.
        if (entityFlags[(2 + cellTotalCount) * 3 + 1] > 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))) {
            if (dragY > 0)
                drawSprite(2, 88, 201, 0x21, 3);

            if (menuSelection < 1 + cellTotalCount)
                drawSprite(2, 88, 202, 0x11, 1);

        }
        int i, j;
        if (dragX2 < 0) {
            i = menuSelection == 0 ? 4 : menuSelection > 1 ? 6 : -1;
            j = 5;
        } else {
            i = 24;
            j = 25;
        }
        drawTitles(i, j);
    }

    private static void renamePlayer(int i) {
        // While dragX2 holds the player index, drawMenuItem shows the text being typed with a
        // trailing cursor. An empty result keeps the old name.
        dragX2 = i;
        String name;
        if ((name = showTextInput(stringTable[39], players[dragX2].name, 24, 8)).length() > 0)
            players[dragX2].name = name;
        dragX2 = -1;
    }

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // All six name and slot pairs are written, including those of players not in the
            // current game. Any write error is ignored, and the exit still happens.
            for (int i = 0; i < 6; i++) {
                dataOut.writeUTF(players[i].name);
                dataOut.writeByte(players[i].shapeCounter);
            }

            byte byte0[] = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("n", byte0);
        } catch (Exception exception) {
        }
        if (pendingRecord != null)
            pendingRecord = null;
        stopAllSounds();
        exitRequested = true;
    }

    private static void shiftSlotLeft(int i) {
        int j = players[i].shapeCounter;
        // With no extra slot unlocked and six players, all six open slots are held, and the search
        // below would never end. The same test in shiftSlotRight and drawMenuItem hides the arrows
        // in this case.
        if ((saveData[4] & 0x7) == 0 && cellTotalCount >= 6)
            return;
        int k;
        if ((k = j - 1) < 0)
            k = 8;
        // Walk downward with wraparound from 0 to 8, skipping taken slots. The player's own slot j
        // is still marked taken, so it is reached again only after every other slot.
        while ((cellFlags[k] & 1) != 0) {
            if ((--k) < 0)
                k = 8;
        }
        players[i].shapeCounter = k;
        // The old slot is freed only after the search, so the search can never land back on it.
        setSlotOccupied(j, false);
        setSlotOccupied(k, true);
    }

    private static void shiftSlotRight(int i) {
        int j = players[i].shapeCounter;
        if ((saveData[4] & 0x7) == 0 && cellTotalCount >= 6)
            return;
        int k;
        if ((k = j + 1) > 8)
            k = 0;
        while ((cellFlags[k] & 1) != 0)
            if ((++k) > 8)
                k = 0;
        players[i].shapeCounter = k;
        setSlotOccupied(j, false);
        setSlotOccupied(k, true);
    }

    private static void removePlayer() {
        // At least one player always remains.
        if (cellTotalCount < 2)
            return;
        setSlotOccupied(players[cellTotalCount - 1].shapeCounter, false);
        cellTotalCount--;
        // After a row is removed, scroll back up while the list still fits with one row less of
        // offset.
        for (; dragY > 0 && entityFlags[(2 + cellTotalCount) * 3 + 1] - cellTypes[dragY - 1] <= 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)); dragY--)
            ;
    }

    private static void addPlayer() {
        // At most six players, matching the six records written by saveGame.
        if (cellTotalCount >= 6)
            return;
        // A player being added again keeps the slot it had before, unless another player has taken
        // it meanwhile. In that case it gets the lowest free slot.
        if ((cellFlags[players[cellTotalCount].shapeCounter] & 1) != 0) {
            for (int i = 0; i < 9; i++) {
                if ((cellFlags[i] & 1) == 0) {
                    players[cellTotalCount].shapeCounter = i;
                    break;
                }
            }

        }
        setSlotOccupied(players[cellTotalCount].shapeCounter, true);
        cellTotalCount++;
    }

    private static void handleMainInput(int i) {
        // ok, back, up, down, left, right
        boolean flag = keyMatches(i, 262152);
        boolean flag1 = keyMatches(i, 43);
        boolean flag2 = keyMatches(i, 131072);
        boolean flag3 = keyMatches(i, 131074);
        boolean flag4 = keyMatches(i, 131076);
        boolean flag5 = keyMatches(i, 131078);
        if (flag) {
            if (menuSelection == 0)
                saveGame();
            if (menuSelection > 1) {
                int j = menuSelection - 2;
                renamePlayer(j);
            }
        }
        if (flag1)
            popScreen();
        if (flag2) {
            menuSelection--;
            // Selection wraps between 0 and the last player row, 1 + cellTotalCount.
            if (menuSelection < 0)
                menuSelection = 1 + cellTotalCount;
        }
        if (flag3) {
            menuSelection++;
            if (menuSelection > 1 + cellTotalCount)
                menuSelection = 0;
        }
        if (flag2 || flag3) {
            // Keep the selected row on screen: jump back when it starts above the view, then
            // scroll down until its bottom fits.
            if (entityFlags[menuSelection * 3 + 1] - cellTypes[dragY] < 0)
                dragY = entityFlags[menuSelection * 3];
            for (; entityFlags[(menuSelection + 1) * 3 + 1] - cellTypes[dragY] >= 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)); dragY++)
                ;
        }
        if (flag4)
            if (menuSelection == 1)
                removePlayer();
            else if (menuSelection > 1) {
                int k = menuSelection - 2;
                shiftSlotLeft(k);
            }
        if (flag5)
            if (menuSelection == 1)
                addPlayer();
            else if (menuSelection > 1) {
                int l = menuSelection - 2;
                shiftSlotRight(l);
            }
    }

    private static void drawMenuItem(int i, int j, int k) {
        // Items outside the visible band between the header and the footer are not drawn.
        if (k < 3 * (getFontHeight(0) >> 2) + getFontHeight(0) || k + getFontHeight(1024) > 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))))
            return;
        // The low two bits of i pick the column. 2 is the left arrow, 3 the right arrow, 1 the
        // icon, and 0 the name. i >> 2 is the row, and row 0 is the player-count row.
        if ((i & 3) == 2) {
            boolean flag = false;
            if (i == 2 && menuSelection == 1 && cellTotalCount > 1)
                flag = true;
            // Row r is selected when menuSelection is r + 1. Player rows start at menuSelection 2.
            if (menuSelection > 1 && menuSelection == 1 + (i >> 2) && dragX2 < 0 && ((saveData[4] & 7) != 0 || cellTotalCount < 6))
                flag = true;
            if (flag)
                drawSprite(2, j, k, 20, 2);
            return;
        }
        if ((i & 3) == 3) {
            boolean flag1 = false;
            if (i == 3 && menuSelection == 1 && cellTotalCount < 6)
                flag1 = true;
            if (menuSelection > 1 && menuSelection == 1 + (i >> 2) && dragX2 < 0 && ((saveData[4] & 7) != 0 || cellTotalCount < 6))
                flag1 = true;
            if (flag1)
                drawSprite(2, j, k, 20, 0);
            return;
        }
        if (i == 1) {
            // The operator + binds tighter than >>, so this is (sine + 1024) >> 3. The table index
            // advances 256 steps per second and wraps at 512, which gives one cycle every 2000 ms.
            graphics.setColor(menuSelection == 1 ? blendColors(4983040, 0xffffff, sineTable[((globalTime << 8) / 1000) & 0x1ff] + 1024 >> 3) : 11187917);
            drawText(1024, (new StringBuffer()).append(cellTotalCount).toString(), j, k, 20);
            return;
        }
        int l = (i >> 2) - 1;
        if ((i & 3) == 1) {
            if (l < cellTotalCount)
                drawSprite(3 + players[l].shapeCounter, 1 + j, k, 20, 0);
        } else {
            if (dragX2 == l) {
                graphics.setColor(blendColors(4983040, 0xffffff, sineTable[((globalTime << 8) / 1000) & 0x1ff] + 1024 >> 3));
                drawText(1024, (new StringBuffer()).append(inputText).append('_').toString(), j, k, 20);
                return;
            }
            if (l < cellTotalCount) {
                if (menuSelection == 2 + l)
                    graphics.setColor(blendColors(4983040, 0xffffff, sineTable[((globalTime << 8) / 1000) & 0x1ff] + 1024 >> 3));
                else
                    graphics.setColor(colorTable[players[l].shapeCounter]);
                drawText(1024, (new StringBuffer()).append(players[l].name).toString(), j, k, 20);
            }
        }
    }

    // width in the high 16 bits, height in the low 16 bits
    private static int getItemStyle(int i) {
        if ((i & 3) > 1)
            return 393228;
        if (i == 1)
            return (iconHeight << 16) | getFontHeight(1024);
        if ((i & 3) == 1)
            return 1376269;
        else
            return ((iconHeight * 8) << 16) | getFontHeight(1024);
    }

    private static int getHighlightColor(int i) {
        if (menuSelection == i - 1)
            return blendColors(4983040, 0xffffff, sineTable[((globalTime << 8) / 1000) & 0x1ff] + 1024 >> 3);
        else
            return 11187917;
    }

    private static void showOptionsMenu() {
        openOptionsPage(0, false, true);
    }

    private static void openOptionsPage(int i, boolean flag, boolean flag1) {
        menuChoice = i;
        showOptions = flag1;
        optionIndex = 0;
        loadScores(menuChoice);
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            stringbuffer.append('\030');
            stringbuffer.append('\024');
            stringbuffer.append('\031');
            stringbuffer.append(2 + j * 2);
            stringbuffer.append(":");
            stringbuffer.append('\025');
            stringbuffer.append('\031');
            stringbuffer.append(2 + j * 2 + 1);
            stringbuffer.append(":");
            stringbuffer.append('\030');
            stringbuffer.append("\n");
        }

        stringbuffer.append('\030');
        stringbuffer.append('\030');
        layoutText(11, 1024, stringbuffer.toString(), 166, 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)), true, false);
    }

    private static void drawOptionsPage() {
        drawTopBar(false);
        graphics.setColor(11187917);
        cursor = 0;
        drawText(1024, stringTable[20], 88, getFontHeight(0) >> 2, 17);
        graphics.setColor(0xffffff);
        cursor = 0;
        drawText(1024, stringTable[33 + menuChoice], 88, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), 17);
        if (showOptions) {
            drawSprite(2, 5, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 6, 2);
            drawSprite(2, 171, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 10, 0);
        }
        graphics.setColor(11187917);
        drawLines(1024, 5, 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024), entityFlags[optionIndex * 3]);
        if (listHeight > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))) {
            if (optionIndex > 0)
                drawSprite(2, 88, 201, 0x21, 3);
            if (listHeight - entityFlags[(optionIndex + 1) * 3 + 1] > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)))
                drawSprite(2, 88, 202, 0x11, 1);
        }
        if (showOptions)
            drawTitles(-1, 5);
        else
            drawTitles(32, 5);
    }

    private static void handleOptionsInput(int i) {
        // back, up, down, left, right
        boolean flag = keyMatches(i, 43);
        boolean flag1 = keyMatches(i, 131072);
        boolean flag2 = keyMatches(i, 131074);
        boolean flag3 = keyMatches(i, 131076);
        boolean flag4 = keyMatches(i, 131078);
        if (showOptions) {
            if (flag)
                popScreen();
            if (flag3) {
                // The page cycles through the three score lists 0 to 2 and restarts at the top of
                // each.
                if ((--menuChoice) < 0)
                    menuChoice = 2;
                optionIndex = 0;
                loadScores(menuChoice);
            }
            if (flag4) {
                if ((++menuChoice) > 2)
                    menuChoice = 0;
                optionIndex = 0;
                loadScores(menuChoice);
            }
            if (flag1)
                scrollOptionsUp();
            if (flag2)
                scrollOptionsDown();
        }
    }

    private static void scrollOptionsUp() {
        if (optionIndex > 0)
            optionIndex--;
    }

    private static void scrollOptionsDown() {
        // Scroll only while the rows below the current one exceed the visible height.
        if (listHeight - entityFlags[(optionIndex + 1) * 3 + 1] > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)))
            optionIndex++;
    }
}
