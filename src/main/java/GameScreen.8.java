import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;
    public static boolean headerLoaded = false;
    public static int frameCounter = 0;
    public static int speed = 1;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player p, String e, Object data) {
        }
    };
    public static int timer;
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static int cursor;
    public static int screenWidth = 176;
    public static int currentTime;
    public static int distance;
    public static int lastTick;
    public static boolean backspacePressed;
    public static int damping;
    public static int pageBase;
    public static int contentWidth;
    public static int[] bonusCounts;
    public static boolean soundOn;
    public static String[] stringTable = new String[2803];
    public static Graphics graphics;
    public static int hudHeight;
    public static short[] cellTypes = new short[100];
    public static short[] entityFlags = new short[100];
    public static int cellTotal;
    public static int anchorLine;
    public static int highScore;
    public static int comboCount;
    public static int level;
    public static int menuRow;
    public static int menuColumn;
    public static int contentOffset;
    public static int[] levelCounts;
    public static int[] costs;
    public static int itemCount;
    public static int[] levelTable;
    public static int currentTheme;
    public static int currentDifficulty;
    public static int animPhase;
    public static Piece[] players;
    public static int currentFrame;
    public static int baseScore;
    public static int dialogTimer;
    public static int effectType;
    public static int effectTimer;
    public static int selectedPage;
    public static int effectTarget;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean bossIntro;
    public static int bossTimer;
    public static int bossX;
    public static int startDistance;
    public static int pendingBonus;
    public static int penaltyScore;
    public static int extraScore;
    public static int bonusMultiplier;
    public static int saveSlot;
    public static int hudAlpha;
    public static int hudX;
    public static int cameraY2;
    public static int hudWidth;
    public static int spawnTimer;
    public static int[] hudOrder;
    public static int difficultyLevel;
    public static int currentPlayer;
    public static short[] sineTable;

    private static void updateGame(int dt) {
        effectTimer += dt;
        updateEffects(dt);
        // In difficulty 1 the run ends once 7000 distance units have passed since startDistance. A
        // negative startDistance disables this.
        if (difficultyLevel == 1 && effectType < 6 && startDistance >= 0 && distance - startDistance >= 7000) {
            bossActive = false;
            bossDefeated = true;
            setState(6);
        }
        switch (effectType) {
            case 1:
                if (effectTimer >= 1500) {
                    setState(2);
                }
                break;
            case 3:
                if (effectTimer >= 400) {
                    setState(4);
                }
                break;
            case 5:
                if (effectTimer >= 400) {
                    setState(2);
                }
                break;
            case 6:
                // Velocity hudX drops by 8 per ms each frame and hudAlpha integrates it, so the
                // drop accelerates.
                hudX += (-dt) << 3;
                hudAlpha += hudX;
                // Past -33399 the velocity bounces. With bossActive it is reversed and doubled and
                // the game enters state 7; otherwise it is reversed and halved and the game enters
                // state 8.
                if (hudAlpha < -33399) {
                    if (bossActive) {
                        hudX = (-hudX) << 1;
                        setState(7);
                        break;
                    }
                    hudX = (-hudX) >> 1;
                    setState(8);
                }
                break;
            case 7:
                hudAlpha += hudX;
                // Because of the else-if, the extra award waits until the pending bonus is spent.
                // Both use -1 so each fires only once.
                if (effectTimer >= 1800 && pendingBonus >= 0) {
                    awardPoints(pendingBonus, 50 * bonusMultiplier);
                    pendingBonus = -1;
                } else if (effectTimer >= 3250) {
                    if (difficultyLevel == 1 && extraScore >= 0) {
                        currentFrame = baseScore;
                        awardPoints(extraScore, 50);
                        extraScore = -1;
                    }
                    dialogTimer = -1;
                }
                // State 7 lasts longer in difficulty 1, which leaves room for the extra award at
                // 3250 ms.
                if (effectTimer >= (difficultyLevel == 1 ? 5500 : 4000)) {
                    if (players[currentPlayer].isAlive) {
                        setState(10);
                        break;
                    }
                    if (bossIntro) {
                        setState(9);
                        break;
                    }
                    setState(13);
                }
                break;
            case 8:
                hudX += (-dt) << 3;
                hudAlpha += hudX;
                if (effectTimer >= 3000) {
                    setState(13);
                }
                break;
            case 9:
                if (effectTimer >= 3300 && penaltyScore >= 0) {
                    awardPoints(penaltyScore, 50);
                    penaltyScore = -1;
                }
                if (effectTimer >= 6500) {
                    setState(13);
                }
                break;
            case 10:
                if (effectTimer >= 7000) {
                    if (difficultyLevel != 0) {
                        setState(11);
                        break;
                    }
                    setState(12);
                }
                break;
            case 11:
                // Releases one unit every 500 ms after the first 500 ms. Each release sets
                // currentFrame and baseScore to the score less the remaining count times 1000,
                // then awards 1000.
                if (((saveSlot & 15) > 0) && (((effectTimer - 500) / 500) > (players[currentPlayer].shots - (saveSlot & 15)))) {
                    int score = players[currentPlayer].score - ((saveSlot & 15) * 1000);
                    currentFrame = score;
                    baseScore = score;
                    // The low four bits hold a count, decremented here; the upper bits are kept
                    // and bit 4 is set. The count is above zero at this point, so the decrement
                    // never borrows into bit 4.
                    saveSlot = ((saveSlot & 15) - 1) | ((saveSlot & -16) | 16);
                    awardPoints(1000, 4000);
                }
                if (effectTimer >= 7000) {
                    setState(12);
                }
                break;
            case 12:
                if (effectTimer >= 5000) {
                    setState(13);
                }
                break;
            case 13:
                if (effectTimer >= 1000) {
                    advanceState();
                }
                break;
            default:
                break;
        }
        if (effectType <= 6 || effectType == 8 || effectType == 7) {
            // Each entry holds three ints: x, y and packed kind/layer/speed bits.
            for (int i = 0; i < hudWidth; i++) {
                // y moves by the speed field (packed value >> 2) per ms. An entry is dropped once
                // y leaves -65536..65536.
                hudOrder[i * 3 + 1] -= (hudOrder[i * 3 + 2] >> 2) * dt;
                int offScreen = 0;
                if (hudOrder[i * 3 + 1] < -65536 || hudOrder[i * 3 + 1] > 65536) {
                    offScreen = 1;
                }
                int remove = offScreen;
                // In state 7 each entry bursts at its own time, 350 ms plus a hash-derived offset
                // keyed on its speed.
                if (effectType == 7 && effectTimer >= 350 + hashInt((hudOrder[i * 3 + 2] >> 2) * 827 + 18247) / 7 % 1000) {
                    // x and y are 16.16 fractions. x maps -65536 to pixel 0 and 65536 to pixel
                    // 176; y is scaled by cameraY2 + 19 around cameraY2.
                    spawnEffect(1, 88 + (88 * hudOrder[i * 3] >> 16), cameraY2 + ((cameraY2 + 19) * hudOrder[i * 3 + 1] >> 16));
                    remove = 1;
                }
                if (remove != 0) {
                    // Removal shifts the later triples down one entry, and i-- makes the loop
                    // revisit the triple that moved into slot i.
                    for (int j = i * 3; j < (hudWidth - 1) * 3; j++) {
                        hudOrder[j] = hudOrder[j + 3];
                    }
                    hudWidth--;
                    i--;
                }
            }
            if (effectType < 6) {
                spawnTimer -= dt;
                // At most 20 entries are kept.
                if (spawnTimer <= 0 && hudWidth < 20) {
                    // The mask gives even x values from -65536 to 65534, anywhere across the
                    // width.
                    hudOrder[hudWidth * 3] = -65536 + (nextRandom() * 2 & 0x1ffff);
                    hudOrder[hudWidth * 3 + 1] = 65536;
                    int kind = nextRandom() & 1;
                    int layer = effectType < 4 ? 0 : 2;
                    // Addition binds before the shift, so the speed is (base + random extra) << 2,
                    // which leaves bits 0 and 1 for kind and layer. For example, kind 1 with an
                    // extra of 3 gives 13 << 2 = 52, packed with layer 2 as 55.
                    int fallSpeed = (kind == 0 ? 5 : 10) + nextRandom() % 5 << 2;
                    hudOrder[hudWidth * 3 + 2] = layer | kind | fallSpeed;
                    spawnTimer = 600 + nextRandom() % 400;
                    hudWidth++;
                    return;
                }
            }
            return;
        }
    }

    private static void beginLevel() {
        startDistance = startDistance + 7000 - distance;
        boolean noCost = false;
        if (costs[effectTarget] == 0) {
            noCost = true;
        }
        // A zero cost for the chosen item makes the state 6 bounce lead to state 7; otherwise it
        // leads to state 8.
        bossActive = noCost;
        setState(6);
    }

    private static void clampSelection() {
        int i = effectTarget;
        // entityFlags holds triples. The first field is a page index and the second is a line
        // position, compared with the page start in cellTypes.
        if (entityFlags[i * 3 + 1] - cellTypes[selectedPage] < 0) {
            selectedPage = entityFlags[i * 3];
        }
        // Advances while the next entry lies 82 or more past the page start, the same 82 passed as
        // the height to layoutText. This reads the entry after effectTarget, so entityFlags needs
        // one entry past the last item.
        while (entityFlags[(effectTarget + 1) * 3 + 1] - cellTypes[selectedPage] >= 82) {
            selectedPage++;
        }
    }

    private static void handleKey(int m) {
        boolean firePressed = keyMatches(m, 262152);
        boolean clearPressed = keyMatches(m, 43);
        boolean leftPressed = keyMatches(m, 131072);
        boolean rightPressed = keyMatches(m, 131074);
        // In state 4 the clear key selects state 5 instead of pausing.
        if (clearPressed && effectType != 4) {
            pauseGame();
        }
        switch (effectType) {
            case 1:
                if (firePressed) {
                    setState(2);
                }
                return;
            case 2:
                if (firePressed) {
                    setState(3);
                }
                if (leftPressed && selectedPage > 0) {
                    selectedPage--;
                }
                if (rightPressed && selectedPage < cellTotal - 1) {
                    selectedPage++;
                }
                return;
            case 3:
                if (firePressed) {
                    setState(4);
                }
                return;
            case 4:
                if (firePressed) {
                    beginLevel();
                }
                if (clearPressed) {
                    setState(5);
                }
                if (leftPressed) {
                    // Left and right wrap around the itemCount entries.
                    if (effectTarget > 0) {
                        effectTarget--;
                    } else {
                        effectTarget = itemCount - 1;
                    }
                }
                if (rightPressed) {
                    if (effectTarget < itemCount - 1) {
                        effectTarget++;
                    } else {
                        effectTarget = 0;
                    }
                }
                if (leftPressed || rightPressed) {
                    clampSelection();
                }
                return;
            case 5:
                if (firePressed) {
                    setState(2);
                }
                break;
            case 6:
                return;
            case 7:
                // Any key skips the rest of state 7. It restores currentFrame from baseScore and
                // picks the same next state the timer would.
                currentFrame = baseScore;
                if (players[currentPlayer].isAlive) {
                    setState(10);
                } else if (bossIntro) {
                    setState(9);
                } else {
                    setState(13);
                }
                return;
            case 8:
            case 9:
            case 12:
                if (firePressed) {
                    setState(13);
                }
                return;
            case 10:
                if (firePressed) {
                    if (difficultyLevel != 0) {
                        setState(11);
                    } else {
                        setState(12);
                    }
                }
                return;
            case 11:
                if (firePressed) {
                    setState(12);
                }
                return;
            case 13:
                if (firePressed) {
                    advanceState();
                }
                return;
            default:
                break;
        }
    }

    private static void render() {
        int tilt = effectType == 2 ? 0 : 256;
        boolean useBar = false;
        int offsetY = 0;
        int top;
        if ((effectType <= 6 || effectType == 8 || effectType == 7) && (top = cameraY2 + contentOffset - 139) >= 0) {
            if (difficultyLevel != 2 && top < 208) {
                // Particles are clipped to the rows above top, except in difficulty 2 or once top
                // reaches 208.
                setClipRect(0, 0, 176, top);
            }
            for (int k = 0; k < hudWidth; k++) {
                int ex = 88 + (88 * hudOrder[k * 3] >> 16);
                int ey = cameraY2 + ((cameraY2 + 19) * hudOrder[k * 3 + 1] >> 16);
                int type = 43 + (hudOrder[k * 3 + 2] & 3);
                drawSprite(type, ex, ey, 3, 0);
            }
            setClipRect(0, 0, 176, 208);
        }
        drawParticles();

        switch (effectType) {
            case 1:
                tilt = -(effectTimer / 2 + 128 + 256);
                if (effectTimer < 400) {
                    // offsetY rises linearly from -97673 to 0 between 400 and 1000 ms; at 700 ms
                    // it is -48837.
                    offsetY = -97673;
                    break;
                }
                if (effectTimer < 1000) {
                    offsetY = -97673 + (effectTimer - 400) * 97673 / 600;
                    break;
                }
                // After 1000 ms tilt grows with the square of the elapsed time, by 439 at 2000 ms.
                tilt += (effectTimer - 1000) * (effectTimer - 1000) / 2273;
                break;
            case 3:
                // Tilt runs 0..256 over the same 400 ms that updateGame waits before leaving
                // states 3 and 5.
                tilt = (effectTimer << 8) / 400;
                useBar = true;
                break;
            case 5:
                tilt = 256 - (effectTimer << 8) / 400;
                useBar = true;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                offsetY = hudAlpha;
                if (effectType == 7) {
                    tilt = 256 - (effectTimer << 1);
                }
                int shakeX = 0;
                int shakeY = 0;
                if (effectType == 8 && effectTimer < 200) {
                    // Decaying pseudo-random shake.
                    int mag = 1 + (200 - effectTimer) * 14 / 200;
                    shakeX = hashInt(distance / 33 + 12481) / 1462 % mag - mag / 2;
                    shakeY = hashInt(distance / 33 + 98358) / 1462 % (mag * 2) - mag;
                } else if (effectType == 13) {
                    shakeY = (hudAlpha - hudX) * 3 / 4;
                }
                if (effectType == 9 || effectType == 13 && bossIntro) {
                    drawCharacter(shakeX, -shakeY * shakeY, true);
                    drawCharacter(shakeX, -shakeY * shakeY, false);
                }
                // While the player is alive, text is hidden in the last 1000 ms of state 7 and
                // after 6000 ms in states 10 and 11.
                if (players[currentPlayer].isAlive && (effectType == 7 && effectTimer >= (difficultyLevel == 1 ? 5500 : 4000) - 1000
                        || effectType == 10 && effectTimer >= 6000
                        || effectType == 11 && effectTimer >= 6000)) {
                    break;
                }
                graphics.setColor(11187917);
                cursor = 0;
                int centerY = shakeY + cameraY2 - 41;
                anchorLine = -1;
                if (effectType != 6 && (effectType != 8 && effectType != 7 || effectTimer >= 350)) {
                    // The anchored entry follows the award times in updateGame: 1800 and 3250 ms
                    // in state 7, and 1800, 3300 and 4800 ms in state 9.
                    if (effectType == 8 && effectTimer < 1000 || effectType == 7 && effectTimer < 1800) {
                        anchorLine = entityFlags[6];
                    } else if (difficultyLevel == 1 && effectType == 7 && effectTimer < 3250) {
                        anchorLine = entityFlags[9];
                    } else if (effectType == 9) {
                        if (effectTimer < 1800) {
                            anchorLine = entityFlags[0];
                        } else if (effectTimer < 3300) {
                            anchorLine = entityFlags[3];
                        } else if (effectTimer < 4800) {
                            anchorLine = entityFlags[6];
                        }
                    } else if (effectType == 13 && !bossActive) {
                        anchorLine = entityFlags[0];
                    }
                } else {
                    anchorLine = entityFlags[3];
                }
                drawLines(1024, shakeX + 22, centerY, 0);
                break;
            }
            default:
                break;
        }

        // offsetY is a 16.16 fraction of cameraY2, and the sign flip turns a negative offset into
        // a positive pixel shift.
        int hud = -(offsetY * cameraY2) >> 16;
        if (effectType < 9) {
            drawRotatedShape(tilt, useBar, hud);
        }
        if (effectType != 4) {
            drawSprite(20, 174, 207, 40, 0);
        }
        switch (effectType) {
            case 2:
                // Page-flip arrows around the level list.
                if (cellTotal > 1) {
                    if (backspacePressed && selectedPage > 0) {
                        drawSprite(2, 88, cameraY2 - 51 - 3, 33, 3);
                    }
                    if (backspacePressed && selectedPage < cellTotal - 1) {
                        drawSprite(2, 88, cameraY2 + 51 + 3, 17, 1);
                    }
                }
                drawTitles(31, -1);
                break;
            case 4:
                if (backspacePressed) {
                    drawSprite(2, 88, cameraY2 - 51 - 3, 33, 3);
                    drawSprite(2, 88, cameraY2 + 51 + 3, 17, 1);
                }
                drawTitles(4, 5);
                break;
            default:
                break;
        }
        if (difficultyLevel == 1 && effectType < 6 && startDistance >= 0) {
            // Remaining-time bar, coloured from red to green.
            int durationMs;
            // durationMs is the share of the 7000 distance units still left, as a 16.16 fraction.
            // With 3500 left it is 32768 and the bar is 76 of 152 pixels wide. 7000 << 16 still
            // fits in an int.
            int w = (durationMs = (7000 - (distance - startDistance) << 16) / 7000) * 152 >> 16;
            int rowY2 = 207 - getFontHeight(1024) - 10;
            graphics.setColor(0);
            graphics.fillRect(14, rowY2, 148, 6);
            graphics.fillArc(11, rowY2, 6, 6, 0, 360);
            graphics.fillArc(159, rowY2, 6, 6, 0, 360);
            // Below half, red stays full and the green weight rises; above half, green stays full
            // and red falls. Weights run 0..256, and the final >> 8 removes that scale.
            graphics.setColor(durationMs < 32768
                    ? (16711680 * (256 - (durationMs >> 7)) + 16711680 * (durationMs >> 7) & ~0xff00ff
                    | 0 + 65280 * (durationMs >> 7) & 0xff0000) >> 8
                    : (16711680 * (256 - (durationMs - 32768 >> 7)) + 0 & ~0xff00ff
                    | 65280 * (256 - (durationMs - 32768 >> 7)) + 65280 * (durationMs - 32768 >> 7) & 0xff0000) >> 8);
            setClipRect(12, rowY2 + 1, w, 4);
            graphics.fillRect(14, rowY2 + 1, 148, 4);
            graphics.fillArc(12, rowY2 + 1, 4, 4, 0, 360);
            graphics.fillArc(160, rowY2 + 1, 4, 4, 0, 360);
            setClipRect(0, 0, 176, 208);
        }
    }

    private static void drawCharacter(int shakeX, int bandY, boolean bottom) {
        // zf is a 16.16 scale that drives the width, height and tip below; 65536 means full size.
        int zf = effectTimer * 80;
        if (effectType == 9) {
            if (zf < 65536) {
                // The index is 128 plus a value in 0..127, masked to 0x1ff, so it stays in
                // 128..255 while zf is under 65536.
                zf = 65536 - (sineTable[128 + ((zf >> 8) * (zf >> 8) >> 9) & 0x1ff] << 6);
            } else if (zf < 131072) {
                int low = 65536;
                for (int bit = 15; bit >= 0; bit--) {
                    int high = low + (1 << bit);
                    if (zf <= high) {
                        int t;
                        // Each pass covers a segment half as long as the last, starting at 65536
                        // with length 32768. t maps the segment onto -65536..65536, so the
                        // parabola brings zf back to 65536 at both ends and dips by 1 << (bit - 1)
                        // in the middle. The first dip reaches 49152 and the next 57344, so the
                        // motion settles like a bounce.
                        zf = ((t = (zf - low) * (1 << 17 - bit) - 65536) >> 8) * (t >> 8) / (1 << 17 - bit)
                                + (65536 - (1 << bit - 1));
                        break;
                    }
                    low = high;
                }
            } else {
                zf = 65536;
            }
        } else {
            zf = 65536;
        }
        int image;
        int imgw;
        int imgh;
        int color;
        if (bottom) {
            image = 47 + currentTheme;
            imgw = 197;
            imgh = 26;
            color = bossX;
        } else {
            image = 53 + currentTheme;
            imgw = 179;
            imgh = 23;
            color = bossTimer;
            // The top layer sits 3 * zf / 65536 + 1 pixels above the bottom one.
            bandY -= (3 * zf >> 16) + 1;
        }
        int midY = zf * imgw >> 16;
        // Height scales with the square of zf, while width and tip scale linearly. The shift by 19
        // (16 plus 3) makes tipH 7/8 of the scaled width.
        int narrowW = (zf >> 8) * (zf >> 8) * imgh >> 16;
        int tipH = 7 * imgw * zf >> 19;
        int rowY = cameraY2 - (narrowW + tipH >> 1) + narrowW;
        graphics.setColor(color);
        fillTriangle(88 - (midY >> 1) + shakeX, rowY + bandY, 88 - (midY >> 1) + midY - 1 + shakeX, rowY + bandY, 88 + shakeX, rowY + tipH + bandY);
        setClipRect(88 - (midY >> 1) + shakeX, rowY - narrowW + bandY, midY, narrowW);
        drawSprite(image, 88 - (imgw >> 1) + shakeX, rowY - narrowW + bandY, 20, 0);
        setClipRect(0, 0, 176, 208);
    }

    private static void showHelp() {
        StringBuffer sb = new StringBuffer();
        // Each theme spans 18 entries, 6 per difficulty. Theme 1, difficulty 2 and a count of 3
        // give 33, whose string base is levelTable[67].
        int cid = currentTheme * 3 * 6 + currentDifficulty * 6 + levelCounts[currentTheme * 3 + currentDifficulty];
        String line = stringTable[levelTable[cid * 2 + 1] + 5 * animPhase];
        sb.append(line).append('\n');
        layoutText(1, 0, sb.toString(), 107, 82, true, false);
    }

    private static void showStageList() {
        // One formatted row per stage, using inline control characters.
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < itemCount; r++) {
            sb.append('\u0018');
            sb.append('\u001b');
            sb.append(r + 1);
            sb.append(":");
            sb.append('\u0013');
            sb.append(r + 1);
            sb.append(":");
            // Uses the same string base as showHelp, offset by costs[r] + 1 for each row.
            sb.append(replacePlaceholder(replacePlaceholder(stringTable[67], Integer.toString(r + 1), 1),
                    stringTable[levelTable[(currentTheme * 3 * 6 + currentDifficulty * 6 + levelCounts[currentTheme * 3 + currentDifficulty]) * 2 + 1] + 5 * animPhase + costs[r] + 1], 2));
            sb.append('\u0018');
            sb.append("\n");
        }
        sb.append('\u0018');
        sb.append('\u0018');
        layoutText(2, 0, sb.toString(), 107, 82, true, false);
    }
}
