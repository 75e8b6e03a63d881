import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared, so it holds one game's data at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] frameData;
    public static boolean loaded = false;
    public static short[][] frameCache = new short[129][];
    public static int state = 0;
    public static int subState = 0;
    public static int level = 1;
    public static int frameCount;
    public static boolean soundEnabled = false;
    public static Font titleFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textLine;
    public static int lastKey = -1;
    public static int heldKey = -1;
    public static int keyRepeat = 0;
    public static int screenWidth = 176;
    public static int timeLeft;
    public static int tick;
    public static byte[] settings;
    public static int[] workBuffer;
    public static String[] texts = new String[2803];
    public static Graphics graphics;
    public static boolean repaintPending;
    public static boolean running;
    public static int effectCount;
    public static short[] sortBuffer = new short[100];
    public static int pageCount;
    public static int textTop;
    public static int textHeight;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int blinkTimer;
    public static int transition;
    public static int hoverAnswer;
    public static int[] questionCursor;
    public static int[] answerOrder;
    public static int correctAnswer;
    public static int[] questionTable;
    public static int category;
    public static int difficulty;
    public static int questionVariant;
    public static Player[] players;
    public static int displayedScore;
    public static int targetScore;
    public static int effectStep;
    public static int page;
    public static boolean centerText;
    public static int roundState;
    public static int roundTimer;
    public static int cursor;
    public static int chosenAnswer;
    public static boolean answerCorrect;
    public static boolean timedOut;
    public static boolean wedgeWon;
    public static int categoryLightColor;
    public static int categoryColor;
    public static int categoryDarkColor;
    public static int categoryShadowColor;
    public static int difficultyColor;
    public static int difficultyDarkColor;
    public static int frameDarkColor;
    public static int frameColor;
    public static int questionTime;
    public static int answerTime;
    public static int pointsEarned;
    public static int wedgeBonus;
    public static int timeBonus;
    public static int multiplier;
    public static int savedLives;
    public static int[] effectX;
    public static int[] effectY;
    public static int messageScroll;
    public static int messageTimer;
    public static int centerY;
    public static int particleCount;
    public static int particleTimer;
    public static int[] particles;
    public static int screen;
    public static int animTime;
    public static int gameMode;
    public static int currentPlayer;
    public static int playerCount;
    public static boolean gameInProgress;
    public static int unlockFlags;
    public static short[] sineTable;
    public static int[] categoryColors;
    public static int questionsAnswered;

    private static void showStatistics() {
        page = 0;
        centerText = true;
        // turn the per-category counts into percentages of correct answers
        for (int cat = 0; cat < 6; cat++) {
            int right = players[currentPlayer].correctByCategory[cat];
            int wrong = players[currentPlayer].wrongByCategory[cat];
            int percent;
            // With no answers in a category, the result is 0, which avoids a division by zero. For
            // example, 3 right and 1 wrong gives 75.
            if (right + wrong == 0) {
                percent = 0;
            } else {
                percent = 100 * right / (right + wrong);
            }
            // This overwrites the raw correct count with the percentage. A second call would read
            // percentages as counts, and the bars drawn for items 10 to 15 read this converted
            // value.
            players[currentPlayer].correctByCategory[cat] = percent;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append('\u0016');
        buffer.append(texts[87]);
        buffer.append("\n\n");
        buffer.append('\u0014');
        for (int cat = 0; cat < 6; cat++) {
            buffer.append(texts[61 + cat]);
            buffer.append("\n");
            buffer.append('\u0019');
            buffer.append(10 + cat);
            buffer.append(":");
            buffer.append('\u001b');
            buffer.append("1:");
            buffer.append(replaceParam(texts[86], new StringBuffer().append(players[currentPlayer].correctByCategory[cat]).toString(), 1));
            buffer.append('\u001b');
            buffer.append(":");
            buffer.append("\n");
        }
        centerText = false;
        showText(buffer.toString());
    }

    private static void showUnlockMessage() {
        page = 0;
        centerText = true;
        centerText = false;
        // Bit 0 of unlockFlags takes precedence over bit 1, and texts[99] is shown when neither is
        // set.
        showText((unlockFlags & 1) != 0 ? texts[97] : (unlockFlags & 2) != 0 ? texts[98] : texts[99]);
    }

    private static void drawTextPanel() {
        drawBackground();
        int boxHeight;
        // The height is clamped to the usable area above the soft key row. For example, a font
        // height of 16 allows 176.
        if ((boxHeight = textHeight) > 197 - (5 + fontHeight(1024))) {
            boxHeight = 197 - (5 + fontHeight(1024));
        }
        graphics.setColor(16777215);
        graphics.drawLine(10, 5, 165, 5);
        graphics.drawLine(5, 10, 5, 208 - (5 + fontHeight(1024)) - 5);
        graphics.drawLine(170, 10, 170, 208 - (5 + fontHeight(1024)) - 5);
        graphics.drawLine(10, 208 - (5 + fontHeight(1024)), 165, 208 - (5 + fontHeight(1024)));
        // rounded corners, each clipped to its own quarter
        clipTo(4, 4, 6, 6);
        graphics.drawArc(5, 5, 10, 10, 0, 360);
        clipTo(165, 4, 6, 6);
        graphics.drawArc(160, 5, 10, 10, 0, 360);
        clipTo(4, 208 - (5 + fontHeight(1024)) - 5, 6, 6);
        graphics.drawArc(5, 208 - (5 + fontHeight(1024)) - 5 - 5, 10, 10, 0, 360);
        clipTo(165, 208 - (5 + fontHeight(1024)) - 5, 6, 6);
        graphics.drawArc(160, 208 - (5 + fontHeight(1024)) - 5 - 5, 10, 10, 0, 360);
        // This restores the full 176x208 clip before text drawing sets its own clip.
        clipTo(0, 0, 176, 208);
        graphics.setColor(11187917);
        textLine = 0;
        // The subtraction binds before the shift. For example, with a font height of 16 and a box
        // height of 100, the top is (187 - 100) >> 1 = 43.
        int top = centerText ? 208 - (5 + fontHeight(1024)) - boxHeight >> 1 : 11;
        clipTo(11, top, 154, 197 - (5 + fontHeight(1024)));
        drawTextPage(1024, 11, top, page);
        clipTo(0, 0, 176, 208);
        // Arrows appear only with several pages: up when not on the first page and down when not
        // on the last.
        if (pageCount > 1) {
            if (page > 0) {
                drawSprite(2, 88, 201, 33, 3);
            }
            if (page < pageCount - 1) {
                drawSprite(2, 88, 202, 17, 1);
            }
        }
        int leftKey = 60;
        int rightKey = 59;
        if (screen == 138) {
            leftKey = 29;
        } else if (screen == 140) {
            leftKey = 29;
        } else if (screen == 141) {
            leftKey = gameInProgress ? 29 : 32;
            rightKey = 5;
        } else if (screen == 142) {
            leftKey = gameInProgress ? 29 : 32;
        }
        drawSoftKeys(leftKey, rightKey);
    }

    // size of an inline text item, packed as width << 16 | height
    private static int inlineItemSize(int item) {
        if (item == 2) {
            // Counting the lost life keeps the width fixed while it blinks. For example, 3 lives
            // plus a lost one give (4*20+4) << 16 | 17.
            return (players[currentPlayer].lives + (players[currentPlayer].lifeLost ? 1 : 0)) * 20 + 4 << 16 | 0x11;
        }
        // Item 1, and item 5 outside game mode 2, use 34 << 16 | 26 = 2228250. Items 16 to 18 use
        // 34 << 16 | 34 = 2228258, and everything else is 0 wide and 0 high.
        if (item != 1 && (item != 5 || gameMode == 2)) {
            if (item >= 10 && item <= 15) {
                int percent = players[currentPlayer].correctByCategory[item - 10];
                // The bar shrinks to leave room for a label as wide as "100". Its width runs from
                // 9 at 0 percent up to the whole free width plus 5.
                return 4 + (149 - textWidth(1024, replaceParam(texts[86], "100", 1)) - 4) * percent / 100 + 5 << 16 | fontHeight(1024);
            }
            if (item >= 16 && item < 19) {
                return 2228258;
            }
            return 0;
        }
        return 2228250;
    }

    private static void drawInlineItem(int item, int x, int y) {
        if (item == 2) {
            int lifeCount = players[currentPlayer].lives;
            if (screen == 4) {
                lifeCount = savedLives & 0xf;
            }
            // a just lost life blinks before the row slides over
            if (players[currentPlayer].lifeLost && animTime < 1000 && animTime % 200 < 100) {
                lifeCount++;
            }
            int offset = 0;
            if (players[currentPlayer].lifeLost && animTime > 1000) {
                offset = 10;
                if (animTime < 1300) {
                    // The row slides from 0 to 10 pixels between 1000 and 1300. For example, 1150
                    // gives 5.
                    offset = 10 * (animTime - 1000) / 300;
                }
            }
            for (int n = 0; n < lifeCount; n++) {
                drawSprite(3 + players[currentPlayer].tokenType, offset + x + 20 * n + 2, y + 2, 20, 0);
            }
        }
        // In mode 2, item 5 draws nothing, matching its zero size.
        if (item == 1 || item == 5 && gameMode != 2) {
            drawToken(x + 17, y + 13, 2, players[currentPlayer].tokenType, players[currentPlayer].wedges, 0, false);
        }
        if (item >= 10 && item <= 15) {
            int cat = item - 10;
            // This reads the percentage written by showStatistics, not a raw count.
            int percent = players[currentPlayer].correctByCategory[cat];
            int barWidth = 149 - textWidth(1024, replaceParam(texts[86], "100", 1));
            int[] lightColors = {16252158, 16513785, 16252153, 15661051, 16710649, 16776952};
            // gradient from the category color to the average of it and its light tone
            fillGradient(x + 1, y + 2, 4 + (barWidth - 4) * percent / 100 - 2, fontHeight(1024) - 4, categoryColors[cat],
                    ((lightColors[cat] & 0xff00ff) * 128 + (categoryColors[cat] & 0xff00ff) * 128 & ~0xff00ff
                    | (lightColors[cat] & 0xff00) * 128 + (categoryColors[cat] & 0xff00) * 128 & 0xff0000) >> 8, 32);
            graphics.setColor(0);
            graphics.drawRect(x, y + 1, 4 + (barWidth - 4) * percent / 100 - 1, fontHeight(1024) - 3);
        }
        if (item >= 16 && item < 19) {
            // Items 16 to 18 draw token types 6 to 8.
            drawToken(x + 17, y + 13 + 4, 2, item - 10, 0, 0, false);
        }
    }

    private static int inlineItemColor(int item) {
        if (item == 1) {
            return 16777215;
        }
        if (item >= 10 && item < 19) {
            return categoryColors[item - 10];
        }
        return 11187917;
    }

    private static void scrollPage(int delta) {
        // The upper clamp runs last, so with pageCount at 0 or less page ends at pageCount - 1.
        page += delta;
        if (page < 0) {
            page = 0;
        }
        if (page > pageCount - 1) {
            page = pageCount - 1;
        }
    }

    /**
     * This must run before setRoundState(1), which writes into particles. The 60 slots hold 20
     * particles of 3 ints each.
     */
    private static void initQuestionScreen() {
        // For example, a font height of 16 gives 38 + 143 / 2 = 109.
        centerY = 38 + (207 - fontHeight(1024) - 10 - 30 - 8) / 2;
        particles = new int[60];
        effectX = new int[52];
        effectY = new int[52];
        initEffects();
    }

    /**
     * After this, any round state that touches particles or effects throws a NullPointerException
     * until initQuestionScreen runs again.
     */
    private static void freeQuestionScreen() {
        effectX = null;
        effectY = null;
        particles = null;
    }

    /**
     * Categories 0 to 5 set a palette, and any other value keeps the previous colors. Every
     * difficulty uses the same pair.
     */
    private static void startQuestion() {
        switch (category) {
            case 0:
                categoryLightColor = 16252158;
                categoryColor = 4760519;
                categoryDarkColor = 39638;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 746652;
                break;
            case 1:
                categoryLightColor = 16513785;
                categoryColor = 9796188;
                categoryDarkColor = 9199921;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 6110774;
                break;
            case 2:
                categoryLightColor = 16252153;
                categoryColor = 4431471;
                categoryDarkColor = 105805;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 745541;
                break;
            case 3:
                categoryLightColor = 15661051;
                categoryColor = 12475516;
                categoryDarkColor = 14682238;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 9767009;
                break;
            case 4:
                categoryLightColor = 16710649;
                categoryColor = 14192489;
                categoryDarkColor = 15561524;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 10767411;
                break;
            case 5:
                categoryLightColor = 16776952;
                categoryColor = 14669409;
                categoryDarkColor = 16509980;
                frameDarkColor = 4917504;
                frameColor = 16715036;
                categoryShadowColor = 10786859;
                break;
            default:
                break;
        }
        switch (difficulty) {
            case 0:
                difficultyColor = 16715035;
                difficultyDarkColor = 10488589;
                break;
            case 1:
                difficultyColor = 16715035;
                difficultyDarkColor = 10488589;
                break;
            case 2:
                difficultyColor = 16715035;
                difficultyDarkColor = 10488589;
                break;
            default:
                break;
        }
        setRoundState(1);
    }

    private static void setRoundState(int newState) {
        roundState = newState;
        roundTimer = 0;
        switch (newState) {
            case 1:
                cursor = 0;
                chosenAnswer = 0;
                timedOut = false;
                multiplier = players[currentPlayer].streak + 1;
                // A value of -1 marks a field that is not yet set. States 2 and 4 record a time
                // only while it is still negative, so re-entering them keeps the first value.
                timeBonus = -1;
                wedgeBonus = -1;
                pointsEarned = -1;
                answerTime = -1;
                questionTime = -1;
                resetAnswers();
                resetQuestionView();
                particleTimer = 0;
                particleCount = 0;
                // each particle takes three slots: x, y and packed flags
                for (int n = 0; n < 20; n++) {
                    // Each coordinate is an even offset from -65536. With a non-negative random
                    // number, it spans -65536 to 65534.
                    particles[particleCount * 3] = -65536 + nextRandom() * 2 % 131072;
                    particles[particleCount * 3 + 1] = -65536 + nextRandom() * 2 % 131072;
                    int kind = nextRandom() & 1;
                    // roundState was just set to 1, so the phase here is always 0.
                    int phase = roundState < 4 ? 0 : 2;
                    // This parses as ((5 or 10) + r % 5) << 2, so the speed sits above the two low
                    // bits that hold phase and kind. For example, kind 0 with r % 5 = 3 stores 32.
                    int speed = (kind == 0 ? 5 : 10) + nextRandom() % 5 << 2;
                    particles[particleCount * 3 + 2] = phase | kind | speed;
                    // Only the value from the last of the 20 passes is kept.
                    particleTimer = 600 + nextRandom() % 400;
                    particleCount++;
                }
                resetEffects();
                return;
            case 2:
                hoverAnswer = -1;
                if (questionTime < 0) {
                    questionTime = timeLeft;
                }
                return;
            case 3:
                cursor = 0;
                chosenAnswer = 0;
                resetAnswers();
                playSound(5, 128, 1);
                return;
            case 4:
                if (answerTime < 0) {
                    answerTime = timeLeft;
                    if (gameMode == 1) {
                        playSound(6, 128, 1);
                    }
                }
                return;
            case 5:
                cursor = 0;
                resetQuestionView();
                playSound(5, 128, 1);
                return;
            case 6:
                {
                    messageTimer = 0;
                    messageScroll = 0;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append('\u0016');
                    // In mode 1 with a timeout, no answer was chosen, so its line is omitted.
                    if (gameMode != 1 || !timedOut) {
                        buffer.append('\u0018');
                        buffer.append('\u001b');
                        buffer.append("1:");
                        // The table index has the form (category*18 + difficulty*6 + cursor)*2 +
                        // 1. Each variant spans 5 texts, and the answer texts start one past the
                        // base. For example, category 2, difficulty 1 and cursor 3 give slot 45
                        // and table entry 91.
                        buffer.append(texts[questionTable[(category * 3 * 6 + difficulty * 6 + questionCursor[category * 3 + difficulty]) * 2 + 1] + 5 * questionVariant + answerOrder[chosenAnswer] + 1]);
                        buffer.append('\u001b');
                        buffer.append(":");
                        buffer.append('\u0018');
                        buffer.append("\n");
                    }
                    if (answerCorrect) {
                        // Mode 2 scores a flat point and clears the streak even on a right answer.
                        if (gameMode == 2) {
                            Player player = players[currentPlayer];
                            int score = player.score;
                            pointsEarned = 1;
                            player.score = score + 1;
                            wedgeWon = false;
                            players[currentPlayer].streak = 0;
                            players[currentPlayer].lastCorrect = false;
                        } else {
                            // Both difficulty branches give 50, so the points are 50 times (streak
                            // + 1). For example, a streak of 2 earns 150.
                            pointsEarned = (difficulty == 0 ? 50 : 50) * (players[currentPlayer].streak + 1);
                            players[currentPlayer].score += pointsEarned;
                            if (gameMode == 1) {
                                // For example, an answerTime of 3500 gives a bonus of 100.
                                timeBonus = answerTime * 200 / 7000;
                                players[currentPlayer].score += timeBonus;
                            }
                            // A player at position 0 holding all six wedge bits puts every player
                            // out. The first such win also sets bit 0 of settings[4] and
                            // unlockFlags and saves them once.
                            if (players[currentPlayer].position == 0 && (players[currentPlayer].wedges & 0x3f) == 63) {
                                for (int n = 0; n < playerCount; n++) {
                                    players[n].out = true;
                                }
                                if ((settings[4] & 1) == 0) {
                                    unlockFlags |= 1;
                                    settings[4] |= 1;
                                    saveSettings();
                                }
                            }
                            boolean wonWedge = false;
                            // A wedge is offered only in mode 1 or at position 6, and only for a
                            // category the player does not yet hold.
                            if ((gameMode == 1 || players[currentPlayer].position == 6) && (players[currentPlayer].wedges & 1 << category) == 0) {
                                wonWedge = true;
                            }
                            wedgeWon = wonWedge;
                            if (wedgeWon) {
                                Player player = players[currentPlayer];
                                int score = player.score;
                                wedgeBonus = 100;
                                player.score = score + 100;
                            }
                            players[currentPlayer].streak++;
                            players[currentPlayer].lastCorrect = true;
                        }
                        players[currentPlayer].correctAnswers++;
                        players[currentPlayer].correctByCategory[category]++;
                        questionsAnswered++;
                        buffer.append('\u0018');
                        buffer.append('\u001b');
                        buffer.append("2:");
                        buffer.append(texts[68]);
                        buffer.append('\u001b');
                        buffer.append(":");
                        buffer.append('\u0018');
                        buffer.append("\n");
                        buffer.append('\u0018');
                        buffer.append(replaceParam(texts[73], new StringBuffer().append(pointsEarned).toString(), 1));
                        buffer.append('\u0018');
                        buffer.append("\n");
                        if (gameMode == 1) {
                            buffer.append('\u0018');
                            buffer.append(replaceParam(texts[72], new StringBuffer().append(timeBonus).toString(), 1));
                            buffer.append('\u0018');
                            buffer.append("\n");
                        }
                    } else {
                        players[currentPlayer].streak = 0;
                        players[currentPlayer].lastCorrect = false;
                        players[currentPlayer].wrongAnswers++;
                        players[currentPlayer].wrongByCategory[category]++;
                        questionsAnswered++;
                        wedgeWon = false;
                        if (gameMode == 1 || gameMode == 2) {
                            players[currentPlayer].lives--;
                            // lifeLost is set only with a single player, and it drives the blink
                            // and slide in drawInlineItem.
                            if (playerCount == 1) {
                                players[currentPlayer].lifeLost = true;
                            }
                            if (players[currentPlayer].lives <= 0) {
                                players[currentPlayer].out = true;
                            }
                        }
                        buffer.append('\u0018');
                        buffer.append('\u001b');
                        buffer.append("3:");
                        if (gameMode == 1 && timedOut) {
                            buffer.append(texts[74]);
                        } else {
                            buffer.append(texts[69]);
                        }
                        buffer.append('\u001b');
                        buffer.append("4:");
                        buffer.append('\u0018');
                        buffer.append("\n");
                        // The right answer is shown only when settings[3] is 0.
                        if (settings[3] == 0) {
                            buffer.append('\u0018');
                            buffer.append(replaceParam(texts[70],
                                    texts[questionTable[(category * 3 * 6 + difficulty * 6 + questionCursor[category * 3 + difficulty]) * 2 + 1] + 5 * questionVariant + answerOrder[correctAnswer] + 1],
                                    1));
                            buffer.append('\u0018');
                            buffer.append("\n");
                        }
                    }
                    showPopup(3, 1024, buffer.toString(), 132, centerY + 41, true, false);
                    return;
                }
            case 7:
                playSound(2, 128, 1);
                return;
            case 8:
                effectStep = -1;
                for (int n = 0; n < particleCount; n++) {
                    // Keeps the phase and kind bits and replaces the speed field s << 2 with -s <<
                    // 6, so each particle reverses at sixteen times its speed. For example, a
                    // stored 32 (speed 8) becomes -512 (speed -128).
                    particles[n * 3 + 2] = particles[n * 3 + 2] & 3 | -(particles[n * 3 + 2] >> 2) << 4 << 2;
                }
                playSound(3, 128, 1);
                return;
            case 9:
                {
                    effectStep = -1;
                    // The count starts from the score before the wedge bonus added in state 6.
                    // This relies on wedgeBonus having been set to 100 there, not left at -1.
                    displayedScore = targetScore = players[currentPlayer].score - wedgeBonus;
                    // The wedge bit is set here, not when the answer is scored. State 6 tests this
                    // bit to decide whether a wedge is won.
                    players[currentPlayer].wedges = players[currentPlayer].wedges | 1 << category;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append('\u0018');
                    buffer.append('\u0016');
                    buffer.append(replaceParam(texts[71], texts[61 + category], 1));
                    buffer.append('\u0018');
                    buffer.append("\n");
                    buffer.append('\u0018');
                    buffer.append(replaceParam(texts[73], new StringBuffer().append(wedgeBonus).toString(), 1));
                    buffer.append('\u0018');
                    buffer.append("\n");
                    buffer.append('\u0018');
                    buffer.append('\u0019');
                    buffer.append(9);
                    buffer.append(":");
                    buffer.append('\u0018');
                    buffer.append("\n");
                    showPopup(3, 1024, buffer.toString(), 132, centerY + 41, true, false);
                    playSound(7, 128, 1);
                    return;
                }
            case 10:
                {
                    effectStep = -1;
                    displayedScore = targetScore = players[currentPlayer].score;
                    int remaining = 0;
                    // The bonus falls by 100 per turn and stops at 0. For example, 30 turns give
                    // 7000, and 100 or more give 0.
                    if (10000 >= 100 * players[currentPlayer].turns) {
                        remaining = 10000 - 100 * players[currentPlayer].turns;
                    }
                    int bonus = remaining;
                    players[currentPlayer].score += bonus;
                    startScoreCount(bonus, 4000);
                    showPopup(3, 1024,
                            replaceParam(replaceParam(texts[83], new StringBuffer().append(bonus).toString(), 1),
                            new StringBuffer().append(players[currentPlayer].turns).toString(), 2), 132, centerY + 41, true, false);
                    return;
                }
            case 11:
                {
                    // This is taken before the life bonus is added and is read back, low four bits
                    // only, when drawing lives on screen 4.
                    savedLives = players[currentPlayer].lives;
                    displayedScore = targetScore = players[currentPlayer].score;
                    if (gameMode != 0) {
                        for (int n = 0; n < playerCount; n++) {
                            players[n].score += players[n].lives * 1000;
                        }
                    }
                    int lifeBonus = players[currentPlayer].lives * 1000;
                    showPopup(3, 1024, replaceParam(texts[84], new StringBuffer().append(lifeBonus).toString(), 1), 132, centerY + 41, true, false);
                    return;
                }
            case 12:
                displayedScore = targetScore = players[currentPlayer].score;
                showPopup(3, 1024, replaceParam(texts[85], new StringBuffer().append(players[currentPlayer].score).toString(), 1), 132, centerY + 41, true, false);
                resetEffects();
                // scatter effects on a circle around the screen center
                for (int n = 0; n < 20; n++) {
                    // Angle is 0 to 511. Adding 128, a quarter turn, turns the sine lookup into a
                    // cosine, and the shift by 10 treats table entries as fractions of 1024.
                    int angle = nextRandom() & 0x1ff;
                    int radius = nextRandom() % 58;
                    spawnEffect(1, 88 + (sineTable[angle] * radius >> 10), centerY + (sineTable[angle + 128 & 0x1ff] * radius >> 10));
                }
                return;
            case 13:
                effectStep = -1;
                displayedScore = targetScore = players[currentPlayer].score;
                // The current player keeps the turn without a full set of six wedges if they
                // answered right and are not out, or if it is mode 0 and they are leading.
                // Otherwise the turn ends.
                if (players[currentPlayer].wedges != 63 && (players[currentPlayer].lastCorrect && !players[currentPlayer].out || gameMode == 0 && leadingPlayer() == currentPlayer)) {
                    break;
                }
                endTurn();
                break;
            default:
                break;
        }
    }
}
