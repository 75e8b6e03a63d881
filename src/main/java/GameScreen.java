import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

// Shared game state and the helpers that load resources and sounds and that draw sprites,
// text, lines and triangles.
public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] spritePalettes;
    public static boolean palettesLoaded = false;
    public static short[][] spriteFrames = new short[129][];

    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundPlayTime = 0;
    public static int soundTimeScale = 1;
    public static boolean[] soundLoaded;
    public static VolumeControl volumeControl;
    public static Player[] mediaPlayers;

    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
        }
    };
    public static int currentMediaSound;
    public static Sound[] toneSounds;
    public static int currentToneSound;
    public static boolean soundsInitialized = false;
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedFontGraphics = null;
    public static int clipX = 0, clipY = 0, clipWidth = 176, clipHeight = 208;
    public static int frameCounter;
    public static int clockMs;
    public static int gameTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int currentTime;
    public static int previousClockMs;
    public static int frameTimeCount;
    public static int averageInterval;
    public static int startTime;
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean initialized;
    public static byte savedVolume;
    public static boolean waitBoxPending;
    public static int dotCounter;
    public static DataInputStream dataIn;
    public static String[] texts = new String[2803];
    public static int[] keyQueue = new int[20];
    public static boolean[] heldKeys = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEventArrived;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean frameReady;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream saveIn;
    public static boolean sessionActive;
    public static boolean playing;
    public static boolean showingOverlay;
    public static boolean hidden;
    public static boolean repaintNeeded;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastInputTime;
    public static Object lock = new Object();
    public static boolean idleAllowed;
    public static boolean leaveMenuRequested;
    public static boolean startupActive;
    public static boolean confirmBoxOpen;
    public static boolean introStarted;
    public static boolean mainMenuShown;
    public static int itemToConfirm;
    public static String currentMessage;
    public static int[] pageStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] pageItems = new int[8];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuItemCount;
    public static int menuPageKind;
    public static int menuTitleId;
    public static int menuFirstRow;
    public static int pendingMenuPage;
    public static int pendingGamePage;
    public static int menuTextLine;
    public static int menuVisibleRows;
    public static int cursorY;
    public static int messagePage;
    public static int scoreTableSlot;
    public static int[] scoreTableValues;
    public static String[] scoreTableTexts;
    public static String laidOutText;
    public static short[] layoutRuns = new short[600];
    public static short[] layoutRowTops = new short[100];
    public static short[] layoutImages = new short[120];
    public static short[] layoutHighlights = new short[100];
    public static int layoutRunsLength;
    public static int layoutImagesLength;
    public static int scrollRowCount;
    public static int layoutHighlightsLength;
    public static int lineCount;
    public static int viewHeight;
    public static int messageLinesPerPage;
    public static int messageLineCount;
    public static int messagePageCount;
    public static int menuTextMaxLine;
    public static int layoutHeight;
    public static int layoutStyle;
    public static int savedStyle;
    public static int drawLimitRow;
    public static int savedFontId;
    public static int savedLineWidth;
    public static int savedViewHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int contentWidth;
    public static int messagePageStart;
    public static boolean layoutReady;
    public static String inputText;
    public static boolean textInputActive;
    public static int inputMaxLength;
    public static int multiTapDigit;
    public static int multiTapTime;
    public static int multiTapIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyCharTable;
    public static boolean inputConfirmed;
    public static Random random;
    public static int[] effectKinds;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectTimers;
    public static int effectIndex;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraEaseLeft;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraStartX;
    public static int cameraStartY;
    public static int[] cellCategories;
    public static int dieLandX;
    public static int dieLandY;
    public static int dieThrowMidX;
    public static int dieThrowMidY;
    public static int dieX;
    public static int dieY;
    public static int dieThrowProgress;
    public static int moveDuration;
    public static boolean freeCameraActive;
    public static int freeCameraX;
    public static int freeCameraY;
    public static int screenX;
    public static int screenY;
    public static int[] drawOrder;
    public static int moveFromSide;
    public static int moveFromPosition;
    public static boolean[] variantUsed;
    public static int[] currentVariants;
    public static boolean[] questionAsked;
    public static int[] answerOrder;
    public static int correctAnswerPos;
    public static int answerCount;
    public static int[] questionTable;
    public static int category;
    public static int difficulty;
    public static int questionIndex;
    public static Piece[] players;
    public static int[] moves;
    public static int moveCount;
    public static int selectedMove;
    public static int[] moveOrder;
    public static int hudScore;
    public static int targetScore;
    public static int scoreStartTime;
    public static int hudMultiplier;
    public static int scoreRate;
    public static int panelScroll;
    public static boolean panelCentered;
    public static int questionState;
    public static int questionStateTime;
    public static int cardScroll;
    public static int selectedAnswer;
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
    public static int answerTimer;
    public static int pointsEarned;
    public static int wedgeBonus;
    public static int timeBonus;
    public static int multiplier;
    public static int pendingLives;
    public static int[] baseCoords;
    public static int[] screenCoords;
    public static int cardDropY;
    public static int cardDropSpeed;
    public static int cardCenterY;
    public static int confettiCount;
    public static int spawnTimer;
    public static int[] confetti;
    public static int currentScreen;
    public static int animTime;
    public static int gameMode;
    public static int currentPlayer;
    public static int dieValue;
    public static int rolledDifficulty;
    public static int playerCount;
    public static boolean newHighScore;
    public static int pendingUnlocks;
    public static int setupSelection;
    public static int renamingPlayer;
    public static int setupScroll;
    public static int[] tokenSlots;
    public static int setupCharWidth;
    public static int scoreListMode;
    public static boolean scoreListFromMenu;
    public static int scoreListScroll;
    public static int[] scoreRowTokens;
    public static int lastRepaintTime;
    public static int spinnerStep;
    public static short[] sinTable;
    public static boolean gameFinished;
    public static int[] categoryColors;
    public static byte[] wedgeOffsets;
    public static byte[] savedGameData;
    public static int questionsAnswered;
    public static int introStartTime;
    public static int introBurstTime;
    public static int introFlashTime;

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int mapCount = dataIn.readByte();
            // readByte is signed, so a stored 200 arrives as -56 and becomes 200 again. Counts run
            // 0 to 255.
            if (mapCount < 0) {
                mapCount += 256;
            }
            spritePalettes = new short[mapCount][];

            for (int m = 0; m < mapCount; m++) {
                int cols = dataIn.readByte();
                if (cols < 0) {
                    cols += 256;
                }
                spritePalettes[m] = new short[cols];
                // Entry 0 is never read and stays 0, matching the special handling of index 0 in
                // loadImage.
                for (int i = 1; i < cols; i++) {
                    spritePalettes[m][i] = dataIn.readShort();
                }
            }
            // This is set only after every table is read. After an exception it stays false, and
            // the next call reads again.
            palettesLoaded = true;
        } catch (Exception e) {
        }
    }

    private static void loadSpriteGroup(int group) {
        loadPalettes();
        int idx = shortTable[146 + group];
        // A group counts as loaded as soon as its first frame exists.
        if (spriteFrames[idx] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // shortTable[146 + group + 1] is the next group's first index, so this range excludes it.
            for (; idx < shortTable[146 + (group + 1)]; idx++) {
                tickLoading(2, idx);
                loadImage(idx);
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    // Sprite data: the pixels, then width, height and a flag telling whether any pixel is translucent.
    private static void loadImage(int idx) {
        try {
            short w = dataIn.readShort();
            short h = dataIn.readShort();
            int size = w * h;
            int mapIndex = dataIn.readUnsignedByte();
            spriteFrames[idx] = new short[size + 3];
            int alpha = 0;
            for (int i = 0; i < size; i++) {
                int colIdx = dataIn.readUnsignedByte();
                if (colIdx < 0) {
                    colIdx += 256;
                }

                short c = 0;
                // Index 0 always gives colour 0, which has zero alpha and so is fully transparent
                // when drawn as 4444.
                if (colIdx != 0) {
                    c = spritePalettes[mapIndex][colIdx];
                }
                // A colour whose top nibble is not F is translucent in 4444 ARGB. One such pixel
                // switches the whole sprite to the alpha format.
                if ((c & 0xf000) != 61440) {
                    alpha = 1;
                }
                spriteFrames[idx][i] = c;
            }
            spriteFrames[idx][size] = w;
            spriteFrames[idx][size + 1] = h;
            spriteFrames[idx][size + 2] = (short) alpha;
            // One byte after the pixels is read and discarded, so the stream is positioned at the
            // next image.
            dataIn.readUnsignedByte();
        } catch (Exception e) {
        }
    }

    private static int getImageHeight(int idx) {
        return spriteFrames[idx][spriteFrames[idx].length - 3 + 1];
    }

    private static int getImageWidth(int idx) {
        return spriteFrames[idx][spriteFrames[idx].length - 3];
    }

    private static void drawSprite(int frame, int x, int y, int flags, int transformIndex) {
        short trans = shortTable[150 + transformIndex];
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        int length = spriteFrames[frame].length - 3;
        int w = getImageWidth(frame);
        int h = getImageHeight(frame);
        boolean alpha = false;
        // Bit value 2 is set only in the ROTATE_90 and ROTATE_270 transforms (90 and 270), not in
        // ROTATE_180 or the flip bits. For those two rotations the anchor offset therefore uses
        // the swapped width and height.
        x -= getSpriteOffsetX(flags, (trans & 2) == 0 ? w : h);
        y -= getSpriteOffsetY(flags, (trans & 2) == 0 ? h : w);
        // The translucency flag stored after the pixels picks the pixel format.
        int type = DirectGraphics.TYPE_USHORT_444_RGB;
        if (spriteFrames[frame][length + 2] != 0) {
            alpha = true;
            type = DirectGraphics.TYPE_USHORT_4444_ARGB;
        }
        dg.drawPixels(spriteFrames[frame], alpha, 0, w, x, y, w, h, trans, type);
    }

    private static void setSoundVolume(int vol) {
        if (toneSounds != null) {
            int gain = vol << 2;
            // Example: volume 64 gives 256, which is capped to the 255 maximum of Sound.setGain.
            if (gain > 255) {
                gain = 255;
            }
            for (int i = 0; i < 7; i++) {
                if (toneSounds[i] != null) {
                    toneSounds[i].setGain(gain);
                }
            }
        }
        if (currentMediaSound != -1) {
            applyVolume(vol, shortTable[162 + currentMediaSound]);
        }
    }

    private static void applyVolume(int vol, int idx) {
        if (mediaPlayers == null || mediaPlayers[idx] == null) {
            return;
        }
        int volume = (vol * 100 >> 6) * 256 >> 8;
        // Example: volume 32 gives 50 and volume 64 gives 100. The result is clamped to the 0 to
        // 100 range of VolumeControl.
        if (volume > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        try {
            volumeControl = (VolumeControl) mediaPlayers[idx].getControl("VolumeControl");
            volumeControl.setLevel(volume);
        } catch (Exception e) {
        }
    }

    private static void initSounds() {
        soundLoaded = new boolean[2];
        mediaPlayers = new Player[2];
        currentMediaSound = -1;
        toneSounds = new Sound[7];
        // -1 in currentMediaSound and currentToneSound means no sampled or tone sound is current.
        currentToneSound = -1;
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        soundsInitialized = true;
    }

    private static void loadSounds(int group) {
        if (!soundsInitialized) {
            initSounds();
        }
        if (soundLoaded[group]) {
            return;
        }

        int start = shortTable[160 + group];
        int len = shortTable[158 + group];
        // A group's entries are read one after another from this single offset, so they must be
        // stored contiguously.
        openResource("s", intTable[112 + start]);
        for (int i = start; i < start + len; i++) {
            tickLoading(3, i);
            byte type = soundTypes[i];
            int readLen = intTable[130 + i];
            int index = shortTable[162 + i];
            // The bytes are read even for type codes with no case below, which leaves the stream
            // at the next entry.
            byte[] buf = new byte[readLen];
            try {
                readFully(0, readLen, buf);
                int kind = 0;
                String mime = null;
                switch (type) {
                case 1:
                    mime = "audio/midi";
                    kind = 1;
                    break;
                case 2:
                    toneSounds[index] = new Sound(buf, Sound.FORMAT_TONE);
                    break;
                case 3:
                    mime = "audio/x-wav";
                    kind = 1;
                    break;
                case 4:
                    mime = "audio/amr";
                    kind = 1;
                    break;
                case 9:
                    mime = "audio/mpeg";
                    kind = 1;
                    break;
                case 15:
                    mime = "audio/aac";
                    kind = 1;
                    break;
                case 16:
                    mime = "audio/mp4";
                    kind = 1;
                }

                if (kind != 0) {
                    mediaPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, readLen), mime);
                    // Prefetching at load time leaves playSound with only a seek and a start.
                    mediaPlayers[index].prefetch();
                    mediaPlayers[index].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
        // The group is marked loaded even when single entries threw, so those entries are not
        // attempted again.
        soundLoaded[group] = true;
    }

    private static void stopSoundGroupIfEnabled(int group) {
        if (!soundsInitialized) {
            return;
        }
        stopSoundGroup(group);
    }

    // A lower-priority sound is skipped while the current one is still within its play time.
    private static void playSound(int idx, int priority, int loopCount) {
        byte type = soundTypes[idx];
        // Worked example: a sound with priority 2 and play time 500 starts at clockMs 1000. A
        // priority-1 request at 1300 is dropped; the same request at 1500 plays. Equal or higher
        // priority always plays, and so does any sound while options[0] is non-zero and nothing
        // is recorded as playing.
        if (options[0] == 0 || type == 0 || (priority < soundPriority && (soundTimeScale <= 0 || clockMs < soundStartTime + soundTimeScale * soundPlayTime))) {
            return;
        }

        stopAllSounds();
        soundStartTime = clockMs;
        soundPriority = priority;
        soundPlayTime = intTable[121 + idx];
        soundTimeScale = 1;
        int slot = shortTable[162 + idx];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (currentMediaSound != -1) {
                stopSound(currentMediaSound);
            }
            try {
                applyVolume(options[1], slot);
                // Rewinding makes a replayed sound start from its beginning.
                mediaPlayers[slot].setMediaTime(0L);
                mediaPlayers[slot].start();
            } catch (Exception e) {
            }
            // This holds the sound index, not the player slot. It is recorded even if start threw,
            // and setSoundVolume maps it through shortTable[162 + ...].
            currentMediaSound = idx;
        }
        if (type == 2) {
            if (currentToneSound != -1) {
                stopSound(currentToneSound);
            }
            try {
                toneSounds[slot].play(1);
            } catch (Exception e) {
            }
            currentToneSound = idx;
        }
    }

    private static void stopSound(int idx) {
        int slot = shortTable[162 + idx];
        byte type = soundTypes[idx];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Only the sound recorded as current is stopped. Clearing the priority fields lets the
            // next request play regardless of priority.
            if (idx == currentMediaSound) {
                soundStartTime = 0;
                soundPriority = 0;
                soundPlayTime = 0;
                currentMediaSound = -1;
                try {
                    mediaPlayers[slot].stop();
                } catch (Exception e) {
                }
            }
        }
        if (type == 2) {
            if (idx == currentToneSound) {
                soundStartTime = 0;
                soundPriority = 0;
                soundPlayTime = 0;
                currentToneSound = -1;
                try {
                    toneSounds[slot].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundLoaded[group]) {
            int start = shortTable[160 + group];
            int len = shortTable[158 + group];
            for (int i = start; i < start + len; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        // soundLoaded is null until initSounds runs, so this check also keeps the loop from
        // dereferencing it.
        if (soundsInitialized) {
            for (int i = 0; i < 2; i++) {
                stopSoundGroup(i);
            }
        }
    }

    private static int getSpriteOffsetX(int flags, int length) {
        if ((flags & 1) != 0) {
            // Flag values match Graphics.HCENTER (1) and Graphics.RIGHT (8). A 15-pixel-wide
            // sprite centred at x = 50 is drawn from x = 43.
            return length >> 1;
        }
        if ((flags & 8) != 0) {
            return length;
        }
        return 0;
    }

    private static int getSpriteOffsetY(int flags, int length) {
        if ((flags & 2) != 0) {
            // Flag values match Graphics.VCENTER (2) and Graphics.BOTTOM (32).
            return length >> 1;
        }
        if ((flags & 32) != 0) {
            return length;
        }
        return 0;
    }

    // Bit 0x400 of the font value draws an outline in the outline color around the text.
    private static void drawText(int font, String text, int x, int y, int anchor) {
        // Bits above 127, such as the 0x400 outline bit, are removed before the font lookup.
        setFont(graphics, font & 127);
        int oldColor = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((font & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        // The saved colour is restored and drawn last, so the fill sits on top of the outline.
        graphics.setColor(oldColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int font, String text) {
        // Codes other than 0, 1, 2 and 16 make getFont return null, so only those codes are valid
        // here.
        return getFont(font).stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font &= 127) {
        case 0:
            return smallBoldFont;
        case 1:
            return mediumBoldFont;
        case 2:
            return largeBoldFont;
        case 16:
            return smallPlainFont;
        default:
            return null;
        }
    }

    private static void setFont(Graphics g, int font) {
        font &= 127;
        // The font is set at most once per Graphics, frame and font. A new frameCounter value
        // forces it to be set again.
        if (cachedFontGraphics == g && cachedFontFrame == frameCounter && cachedFontId == font) {
            return;
        }
        cachedFontGraphics = g;
        cachedFontFrame = frameCounter;
        cachedFontId = font;
        g.setFont(getFont(font));
    }

    private static int getFontHeight(int font) {
        switch (font &= 127) {
        case 0:
            return smallBoldFont.getHeight();
        case 1:
            return mediumBoldFont.getHeight();
        case 2:
            return largeBoldFont.getHeight();
        case 16:
            return smallPlainFont.getHeight();
        default:
            return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        // The clip is kept in these fields so applyClip can restore it after other drawing has
        // changed it.
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        // The run covers x1 up to, but not including, x2. Equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int tmp;
        // Three compare-and-swap steps sort the vertices by y, carrying each x along with its y.
        if (y2 < y1) {
            tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        if (y3 < y2) {
            tmp = y3;
            y3 = y2;
            y2 = tmp;
            tmp = x3;
            x3 = x2;
            x2 = tmp;
        }
        if (y2 < y1) {
            tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }
        // After the sort y1 <= y2 <= y3, so a triangle entirely above row 0 or below row 208 is
        // skipped.
        if (y3 < 0 || y1 > 208) {
            return;
        }

        int dy1 = y2 - y1;
        int dy2 = y3 - y1;
        int dy3 = y3 - y2;
        int dx1 = 0;
        int dx2 = 0;
        int dx3 = 0;
        if (dy1 != 0) {
            // Edge slopes are in 8.8 fixed point. For example, x going from 10 to 30 over 10 rows
            // gives (20 << 8) / 10 = 512, which is 2 pixels per row. A zero height keeps the slope
            // at 0, and its loop never runs.
            dx1 = ((x2 - x1) << 8) / dy1;
        }
        if (dy2 != 0) {
            dx2 = ((x3 - x1) << 8) / dy2;
        }
        if (dy3 != 0) {
            dx3 = ((x3 - x2) << 8) / dy3;
        }
        int xt = 0;
        int xb = 0;
        int scanY = y1;
        // The top half spans edge 1-2 and edge 1-3. Row y2 is drawn by the next loop, and row y3
        // is never drawn.
        for (; scanY < y2; scanY++) {
            drawHLine(x1 + (xt >> 8), scanY, x1 + (xb >> 8));
            xt += dx1;
            xb += dx2;
        }
        xt = 0;
        scanY = y2;
        // The long edge 1-3 continues from where xb stopped, which is why xb is not reset here.
        for (; scanY < y3; scanY++) {
            drawHLine(x2 + (xt >> 8), scanY, x1 + (xb >> 8));
            xt += dx3;
            xb += dx2;
        }
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        // Purely horizontal or vertical lines draw nothing.
        if (dx != 0 && dy != 0) {
            int stepX = 1, stepY = 1;
            int absDx = dx;
            int absDy = dy;
            if (dx < 0) {
                stepX = -1;
                absDx = -dx;
            }
            if (dy < 0) {
                stepY = -1;
                absDy = -dy;
            }
            int d;
            int a;
            int fx;
            int k;
            if (absDy < absDx) {
                // The slope is again 8.8 fixed point. absDy is non-zero here because dy was
                // checked above.
                d = (dx << 8) / absDy;
                a = d;
                fx = x1 << 8;
                if (d < 0) {
                    a = -d;
                    fx -= a;
                }
                k = dy;
                for (; k != 0; k -= stepY) {
                    int t = y1;
                    int v = k;
                    if (k < 0) {
                        v = -k;
                        t -= v;
                    }
                    graphics.fillRect(fx >> 8, t, a + (fx & 255) >> 8, v);
                    fx += d;
                }
                return;
            }
            d = (dy << 8) / absDx;
            a = d;
            int fy = y1 << 8;
            if (d < 0) {
                a = -d;
                fy -= a;
            }
            k = dx;
            for (; k != 0; k -= stepX) {
                int t = x1;
                int v = k;
                if (k < 0) {
                    v = -k;
                    t -= v;
                }
                graphics.fillRect(t, fy >> 8, v, a + (fy & 255) >> 8);
                fy += d;
            }
        }
    }

    private static void resetTimer() {
        startTime = (int) System.currentTimeMillis();
        clockMs = 0;
        currentTime = 0;
        previousClockMs = 0;
        resetTimerState();
    }

    private static void resetTimerState() {
        int i;
        frameCounter = 0;
        frameTimeCount = 0;
        frameDelta = 0;
        gameTime = 0;
        paused = false;
        // Both times are truncated to int. The subtraction still gives the right elapsed
        // milliseconds across the wrap, for intervals up to about 24 days.
        clockMs = (int) System.currentTimeMillis() - startTime;
        i = 0;
        for (; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }
	// Smooths the frame clock over the last four samples and derives the per-frame delta.
	private static void updateFrameTimer() {
		frameCounter++;
		previousClockMs = clockMs;
		// Smoothing is in milliseconds since startTime; a jump of more than one second between
		// elapsed and smoothed time is treated as a clock glitch below.
		currentTime = (int) System.currentTimeMillis() - startTime;
		int drift = currentTime - previousClockMs;
		for (int index = 0; index < 3; index++) {
			frameTimes[index] = frameTimes[index + 1];
		}
		frameTimes[3] = currentTime;
		if (frameTimeCount < 4) {
			frameTimeCount++;
		}
		if (frameTimeCount > 1) {
			// Average spacing over up to four samples, e.g. samples 0, 20, 40, 60 give (60 - 0) /
			// 3 = 20 ms.
			averageInterval = (currentTime - frameTimes[4 - frameTimeCount]) / (frameTimeCount - 1);
		} else {
			averageInterval = 0;
		}
		frameDelta = clockMs;
		clockMs += averageInterval;
		// Shift binds looser than minus, so this pulls a quarter of the remaining gap: smooth 100,
		// elapsed 120 gives 105.
		clockMs += currentTime - clockMs >> 2;
		frameDelta = clockMs - frameDelta;
		// A jump over one second gets a fixed 10 ms step, so the game never skips a large span at
		// once.
		if (drift < -1000 || drift > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (playing && !paused) {
			gameTime += frameDelta;
		}
		// The blink flag flips at most once every 300 ms of smoothed time.
		if (clockMs - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = clockMs;
		}
	}

	private static void loadOptions() {
		options = readRecord("ropt");
		// Only a record of exactly five bytes is accepted; anything else falls back to defaults.
		if (options == null || options.length != 5) {
			options = new byte[5];
			for (int index = 0; index < options.length; index++) {
				options[index] = 0;
			}
			options[0] = 1;
			options[1] = 0;
		}
		// Byte 1 is held in savedVolume and cleared here; action 9 writes it back, turning 0 into 64.
		options[0] = 0;
		savedVolume = options[1];
		options[1] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", options);
	}

	/**
	 * Resource "i" holds a 9-byte header, 361 big-endian shorts, then 139 big-endian ints, in that
	 * order.
	 */
	private static void loadResources() {
		try {
			openResource("i", 0);
			soundTypes = new byte[9];
			readFully(0, soundTypes.length, soundTypes);
			shortTable = new short[361];
			for (int index = 0; index < shortTable.length; index++) {
				shortTable[index] = dataIn.readShort();
			}
			intTable = new int[139];
			for (int index = 0; index < intTable.length; index++) {
				intTable[index] = dataIn.readInt();
			}
			closeResource();
		} catch (IOException e) {
		}
	}

	private static void drawFrame() {
		if (showingOverlay) {
			if (waitBoxPending) {
				String text = texts[18];
				// One to three dots, cycling on each call.
				for (int i = 0; i < 1 + dotCounter % 3; i++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				dotCounter++;
				// Width is measured with three dots so the box keeps one size while the dots
				// change, then grows by a quarter for margin.
				int boxWidth = getTextWidth(0, new StringBuffer().append(texts[18]).append("...").toString());
				boxWidth += boxWidth >> 2;
				int lineHeight = smallBoldFont.getHeight();
				// 88 and 104 are half of the 176 by 208 screen, so the box is centred.
				int rectY = 104
						- (lineHeight >> 1) - lineHeight;
				graphics.setColor(0);
				graphics.fillRect(88 - (boxWidth >> 1) - 1, rectY + 2, boxWidth,
						lineHeight << 1);
				graphics.setColor(0);
				graphics.fillRect(88 - (boxWidth >> 1), rectY, boxWidth,
						lineHeight << 1);
				graphics.setColor(11187917);
				graphics.drawRect(88 - (boxWidth >> 1), rectY, boxWidth,
						lineHeight << 1);
				drawText(0, text,
						88 - (getTextWidth(0, new StringBuffer().append(texts[18]).append("...").toString()) >> 1),
						104, 36);
				// One-shot: the text is drawn once per request from showLoadingBox.
				waitBoxPending = false;
			} else {
				drawSpinner();
			}
		} else if (textInputActive) {
			drawNameEntry();
		} else if (!playing) {
			paintMenu();
		} else {
			drawScreen();
		}
	}

	private static void tickLoading(int stage, int item) {
		if (!initialized) {
			return;
		}
		updateFrameTimer();
		refreshLoadingScreen();
	}

	private static void showLoadingBox() {
		waitBoxPending = true;
		paintLoadingOverlay();
	}

	public final void hideNotify() {
		if (startupActive && !confirmBoxOpen) {
			// keyPressed adds 50 back, so this queues shortTable[16] as a pressed key.
			instance.keyPressed(shortTable[16] - 50);
		}
		stopAllSounds();
		if (playing) {
			pauseGame();
		}
		hidden = true;
	}

	public final void showNotify() {
		resetKeys();
		repaintNeeded = true;
		if (startupActive && !confirmBoxOpen) {
			instance.keyPressed(shortTable[16] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is read; any failure yields null and the store is still closed.
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception e) {
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(data, 0, data.length);
			byte[] bytes = out.toByteArray();
			// A fresh store receives its first record as ID 1, which readRecord reads back.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
		return ok;
	}

	private static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void closeResource() {
		if (dataIn != null) {
			try {
				dataIn.close();
			} catch (Exception e) {
			}
			dataIn = null;
		}
	}

	private static void openResource(String name, long offset) {
		try {
			tickLoading(4, (int) offset);
			closeResource();
			DataInputStream in = new DataInputStream(
					instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			long toSkip = offset;
			// skip may pass over fewer bytes than asked, so it is repeated until the offset is
			// reached.
			while (toSkip > 0) {
				toSkip -= in.skip(toSkip);
			}
			dataIn = in;
		} catch (Exception e) {
		}
	}

	private static void readFully(int offset, int count, byte[] buffer) throws IOException {
		// read may return fewer bytes than requested, so this loops until count bytes are in.
		while (count > 0) {
			int read = dataIn.read(buffer, offset, count);
			offset += read;
			count -= read;
		}
	}

	private static byte[] readChunk(int id, int offset, int size, byte[] buffer) {
		// A caller's buffer is reused only when it holds at least size bytes.
		if (buffer == null || buffer.length < size) {
			buffer = new byte[size];
		}
		try {
			openResource(new StringBuffer().append("b").append(id).toString(), offset);
			readFully(0, size, buffer);
			closeResource();
		} catch (IOException e) {
		}
		return buffer;
	}

	private static int[] readIntChunk(int id, int offset, int size, int[] values) {
		if (values == null || values.length < size >> 2) {
			values = new int[size >> 2];
		}
		byte[] bytes = readChunk(id, offset, size, null);
		for (int i = 0; i < size; i += 4) {
			// Big-endian packing: bytes 00 00 01 02 give 258. size is expected to be a multiple of
			// 4.
			values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8)
					+ (bytes[i + 3] & 0xFF);
		}
		return values;
	}

	private static void loadStrings(int group) {
		// The group's first string index tells whether the table is loaded; the whole table of
		// 2803 strings is read in one pass.
		if (texts[shortTable[33 + group]] != null) {
			return;
		}
		try {
			openResource("l", intTable[0]);
			for (int index = 0; index < texts.length; index++) {
				texts[index] = dataIn.readUTF();
			}
			closeResource();
		} catch (Exception e) {
		}
	}

	private static String replacePlaceholder(String original, String value, int number) {
		// Only the first two-character marker is replaced, e.g. "Buy %1?" with "Axe" gives "Buy
		// Axe?".
		int index = original.indexOf(new StringBuffer().append("%").append(number).toString());
		if (index == -1) {
			return original;
		}
		original = new StringBuffer().append(original.substring(0, index)).append(value)
				.append(original.substring(index + 2, original.length())).toString();
		return original;
	}

	private static void resetKeys() {
		synchronized (lock) {
			keyQueueLength = 0;
			for (int index = 0; index < 110; index++) {
				heldKeys[index] = false;
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// Wakes the idle wait in run so input ends the sleep at once.
		lastInputTime = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}
		// Accepted codes are -50 to 59, stored as 0 to 109 to fit the 110 held-key flags.
		if (keyCode + 50 >= 110 || keyCode < -50) {
			return;
		}
		keyEventArrived = true;
		// The game thread replays and empties the queue under the same lock.
		synchronized (lock) {
			// Once 19 events are pending, the queue and all held keys are dropped before this one is
			// stored.
			if (keyQueueLength >= 19) {
				resetKeys();
			}
			keyCode += 50;
			keyQueue[keyQueueLength] = keyCode;
			keyQueuePressed[keyQueueLength] = true;
			keyQueueLength++;
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 110 || keyCode < -50) {
			return;
		}
		keyEventArrived = true;
		// The game thread replays and empties the queue under the same lock.
		synchronized (lock) {
			if (keyQueueLength >= 19) {
				resetKeys();
			}
			keyCode += 50;
			keyQueue[keyQueueLength] = keyCode;
			keyQueuePressed[keyQueueLength] = false;
			keyQueueLength++;
		}
	}

	private static void processKeys() {
		// Events are replayed in arrival order: a press marks the key held and goes to the handler
		// for the current state, a release only clears the held mark. Each event is taken, and the
		// queue emptied once all are taken, under lock, so that one stored meanwhile is not lost.
		for (int pos = 0;; pos++) {
			int keyCode;
			boolean pressed;
			synchronized (lock) {
				if (pos >= keyQueueLength) {
					keyQueueLength = 0;
					break;
				}
				keyCode = keyQueue[pos];
				pressed = keyQueuePressed[pos];
			}
			if (pressed) {
				heldKeys[keyCode] = true;
				if (textInputActive) {
					handleTextInputKey(keyCode);
					continue;
				}
				if (!playing) {
					handleMenuInput(keyCode);
					continue;
				}
				handleGameInput(keyCode);
				continue;
			}
			if (heldKeys[keyCode]) {
				heldKeys[keyCode] = false;
			}
		}
	}

	// Values of 65536 and above pack a count (high bits) and a start index into shortTable (low 16 bits).
	private static boolean isKeyDown(int key) {
		if (key < 65536)
			return heldKeys[key];
		for (int mapped = 0; mapped < key >> 16; mapped++) {
			if (heldKeys[shortTable[(key & 65535) + mapped]]) {
				return true;
			}
		}
		return false;
	}

	private static boolean keyMatches(int keyCode, int binding) {
		if (binding < 65536) {
			return keyCode == binding;
		}
		// Packed form as in isKeyDown: (3 << 16) | 40 checks shortTable[40] to shortTable[42].
		for (int pos = 0; pos < binding >> 16; pos++) {
			if (shortTable[(binding & 65535) + pos] == keyCode) {
				return true;
			}
		}
		return false;
	}

	private static int keyToDigit(int key) {
		// Stored codes are offset by 50, so 98 to 107 are the digit keys 48 to 57.
		int digit = key - 98;
		if (digit >= 0 && digit <= 9) {
			return digit;
		}
		return -1;
	}

	private void requestPaint() {
		frameReady = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// The colour cache is reset because each paint may get a new Graphics.
		cachedFontId = -1;
		// Paints not asked for by requestPaint draw nothing.
		if (!paintRequested) {
			return;
		}
		paintRequested = false;
		graphics = g;
		drawFrame();
		frameReady = true;
	}

	private static void paintLoadingOverlay() {
		// If a paint is already in flight, nothing is started.
		if (!frameReady) {
			return;
		}
		repaintNeeded = false;
		showingOverlay = true;
		instance.requestPaint();
		// Spins until paint has set frameReady.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
		} while (!frameReady);
		showingOverlay = false;
	}

	private static void initGame() {
		if (initialized) {
			return;
		}
		resetTimer();
		loadOptions();
		loadSounds(0);
		initMenuState();
		loadGameData();
		loadStrings(0);
		// Set before loadSpriteGroup(0), so only that load goes through tickLoading's progress update.
		initialized = true;
		loadSpriteGroup(0);
	}

	public final void run() {
		initialized = false;
		scoreTableSlot = -1;
		frameReady = true;
		loadResources();
		initGame();
		sessionActive = false;
		playing = false;
		showingOverlay = false;
		repaintNeeded = false;
		textInputActive = false;
		waitBoxPending = false;
		hidden = false;
		openMenu();
		resetKeys();
		frameLoop: while (true) {
			// stopGame can clear gameThread from another thread, so it is checked after each step.
			if (gameThread == null) {
				return;
			}
			idleAllowed = false;
			do {
				if (!hidden) {
					updateFrameTimer();
					processKeys();
					if (gameThread == null) {
						return;
					}
					if (textInputActive) {
						repaintNeeded = true;
					} else if (playing) {
						if (!updateView()) {
							if (gameThread == null)
								return;
							releaseGameData();
							resetTimerState();
							sessionActive = false;
							playing = false;
							repaintNeeded = false;
							openMenu();
							resetKeys();
						}
					} else if (!tickMenu()) {
						if (gameThread == null)
							return;
						repaintNeeded = false;
						playing = true;
						if (!sessionActive) {
							clearMessage();
							resetTimerState();
							sessionActive = true;
							startGame();
						} else {
							if (savedText != null) {
								layoutText(savedStyle, savedFontId, savedText,
										savedLineWidth, savedViewHeight, false, savedCentered);
							}
						}
						resetKeys();
					}
					if (gameThread == null) {
						return;
					}
					if (repaintNeeded) {
						instance.requestPaint();
						// Repeats while a key arrived during the paint, so the frame reflects the
						// newest input.
						do {
							keyEventArrived = false;
							try {
								Thread.yield();
							} catch (Exception e) {
							}
						} while (!frameReady || keyEventArrived);
						repaintNeeded = false;
					} else {
						if (gameThread == null) {
							return;
						}
						try {
							Thread.yield();
						} catch (Exception e) {
						}
					}
					// Waits only outside play, when idleAllowed is set and no key came for 10
					// seconds; keyPressed ends the wait early.
					if (!playing && idleAllowed && lastInputTime + 10000 < (int) System.currentTimeMillis()) {
						synchronized (lock) {
							try {
								lock.wait(10000);
							} catch (Exception e) {
								lastInputTime = (int) System.currentTimeMillis();
							}
						}
					}
					continue frameLoop;
				}
				try {
					// While hidden the loop polls every 100 ms and does no work.
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} while (gameThread != null);
			return;
		}
	}

	public static void stopGame() {
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	private static void quitApp() {
		midlet.quit();
	}

	private static void pauseGame() {
		stopAllSounds();
		playing = false;
		openMenu();
	}

	private static void initMenuState() {
		startupActive = true;
		pendingMenuPage = -1;
		introStarted = false;
		mainMenuShown = false;
		menuTitleId = -1;
		pendingGamePage = -1;
		cursorY = -1;
		confirmBoxOpen = false;
	}

	private static void openMenu() {
		if (startupActive) {
			loadSpriteGroup(1);
			loadStrings(1);
			options[0] = 0;
			checkConfirmed(9);
		} else {
			leaveMenuRequested = false;
			resetMenu();
			if (sessionActive) {
				if (pendingGamePage != -1) {
					pushScreen(pendingGamePage);
					pendingGamePage = -1;
				} else {
					pushScreen(2);
				}
				stopAllSounds();
			} else {
				loadStrings(2);
				if (!mainMenuShown) {
					mainMenuShown = true;
				}
				pushScreen(0);
				if (pendingMenuPage != -1) {
					pushScreen(pendingMenuPage);
					pendingMenuPage = -1;
				}
			}
		}
	}

	private static void clearMessage() {
		currentMessage = null;
	}

	private static boolean tickMenu() {
		if (startupActive) {
			if (!confirmBoxOpen) {
				if (!introStarted) {
					showIntro();
					introStarted = true;
				}
				checkIntroSkip();
			}
			repaintNeeded = true;
			return true;
		}
		if (leaveMenuRequested) {
			return false;
		}
		// Keeps menuCursor inside the visible window [menuFirstRow, menuFirstRow + menuVisibleRows - 1];
		// menuVisibleRows 5, menuCursor 7, menuFirstRow 0 gives menuFirstRow 3.
		while (menuFirstRow > menuCursor) {
			menuFirstRow--;
		}
		while (menuFirstRow + menuVisibleRows <= menuCursor) {
			menuFirstRow++;
		}
		if (menuPageKind == 0) {
			int rowHeight = getFontHeight(1024);
			cursorY = (pageStack[menuDepth] == 0 && !confirmBoxOpen
					? 51 + (getFontHeight(0) >> 1)
					: getFontHeight(0)
							<< 1)
					+ (menuCursor - menuFirstRow) * rowHeight;
			int listRowsHeight = menuItemCount * rowHeight;
			// 207 is the last screen row; when the list is shorter than the free area, half the
			// spare height is added so it sits centred.
			if (listRowsHeight < 207 - getFontHeight(0) - (pageStack[menuDepth] == 0
					&& !confirmBoxOpen ? 51
							+ (getFontHeight(0) >> 1) : getFontHeight(0) << 1)) {
				cursorY += 207 - getFontHeight(0) - (pageStack[menuDepth] == 0
						&& !confirmBoxOpen ? 51
								+ (getFontHeight(0) >> 1)
								: getFontHeight(0)
										<< 1)
						- listRowsHeight >> 1;
			}
		} else {
			cursorY = -1;
		}
		if (confirmBoxOpen) {
			cursorY = -1;
		}
		repaintNeeded = true;
		return true;
	}

	// Opens a confirmation message for items of kind 1; returns true when the item may run directly.
	private static boolean checkConfirmed(int item) {
		// Item entries are four shorts starting at shortTable[261].
		short needsConfirm = shortTable[261 + (item * 4 + 1)];
		if (!confirmBoxOpen && needsConfirm == 1) {
			// Set before layoutMessage so the height passed uses the open-dialog header size.
			confirmBoxOpen = true;
			itemToConfirm = item;
			currentMessage = replacePlaceholder(texts[3],
					texts[shortTable[261 + (
							item * 4 + 3)]], 1);
			layoutMessage(1024, currentMessage, 166,
					207 - getFontHeight(0) - (pageStack[menuDepth] == 0
							&& !confirmBoxOpen ? 51
									+ (getFontHeight(0) >> 1)
									: getFontHeight(0)
											<< 1),
					false);
			messagePage = 0;
			return false;
		}
		return true;
	}

	private static void handleCommand(int action, int inputKind) {
		short type = shortTable[261 + action * 4];
		short arg = shortTable[261 + (action * 4 + 1)];
		if (type == 1 && inputKind == 1) {
			pushScreen(arg);
		}
		if (type == 4 && inputKind == 1) {
			// Toggles between 0 and 1 and saves at once.
			options[arg] = (byte) (1 - options[arg]);
			saveOptions();
			if (arg == 0) {
				stopAllSounds();
			}
		}
		if (type == 5) {
			// State 1 passes 100, states 2 and 3 step by one up or down.
			if (inputKind == 1) {
				adjustVolume(arg, 100);
			}
			if (inputKind == 2) {
				adjustVolume(arg, 1);
			}
			if (inputKind == 3) {
				adjustVolume(arg, -1);
			}
			if (arg == 0 && options[arg] == 0) {
				stopAllSounds();
			}
			saveOptions();
		}
		if (type == 2 && inputKind == 1) {
			if (checkConfirmed(action)) {
				runAction(action);
			}
		}
		if (type == 3 && inputKind == 1) {
			if (checkConfirmed(action)) {
				handleMenuAction(action);
			}
		}
	}

	private static void runAction(int action) {
		if (action == 10) {
			leaveMenuRequested = true;
		}
		if (action == 5) {
			quitApp();
		}
		if (action == 12) {
			popScreen();
		}
		if (action == 13) {
			// confirmBoxOpen is still set here, so checkConfirmed lets the stored item run without
			// asking again.
			handleCommand(itemToConfirm, 1);
			confirmBoxOpen = false;
		}
		if (action == 14) {
			confirmBoxOpen = false;
		}
		if (action == 7) {
			resetAllScores();
		}
		if (action == 9) {
			options[1] = savedVolume;
			if (options[1] == 0) {
				options[1] = 64;
			}
			options[0] = 1;
			setSoundVolume(options[1]);
		}
	}

    /**
     * Holds static menu, high-score and settings state, and draws and drives the menu screens on a
     * 176x208 canvas.
     */
    private static void handleMenuInput(int key)
    {
        if(leaveMenuRequested)
            return;
        if(confirmBoxOpen)
        {
            if(keyMatches(key, 0x40010))
                handleCommand(13, 1);
            if(keyMatches(key, 43))
                handleCommand(14, 1);
            // Left and right keys flip pages, kept within 0..messagePageCount-1.
            if(keyMatches(key, 0x2000c) && --messagePage < 0)
                messagePage = 0;
            if(keyMatches(key, 0x2000e) && ++messagePage >= messagePageCount - 1)
                messagePage = messagePageCount - 1;
            return;
        }
        if(startupActive)
        {
            if(introStarted && keyMatches(key, 0x50016))
            {
                startupActive = false;
                openMenu();
                resetKeys();
            }
            return;
        }
        switch(menuPageKind)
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
                blinkOn = true;
                lastBlinkTime = clockMs;
                menuCursor += step;
                if(menuCursor < 0)
                    menuCursor = menuItemCount - 1;
                if(menuCursor >= menuItemCount)
                    menuCursor = 0;
                // Only an entry with state 0 ends the search, so disabled entries are stepped over
                // and the cursor wraps at both ends.
                if(shortTable[261 + (pageItems[menuCursor] * 4 + 2)] == 0)
                    step = 0;
            }

            int item = pageItems[menuCursor];
            if(keyMatches(key, 0x40010) || keyMatches(key, 0x2001b) || keyMatches(key, 0x2001d))
            {
                int state = 1;
                if(!keyMatches(key, 0x40010))
                    if(keyMatches(key, 0x2001b))
                        state = 2;
                    else
                    if(keyMatches(key, 0x2001d))
                        state = 3;
                handleCommand(item, state);
            }
            break;
        }

        case 1:
            if(keyMatches(key, 0x2000e))
                menuTextLine++;
            if(keyMatches(key, 0x2000c))
                menuTextLine--;
            // menuTextMaxLine is the largest first line that can be scrolled to, set by layoutMessage.
            if(menuTextLine > menuTextMaxLine)
                menuTextLine = menuTextMaxLine;
            if(menuTextLine < 0)
                menuTextLine = 0;
            break;

        case 2:
            handleCustomPageInput(key, pageStack[menuDepth]);
            if(keyMatches(key, 0x2000c) || keyMatches(key, 0x2000e))
            {
                blinkOn = true;
                lastBlinkTime = clockMs;
            }
            return;

        default:
            break;
        }
        if(keyMatches(key, 43))
        {
            if(menuDepth == 0)
            {
                if(sessionActive)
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
        menuDepth = -1;
    }

    private static void loadScreen()
    {
        int menuId = pageStack[menuDepth];
        // shortTable[246 + menuId] gives the page's offset into the table at 171. That record holds
        // the page kind, the title string id, then either a count followed by entry ids or a text
        // kind and text id.
        short base = shortTable[246 + menuId];
        menuPageKind = shortTable[171 + base];
        menuTitleId = shortTable[171 + (base + 1)];
        menuItemCount = 0;
        menuFirstRow = 0;
        // menuVisibleRows is the number of list rows that fit between the title area and the bottom labels.
        menuVisibleRows = (207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                / getFontHeight(1024);
        if(menuPageKind == 0)
        {
            int firstEnabled = -1;

            for(int k = 3; k < shortTable[171 + (base + 2)] + 3; k++)
            {
                short entry = shortTable[171 + (base + k)];
                // Entries with state 2 are hidden completely, and -1 marks an empty slot.
                if(entry != -1 && shortTable[261 + (entry * 4 + 2)] != 2)
                {
                    pageItems[menuItemCount] = entry;
                    if(firstEnabled == -1 && shortTable[261 + (entry * 4 + 2)] == 0)
                        firstEnabled = menuItemCount;
                    menuItemCount++;
                }
            }
            // A cursor carried over from an earlier visit may land on a disabled entry. In that
            // case it moves to the first enabled one.
            if(shortTable[261 + (pageItems[menuCursor] * 4 + 2)] != 0 && firstEnabled > -1)
                menuCursor = firstEnabled;
        } else
        if(menuPageKind == 1)
        {
            String s = "";
            short kind = shortTable[171 + (base + 2)];
            short textId = shortTable[171 + (base + 3)];
            switch(kind)
            {
            case 1:
                s = texts[textId];
                if(menuId == 3)
                    s = new StringBuffer().append(s).append("\n\n").append(texts[54]).toString();
                break;

            case 2:
                if(textId < 256)
                    s = scoreTableText(textId);
                break;

            default:
                break;
            }
            layoutMessage(1024, s, 166, 207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1), false);
            menuTextLine = 0;
            menuItemCount++;
        } else
        if(menuPageKind == 2)
            openCustomPage(menuId);
    }

    private static void pushScreen(int pageId)
    {
        // The cursor of the page being left is kept so that popScreen can restore it. A
        // menuDepth of -1 means no page is open yet.
        if(menuDepth >= 0)
            cursorStack[menuDepth] = menuCursor;
        menuDepth++;
        // cursorStack and pageStack hold five entries, which limits pages to five deep.
        pageStack[menuDepth] = pageId;
        menuCursor = 0;
        loadScreen();
    }

    private static void popScreen()
    {
        menuDepth--;
        menuCursor = cursorStack[menuDepth];
        loadScreen();
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown)
    {
        if(waitBoxPending)
            return;
        // Shift binds looser than minus, so this is (h + 1) >> 1. For example, a 16 px font gives
        // size 8 and baseY 200.
        int size = 208 - (207 - getFontHeight(1024)) >> 1;
        int baseY = 208 - size;
        int halfWidth = size;
        // Shadow first, then the arrow one pixel to the right and up
        graphics.setColor(0);
        if(showUp)
            fillTriangle(88 - halfWidth, baseY - 1, 88, baseY - size - 1, 88 + halfWidth, baseY - 1);
        if(showDown)
            fillTriangle(88 - halfWidth, baseY + 1, 88, baseY + size + 1, 88 + halfWidth, baseY + 1);
        baseY--;
        graphics.setColor(11187917);
        if(showUp)
            fillTriangle(89 - halfWidth, baseY - 1, 89, baseY - size - 1, 89 + halfWidth, baseY - 1);
        if(showDown)
            fillTriangle(89 - halfWidth, baseY + 1, 89, baseY + size + 1, 89 + halfWidth, baseY + 1);
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int width, int top)
    {
        if(waitBoxPending)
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
        if(!clamped || blinkOn)
        {
            graphics.setColor(11187917);
            if(showLeft)
                fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight);
            if(showRight)
                fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight);
        }
    }

    private static void drawSoftKeyLabels(int leftTextId, int rightTextId)
    {
        if(waitBoxPending)
            return;
        outlineColor = 0;
        graphics.setColor(12833001);
        if(leftTextId != -1)
            drawText(1024, texts[leftTextId], 2, 207 - getFontHeight(1024), 20);
        if(rightTextId != -1)
            drawText(1024, texts[rightTextId], 174, 207 - getFontHeight(1024), 24);
    }

    private static void drawTitle()
    {
        outlineColor = 0;
        graphics.setColor(11187917);
        // Anchor 17 is TOP|HCENTER.
        drawText(1024, texts[menuTitleId], 88, getFontHeight(0) >> 2, 17);
    }

    private static void paintMenu()
    {
        setClipRect(0, 0, 176, 208);
        if(confirmBoxOpen)
        {
            showTopBar();
            int textHeight = messageLineCount * getFontHeight(1024);
            int top = pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1;
            // Content shorter than the area is centred vertically. Taller content starts at the
            // top of the area.
            if(textHeight < 207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                top = (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1)
                        + (207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1) >> 1) - (textHeight >> 1);
            graphics.setColor(11184810);
            // messagePage is the page number, so drawing starts at the first line of that page.
            drawLines(1024, 5, top, messagePage * messageLinesPerPage);
            boolean up = false;
            if(messagePage > 0)
                up = true;
            boolean down = false;
            if(messagePage < messagePageCount - 1)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeyLabels(1, 2);
            return;
        }
        if(startupActive)
        {
            drawIntro();
            drawSoftKeyLabels(51, -1);
            return;
        }
        idleAllowed = true;
        showTopBar();
        int y = pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1;
        int leftLabel = -1;
        boolean up = false;
        boolean down = false;
        int rightLabel;
        if(menuDepth > 0)
            rightLabel = 5;
        else
        if(sessionActive)
            rightLabel = 8;
        else
            rightLabel = 7;
        switch(menuPageKind)
        {
        case 0:
        {
            int listHeight = menuItemCount * getFontHeight(1024);
            if(listHeight < 207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1))
                y = (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1)
                        + (207 - getFontHeight(0) - (pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1) >> 1)
                        - (listHeight >> 1);
            for(int row = menuFirstRow; row < menuItemCount && row - menuFirstRow < menuVisibleRows; row++)
            {
                int offset = pageItems[row] * 4;
                short type = shortTable[261 + offset];
                short param = shortTable[261 + (offset + 1)];
                short state = shortTable[261 + (offset + 2)];
                short textId = shortTable[261 + (offset + 3)];
                String s = texts[textId];
                int color = 11187917;
                if(type == 4)
                {
                    String prefix = new StringBuffer().append(s).append(" : ").toString();
                    if(options[param] == 1)
                        s = new StringBuffer().append(prefix).append(texts[9]).toString();
                    else
                        s = new StringBuffer().append(prefix).append(texts[10]).toString();
                }
                int x = 88;
                if(type == 5)
                {
                    s = new StringBuffer().append(s).append(" : ").toString();
                    int textWidth = getTextWidth(1024, s);
                    // The label and the 44 px bar are centred together. For example, with
                    // textWidth 60, barX = 88 - 52 + 60 = 96, and the text is centred at 66, so it
                    // spans 36..96 and the bar spans 96..140.
                    int barX = 88 - (textWidth + getVolumeBarWidth() >> 1) + textWidth;
                    x = barX - (textWidth >> 1);
                    // A param of 0 refers to the volume stored in options[1].
                    if(param == 0)
                        drawVolumeBar(barX, y, getVolumeBarWidth(), getFontHeight(1024), options[1]);
                    else
                        drawVolumeBar(barX, y, getVolumeBarWidth(), getFontHeight(1024), options[param]);
                }
                // State 1 entries are shown greyed out and can't get the selection highlight.
                if(state == 1)
                    color = 0x555555;
                else
                if(row == menuCursor)
                {
                    // Selected entry pulses between two colours
                    color = blendColor(4983040, 0xffffff, sinTable[(clockMs << 8) / 1000 & 0x1ff] + 1024 >> 3);
                    if(type == 4)
                        leftLabel = 6;
                    else
                    if(type == 5)
                        leftLabel = param == 0 ? (options[1] == 0 ? 9 : 10) : (options[param] == 0 ? 9 : 10);
                    else
                        leftLabel = 4;
                }
                outlineColor = 0;
                graphics.setColor(color);
                drawText(1024, s, x, y, 17);
                if((type == 5 || type == 6) && row == menuCursor)
                {
                    int labelWidth = getTextWidth(1024, new StringBuffer().append(texts[shortTable[261 + ((offset >> 2) * 4 + 3)]]).append(type == 5 ? " : " : "").toString());
                    int extraWidth = 1;
                    if(type == 5)
                        extraWidth = getVolumeBarWidth();
                    drawSideArrows(true, true, labelWidth + extraWidth + 2 + 2, y);
                }
                y += getFontHeight(1024);
            }

            if(menuFirstRow > 0)
                up = true;
            if(menuFirstRow < menuItemCount - menuVisibleRows)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeyLabels(leftLabel, rightLabel);
            return;
        }

        case 1:
            graphics.setColor(11187917);
            drawLines(1024, 5, pageStack[menuDepth] == 0 && !confirmBoxOpen ? 51 + (getFontHeight(0) >> 1) : getFontHeight(0) << 1, menuTextLine);
            if(menuTextLine > 0)
                up = true;
            if(menuTextLine < menuTextMaxLine)
                down = true;
            drawScrollArrows(up, down);
            drawSoftKeyLabels(-1, rightLabel);
            return;

        case 2:
            drawCustomPage(pageStack[menuDepth]);
            break;

        default:
            break;
        }
    }

    private static void adjustVolume(int setting, int step)
    {
        switch(setting)
        {
        case 0:
            // step == 100 toggles the volume between mute and full. Otherwise the volume moves in
            // steps of 8 and wraps, so 64+8 becomes 0 and 0-8 becomes 64.
            if(step == 100)
            {
                if(options[1] > 0)
                    options[1] = 0;
                else
                    options[1] = 64;
            } else
            if(step > 0)
            {
                options[1] += 8;
                if(options[1] > 64)
                    options[1] = 0;
            } else
            {
                options[1] -= 8;
                if(options[1] < 0)
                    options[1] = 64;
            }
            // options[0] records whether sound is on at all, and it follows from the volume being
            // non-zero.
            if(options[1] == 0)
                options[0] = 0;
            else
                options[0] = 1;
            setSoundVolume(options[1]);
            break;
        }
    }

    private static int getVolumeBarWidth()
    {
        return 44;
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int volume)
    {
        // The segment step is kept in 8.8 fixed point. With w = 44, xStep = 1408, which gives 5 px
        // per segment, drawn 4 px wide to leave a 1 px gap.
        int xStep = (w << 8) / 8;
        for(int k = 0; k < 8; k++)
        {
            // Volume 0..64 maps to 0..8 lit segments. For example, 32 lights 4.
            if(volume * 8 >> 6 > k)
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
        if(scoreTableSlot != slot || scoreTableValues == null)
            loadScores(slot);

        int insertPos = -1;

        // A new score has to beat an entry strictly, so on a tie the older entry stays above it.
        for(int i = 0; i < 10; ++i)
        {
            if(score > scoreTableValues[i])
            {
                if(playerId == 0)
                {
                    // This loop shifts rows i..8 down one place across all five int columns and
                    // both string columns, so row 9 falls off the table.
                    for(int j = 8; j >= i; --j)
                    {
                        for(int k = 0; k < 5; ++k)
                            scoreTableValues[j + 1 + k * 10] = scoreTableValues[j + k * 10];
                        for(int k = 0; k < 2; ++k)
                            scoreTableTexts[j + 1 + k * 10] = scoreTableTexts[j + k * 10];
                    }
                } else
                {
                    int existing = -1;
                    for(int j = 0; j < 10; ++j)
                    {
                        if(scoreTableValues[j + 40] == playerId)
                            existing = j;
                    }

                    // This player is not in the table yet, so the new entry is inserted as for an
                    // anonymous score.
                    if(existing == -1)
                    {
                        for(int j = 8; j >= i; --j)
                        {
                            for(int k = 0; k < 5; ++k)
                                scoreTableValues[j + 1 + k * 10] = scoreTableValues[j + k * 10];
                            for(int k = 0; k < 2; ++k)
                                scoreTableTexts[j + 1 + k * 10] = scoreTableTexts[j + k * 10];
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
                                    scoreTableValues[j + 1 + k * 10] = scoreTableValues[j + k * 10];
                                for(int k = 0; k < 2; ++k)
                                    scoreTableTexts[j + 1 + k * 10] = scoreTableTexts[j + k * 10];
                            }
                        }
                    }
                }

                scoreTableValues[i] = score;
                scoreTableValues[i + 10] = i;
                scoreTableValues[i + 20] = extra;
                // The time is stored as whole seconds since the epoch, cut down to an int.
                scoreTableValues[i + 30] = (int)(System.currentTimeMillis() / 1000L);
                scoreTableValues[i + 40] = playerId;
                scoreTableTexts[i] = name;
                // A null label is stored as "" because saveScores writes every label with
                // writeUTF.
                scoreTableTexts[i + 10] = label == null ? "" : label;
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
            if(scoreTableValues[i] == lastScore && scoreTableValues[i + 40] != 0)
            {
                scoreTableValues[i + 10] = rank;
            } else
            {
                scoreTableValues[i + 10] = i + 1;
                rank = i + 1;
                lastScore = scoreTableValues[i];
            }
        }

        saveScores();

        return insertPos;
    }

    private static boolean loadScores(int slot)
    {
        if(scoreTableValues == null)
        {
            scoreTableValues = new int[50];
            scoreTableTexts = new String[20];
        }
        scoreTableSlot = slot;
        // Each of the score tables is kept in its own record, named "420" followed by the slot
        // number.
        byte[] res = readRecord(new StringBuffer().append("420").append(scoreTableSlot).toString());
        if(res != null)
        {
            try
            {
                loadBuffer = new ByteArrayInputStream(res);
                saveIn = new DataInputStream(loadBuffer);
                for(int j = 0; j < scoreTableValues.length; j++)
                    scoreTableValues[j] = saveIn.readInt();

                for(int k = 0; k < scoreTableTexts.length; k++)
                    scoreTableTexts[k] = saveIn.readUTF();

                loadBuffer = null;
                saveIn = null;
                return true;
            }
            catch(Exception e) { }
        }

        // When there is no record, or it cannot be read whole, default entries are generated and
        // written straight away, so the next load finds a record.
        initDefaultScores(slot);
        return false;
    }

    private static boolean saveScores()
    {
        // A negative scoreTableSlot means no table has been chosen, so there is nothing to write.
        if(scoreTableSlot < 0)
            return false;
        boolean saved = false;
        try
        {
            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveBuffer);
            // The byte order must match loadScores: 50 ints, then 20 UTF strings.
            for(int i = 0; i < scoreTableValues.length; i++)
                saveOut.writeInt(scoreTableValues[i]);

            for(int j = 0; j < scoreTableTexts.length; j++)
                saveOut.writeUTF(scoreTableTexts[j]);
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveOut = null;
            saved = writeRecord(new StringBuffer().append("420").append(scoreTableSlot).toString(), bytes);
        }
        catch(Exception e)
        {
        }
        return saved;
    }

    private static void resetAllScores()
    {
        // The buffer is left holding the last table written, so no slot counts as loaded
        // afterwards: the next use of any table reads its record again.
        for(int j = 0; j < 3; j++)
            initDefaultScores(j);

        scoreTableSlot = -1;
    }

    private static void initDefaultScores(int slot)
    {
        if(scoreTableValues == null)
        {
            scoreTableValues = new int[50];
            scoreTableTexts = new String[20];
        }
        scoreTableSlot = slot;

        for(int k = 0; k < 10; k++)
        {
            scoreTableValues[k + 10] = k + 1;
            scoreTableValues[k] = defaultScore(slot, k);
            // Default entries use player id 0, so they never share a rank and are always pushed
            // down by new scores.
            scoreTableValues[k + 20] = defaultScoreSlot();
            scoreTableTexts[k] = defaultScoreName();
            scoreTableValues[k + 40] = 0;
            scoreTableValues[k + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreTableTexts[k + 10] = "";
        }
        saveScores();
    }

    private static String scoreTableText(int slot)
    {
        if(scoreTableSlot != slot)
            loadScores(slot);
        StringBuffer text = new StringBuffer();
        for(int j = 0; j < 10; j++)
        {
            // Each row is written as rank, space and name, then a control character, then the
            // score. Text layout reads these two characters.
            text.append('\024');
            text.append(scoreTableValues[j + 10]);
            text.append(' ');
            text.append(scoreTableTexts[j]);
            text.append('\025');
            text.append(scoreTableValues[j]);
        }
        return text.toString();
    }

    private static void layoutMessage(int fontId, String text, int width, int visibleHeight, boolean save)
    {
        layoutText(-1, fontId, text, width - 2, visibleHeight, save, true);
        // messageLinesPerPage is the number of lines per page, at least 1 so that page arithmetic never
        // multiplies by 0.
        messageLinesPerPage = visibleHeight / getFontHeight(fontId);
        if(messageLinesPerPage < 1)
            messageLinesPerPage = 1;
        messageLineCount = lineCount;
        messagePageCount = 1;
        for(int l = 1; l < lineCount; l++)
        {
            // A new page starts when a line's offset from the current page start reaches viewHeight.
            if(layoutRowTops[l] - layoutRowTops[messagePageStart] >= viewHeight)
            {
                messagePageStart = l - 1;
                messagePageCount++;
            }
        }
        menuTextMaxLine = scrollRowCount - 1;
    }
  
  private static void layoutText(int styleId, int fontId, String text, int lineWidth, int visibleHeight, boolean save, boolean centered)
  {
    messagePageStart = 0;
    lineCount = 0;
    int lastPoll = (int) System.currentTimeMillis();
    layoutReady = false;
    if (save)
    {
      savedStyle = styleId;
      savedFontId = fontId;
      savedLineWidth = lineWidth;
      savedViewHeight = visibleHeight;
      savedText = text;
      savedCentered = centered;
    }
    layoutStyle = styleId;
    laidOutText = null;
    laidOutText = text;
    viewHeight = visibleHeight;
    layoutRunsLength = 0;
    scrollRowCount = 0;
    contentWidth = 0;
    drawLimitRow = -1;
    int tokenCount = 0;
    int pos = 0;
    int itemX = 0;
    int lineY = 0;
    int fontHeight = getFontHeight(fontId);
    int spaceWidth = getTextWidth(fontId, " ");
    int lineHeight = 0;
    int align = centered ? 2 : 0;
    layoutRowTops[0] = 0;
    int rowCount = 1;
    int cursorX = 0;
    int rightEdge = lineWidth;
    int imageCount = 0;
    int unusedLeft = 0;
    int unusedRight = 0;
    int floatLeft = 0;
    int floatRight = rightEdge;
    int floatBottom = -1;
    int valignImage = 0;
    int alignImage = 0;
    int wordWidth = 0;
    int valignToken = 0;
    int alignChanged = 0;
    int alignToken = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int nextAlign = align;
    int length = text.length();
    layoutHighlightsLength = 0;
    int inHighlight = 0;
    short highlightRow = 0;
    short highlightY = 0;
    while (pos < length)
    {
      // keep the screen alive during long layouts
      if ((!sessionActive || !playing && sessionActive) && (int) (System.currentTimeMillis() - lastPoll) > 250)
      {
        showLoadingBox();
        lastPoll = (int) System.currentTimeMillis();
      }
      char ch = text.charAt(pos);
      pos++;
      int lineBreak = 0;
      int hardBreak = 0;
      switch (ch)
      {
      case '\n': 
        if (lineY < floatBottom - lineHeight) {
          lineY = floatBottom - lineHeight;
        }
        floatBottom = -1;
        lineBreak = 1;
        hardBreak = 1;
        break;
      case '\023': 
      case '\031': 
      case '\033': 
      case '\034': 
        {
          // tag with a numeric argument terminated by ':'
          int tagStart = pos - 1;
          int tagValue = 0;
          // Digits are read until ':' with no end check, so every tag of this kind must carry its
          // ':' or charAt throws.
          for (; text.charAt(pos) != ':'; pos++) {
            tagValue = tagValue * 10 + (text.charAt(pos) - '0');
          }
          pos++;
          if ((ch != '\031') && (ch != '\034'))
          {
            if (ch == '\033')
            {
              // colour change marker
              layoutRuns[tokenCount++] = (short) -(tagValue + 1 + 16383);
              break;
            }
            // font change marker
            layoutRuns[tokenCount++] = (short) -(tagValue + 1);
            spaceWidth = getTextWidth(fontId = layoutFont(styleId, tagValue), " ");
            fontHeight = getFontHeight(fontId);
            if (cursorX == lineStart) {
              lineHeight = fontHeight;
            }
            break;
          }
          // width in the high half, height in the low half
          int imageSize;
          // The size packs the width in the high 16 bits and the height in the low 16.
          int imageWidth = (imageSize = layoutItemSize(styleId, tagValue)) >> 16 & 0xFFFF;
          int imageHeight = imageSize & 0xFFFF;
          if (ch == '\031')
          {
            // inline image
            itemX = cursorX;
            if (((cursorX += imageWidth) > rightEdge) && (lineWidth >= imageWidth))
            {
              // Rewinding to the tag makes it parse again on the next line. An image wider than
              // the whole line is placed anyway, because otherwise it would rewind forever.
              pos = tagStart;
              lineBreak = 1;
              break;
            }
            layoutImages[imageCount++] = (short) tagValue;
            layoutImages[imageCount++] = (short) itemX;
            layoutImages[imageCount++] = (short) lineY;
            layoutImages[imageCount++] = (short) imageHeight;
            if (lineHeight < imageHeight) {
              lineHeight = imageHeight;
            }
            lineEnd = cursorX;
            if (pos == length) {
              lineBreak = 1;
            }
            break;
          }
          // floating image, placed only at the start of a line
          if (cursorX == 0)
          {
            switch (align)
            {
            case 0: 
              itemX = 0;
              floatLeft = imageWidth;
              cursorX = imageWidth;
              break;
            case 1: 
              {
                int newEdge = lineWidth - imageWidth;
                itemX = newEdge;
                floatRight = newEdge;
                rightEdge = newEdge;
                break;
              }
            case 2: 
              itemX = (lineWidth - imageWidth) / 2;
              lineHeight = imageHeight;
              lineBreak = 1;
              hardBreak = 1;
              // A centred float takes whole rows, so one row top is added for every fontHeight it
              // covers.
              for (int rowY = fontHeight; rowY < imageHeight; rowY += fontHeight)
              {
                layoutRowTops[rowCount] = (short) (lineY + rowY);
                rowCount++;
              }
              break;
            default: 
              break;
            }
            lineStart = cursorX;
            // Lines stay beside the float until lineY passes this mark, which includes a 2 pixel
            // gap.
            floatBottom = lineY + imageHeight + 2;
            layoutImages[imageCount++] = (short) tagValue;
            layoutImages[imageCount++] = (short) itemX;
            layoutImages[imageCount++] = (short) lineY;
            layoutImages[imageCount++] = (short) imageHeight;
            valignImage = imageCount;
            alignImage = imageCount;
            break;
          }
          lineBreak = 1;
          hardBreak = 1;
          // A float met mid-line ends the line, and the same tag is parsed again at x 0.
          pos = tagStart;
          break;
        }
      case '\024': 
      case '\025': 
      case '\026': 
        alignChanged = 1;
        // '\024', '\025' and '\026' select alignment 0, 1 and 2 (left, right, centre).
        nextAlign = ch - 20;
        if ((centered) && (align == 1) && (nextAlign == 0) && (cursorX > lineStart)) {
          lineBreak = 1;
        }
        if ((align == 2) && (nextAlign != 2) && (cursorX > lineStart)) {
          lineBreak = 1;
        }
        break;
      case '\030': 
        if (inHighlight != 0)
        {
          layoutHighlights[layoutHighlightsLength++] = (short) highlightRow;
          layoutHighlights[layoutHighlightsLength++] = (short) highlightY;
          // The height spans from the opening row's top to the bottom of the current line, plus 2.
          layoutHighlights[layoutHighlightsLength++] = (short) (lineY - highlightY + lineHeight + 2);
          inHighlight = 0;
          break;
        }
        highlightRow = (short) (rowCount - 1);
        highlightY = (short) lineY;
        inHighlight = 1;
        break;
      case ' ': 
        // Spaces at the start of a line add no width, and a run of spaces counts as one.
        if (cursorX > lineStart) {
          cursorX += spaceWidth;
        }
        while ((pos < length) && (text.charAt(pos) == ' ')) {
          pos++;
        }
        break;
      default: 
        {
          pos--;
          int wordStart = pos;
          int lastFit = -1;
          // One run collects as many space-separated words as fit. lastFit remembers the last
          // delimiter at which the text still fitted.
          int available = rightEdge - cursorX;
          int breakAfter = 0;
          int fullWidth = floatRight - floatLeft;
          for (; pos <= length; pos++)
          {
            int next;
            if (((next = pos == length ? -1 : (int) text.charAt(pos)) == 32) || (next == 10) || (next == 9)
                || ((next >= 19) && (next <= 28)) || (next == -1))
            {
              int width = getTextWidth(fontId, text.substring(wordStart, pos));
              if (width > available)
              {
                if (lastFit >= 0)
                {
                  pos = lastFit;
                  // The line also ends after this run if the word that overflowed would fit on a
                  // full line.
                  if ((next == 32) && (width - wordWidth < fullWidth)) {
                    breakAfter = 1;
                  }
                  break;
                }
                // If the word fits on a full-width line, move it to the next line whole instead of
                // splitting it.
                if ((available < fullWidth) && (width < fullWidth))
                {
                  pos = wordStart;
                  lineBreak = 1;
                  break;
                }
                // word longer than a full line: split it
                pos = wordStart + 1;
                int partWidth;
                int fitWidth = partWidth = getTextWidth(fontId, text.substring(wordStart, pos));
                for (; partWidth < available; partWidth = getTextWidth(fontId, text.substring(wordStart, pos)))
                {
                  pos++;
                  fitWidth = partWidth;
                }
                wordWidth = fitWidth;
                // If not even one character fits, move to the next line. On a line that is already
                // full width, force one character so that pos always advances.
                if (wordStart == --pos)
                {
                  if (partWidth < fullWidth)
                  {
                    lineBreak = 1;
                    break;
                  }
                  pos++;
                  wordWidth = getTextWidth(fontId, text.substring(wordStart, pos));
                }
                break;
              }
              lastFit = pos;
              wordWidth = width;
              if (next != 32)
              {
                // A run ends at any delimiter other than a space, and its trailing spaces are not
                // measured.
                while (text.charAt(pos - 1) == ' ') {
                  pos--;
                }
                int trimmedWidth = 0;
                if (pos > wordStart) {
                  trimmedWidth = getTextWidth(fontId, text.substring(wordStart, pos));
                }
                wordWidth = trimmedWidth;
                break;
              }
            }
          }
          if (lineBreak == 0)
          {
            itemX = cursorX;
            lineEnd = cursorX += wordWidth;
            layoutRuns[tokenCount++] = (short) wordStart;
            layoutRuns[tokenCount++] = (short) (pos - wordStart);
            layoutRuns[tokenCount++] = (short) itemX;
            layoutRuns[tokenCount++] = (short) lineY;
            layoutRuns[tokenCount++] = (short) wordWidth;
            layoutRuns[tokenCount++] = (short) fontHeight;
            if (breakAfter != 0) {
              lineBreak = 1;
            }
            if (lineHeight < fontHeight) {
              lineHeight = fontHeight;
            }
          }
          break;
        }
      }
      // The end of the text always flushes the last line.
      if (pos == length) {
        lineBreak = 1;
      }
      if ((alignChanged != 0) || (lineBreak != 0))
      {
        if (contentWidth < cursorX) {
          contentWidth = cursorX;
        }
        if (align != 0)
        {
          // shift the finished segment for right or centre alignment
          int shift = rightEdge - lineEnd;
          if (align == 2) {
            shift = (shift + 1) / 2;
          }
          while (alignToken < tokenCount)
          {
            if (layoutRuns[alignToken] >= 0)
            {
              layoutRuns[alignToken + 2] += shift;
              alignToken += 6;
              continue;
            }
            alignToken++;
          }
          for (; alignImage < imageCount; alignImage += 4) {
            layoutImages[alignImage + 1] += shift;
          }
          if (align == 1)
          {
            contentWidth = rightEdge;
            cursorX = lineStart;
            // Later text on this line must stay left of the right-aligned block, so the right edge
            // moves in to the block's start.
            rightEdge = lineStart + shift;
          }
          else if (nextAlign == 1)
          {
            cursorX = lineEnd;
          }
          else
          {
            cursorX = lineStart;
            rightEdge -= lineEnd;
          }
        }
        else
        {
          alignToken = tokenCount;
          alignImage = imageCount;
        }
        lineStart = cursorX;
        alignChanged = 0;
        align = nextAlign;
      }
      if (lineBreak != 0)
      {
        // centre each item vertically within the finished line
        while (valignToken < tokenCount)
        {
          if (layoutRuns[valignToken] >= 0)
          {
            // Each item is centred vertically in its line. A 14 pixel font in a 20 pixel line
            // moves down by 3.
            layoutRuns[valignToken + 3] += (lineHeight - layoutRuns[valignToken + 5]) / 2;
            valignToken += 6;
            continue;
          }
          valignToken++;
        }
        for (; valignImage < imageCount; valignImage += 4) {
          layoutImages[valignImage + 2] += (lineHeight - layoutImages[valignImage + 3]) / 2;
        }
        lineY += lineHeight;
        if (hardBreak != 0) {
          lineY += 0;
        }
        lineHeight = fontHeight;
        if (lineY > floatBottom)
        {
          cursorX = 0;
          rightEdge = lineWidth;
          floatLeft = 0;
          floatRight = lineWidth;
        }
        else
        {
          cursorX = floatLeft;
          rightEdge = floatRight;
        }
        lineStart = cursorX;
        lineEnd = cursorX;
        layoutRowTops[rowCount] = (short) lineY;
        rowCount++;
      }
    }
    // Rows are added until the layout reaches below the last float, so that the float is not cut
    // off.
    while (lineY <= floatBottom)
    {
      lineY += fontHeight;
      layoutRowTops[rowCount] = (short) lineY;
      rowCount++;
    }
    layoutHeight = lineY;
    layoutRunsLength = tokenCount;
    layoutImagesLength = imageCount;
    lineCount = rowCount;
    // find the first row from which the rest fits in the visible height
    while (rowCount > 1)
    {
      rowCount--;
      if (layoutRowTops[lineCount - 1] - layoutRowTops[rowCount - 1] > visibleHeight)
      {
        rowCount++;
        break;
      }
    }
    scrollRowCount = rowCount;
    layoutReady = true;
    waitBoxPending = false;
  }
  
  private static void drawLines(int fontId, int x, int y, int firstRow)
  {
    if (!layoutReady) {
      return;
    }
    int color = graphics.getColor();
    int baseFont = fontId;
    int token = 0;
    int unusedIndex = 0;
    short topY = layoutRowTops[firstRow];
    // An anchor row limits drawing to the rows above it. Otherwise everything down to viewHeight is
    // drawn.
    int limit = drawLimitRow >= 0 ? (int) layoutRowTops[drawLimitRow] : viewHeight + 1;
    // The scan always starts at token 0, so font and colour markers from rows above the view still
    // apply.
    while (token < layoutRunsLength)
    {
      if (layoutRuns[token] < 0)
      {
        int marker = -layoutRuns[token] - 1;
        if (marker < 16383)
        {
          fontId = marker == 0 ? baseFont : layoutFont(layoutStyle, marker);
        }
        else
        {
          marker -= 16383;
          graphics.setColor(marker == 0 ? color : layoutColor(layoutStyle, marker));
        }
        token++;
        continue;
      }
      int offset = layoutRuns[token + 3] - topY;
      // Runs are stored in row order, so the first one at or past the limit ends the scan.
      if (offset >= limit) {
        break;
      }
      // Text is drawn only when the whole run is inside the view, while images are drawn when any
      // part of them shows.
      if ((offset >= 0) && (offset <= viewHeight - layoutRuns[token + 5]))
      {
        int drawY = offset + y;
        int drawX = x + layoutRuns[token + 2];
        short start = layoutRuns[token];
        drawText(fontId, laidOutText.substring(start, start + layoutRuns[token + 1]), drawX, drawY, 20);
      }
      else if (offset >= 0)
      {
        break;
      }
      token += 6;
    }
    int imageOffset;
    for (int image = 0; (image < layoutImagesLength) && ((imageOffset = layoutImages[image + 2] - topY) < limit); image += 4)
    {
      if ((imageOffset >= -layoutImages[image + 3]) && (imageOffset < viewHeight))
      {
        int drawX = x + layoutImages[image + 1];
        drawLayoutItem(layoutStyle, layoutImages[image], drawX, imageOffset + y);
      }
      else if (imageOffset >= 0)
      {
        break;
      }
    }
    // This restores the colour that was active on entry, so colour markers do not leak out.
    graphics.setColor(color);
  }
  
  private static String textInput(String prompt, String initial, int inputMode, int maxLength)
  {
    keyCharTable = readChunk(0, 0, 51, null);
    keyCharOffsets = readChunk(0, 51, 11, null);
    inputMaxLength = maxLength;
    if (initial == null) {
      inputText = "";
    } else {
      inputText = initial;
    }
    multiTapIndex = 0;
    textInputActive = true;
    inputConfirmed = false;
    multiTapDigit = -1;
    multiTapTime = clockMs;
    boolean savedGameOver = playing;
    playing = false;
    resetKeys();
    repaintNeeded = true;
    // The loop runs until the input is confirmed or the game thread is cleared. While hidden it
    // polls every 100 ms.
    while ((!inputConfirmed) && (gameThread != null))
    {
      while (hidden)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e) {}
        if (gameThread == null) {
          break;
        }
      }
      updateFrameTimer();
      processKeys();
      if (gameThread == null) {
        break;
      }
      instance.requestPaint();
      do
      {
        keyEventArrived = false;
        try
        {
          Thread.yield();
        }
        catch (Exception e) {}
      } while ((!frameReady) || (keyEventArrived));
      repaintNeeded = false;
    }
    keyCharTable = null;
    keyCharOffsets = null;
    textInputActive = false;
    // The saved playing is restored only after the key tables have been released.
    playing = savedGameOver;
    return inputText;
  }
  
  private static void handleTextInputKey(int key)
  {
    if (keyMatches(key, 46))
    {
      // This ends the multi-tap run, so the next press of the same key appends a new character.
      multiTapDigit = -1;
      return;
    }
    int digit = keyToDigit(key);
    if (digit != -1)
    {
      // For multi-tap, a second press of the same digit within 1000 ms replaces the last character
      // with the key's next one.
      if ((multiTapDigit == digit) && (clockMs - multiTapTime < 1000))
      {
        // same key pressed again quickly: cycle to its next character
        if (++multiTapIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
          multiTapIndex = 0;
        }
        if (inputText.length() > 0) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }
        inputText = new StringBuffer().append(inputText).append((char) keyCharTable[keyCharOffsets[digit] + multiTapIndex]).toString();
      }
      else if ((multiTapDigit != digit) || (clockMs - multiTapTime >= 1000))
      {
        multiTapIndex = 0;
        // At the length limit a new character replaces the last one instead of growing the text.
        if (inputText.length() == inputMaxLength) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }
        inputText = new StringBuffer().append(inputText).append((char) keyCharTable[keyCharOffsets[digit] + multiTapIndex]).toString();
      }
      multiTapTime = clockMs;
      multiTapDigit = digit;
      return;
    }
    if (keyMatches(key, 262160))
    {
      inputConfirmed = true;
      return;
    }
    if (keyMatches(key, 131103))
    {
      if (inputText.length() > 0)
      {
        inputText = inputText.substring(0, inputText.length() - 1);
        multiTapIndex = 0;
        blinkOn = true;
      }
      multiTapTime = clockMs;
      multiTapDigit = -1;
    }
  }
  
  private static short[] buildWaveTable(int scale, boolean sine)
  {
    // This is a 512-entry table for one full turn, with 1.0 scaled to 2^scale. The scale must be
    // at most 14, or the peak 32768 wraps in a short.
    short[] table = new short[512];
    int shift = 30 - scale;
    // Starting a quarter later makes sine = true give sine values, while false gives cosine. The one
    // zero entry is left at 0.
    int base = sine ? 128 : 0;
    long b0 = 1073741824L;
    long b1 = 1073660973L;
    table[base] = (short)(int)(b0 >> shift);
    table[(base + 1)] = (short)(int)(b1 >> shift);
    for (int n = 2; n < 128; n++)
    {
      // This is the second-order recurrence s(n+1) = 2cos(step)·s(n) - s(n-1) in 30-bit fixed
      // point. It fills one quarter wave.
      long tmp = (b1 * 2147321946L >> 30) - b0;
      table[(base + n & 0x1FF)] = (short)(int)(tmp >> shift);
      b0 = b1;
      b1 = tmp;
    }
    for (int n = 127; n >= 0; n--) table[(base + 256 - n & 0x1FF)] = ((short)-table[(base + n & 0x1FF)]);
    for (int n = 255; n > 0; n--) table[(base + 256 + n & 0x1FF)] = ((short)-table[(base + n & 0x1FF)]);
    return table;
  }
  
  private static int absValue(int value) {
    if (value < 0) return -value;
    return value;
  }
  
  private static int randomNonNegative() { if (random == null) {
      random = new Random();
    }
    return absValue(random.nextInt());
  }
  
  private static int hashInt(int value)
  {
    value = value << 13 ^ value;
    // The mask keeps the hash non-negative.
    value = value * (value * value * 15731 + 789221) + 1376312589 & 0x7fffffff;
    return value;
  }
  
  private static int approximateSqrt(int value)
  {
    int cur = value;
    for (;;)
    {
      if (cur == 0) cur = 1;
      // This is a Newton step toward the square root of value·256, so the result is about
      // 16·sqrt(value). It stops within 256, so the result is coarse: 100 gives 178, not 160.
      int next = (cur + (value << 8) / cur >> 1);
      if ((cur - next < 256) && (next - cur < 256)) return next;
      cur = next;
    }
  }
  
  private static void fillGradient(int x, int y, int w, int h, int colorFrom, int colorTo, int steps)
  {
    // The drawn area is limited to 176 by 208. steps must be positive.
    if ((x < 176) && (x + w >= 0) && (y < 208) && (y + h >= 0) && (w >= 0) && (h >= 0))
    {
      int stepY;
      // The step is in 8.8 fixed point. Example: h 10 with 4 steps gives 2.5 rows per band. The +1
      // covers rounding so that no gaps show.
      int bandHeight = ((stepY = (h << 8) / steps) >> 8) + 1;
      int red = colorFrom >> 16 & 0xFF;
      int green = colorFrom >> 8 & 0xFF;
      int blue = colorFrom & 0xFF;
      int redStep = ((colorTo >> 16 & 0xFF) - red << 8) / steps;
      int greenStep = ((colorTo >> 8 & 0xFF) - green << 8) / steps;
      int blueStep = ((colorTo & 0xFF) - blue << 8) / steps;
      int redAcc = red << 8;
      int greenAcc = green << 8;
      int blueAcc = blue << 8;
      for (int rowY = y << 8; rowY < y + h << 8; rowY += stepY)
      {
        if (rowY >> 8 >= 208) {
          return;
        }
        graphics.setColor(redAcc << 8 & 0xFF0000 | greenAcc & 0xFF00 | blueAcc >> 8 & 0xFF);
        graphics.fillRect(x, rowY >> 8, w, bandHeight);
        redAcc += redStep;
        greenAcc += greenStep;
        blueAcc += blueStep;
      }
      return;
    }
  }
  
  private static int blendColor(int from, int to, int alpha)
  {
    // Red and blue blend in one multiply, and green blends separately. alpha runs from 0 (from) to
    // 256. Example: 0xFF0000 to 0x0000FF at 128 gives 0x7F007F.
    return ((from & 0xff00ff) * (256 - alpha) + (to & 0xff00ff) * alpha & ~0xff00ff
        | (from & 0xff00) * (256 - alpha) + (to & 0xff00) * alpha & 0xff0000) >> 8;
  }
  
  private static void initEffects()
  {
    effectKinds = new int[20];
    effectX = new int[20];
    effectY = new int[20];
    effectTimers = new int[20];
    resetEffects();
  }
  
  private static void resetEffects()
  {
    for (int slot = 0; slot < 20; slot++) {
      effectKinds[slot] = 0;
    }
    effectIndex = 0;
  }
  
  private static void addEffect(int kind, int x, int y)
  {
    // There are 20 slots used as a ring, and when all are busy the oldest slot is overwritten.
    // Kind 0 marks a free slot.
    int slot = effectIndex++;
    if (effectIndex >= 20) {
      effectIndex = 0;
    }
    effectKinds[slot] = kind;
    effectX[slot] = x;
    effectY[slot] = y;
    if ((kind & 0xff) == 1) {
      // Only kinds whose low byte is 1 get a fresh timer here.
      effectTimers[slot] = 3400;
    }
  }
  
  private static void updateEffects(int elapsed)
  {
    for (int slot = 0; slot < 20; slot++) {
      if (effectKinds[slot] != 0)
      {
        effectTimers[slot] -= elapsed;
        // An effect lasts while its timer is 0 or more.
        if (effectTimers[slot] < 0) {
          effectKinds[slot] = 0;
        }
      }
    }
  }

    // Game canvas. This section holds the particle effects, camera easing and clamping,
    // piece drawing, hint lookup, and the board state that is saved and loaded as records.
	private static final int MAX_PIECE_HEIGHT = 197;

	/**
	 * Particles keep no state. Every position comes from hashInt of the seed and particle number,
	 * so each frame rebuilds the same burst from the elapsed time alone. Only effects whose low
	 * byte is 1 are drawn.
	 */
	private static void drawParticles() {
		for (int slot = 0; slot < 20; slot++) {
			int kind = effectKinds[slot];
			int originX = effectX[slot];
			int originY = effectY[slot];
			int timeLeft = effectTimers[slot];
			if ((kind & 0xff) == 1) {
				int seed = originX;
				// age counts up from 0. Particle p is drawn until age passes 2550
				// plus its own amount below 850, which staggers the ends.
				int age = 3400 - timeLeft;
				for (int p = 0; p < 25; p++) {
					if (age <= 2550
							+ (hashInt(p * 3787 + 671) >> 1) % 850) {
						int angle1 = hashInt(seed + p * 2342 + 241) >> 1 & 0x1ff;
						int amp1 = (hashInt(seed + p * 6543 + 645) >> 1 & 0x3fff) >> 1;
						int sx1 = sinTable[angle1] * amp1 >> 10;
						int sy1 = -4000 + (sinTable[angle1 + 128 & 0x1ff] * amp1 >> 10);
						int angle2 = hashInt(seed + p * 7653 + 4654) >> 1 & 0x1ff;
						int amp2 = (hashInt(seed + p * 2343 + 8753) >> 1 & 0x3fff) >> 1;
						int dx = sinTable[angle2] * amp2 >> 10;
						int dy = sinTable[angle2 + 128 & 0x1ff] * amp2 >> 10;
						int px = sx1 + (dx * sinTable[(age >> 4) + 127 & 0x1ff] >> 12);
						int py = sy1 + (dy * sinTable[(age >> 4) + 127 & 0x1ff] >> 12);
						int sx = originX + ((px * age >> 15) * 176 >> 10);
						int sy = originY + ((py * age + (293 * age >> 8) * age >> 15) * 176 >> 10);
						int sizeStage = 2 - (age - (hashInt(seed + p) & 0x3ff)) * 4 / 3400;
						// The size stage is clamped to 0..2; stages 0, 1 and 2 draw sprites 14, 12
						// and 13.
						if (sizeStage > 2)
							sizeStage = 2;
						if (sizeStage < 0)
							sizeStage = 0;
						int frame = 2 - sizeStage;
						if (frame < 2)
							frame = 1 - frame;
						drawSprite(12 + frame, sx, sy, 3, 0);
					}
				}
			}
		}
	}

	/**
	 * Colours for indices 0..5; any other index returns -1.
	 */
	private static int categoryTextColor(int index) {
		switch (index) {
		case 0:
			return 361948;
		case 1:
			return 9917502;
		case 2:
			return 1873703;
		case 3:
			return 14102682;
		case 4:
			return 16547115;
		case 5:
			return 16509962;
		default:
			return -1;
		}
	}

	private static void resetBoardView() {
		drawOrder = new int[playerCount];
		cameraTargetX = 0;
		cameraStartX = 0;
		cameraOffsetX = 0;
		cameraTargetY = 0;
		cameraStartX = 0;
		cameraOffsetY = 0;
		// moveDuration starts at 1 because it is a divisor in lerp and in the lift formula.
		moveDuration = 1;
	}

	/**
	 * Linear blend with weight weight/total: gives from at weight 0 and to at weight == total. total must
	 * not be zero. Example: lerp(915, 1106, 98, 197) = (99*915 + 98*1106)/197 = 1010.
	 */
	private static int lerp(int from, int to, int weight, int total) {
		return ((total - weight) * from + weight * to) / total;
	}

	private static int blendSine(int a, int b, int phase, int period) {
		// (phase<<7)/period maps 0..period onto the first quarter turn, so the weight of b rises
		// fast and then flattens out.
		int sine = sinTable[(phase << 7) / period & 0x1ff] >> 2;
		return (a * (256 - sine) + b * sine) >> 8;
	}

	// Puts the screen offset of a ring slot into screenX/screenY.
	private static void projectPoint(int side, int position) {
		int offset = 0;
		// Radius is 0 at position 0, 50 at position 1, then 27 more per position (77, 104, ...). Above
		// position 5 it stays at MAX_PIECE_HEIGHT, and the slots turn by 17 table steps at position 7
		// and 13 more per position after that.
		int size = 50 * (position <= 1 ? position : 1) + 27 * (position - 1 >= 0 ? position - 1 : 0);
		if (position > 5) {
			size = MAX_PIECE_HEIGHT;
			offset = (position > 6 ? 1 : 0) * 17 + (position > 7 ? position - 7 : 0) * 13;
		}
		// side*512/6 spaces six slots a sixth of the table apart; adding 128 reads a quarter turn
		// ahead, which gives the cosine.
		int x = sinTable[side * 512 / 6 + offset & 0x1ff] * size >> 10;
		int y = sinTable[side * 512 / 6 + offset + 128 & 0x1ff] * size >> 10;
		// Lower points are drawn larger: at y = -98 x is scaled by 915/1024, at y = 99 by
		// 1106/1024. The -30 lifts the whole ring.
		int px = x * lerp(915, 1106, y + 98, MAX_PIECE_HEIGHT) / 1024;
		int py = y * lerp(533, 628, y + 98, MAX_PIECE_HEIGHT) / 1024;
		py -= 30;
		screenX = px;
		screenY = py;
	}

	private static void projectLocal(int x, int y) {
		int px = x * lerp(915, 1106, y + 98, MAX_PIECE_HEIGHT) / 1024;
		int py = y * lerp(533, 628, y + 98, MAX_PIECE_HEIGHT) / 1024;
		py -= 30;
		screenX = px;
		screenY = py;
	}

	private static void moveCameraToPoint(int side, int position, boolean instant) {
		projectPoint(side, position);
		moveCamera(screenX, screenY, instant);
	}

	/**
	 * Keeps x within -154..154, scaled by 2^shift.
	 */
	private static int clampX(int value, int shift) {
		int lo = 154 << shift;
		int hi = 154 << shift;
		if (lo < 0)
			lo = 0;
		if (hi < 0)
			hi = 0;
		if (value < -lo)
			value = -hi;
		if (value > hi - 1)
			value = hi;
		return value;
	}

	/**
	 * Keeps y between -35 - 4*font height and 35, both scaled by 2^shift.
	 */
	private static int clampY(int value, int shift) {
		int hi = -(-(35) << shift);
		if (hi < 0)
			hi = 0;
		if (value > hi)
			value = hi;
		int lo = -(-(-35 - 4 * getFontHeight(1024)) << shift);
		if (lo > 0)
			lo = 0;
		if (value < lo)
			value = lo;
		return value;
	}

	/**
	 * Offsets are the negated clamped point, which moves that point toward the board centre. The
	 * ease restarts only when the target changes, so calling this every frame with the same point
	 * does not stall it.
	 */
	private static void moveCamera(int x, int y, boolean instant) {
		int clampedX = clampX(x, 0);
		int clampedY = clampY(y, 0);
		if (instant) {
			cameraOffsetX = -clampedX;
			cameraOffsetY = -clampedY;
		}
		cameraStartX = cameraOffsetX;
		cameraStartY = cameraOffsetY;
		int prevTargetX = cameraTargetX;
		int prevTargetY = cameraTargetY;
		cameraTargetX = -clampedX;
		cameraTargetY = -clampedY;
		if (prevTargetX != cameraTargetX || prevTargetY != cameraTargetY)
			cameraEaseLeft = 1000;
	}

	/**
	 * cameraEaseLeft counts down from 1000 by frameDelta on each call, and 1000 - cameraEaseLeft is the ease
	 * progress. frameDelta must be positive for the ease to finish.
	 */
	private static void updateCameraEase() {
		cameraOffsetX = blendSine(cameraStartX, cameraTargetX, 1000 - cameraEaseLeft, 1000);
		cameraOffsetY = blendSine(cameraStartY, cameraTargetY, 1000 - cameraEaseLeft, 1000);
		cameraEaseLeft -= frameDelta;
		if (cameraEaseLeft < 0)
			cameraEaseLeft = 0;
	}

	private static void sortDrawOrder() {
		sortIndices(drawOrder, playerCount, 1);
	}

	private static void drawPieceAt(int side, int position, int shape, int mask, int lift, boolean shadow) {
		projectPoint(side, position);
		int row = 0;
		// Three sprite rows by screen band: row 1 from screenY -46, row 2 from screenY 47.
		if (screenY + 139 > 92)
			row++;
		if (screenY + 139 > 185)
			row++;
		drawPieceBody(screenX + cameraOffsetX + 88, screenY + cameraOffsetY + 104, row, shape, mask, lift, shadow);
	}

	private static void drawPieceBody(int x, int y, int row, int shape, int mask, int lift, boolean shadow) {
		if (shadow) {
			drawSprite(128, (x + (-40 * lift / 256) - 5),
					(y + (-40 * lift / 256) + 2), 3, 0);
			return;
		}
		// Sprite ids are 71 + 9*row + shape, so shape stays below 9.
		drawSprite(71 + 9 * row + shape, x, y - lift, 10, 0);
		drawSprite(71 + 9 * row + shape, x, y - lift, 6, 4);
		int imageWidth = getImageWidth(71 + 9 * row);
		int imageHeight = getImageHeight(71 + 9 * row);
		// Each set bit of mask adds one of six overlays, offset by the dx, dy byte pair at
		// wedgeOffsets[(row*6+bit)*2].
		for (int bit = 0; bit < 6; bit++)
			if ((mask & (1 << bit)) != 0)
				drawSprite(98 + 6 * row + bit, x - imageWidth + wedgeOffsets[(row * 6 + bit) * 2],
						y - lift - (imageHeight >> 1) + wedgeOffsets[(row * 6 + bit) * 2 + 1], 20, 0);
	}

	private static void drawBoard() {
		drawSprite(61, 88 + cameraOffsetX, 104 + cameraOffsetY, 10, 0);
		drawSprite(62, 88 + cameraOffsetX, 104 + cameraOffsetY, 6, 0);
	}

	private static void drawDie(boolean shadow) {
		int hopHeight = 0;
		// dieThrowProgress drives two hops. hopHeight falls from 131072 to 0 by 32768, rises to 32000 at 44768,
		// lands again at 56768 and stays 0 after that. The squares stay below 2^31.
		if (dieThrowProgress < 32768) {
			hopHeight = 131072 - ((dieThrowProgress * dieThrowProgress) >> 13);
		} else if (dieThrowProgress < 56768) {
			hopHeight = 32000 - ((dieThrowProgress - 32768 - 12000) * (dieThrowProgress - 32768 - 12000) * 2) / 9000;
		}
		if (shadow) {
			drawSprite(21, dieX - (hopHeight * 31 >> 18) + cameraOffsetX + 88 - 7,
					dieY - (hopHeight * 31 >> 18) + cameraOffsetY + 104, 3, 0);
		} else {
			int frame;
			int face;
			int flip;
			// Until 60768 the sprite changes at random every 1500. After that column dieValue -
			// 1 is used, so dieValue must be 1..6 to stay within sprites 22..27.
			if (dieThrowProgress < 60768) {
				frame = dieThrowProgress / 3000 & 1;
				face = hashInt(dieThrowProgress / 1500) / 2 % 6;
				flip = dieThrowProgress / 1500 & 1;
			} else {
				frame = 0;
				face = dieValue - 1;
				flip = 0;
			}
			drawSprite(22 + frame * 6 + face, dieX + cameraOffsetX + 88,
					dieY + cameraOffsetY + 104 + 7 - (hopHeight * 92 >> 16), 33, flip);
		}
	}

	private static void drawPieces(boolean withDie) {
		if (withDie)
			drawDie(true);
		// Pass 0 draws only the flat sprite 128 for every piece, so none of those can cover a body
		// drawn in pass 1.
		for (int pass = 0; pass < 2; pass++) {
			for (int idx = 0; idx < playerCount; idx++) {
				int pieceIdx = drawOrder[idx];
				int offset = 0;
				int bob = 0;
				// Each earlier piece on the same slot raises this one by 8 pixels. Level 0 is the
				// centre slot shared by all groups, so group is ignored there; countPieces uses
				// the same rule.
				for (int other = 0; other < idx; other++) {
					int otherIdx = drawOrder[other];
					if ((players[otherIdx].side == players[pieceIdx].side || players[pieceIdx].position == 0)
							&& players[otherIdx].position == players[pieceIdx].position)
						offset += 8;
				}
				if (pieceIdx == currentPlayer) {
					if (currentScreen == 2)
						bob = absValue(sinTable[(clockMs >> 1) & 0x1ff] * 8 >> 10);
					else if (currentScreen == 3)
						bob = sinTable[animTime * 256 / moveDuration & 0x1ff] * (moveDuration * 26 / 400) >> 10;
					offset += bob;
				}
				if (pieceIdx == currentPlayer && currentScreen == 3) {
					int row = 0;
					projectPoint(moveFromSide, moveFromPosition);
					int baseX = screenX + cameraOffsetX + 88;
					int baseY = screenY + cameraOffsetY + 104;
					// During a move the sprite row follows the source slot for the first half and
					// the destination slot for the second. The position runs from the source at
					// animTime 0 to the destination at animTime == moveDuration.
					if (animTime < moveDuration / 2) {
						if (screenY + 139 > 92)
							row++;
						if (screenY + 139 > 185)
							row++;
					}
					projectPoint(players[pieceIdx].side, players[pieceIdx].position);
					int pieceX = lerp(baseX, screenX + cameraOffsetX + 88, animTime, moveDuration);
					int pieceY = lerp(baseY, screenY + cameraOffsetY + 104, animTime, moveDuration);
					if (animTime >= moveDuration / 2) {
						if (screenY + 139 > 92)
							row++;
						if (screenY + 139 > 185)
							row++;
					}
					drawPieceBody(pieceX, pieceY, row, players[pieceIdx].colorIndex, players[pieceIdx].wedges, offset,
							pass == 0);
				} else {
					drawPieceAt(players[pieceIdx].side, players[pieceIdx].position, players[pieceIdx].colorIndex,
							players[pieceIdx].wedges, offset, pass == 0);
				}
				// Once a piece in the second pass lies below the die, the die is drawn and idx
				// steps back, so that piece is drawn again over the die. withDie is cleared so
				// this happens only once. The layering holds only while drawOrder runs top to
				// bottom.
				if (pass > 0 && withDie && screenY > dieY) {
					drawDie(false);
					withDie = false;
					idx--;
				}
			}
		}
		if (withDie)
			drawDie(false);
	}

	/**
	 * Tries 24 local points: six directions at radius 80, at 150, and at 150 shifted 40 to either
	 * side. Keeps the one nearest the current piece whose projection lies outside a box 68 wide
	 * reaching 78 pixels above it. If none qualifies within 1000 pixels, the hint stays at 0,0.
	 */
	private static void findDieSpot() {
		projectPoint(players[currentPlayer].side, players[currentPlayer].position);
		int baseX = screenX + cameraOffsetX + 88;
		int baseY = screenY + cameraOffsetY + 104;
		int bestX = 0;
		int bestY = 0;
		int bestDist = 1000000;
		for (int step = 0; step < 6; step++) {
			int angleIdx = step * 512 / 6;
			int dx1 = ((sinTable[angleIdx + 128 & 0x1ff] * 80) + 0) >> 10;
			int dy1 = ((-sinTable[angleIdx & 0x1ff] * 80) + 0) >> 10;
			projectLocal(dx1, dy1);
			int dist1;
			if ((screenY + cameraOffsetY + 104 >= baseY
					|| screenY + cameraOffsetY + 104 <= baseY - 78
					|| screenX + cameraOffsetX + 88 <= baseX - 34
					|| screenX + cameraOffsetX + 88 >= baseX + 34)
					&& (dist1 = (screenX + cameraOffsetX + 88 - baseX) * (screenX + cameraOffsetX + 88 - baseX)
							+ (screenY + cameraOffsetY + 104 - baseY) * (screenY + cameraOffsetY + 104 - baseY))
							< bestDist) {
				bestX = dx1;
				bestY = dy1;
				bestDist = dist1;
			}
			int dx2 = (sinTable[(angleIdx + 128) & 0x1ff] * 150 + sinTable[angleIdx & 0x1ff] * -40) >> 10;
			int dy2 = (-sinTable[angleIdx & 0x1ff] * 150 + sinTable[(angleIdx + 128) & 0x1ff] * -40) >> 10;
			projectLocal(dx2, dy2);
			int dist2;
			if ((screenY + cameraOffsetY + 104 >= baseY
					|| screenY + cameraOffsetY + 104 <= baseY - 78
					|| screenX + cameraOffsetX + 88 <= baseX - 34
					|| screenX + cameraOffsetX + 88 >= baseX + 34)
					&& (dist2 = (screenX + cameraOffsetX + 88 - baseX) * (screenX + cameraOffsetX + 88 - baseX)
							+ (screenY + cameraOffsetY + 104 - baseY) * (screenY + cameraOffsetY + 104 - baseY))
							< bestDist) {
				bestX = dx2;
				bestY = dy2;
				bestDist = dist2;
			}
			int dx3 = (sinTable[(angleIdx + 128) & 0x1ff] * 150 + sinTable[angleIdx & 0x1ff] * 40) >> 10;
			int dy3 = (-sinTable[angleIdx & 0x1ff] * 150 + sinTable[(angleIdx + 128) & 0x1ff] * 40) >> 10;
			projectLocal(dx3, dy3);
			int dist3;
			if ((screenY + cameraOffsetY + 104 >= baseY
					|| screenY + cameraOffsetY + 104 <= baseY - 78
					|| screenX + cameraOffsetX + 88 <= baseX - 34
					|| screenX + cameraOffsetX + 88 >= baseX + 34)
					&& (dist3 = (screenX + cameraOffsetX + 88 - baseX) * (screenX + cameraOffsetX + 88 - baseX)
							+ (screenY + cameraOffsetY + 104 - baseY) * (screenY + cameraOffsetY + 104 - baseY))
							< bestDist) {
				bestX = dx3;
				bestY = dy3;
				bestDist = dist3;
			}
			int dx4 = ((sinTable[angleIdx + 128 & 0x1ff] * 150) + 0) >> 10;
			int dy4 = ((-sinTable[angleIdx & 0x1ff] * 150) + 0) >> 10;
			projectLocal(dx4, dy4);
			int dist4;
			if ((screenY + cameraOffsetY + 104 >= baseY
					|| screenY + cameraOffsetY + 104 <= baseY - 78
					|| screenX + cameraOffsetX + 88 <= baseX - 34
					|| screenX + cameraOffsetX + 88 >= baseX + 34)
					&& (dist4 = (screenX + cameraOffsetX + 88 - baseX) * (screenX + cameraOffsetX + 88 - baseX)
							+ (screenY + cameraOffsetY + 104 - baseY) * (screenY + cameraOffsetY + 104 - baseY))
							< bestDist) {
				bestX = dx4;
				bestY = dy4;
				bestDist = dist4;
			}
		}
		// Results are unprojected local offsets, not screen positions.
		dieLandX = bestX;
		dieLandY = bestY;
		dieThrowMidX = bestX + 20;
		dieThrowMidY = bestY + 140;
	}

	private static int countPieces(int side, int position) {
		int count = 0;
		for (int idx = 0; idx < playerCount; idx++) {
			if ((players[idx].side == side || position == 0) && players[idx].position == position) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 6 themes x 3 difficulties = 18 cells. Each cell has 6 done flags, 5 questionAsked flags and one
	 * count, indexed cell*6+k and cell*5+k.
	 */
	private static void initQuestionBank() {
		variantUsed = new boolean[108];
		currentVariants = new int[18];
		questionAsked = new boolean[90];
		answerOrder = new int[4];
		for (int i = 0; i < 4; i++) {
			answerOrder[i] = i;
		}
		if (loadQuestionUsage()) {
			for (int theme = 0; theme < 6; theme++) {
				for (int difficulty = 0; difficulty < 3; difficulty++) {
					loadQuestionSet(theme, difficulty, currentVariants[theme * 3 + difficulty]);
				}
			}
		} else {
			for (int i = 0; i < 18; i++) {
				currentVariants[i] = -1;
			}
			for (int i = 0; i < 108; i++) {
				variantUsed[i] = false;
			}
			for (int theme = 0; theme < 6; theme++) {
				for (int difficulty = 0; difficulty < 3; difficulty++) {
					nextQuestionSet(theme, difficulty);
				}
			}
			// Fresh state is saved at once so the next start finds a record.
			saveQuestionUsage();
		}
	}

	private static void releaseQuestionBank() {
		variantUsed = null;
		currentVariants = null;
		questionAsked = null;
		answerOrder = null;
	}

	private static void pickQuestion(int theme, int difficulty) {
		category = theme;
		GameScreen.difficulty = difficulty;
		boolean complete = true;
		// When all five picks are used the entry is finished. nextQuestionSet must leave at least one
		// questionAsked flag clear, or the pick loop below never ends.
		for (int k = 0; k < 5 && complete; k++) {
			if (!questionAsked[theme * 3 * 5 + difficulty * 5 + k]) {
				complete = false;
			}
		}
		if (complete) {
			// currentVariants for this cell must be 0..5 here; the initial -1 would land in the
			// previous cell's flags.
			variantUsed[theme * 3 * 6 + difficulty * 6 + currentVariants[theme * 3 + difficulty]] = true;
			nextQuestionSet(theme, difficulty);
		}
		int pick;
		do {
			pick = randomNonNegative() % 5;
		} while (questionAsked[theme * 3 * 5 + difficulty * 5 + pick]);
		questionIndex = pick;
		for (int m = 0; m < 4; m++) {
			answerOrder[m] = m;
		}
		// Count the non-empty answer strings for the chosen entry
		for (answerCount = 0; answerCount < 4 && texts[questionTable[((category * 3 * 6 + GameScreen.difficulty * 6 + currentVariants[category * 3 + GameScreen.difficulty]) * 2 )
				+ 1] + 5 * questionIndex + answerOrder[answerCount] + 1].length() > 0;) {
			answerCount++;
		}
		shuffleAnswers();
		// The pick is marked used only after the text is refreshed, and it is saved so it is not
		// offered again after a restart.
		questionAsked[theme * 3 * 5 + difficulty * 5 + pick] = true;
		saveQuestionUsage();
	}

	/**
	 * Record "q" holds 54 ints in the same order saveQuestionUsage writes them: 18 done masks of 6 bits,
	 * 18 counts, then 18 questionAsked masks of 5 bits.
	 */
	private static boolean loadQuestionUsage() {
		byte[] data = readRecord("q");
		if (data != null) {
			try {
				loadBuffer = new ByteArrayInputStream(data);
				saveIn = new DataInputStream(loadBuffer);
				for (int row = 0; row < 18; row++) {
					int bits = saveIn.readInt();
					for (int bit = 0; bit < 6; bit++)
						variantUsed[row * 6 + bit] = (bits & (1 << bit)) != 0;
				}
				for (int row = 0; row < 18; row++)
					currentVariants[row] = saveIn.readInt();
				for (int row = 0; row < 18; row++) {
					int bits = saveIn.readInt();
					for (int bit = 0; bit < 5; bit++)
						questionAsked[row * 5 + bit] = (bits & (1 << bit)) != 0;
				}
				loadBuffer = null;
				saveIn = null;
				return true;
			} catch (Exception ex) {
			}
			return false;
		}
		return false;
	}

	// Writes the board flags and counts as one record
	private static void saveQuestionUsage() {
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveOut = new DataOutputStream(saveBuffer);
			for (int row = 0; row < 18; row++) {
				int bits = 0;
				for (int bit = 0; bit < 6; bit++)
					if (variantUsed[row * 6 + bit])
						bits |= 1 << bit;
				saveOut.writeInt(bits);
			}
			for (int row = 0; row < 18; row++)
				saveOut.writeInt(currentVariants[row]);
			for (int row = 0; row < 18; row++) {
				int bits = 0;
				for (int bit = 0; bit < 5; bit++)
					if (questionAsked[row * 5 + bit])
						bits |= 1 << bit;
				saveOut.writeInt(bits);
			}
			byte[] data = saveBuffer.toByteArray();
			saveBuffer = null;
			saveOut = null;
			writeRecord("q", data);
		} catch (Exception ex) {
		}
	}
  private static final class Piece {
    public boolean out;
    public boolean lastCorrect;
    public boolean stayUsed;
    public boolean lifeLost;
    public int lives;
    public int colorIndex;
    public int wedges;
    public int position;
    public int side;
    public int score;
    public int streak;
    public int turns;
    public int correctAnswers;
    public int wrongAnswers;
    public int[] correctByCategory;
    public int[] wrongByCategory;
    public String name;
  }

  private static void loadQuestionSet(int theme, int difficulty, int variant) {
    // Each difficulty has six variants with two entries per variant, and each theme has three difficulties.
    // Only the first entry of each pair is loaded. Theme 1, difficulty 2, variant 3 reads entry (18 + 12
    // + 3) * 2 = 66.
    loadStrings(questionTable[(theme * 3 * 6 + difficulty * 6 + variant) * 2]);
    System.gc();
  }

  private static void unloadQuestionSet(int theme, int difficulty, int variant) {
    System.gc();
  }

  private static void nextQuestionSet(int theme, int difficulty) {
    int current = currentVariants[theme * 3 + difficulty];
    if (current >= 0) {
      unloadQuestionSet(theme, difficulty, current);
    }
    // once all six variants were used, start over
    boolean allUsed = true;
    for (int n = 0; n < 6 && allUsed; n++) {
      if (!variantUsed[theme * 3 * 6 + difficulty * 6 + n]) {
        allUsed = false;
      }
    }
    if (allUsed) {
      for (int n = 0; n < 6; n++) {
        variantUsed[theme * 3 * 6 + difficulty * 6 + n] = false;
      }
    }
    // The reset above guarantees at least one unused variant, so this loop ends.
    int variant;
    do {
      variant = randomNonNegative() % 6;
    } while (variantUsed[theme * 3 * 6 + difficulty * 6 + variant]);
    loadQuestionSet(theme, difficulty, variant);
    currentVariants[theme * 3 + difficulty] = variant;
    for (int n = 0; n < 5; n++) {
      // Five flags per difficulty, laid out at theme * 15 + difficulty * 5.
      questionAsked[theme * 3 * 5 + difficulty * 5 + n] = false;
    }
  }

  private static void shuffleAnswers() {
    // Only four slots are cleared, so answerCount must not exceed 4.
    answerOrder[0] = -1;
    answerOrder[1] = -1;
    answerOrder[2] = -1;
    answerOrder[3] = -1;
    for (int answer = 0; answer < answerCount; answer++) {
      // Takes the pick-th slot that is still free, and slot = answerCount ends the inner loop once
      // it is placed. The divisor is at least 1 because answer < answerCount. answerOrder[slot] receives
      // an answer number, so correctAnswerPos is the slot that gets answer 0.
      int pick = randomNonNegative() % (answerCount - answer);
      int freeIndex = 0;
      for (int slot = 0; slot < answerCount; slot++) {
        if (answerOrder[slot] < 0) {
          if (freeIndex == pick) {
            answerOrder[slot] = answer;
            if (answer == 0) {
              correctAnswerPos = slot;
            }
            slot = answerCount;
          } else {
            freeIndex++;
          }
        }
      }
    }
  }

  /**
   * colorIndex and name survive a reset.
   */
  private static void resetPlayer(Piece player) {
    player.out = false;
    player.lastCorrect = false;
    player.stayUsed = false;
    player.lifeLost = false;
    player.lives = 5;
    player.wedges = 0;
    player.position = 0;
    player.side = 0;
    player.score = 0;
    player.streak = 0;
    player.turns = 0;
    player.correctAnswers = 0;
    player.wrongAnswers = 0;
    for (int n = 0; n < 6; n++) {
      player.correctByCategory[n] = 0;
      player.wrongByCategory[n] = 0;
    }
  }

  /**
   * The field order must match readPlayer exactly. collected, attempts and name are not stored.
   * Write errors are swallowed and can leave a partial record.
   */
  private static void writePlayer(Piece player) {
    try {
      saveOut.writeBoolean(player.out);
      saveOut.writeBoolean(player.lastCorrect);
      saveOut.writeBoolean(player.stayUsed);
      saveOut.writeBoolean(player.lifeLost);
      saveOut.writeInt(player.lives);
      saveOut.writeInt(player.colorIndex);
      saveOut.writeInt(player.wedges);
      saveOut.writeInt(player.position);
      saveOut.writeInt(player.side);
      saveOut.writeInt(player.score);
      saveOut.writeInt(player.streak);
      saveOut.writeInt(player.turns);
      saveOut.writeInt(player.correctAnswers);
      saveOut.writeInt(player.wrongAnswers);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * A failed read stops mid-record, so the later fields keep their previous values.
   */
  private static void readPlayer(Piece player) {
    try {
      player.out = saveIn.readBoolean();
      player.lastCorrect = saveIn.readBoolean();
      player.stayUsed = saveIn.readBoolean();
      player.lifeLost = saveIn.readBoolean();
      player.lives = saveIn.readInt();
      player.colorIndex = saveIn.readInt();
      player.wedges = saveIn.readInt();
      player.position = saveIn.readInt();
      player.side = saveIn.readInt();
      player.score = saveIn.readInt();
      player.streak = saveIn.readInt();
      player.turns = saveIn.readInt();
      player.correctAnswers = saveIn.readInt();
      player.wrongAnswers = saveIn.readInt();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  private static void createPlayers() {
    players = new Piece[6];
    for (int n = 0; n < 6; n++) {
      players[n] = new Piece();
      // resetPlayer needs these arrays, so createPlayers must run first. n % 9 gives colors 0..5
      // to the six players.
      players[n].correctByCategory = new int[6];
      players[n].wrongByCategory = new int[6];
      players[n].colorIndex = n % 9;
      players[n].name = null;
    }
    // Holds 12 (side, position) pairs. addMove writes without a bounds check.
    moves = new int[24];
    moveOrder = new int[24];
  }

  private static void resetPlayers(int count) {
    for (int n = 0; n < count; n++) {
      resetPlayer(players[n]);
    }
    moveCount = 0;
  }

  // stores a move target as (side, position), wrapping the side around the board
  private static void addMove(int side, int position) {
    // Wrapping covers only one step past either end, which is all the callers pass (side - 1 or
    // side + 1 with side in 0..5).
    if (side < 0) {
      side = 5;
    }
    if (side > 5) {
      side = 0;
    }
    moves[moveCount * 2] = side;
    moves[moveCount * 2 + 1] = position;
    moveCount++;
  }

  private static void chooseBestMove() {
    sortIndices(moveOrder, moveCount, 0);
    // selectedMove indexes moveOrder, not moves, so read the chosen move as moves[moveOrder[selectedMove]
    // * 2]. Ties keep the earlier move in angle order, and if every value is zero the first one
    // wins.
    selectedMove = 0;
    int bestValue = 0;
    for (int n = 0; n < moveCount; n++) {
      int move = moveOrder[n];
      int position = moves[move * 2 + 1];
      int side = moves[move * 2];
      int value = 0;
      // Landing on an element not yet in wedges is worth 20. In game mode 1 any cell
      // counts; otherwise only position 6 does.
      if ((gameMode == 1 || position == 6)
          && (players[currentPlayer].wedges & 1 << cellCategories[side * 12 + position]) == 0) {
        value += 20;
      }
      if (position == 9) {
        value += 3;
      }
      // Once all six elements are collected (mask 63), a target lower than the current position is
      // worth 5 more.
      if ((players[currentPlayer].wedges & 0x3f) == 63 && position < players[currentPlayer].position) {
        value += 5;
      }
      if (players[currentPlayer].position == 0 && side == 3) {
        value += 2;
      }
      if (side == (players[currentPlayer].side - 1 + 6) % 6
          || position > 5 && position < players[currentPlayer].position) {
        value++;
      }
      if (value > bestValue) {
        bestValue = value;
        selectedMove = n;
      }
    }
  }

  private static void findMoves(int player, int steps) {
    int side = players[player].side;
    int position = players[player].position;
    moveCount = 0;
    // Staying on position 6 is offered only once. Searching for moves already sets stayUsed,
    // even if that move is never taken.
    if (position == 6 && !players[currentPlayer].lastCorrect && !players[currentPlayer].stayUsed) {
      addMove(side, position);
      players[currentPlayer].stayUsed = true;
    }
    if (position == 0) {
      for (int n = 0; n < 6; n++) {
        addMove(n, steps);
      }
    } else if (position < 6) {
      if (steps > position) {
        // Going down past 0 continues on every other side. Position 2 with 5 steps gives position
        // 3 on the five other sides.
        for (int n = 0; n < 6; n++) {
          if (n != side) {
            addMove(n, steps - position);
          }
        }
      } else {
        addMove(side, position - steps);
      }
      if (steps + position > 6) {
        addMove(side, position + steps);
        // Passing 6 on the way up gives two targets: further along this side, and onto the
        // previous side at 12 minus the overshoot. Position 4 with 4 steps gives (side, 8) and
        // (side - 1, 10).
        addMove(side - 1, 12 - (position + steps - 6));
      } else {
        addMove(side, position + steps);
      }
    } else {
      // backOver > 0 means walking back passes below 6 onto the previous side. Position 8 with 4
      // steps gives backOver 2 and the target (side - 1, 10). forwardOver counts steps beyond 12:
      // position 10 with 4 steps gives 2, so the targets are (side + 1, 8) and (side + 1, 4).
      int backOver = 6 - (position - steps);
      int forwardOver = position + steps - 12;
      if (backOver > 0) {
        addMove(side - 1, 12 - backOver);
      }
      addMove(side, position - steps);
      if (forwardOver < 0) {
        addMove(side, 12 + forwardOver);
      } else if (forwardOver == 0) {
        addMove(side + 1, 6);
      } else if (forwardOver > 0) {
        addMove(side + 1, 6 + forwardOver);
        addMove(side + 1, 6 - forwardOver);
      }
    }
    // position 9 also leads to the opposite side
    for (int n = 0; n < moveCount; n++) {
      if (moves[n * 2 + 1] == 9) {
        // moveCount grows inside this loop, so added moves are scanned too. They all sit on
        // position 6, so nothing further is added. The linked side is side + 3 modulo 6.
        switch (moves[n * 2]) {
          case 0:
            addMove(3, 6);
            break;
          case 1:
            addMove(4, 6);
            break;
          case 2:
            addMove(5, 6);
            break;
          case 3:
            addMove(0, 6);
            break;
          case 4:
            addMove(1, 6);
            break;
          case 5:
            addMove(2, 6);
            break;
          default:
            break;
        }
      }
    }
    chooseBestMove();
  }

  private static void drawMoves(boolean showAll) {
    int selectedHeight = 0;
    int n = 0;
    while (true) {
      if (n >= moveCount) {
        if (!showAll) {
          projectPoint(moves[moveOrder[selectedMove] * 2], moves[moveOrder[selectedMove] * 2 + 1]);
          // 88 and 104 are the centre of the 176 x 208 screen. The marker floats 16 pixels above
          // the chosen stack and bobs at half the speed of the piece bounce (tick >> 2 against
          // tick >> 1). The table index is masked to 0..511 and the value scaled by 8/1024.
          drawSprite(41, screenX + cameraOffsetX + 88,
              screenY + cameraOffsetY + 104 - 16 - (sinTable[clockMs >> 2 & 0x1ff] * 8 >> 10) - selectedHeight, 33, 0);
        }
        return;
      }
      int stack;
      int height = (stack = countPieces(moves[n * 2], moves[n * 2 + 1])) * 8 - 2;
      // A stack of s is lifted s * 8 - 2 pixels, clamped at 0 for an empty cell.
      if (height < 0) {
        height = 0;
      }
      // Equivalent to showAll || stack != 0: empty cells are drawn only when showing all.
      if (showAll && stack == 0 || stack != 0) {
        projectPoint(moves[n * 2], moves[n * 2 + 1]);
        int bounce = 0;
        if ((moves[n * 2] == players[currentPlayer].side || players[currentPlayer].position == 0)
            && moves[n * 2 + 1] == players[currentPlayer].position) {
          bounce = absValue(sinTable[clockMs >> 1 & 0x1ff] * 8 >> 10);
        }
        if (n != moveOrder[selectedMove]) {
          drawSprite(60, screenX + cameraOffsetX + 88, screenY + cameraOffsetY + 104 - height - bounce, 3, 0);
        } else {
          selectedHeight = height;
          // The best move alternates between sprites 59 and 60 with blinkOn.
          drawSprite(59 + (1 - (blinkOn ? 1 : 0)), screenX + cameraOffsetX + 88,
              screenY + cameraOffsetY + 104 - height - bounce, 3, 0);
        }
      }
      n++;
    }
  }

  private static int playerColor(int colorIndex) {
    // These are 24-bit RGB values; any index outside 0..8 gives -1.
    switch (colorIndex) {
      case 0:
        return 1884159;
      case 1:
        return 11173195;
      case 2:
        return 47450;
      case 3:
        return 16593056;
      case 4:
        return 16741400;
      case 5:
        return 16773971;
      case 6:
        return 11493171;
      case 7:
        return 15466239;
      case 8:
        return 15722363;
      default:
        return -1;
    }
  }

  // mode 0: angle of a move seen from the current player, 1: screen depth of a player, 2: points
  private static int sortKey(int[] order, int index, int mode) {
    switch (mode) {
      case 0:
        {
          // Mode 0 overwrites the shared screenX and screenY, so their values after a sort belong to
          // the last compared move.
          projectPoint(players[currentPlayer].side, players[currentPlayer].position);
          int originX = screenX;
          int originY = screenY;
          projectPoint(moves[order[index] * 2], moves[order[index] * 2 + 1]);
          int quadrant = 1;
          screenX -= originX;
          screenY -= originY;
          if (screenX < 0 && screenY < 0) {
            screenX = -screenX;
            screenY = -screenY;
            quadrant = 3;
          } else if (screenX < 0) {
            quadrant = 4;
            int swap = -screenX;
            screenX = screenY;
            screenY = swap;
          } else if (screenY < 0) {
            quadrant = 2;
            int swap = screenX;
            screenX = -screenY;
            screenY = swap;
          }
          // After the rotation both coordinates are non-negative, so x + y is zero only here. This
          // return keeps the division below from dividing by zero.
          if (screenX == 0 && screenY == 0) {
            return 0;
          }
          // A pseudo-angle without trigonometry. The offset is turned into the first quadrant,
          // each quadrant adds 10000, and x * 1000 / (x + y) gives 0..1000 within it. An offset of
          // (3, 1) in quadrant 1 gives 10000 + 750 = 10750.
          return quadrant * 10000 + screenX * 1000 / (screenX + screenY);
        }
      case 1:
        {
          projectPoint(players[order[index]].side, players[order[index]].position);
          int bonus = order[index] == currentPlayer ? 5 : 0;
          // Multiplying screenY by 100 keeps the +5 from reordering different rows, so the current
          // player is drawn later only when depths tie.
          return screenY * 100 + bonus;
        }
      case 2:
        // Negated so the ascending sort puts the most points first.
        return -players[order[index]].score;
      default:
        return 0;
    }
  }

  /**
   * Bubble sort over indices; order must hold count entries. Only strictly smaller keys swap, so
   * equal keys keep their order. Keys are recomputed on every comparison.
   */
  private static void sortIndices(int[] order, int count, int mode) {
    for (int n = 0; n < count; n++) {
      order[n] = n;
    }
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      for (int n = 0; n < count - 1; n++) {
        int first = sortKey(order, n, mode);
        int second = sortKey(order, n + 1, mode);
        if (second < first) {
          int swap = order[n];
          order[n] = order[n + 1];
          order[n + 1] = swap;
          swapped = true;
        }
      }
    }
  }

  /**
   * hudScore itself is not changed here. drawHud counts from hudScore toward targetScore at rate per
   * 1000 time units.
   */
  private static void addScore(int amount, int rate) {
    targetScore = hudScore + amount;
    scoreStartTime = gameTime;
    scoreRate = rate;
  }

  private static void drawHud() {
    outlineColor = 0;
    String multiplierText = "";
    if (hudMultiplier > 0) {
      multiplierText = replacePlaceholder(texts[102], String.valueOf(hudMultiplier), 1);
    }
    switch (currentScreen) {
      case 2:
      case 3:
      case 4:
        {
          if (gameMode != 2 && hudMultiplier > 0) {
            int multiplierWidth = getTextWidth(1024, multiplierText);
            int remaining = rolledDifficulty == 0 ? 50 : 50;
            if (hudScore != targetScore
                && (remaining = 50 - (gameTime - scoreStartTime) * (scoreRate / hudMultiplier) / 1000) < 0) {
              remaining = 0;
            }
            String remainingText = replacePlaceholder(texts[100], String.valueOf(remaining), 1);
            graphics.setColor(playerColor(players[currentPlayer].colorIndex));
            drawText(1024, remainingText, 172 - multiplierWidth, 4, 24);
          }
          int element = cellCategories[moves[moveOrder[selectedMove] * 2] * 12 + moves[moveOrder[selectedMove] * 2 + 1]];
          // Cell types above 9 are shown as type 7.
          if (element > 9) {
            element = 7;
          }
          int lineOffset = 11 - (getFontHeight(1024) >> 1);
          if (currentScreen != 4) {
            // Eight tiles at x = 0, 23, ..., 161 cover the 176-pixel width.
            for (int x = 0; x < 176; x += 23) {
              drawSprite(40, x, 208, 36, 0);
            }
            int textIndex = -1;
            if (element < 6) {
              graphics.setColor(categoryTextColor(element));
              textIndex = 61 + element;
            } else if (element == 6) {
              graphics.setColor(16777215);
              textIndex = 76;
            } else if (element == 7) {
              graphics.setColor(16777215);
              textIndex = 75;
            }
            int textX = 4 + getImageWidth(63 + element) + 4;
            if (textIndex >= 0) {
              drawText(1024, texts[textIndex], textX, 208 - lineOffset - getFontHeight(1024), 20);
            }
            if (gameMode != 1 && moves[moveOrder[selectedMove] * 2 + 1] != 6 || element >= 6
                || (players[currentPlayer].wedges & 1 << element) != 0) {
              drawSprite(63 + element, 4, 208 - lineOffset - (getFontHeight(1024) >> 1), 6, 0);
            }
            if ((gameMode == 1 || moves[moveOrder[selectedMove] * 2 + 1] == 6) && element < 6
                && (players[currentPlayer].wedges & 1 << element) == 0) {
              drawSprite(122 + element, 12, 208 - lineOffset - (getFontHeight(1024) >> 1), 3, 0);
            }
          }
          if (hudMultiplier > 0) {
            drawSprite(34 + dieValue - 1, 172, 4 + getFontHeight(1024), 24, 0);
          }
        }
        // falls through to draw the player's name and score
      case 1:
        {
          graphics.setColor(playerColor(players[currentPlayer].colorIndex));
          drawText(1024, String.valueOf(players[currentPlayer].name), 4, 4, 20);
          int shownScore = hudScore;
          if (hudScore != targetScore) {
            int elapsed = gameTime - scoreStartTime;
            int counted = hudScore + elapsed * scoreRate / 1000;
            // With hudScore 100, scoreRate 50 and 400 elapsed this gives 120, capped at targetScore.
            if (counted >= targetScore) {
              shownScore = targetScore;
            } else {
              shownScore = counted;
            }
          }
          String scoreText = replacePlaceholder(texts[101], String.valueOf(shownScore), 1);
          // Game mode 2 shows the active element in place of the time and the collected icons.
          if (gameMode == 2) {
            drawText(1024, scoreText, 172, 4, 24);
            graphics.setColor(categoryTextColor(category));
            drawText(1024, texts[61 + category], 4, 4 + getFontHeight(1024), 20);
            return;
          }
          drawText(1024, scoreText, 4, 4 + getFontHeight(1024), 20);
          if (hudMultiplier > 0) {
            drawText(1024, multiplierText, 172, 4, 24);
          }
          int iconX = 0;
          for (int n = 0; n < 6; n++) {
            if ((players[currentPlayer].wedges & 1 << n) != 0) {
              drawSprite(116 + n, 4 + iconX, 4 + getFontHeight(1024) * 2, 20, 0);
              iconX += 9;
            }
          }
          break;
        }
      default:
        break;
    }
  }

  private static void drawBackground() {
    fillGradient(0, 0, 176, 208, 16715036, 4917504, 256);
    // >> binds more loosely than -, so this is (207 - font height) / 2.
    drawSprite(1, 88, 207 - getFontHeight(1024) >> 1, 3, 0);
  }

  private static void showMessage(String text) {
    layoutText(12, 1024, text, 154, 197 - (5 + getFontHeight(1024)), true, false);
  }

  private static void showPlayerOut() {
    panelScroll = 0;
    panelCentered = true;
    String message = texts[81];
    // texts[81] is used only when all six elements are collected (mask 63) and lives remain.
    // Otherwise the points fill parameter 2.
    if ((players[currentPlayer].wedges & 0x3f) != 63 || players[currentPlayer].lives <= 0) {
      message = replacePlaceholder(texts[82], String.valueOf(players[currentPlayer].score), 2);
    }
    showMessage(replacePlaceholder(replacePlaceholder(message, players[currentPlayer].name, 1),
        String.valueOf(10 + players[currentPlayer].colorIndex), 3));
  }

  private static void showTurnStart() {
    panelScroll = 0;
    panelCentered = true;
    String message;
    if (gameMode == 2) {
      message = replacePlaceholder(texts[80], String.valueOf(players[currentPlayer].turns + 1), 4);
    } else {
      message = texts[79];
    }
    String withName = replacePlaceholder(message, players[currentPlayer].name, 1);
    String withMode;
    if (gameMode != 1 && gameMode != 2) {
      withMode = replacePlaceholder(replacePlaceholder(withName, "", 2), "1", 3);
    } else {
      withMode = replacePlaceholder(replacePlaceholder(withName, texts[77], 2), "2", 3);
    }
    showMessage(replacePlaceholder(withMode,
        String.valueOf(10 + players[currentPlayer].colorIndex), 5));
  }

  private static void showAllWedgesNotice() {
    panelScroll = 0;
    panelCentered = true;
    showMessage(texts[78]);
  }

  private static void showRanking() {
    panelScroll = 0;
    panelCentered = true;
    // drawOrder must hold playerCount entries.
    sortIndices(drawOrder, playerCount, 2);
    StringBuffer buffer = new StringBuffer();
    buffer.append('\u0016');
    buffer.append(texts[92]);
    buffer.append("\n\n");
    for (int n = 0; n < playerCount; n++) {
      int player = drawOrder[n];
      buffer.append('\u0014');
      buffer.append(n + 1);
      buffer.append(". ");
      buffer.append('\u001b');
      buffer.append(10 + players[player].colorIndex);
      buffer.append(":");
      buffer.append(players[player].name);
      buffer.append('\u0015');
      buffer.append('\u001b');
      buffer.append("1:");
      buffer.append(players[player].score);
      buffer.append('\u001b');
      buffer.append(":");
      buffer.append("\n");
    }
    panelCentered = false;
    showMessage(buffer.toString());
  }

  private static void showPlayerStats() {
    panelScroll = 0;
    panelCentered = true;
    StringBuffer buffer = new StringBuffer();
    buffer.append('\u0016');
    buffer.append(texts[91]);
    buffer.append("\n\n");
    buffer.append('\u001b');
    buffer.append(10 + players[currentPlayer].colorIndex);
    buffer.append(":");
    buffer.append(players[currentPlayer].name);
    buffer.append('\u001b');
    buffer.append(":");
    buffer.append("\n");
    if (gameMode != 2) {
      buffer.append(replacePlaceholder(texts[93], String.valueOf(players[currentPlayer].score), 1));
      buffer.append("\n");
    }
    buffer.append(replacePlaceholder(texts[94], String.valueOf(players[currentPlayer].correctAnswers), 1));
    buffer.append("\n");
    if (gameMode != 2) {
      int games = players[currentPlayer].correctAnswers + players[currentPlayer].wrongAnswers;
      buffer.append(replacePlaceholder(texts[95], String.valueOf(games), 1));
      buffer.append("\n");
      buffer.append(replacePlaceholder(texts[96],
          String.valueOf(games == 0 ? 0 : players[currentPlayer].correctAnswers * 100 / games), 1));
      buffer.append("\n");
    }
    panelCentered = false;
    showMessage(buffer.toString());
  }

    /**
     * All state is static and shared, so it holds one game's data at a time.
     */
    private static void showCategoryStats() {
        panelScroll = 0;
        panelCentered = true;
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
            // This overwrites the raw counts with the percentages of right and wrong answers, so a
            // second call, when the page is shown again after Back, gives the same values. The
            // bars drawn for items 10 to 15 read the converted value.
            players[currentPlayer].correctByCategory[cat] = percent;
            players[currentPlayer].wrongByCategory[cat] = 100 - percent;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append('\u0016');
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
            buffer.append(replacePlaceholder(texts[86], String.valueOf(players[currentPlayer].correctByCategory[cat]), 1));
            buffer.append('\u001b');
            buffer.append(":");
            buffer.append("\n");
        }
        panelCentered = false;
        showMessage(buffer.toString());
    }

    private static void showUnlockMessage() {
        panelScroll = 0;
        panelCentered = true;
        panelCentered = false;
        // Bit 0 of pendingUnlocks takes precedence over bit 1, and texts[99] is shown when neither is
        // set.
        showMessage((pendingUnlocks & 1) != 0 ? texts[97] : (pendingUnlocks & 2) != 0 ? texts[98] : texts[99]);
    }

    private static void drawTextPanel() {
        drawBackground();
        int boxHeight = layoutHeight;
        // The height is clamped to the usable area above the soft key row. For example, a font
        // height of 16 allows 176.
        if (boxHeight > 197 - (5 + getFontHeight(1024))) {
            boxHeight = 197 - (5 + getFontHeight(1024));
        }
        graphics.setColor(16777215);
        graphics.drawLine(10, 5, 165, 5);
        graphics.drawLine(5, 10, 5, 208 - (5 + getFontHeight(1024)) - 5);
        graphics.drawLine(170, 10, 170, 208 - (5 + getFontHeight(1024)) - 5);
        graphics.drawLine(10, 208 - (5 + getFontHeight(1024)), 165, 208 - (5 + getFontHeight(1024)));
        // rounded corners, each clipped to its own quarter
        setClipRect(4, 4, 6, 6);
        graphics.drawArc(5, 5, 10, 10, 0, 360);
        setClipRect(165, 4, 6, 6);
        graphics.drawArc(160, 5, 10, 10, 0, 360);
        setClipRect(4, 208 - (5 + getFontHeight(1024)) - 5, 6, 6);
        graphics.drawArc(5, 208 - (5 + getFontHeight(1024)) - 5 - 5, 10, 10, 0, 360);
        setClipRect(165, 208 - (5 + getFontHeight(1024)) - 5, 6, 6);
        graphics.drawArc(160, 208 - (5 + getFontHeight(1024)) - 5 - 5, 10, 10, 0, 360);
        // This restores the full 176x208 clip before text drawing sets its own clip.
        setClipRect(0, 0, 176, 208);
        graphics.setColor(11187917);
        outlineColor = 0;
        // The subtraction binds before the shift. For example, with a font height of 16 and a box
        // height of 100, the top is (187 - 100) >> 1 = 43.
        int top = panelCentered ? 208 - (5 + getFontHeight(1024)) - boxHeight >> 1 : 11;
        setClipRect(11, top, 154, 197 - (5 + getFontHeight(1024)));
        drawLines(1024, 11, top, panelScroll);
        setClipRect(0, 0, 176, 208);
        // Arrows appear only with several pages: up when not on the first page and down when not
        // on the last.
        if (scrollRowCount > 1) {
            if (panelScroll > 0) {
                drawSprite(2, 88, 201, 33, 3);
            }
            if (panelScroll < scrollRowCount - 1) {
                drawSprite(2, 88, 202, 17, 1);
            }
        }
        int leftKey = 60;
        int rightKey = 59;
        if (currentScreen == 138) {
            leftKey = 29;
        } else if (currentScreen == 140) {
            leftKey = 29;
        } else if (currentScreen == 141) {
            leftKey = newHighScore ? 29 : 32;
            rightKey = 5;
        } else if (currentScreen == 142) {
            leftKey = newHighScore ? 29 : 32;
        }
        drawSoftKeyLabels(leftKey, rightKey);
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
                return 4 + (149 - getTextWidth(1024, replacePlaceholder(texts[86], "100", 1)) - 4) * percent / 100 + 5 << 16 | getFontHeight(1024);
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
            if (currentScreen == 4) {
                lifeCount = pendingLives & 0xf;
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
                drawSprite(3 + players[currentPlayer].colorIndex, offset + x + 20 * n + 2, y + 2, 20, 0);
            }
        }
        // In mode 2, item 5 draws nothing, matching its zero size.
        if (item == 1 || item == 5 && gameMode != 2) {
            drawPieceBody(x + 17, y + 13, 2, players[currentPlayer].colorIndex, players[currentPlayer].wedges, 0, false);
        }
        if (item >= 10 && item <= 15) {
            int cat = item - 10;
            // This reads the percentage written by showCategoryStats, not a raw count.
            int percent = players[currentPlayer].correctByCategory[cat];
            int barWidth = 149 - getTextWidth(1024, replacePlaceholder(texts[86], "100", 1));
            int[] lightColors = {16252158, 16513785, 16252153, 15661051, 16710649, 16776952};
            // gradient from the category color to the average of it and its light tone
            fillGradient(x + 1, y + 2, 4 + (barWidth - 4) * percent / 100 - 2, getFontHeight(1024) - 4, categoryColors[cat],
                    ((lightColors[cat] & 0xff00ff) * 128 + (categoryColors[cat] & 0xff00ff) * 128 & ~0xff00ff
                    | (lightColors[cat] & 0xff00) * 128 + (categoryColors[cat] & 0xff00) * 128 & 0xff0000) >> 8, 32);
            graphics.setColor(0);
            graphics.drawRect(x, y + 1, 4 + (barWidth - 4) * percent / 100 - 1, getFontHeight(1024) - 3);
        }
        if (item >= 16 && item < 19) {
            // Items 16 to 18 draw token types 6 to 8.
            drawPieceBody(x + 17, y + 13 + 4, 2, item - 10, 0, 0, false);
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
        // The upper clamp runs last, so with scrollRowCount at 0 or less panelScroll ends at scrollRowCount - 1.
        panelScroll += delta;
        if (panelScroll < 0) {
            panelScroll = 0;
        }
        if (panelScroll > scrollRowCount - 1) {
            panelScroll = scrollRowCount - 1;
        }
    }

    /**
     * This must run before setRoundState(1), which writes into particles. The 60 slots hold 20
     * particles of 3 ints each.
     */
    private static void initQuestionScreen() {
        // For example, a font height of 16 gives 38 + 143 / 2 = 109.
        cardCenterY = 38 + (207 - getFontHeight(1024) - 10 - 30 - 8) / 2;
        confetti = new int[60];
        baseCoords = new int[52];
        screenCoords = new int[52];
        initBaseCoords();
    }

    /**
     * After this, any round state that touches particles or effects throws a NullPointerException
     * until initQuestionScreen runs again.
     */
    private static void freeQuestionScreen() {
        baseCoords = null;
        screenCoords = null;
        confetti = null;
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

    // Ends the current player's turn after a question: advanceState lets a player whose last
    // answer was right keep the turn, so that flag is cleared here.
    private static void endTurn() {
        players[currentPlayer].lastCorrect = false;
    }

    private static void setRoundState(int newState) {
        questionState = newState;
        questionStateTime = 0;
        switch (newState) {
            case 1:
                cardScroll = 0;
                selectedAnswer = 0;
                timedOut = false;
                multiplier = players[currentPlayer].streak + 1;
                // A value of -1 marks a field that is not yet set. States 2 and 4 record a time
                // only while it is still negative, so re-entering them keeps the first value.
                timeBonus = -1;
                wedgeBonus = -1;
                pointsEarned = -1;
                answerTimer = -1;
                questionTime = -1;
                layoutAnswerList();
                layoutQuestionText();
                spawnTimer = 0;
                confettiCount = 0;
                // each particle takes three slots: x, y and packed flags
                for (int n = 0; n < 20; n++) {
                    // Each coordinate is an even offset from -65536. With a non-negative random
                    // number, it spans -65536 to 65534.
                    confetti[confettiCount * 3] = -65536 + randomNonNegative() * 2 % 131072;
                    confetti[confettiCount * 3 + 1] = -65536 + randomNonNegative() * 2 % 131072;
                    int kind = randomNonNegative() & 1;
                    // questionState was just set to 1, so the phase here is always 0.
                    int phase = questionState < 4 ? 0 : 2;
                    // This parses as ((5 or 10) + r % 5) << 2, so the speed sits above the two low
                    // bits that hold phase and kind. For example, kind 0 with r % 5 = 3 stores 32.
                    int speed = (kind == 0 ? 5 : 10) + randomNonNegative() % 5 << 2;
                    confetti[confettiCount * 3 + 2] = phase | kind | speed;
                    // Only the value from the last of the 20 passes is kept.
                    spawnTimer = 600 + randomNonNegative() % 400;
                    confettiCount++;
                }
                resetEffects();
                return;
            case 2:
                moveFromPosition = -1;
                if (questionTime < 0) {
                    questionTime = gameTime;
                }
                return;
            case 3:
                cardScroll = 0;
                selectedAnswer = 0;
                layoutAnswerList();
                playSound(5, 128, 1);
                return;
            case 4:
                if (answerTimer < 0) {
                    answerTimer = gameTime;
                    if (gameMode == 1) {
                        playSound(6, 128, 1);
                    }
                }
                return;
            case 5:
                cardScroll = 0;
                layoutQuestionText();
                playSound(5, 128, 1);
                return;
            case 6:
                {
                    cardDropSpeed = 0;
                    cardDropY = 0;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append('\u0016');
                    // In mode 1 with a timeout, no answer was chosen, so its line is omitted.
                    if (gameMode != 1 || !timedOut) {
                        buffer.append('\u0018');
                        buffer.append('\u001b');
                        buffer.append("1:");
                        // The table index has the form (category*18 + difficulty*6 + variant)*2 +
                        // 1. Each variant spans 5 texts, and the answer texts start one past the
                        // base. For example, category 2, difficulty 1 and variant 3 give slot 45
                        // and table entry 91.
                        buffer.append(texts[questionTable[(category * 3 * 6 + difficulty * 6 + currentVariants[category * 3 + difficulty]) * 2 + 1] + 5 * questionIndex + answerOrder[selectedAnswer] + 1]);
                        buffer.append('\u001b');
                        buffer.append(":");
                        buffer.append('\u0018');
                        buffer.append("\n");
                    }
                    if (answerCorrect) {
                        // Mode 2 scores a flat point and clears the streak even on a right answer.
                        if (gameMode == 2) {
                            pointsEarned = 1;
                            players[currentPlayer].score++;
                            wedgeWon = false;
                            players[currentPlayer].streak = 0;
                            players[currentPlayer].lastCorrect = false;
                        } else {
                            // Both difficulty branches give 50, so the points are 50 times (streak
                            // + 1). For example, a streak of 2 earns 150.
                            pointsEarned = (difficulty == 0 ? 50 : 50) * (players[currentPlayer].streak + 1);
                            players[currentPlayer].score += pointsEarned;
                            if (gameMode == 1) {
                                // For example, a answerTimer of 3500 gives a bonus of 100.
                                timeBonus = answerTimer * 200 / 7000;
                                players[currentPlayer].score += timeBonus;
                            }
                            // A player at position 0 holding all six wedge bits puts every player
                            // out. The first such win also sets bit 0 of options[4] and
                            // pendingUnlocks and saves them once.
                            if (players[currentPlayer].position == 0 && (players[currentPlayer].wedges & 0x3f) == 63) {
                                for (int n = 0; n < playerCount; n++) {
                                    players[n].out = true;
                                }
                                if ((options[4] & 1) == 0) {
                                    pendingUnlocks |= 1;
                                    options[4] |= 1;
                                    saveOptions();
                                }
                            }
                            // A wedge is offered only in mode 1 or at position 6, and only for a
                            // category the player does not yet hold.
                            wedgeWon = (gameMode == 1 || players[currentPlayer].position == 6) && (players[currentPlayer].wedges & 1 << category) == 0;
                            if (wedgeWon) {
                                wedgeBonus = 100;
                                players[currentPlayer].score += 100;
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
                        buffer.append(replacePlaceholder(texts[73], String.valueOf(pointsEarned), 1));
                        buffer.append('\u0018');
                        buffer.append("\n");
                        if (gameMode == 1) {
                            buffer.append('\u0018');
                            buffer.append(replacePlaceholder(texts[72], String.valueOf(timeBonus), 1));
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
                        // The right answer is shown only when options[3] is 0.
                        if (options[3] == 0) {
                            buffer.append('\u0018');
                            buffer.append(replacePlaceholder(texts[70],
                                    texts[questionTable[(category * 3 * 6 + difficulty * 6 + currentVariants[category * 3 + difficulty]) * 2 + 1] + 5 * questionIndex + answerOrder[correctAnswerPos] + 1],
                                    1));
                            buffer.append('\u0018');
                            buffer.append("\n");
                        }
                    }
                    layoutText(3, 1024, buffer.toString(), 132, cardCenterY + 41, true, false);
                    return;
                }
            case 7:
                playSound(2, 128, 1);
                return;
            case 8:
                hudMultiplier = -1;
                for (int n = 0; n < confettiCount; n++) {
                    // Keeps the phase and kind bits and replaces the speed field s << 2 with -s <<
                    // 6, so each particle reverses at sixteen times its speed. For example, a
                    // stored 32 (speed 8) becomes -512 (speed -128).
                    confetti[n * 3 + 2] = confetti[n * 3 + 2] & 3 | -(confetti[n * 3 + 2] >> 2) << 4 << 2;
                }
                playSound(3, 128, 1);
                return;
            case 9:
                {
                    hudMultiplier = -1;
                    // The count starts from the score before the wedge bonus added in state 6.
                    // This relies on wedgeBonus having been set to 100 there, not left at -1.
                    hudScore = targetScore = players[currentPlayer].score - wedgeBonus;
                    // The wedge bit is set here, not when the answer is scored. State 6 tests this
                    // bit to decide whether a wedge is won.
                    players[currentPlayer].wedges = players[currentPlayer].wedges | 1 << category;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append('\u0018');
                    buffer.append('\u0016');
                    buffer.append(replacePlaceholder(texts[71], texts[61 + category], 1));
                    buffer.append('\u0018');
                    buffer.append("\n");
                    buffer.append('\u0018');
                    buffer.append(replacePlaceholder(texts[73], String.valueOf(wedgeBonus), 1));
                    buffer.append('\u0018');
                    buffer.append("\n");
                    buffer.append('\u0018');
                    buffer.append('\u0019');
                    buffer.append(9);
                    buffer.append(":");
                    buffer.append('\u0018');
                    buffer.append("\n");
                    layoutText(3, 1024, buffer.toString(), 132, cardCenterY + 41, true, false);
                    playSound(7, 128, 1);
                    return;
                }
            case 10:
                {
                    hudMultiplier = -1;
                    hudScore = targetScore = players[currentPlayer].score;
                    int bonus = 0;
                    // The bonus falls by 100 per turn and stops at 0. For example, 30 turns give
                    // 7000, and 100 or more give 0.
                    if (10000 >= 100 * players[currentPlayer].turns) {
                        bonus = 10000 - 100 * players[currentPlayer].turns;
                    }
                    players[currentPlayer].score += bonus;
                    addScore(bonus, 4000);
                    layoutText(3, 1024,
                            replacePlaceholder(replacePlaceholder(texts[83], String.valueOf(bonus), 1),
                            String.valueOf(players[currentPlayer].turns), 2), 132, cardCenterY + 41, true, false);
                    return;
                }
            case 11:
                {
                    // This is taken before the life bonus is added and is read back, low four bits
                    // only, when drawing lives on screen 4.
                    pendingLives = players[currentPlayer].lives;
                    hudScore = targetScore = players[currentPlayer].score;
                    if (gameMode != 0) {
                        for (int n = 0; n < playerCount; n++) {
                            players[n].score += players[n].lives * 1000;
                        }
                    }
                    int lifeBonus = players[currentPlayer].lives * 1000;
                    layoutText(3, 1024, replacePlaceholder(texts[84], String.valueOf(lifeBonus), 1), 132, cardCenterY + 41, true, false);
                    return;
                }
            case 12:
                hudScore = targetScore = players[currentPlayer].score;
                layoutText(3, 1024, replacePlaceholder(texts[85], String.valueOf(players[currentPlayer].score), 1), 132, cardCenterY + 41, true, false);
                resetEffects();
                // scatter effects on a circle around the screen center
                for (int n = 0; n < 20; n++) {
                    // Angle is 0 to 511. Adding 128, a quarter turn, turns the sine lookup into a
                    // cosine, and the shift by 10 treats table entries as fractions of 1024.
                    int angle = randomNonNegative() & 0x1ff;
                    int radius = randomNonNegative() % 58;
                    addEffect(1, 88 + (sinTable[angle] * radius >> 10), cardCenterY + (sinTable[angle + 128 & 0x1ff] * radius >> 10));
                }
                return;
            case 13:
                hudMultiplier = -1;
                hudScore = targetScore = players[currentPlayer].score;
                // The current player keeps the turn without a full set of six wedges if they
                // answered right and are not out, or if it is mode 0 and they are leading.
                // Otherwise the turn ends.
                if (players[currentPlayer].wedges != 63 && (players[currentPlayer].lastCorrect && !players[currentPlayer].out || gameMode == 0 && findNextActivePlayer() == currentPlayer)) {
                    break;
                }
                endTurn();
                break;
            default:
                break;
        }
    }
    private static void updateQuestionScreen(int dt) {
        questionStateTime += dt;
        updateEffects(dt);
        // In difficulty 1 the run ends once 7000 gameTime units have passed since answerTimer. A
        // negative answerTimer disables this.
        if (gameMode == 1 && questionState < 6 && answerTimer >= 0 && gameTime - answerTimer >= 7000) {
            answerCorrect = false;
            timedOut = true;
            setRoundState(6);
        }
        switch (questionState) {
            case 1:
                if (questionStateTime >= 1500) {
                    setRoundState(2);
                }
                break;
            case 3:
                if (questionStateTime >= 400) {
                    setRoundState(4);
                }
                break;
            case 5:
                if (questionStateTime >= 400) {
                    setRoundState(2);
                }
                break;
            case 6:
                // Velocity cardDropSpeed drops by 8 per ms each frame and cardDropY integrates it, so the
                // drop accelerates.
                cardDropSpeed += (-dt) << 3;
                cardDropY += cardDropSpeed;
                // Past -33399 the velocity bounces. With answerCorrect it is reversed and doubled and
                // the game enters state 7; otherwise it is reversed and halved and the game enters
                // state 8.
                if (cardDropY < -33399) {
                    if (answerCorrect) {
                        cardDropSpeed = (-cardDropSpeed) << 1;
                        setRoundState(7);
                        break;
                    }
                    cardDropSpeed = (-cardDropSpeed) >> 1;
                    setRoundState(8);
                }
                break;
            case 7:
                cardDropY += cardDropSpeed;
                // Because of the else-if, the extra award waits until the pending bonus is spent.
                // Both use -1 so each fires only once.
                if (questionStateTime >= 1800 && pointsEarned >= 0) {
                    addScore(pointsEarned, 50 * multiplier);
                    pointsEarned = -1;
                } else if (questionStateTime >= 3250) {
                    if (gameMode == 1 && timeBonus >= 0) {
                        hudScore = targetScore;
                        addScore(timeBonus, 50);
                        timeBonus = -1;
                    }
                    hudMultiplier = -1;
                }
                // State 7 lasts longer in difficulty 1, which leaves room for the extra award at
                // 3250 ms.
                if (questionStateTime >= (gameMode == 1 ? 5500 : 4000)) {
                    if (players[currentPlayer].out) {
                        setRoundState(10);
                        break;
                    }
                    if (wedgeWon) {
                        setRoundState(9);
                        break;
                    }
                    setRoundState(13);
                }
                break;
            case 8:
                cardDropSpeed += (-dt) << 3;
                cardDropY += cardDropSpeed;
                if (questionStateTime >= 3000) {
                    setRoundState(13);
                }
                break;
            case 9:
                if (questionStateTime >= 3300 && wedgeBonus >= 0) {
                    addScore(wedgeBonus, 50);
                    wedgeBonus = -1;
                }
                if (questionStateTime >= 6500) {
                    setRoundState(13);
                }
                break;
            case 10:
                if (questionStateTime >= 7000) {
                    if (gameMode != 0) {
                        setRoundState(11);
                        break;
                    }
                    setRoundState(12);
                }
                break;
            case 11:
                // Releases one unit every 500 ms after the first 500 ms. Each release sets
                // hudScore and targetScore to the score less the remaining count times 1000,
                // then awards 1000.
                if (((pendingLives & 15) > 0) && (((questionStateTime - 500) / 500) > (players[currentPlayer].lives - (pendingLives & 15)))) {
                    int score = players[currentPlayer].score - ((pendingLives & 15) * 1000);
                    hudScore = score;
                    targetScore = score;
                    // The low four bits hold a count, decremented here; the upper bits are kept
                    // and bit 4 is set. The count is above zero at this point, so the decrement
                    // never borrows into bit 4.
                    pendingLives = ((pendingLives & 15) - 1) | ((pendingLives & -16) | 16);
                    addScore(1000, 4000);
                }
                if (questionStateTime >= 7000) {
                    setRoundState(12);
                }
                break;
            case 12:
                if (questionStateTime >= 5000) {
                    setRoundState(13);
                }
                break;
            case 13:
                if (questionStateTime >= 1000) {
                    advanceState();
                }
                break;
            default:
                break;
        }
        if (questionState <= 6 || questionState == 8 || questionState == 7) {
            // Each entry holds three ints: x, y and packed kind/layer/speed bits.
            for (int i = 0; i < confettiCount; i++) {
                // y moves by the speed field (packed value >> 2) per ms. An entry is dropped once
                // y leaves -65536..65536.
                confetti[i * 3 + 1] -= (confetti[i * 3 + 2] >> 2) * dt;
                int remove = 0;
                if (confetti[i * 3 + 1] < -65536 || confetti[i * 3 + 1] > 65536) {
                    remove = 1;
                }
                // In state 7 each entry bursts at its own time, 350 ms plus a hash-derived offset
                // keyed on its speed.
                if (questionState == 7 && questionStateTime >= 350 + hashInt((confetti[i * 3 + 2] >> 2) * 827 + 18247) / 7 % 1000) {
                    // x and y are 16.16 fractions. x maps -65536 to pixel 0 and 65536 to pixel
                    // 176; y is scaled by cardCenterY + 19 around cardCenterY.
                    addEffect(1, 88 + (88 * confetti[i * 3] >> 16), cardCenterY + ((cardCenterY + 19) * confetti[i * 3 + 1] >> 16));
                    remove = 1;
                }
                if (remove != 0) {
                    // Removal shifts the later triples down one entry, and i-- makes the loop
                    // revisit the triple that moved into slot i.
                    for (int j = i * 3; j < (confettiCount - 1) * 3; j++) {
                        confetti[j] = confetti[j + 3];
                    }
                    confettiCount--;
                    i--;
                }
            }
            if (questionState < 6) {
                spawnTimer -= dt;
                // At most 20 entries are kept.
                if (spawnTimer <= 0 && confettiCount < 20) {
                    // The mask gives even x values from -65536 to 65534, anywhere across the
                    // width.
                    confetti[confettiCount * 3] = -65536 + (randomNonNegative() * 2 & 0x1ffff);
                    confetti[confettiCount * 3 + 1] = 65536;
                    int kind = randomNonNegative() & 1;
                    int layer = questionState < 4 ? 0 : 2;
                    // Addition binds before the shift, so the speed is (base + random extra) << 2,
                    // which leaves bits 0 and 1 for kind and layer. For example, kind 1 with an
                    // extra of 3 gives 13 << 2 = 52, packed with layer 2 as 55.
                    int fallSpeed = (kind == 0 ? 5 : 10) + randomNonNegative() % 5 << 2;
                    confetti[confettiCount * 3 + 2] = layer | kind | fallSpeed;
                    spawnTimer = 600 + randomNonNegative() % 400;
                    confettiCount++;
                    return;
                }
            }
            return;
        }
    }

    private static void submitAnswer() {
        answerTimer = answerTimer + 7000 - gameTime;
        // A right answer (answer 0 in answerOrder) makes the state 6 bounce lead to state 7; otherwise it
        // leads to state 8.
        answerCorrect = answerOrder[selectedAnswer] == 0;
        setRoundState(6);
    }

    private static void scrollToSelectedAnswer() {
        // layoutHighlights holds triples. The first field is a page index and the second is a line
        // position, compared with the page start in layoutRowTops.
        if (layoutHighlights[selectedAnswer * 3 + 1] - layoutRowTops[cardScroll] < 0) {
            cardScroll = layoutHighlights[selectedAnswer * 3];
        }
        // Advances while the next entry lies 82 or more past the page start, the same 82 passed as
        // the height to layoutText. This reads the entry after selectedAnswer, so layoutHighlights needs
        // one entry past the last item.
        while (layoutHighlights[(selectedAnswer + 1) * 3 + 1] - layoutRowTops[cardScroll] >= 82) {
            cardScroll++;
        }
    }

    private static void handleQuestionKey(int key) {
        boolean firePressed = keyMatches(key, 262152);
        boolean clearPressed = keyMatches(key, 43);
        boolean upPressed = keyMatches(key, 131072);
        boolean downPressed = keyMatches(key, 131074);
        // In state 4 the clear key selects state 5 instead of pausing.
        if (clearPressed && questionState != 4) {
            pauseGame();
        }
        switch (questionState) {
            case 1:
                if (firePressed) {
                    setRoundState(2);
                }
                return;
            case 2:
                if (firePressed) {
                    setRoundState(3);
                }
                if (upPressed && cardScroll > 0) {
                    cardScroll--;
                }
                if (downPressed && cardScroll < scrollRowCount - 1) {
                    cardScroll++;
                }
                return;
            case 3:
                if (firePressed) {
                    setRoundState(4);
                }
                return;
            case 4:
                if (firePressed) {
                    submitAnswer();
                }
                if (clearPressed) {
                    setRoundState(5);
                }
                if (upPressed) {
                    // Left and right wrap around the answerCount entries.
                    if (selectedAnswer > 0) {
                        selectedAnswer--;
                    } else {
                        selectedAnswer = answerCount - 1;
                    }
                }
                if (downPressed) {
                    if (selectedAnswer < answerCount - 1) {
                        selectedAnswer++;
                    } else {
                        selectedAnswer = 0;
                    }
                }
                if (upPressed || downPressed) {
                    scrollToSelectedAnswer();
                }
                return;
            case 5:
                if (firePressed) {
                    setRoundState(2);
                }
                break;
            case 6:
                return;
            case 7:
                // Any key skips the rest of state 7. It restores hudScore from targetScore and
                // picks the same next state the timer would.
                hudScore = targetScore;
                if (players[currentPlayer].out) {
                    setRoundState(10);
                } else if (wedgeWon) {
                    setRoundState(9);
                } else {
                    setRoundState(13);
                }
                return;
            case 8:
            case 9:
            case 12:
                if (firePressed) {
                    setRoundState(13);
                }
                return;
            case 10:
                if (firePressed) {
                    if (gameMode != 0) {
                        setRoundState(11);
                    } else {
                        setRoundState(12);
                    }
                }
                return;
            case 11:
                if (firePressed) {
                    setRoundState(12);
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

    private static void drawQuestionScreen() {
        int tilt = questionState == 2 ? 0 : 256;
        boolean horizontal = false;
        int offsetY = 0;
        int top;
        if ((questionState <= 6 || questionState == 8 || questionState == 7) && (top = cardCenterY + cameraOffsetY - 139) >= 0) {
            if (gameMode != 2 && top < 208) {
                // Particles are clipped to the rows above top, except in difficulty 2 or once top
                // reaches 208.
                setClipRect(0, 0, 176, top);
            }
            for (int k = 0; k < confettiCount; k++) {
                int ex = 88 + (88 * confetti[k * 3] >> 16);
                int ey = cardCenterY + ((cardCenterY + 19) * confetti[k * 3 + 1] >> 16);
                int type = 43 + (confetti[k * 3 + 2] & 3);
                drawSprite(type, ex, ey, 3, 0);
            }
            setClipRect(0, 0, 176, 208);
        }
        drawParticles();

        switch (questionState) {
            case 1:
                tilt = -(questionStateTime / 2 + 128 + 256);
                if (questionStateTime < 400) {
                    // offsetY rises linearly from -97673 to 0 between 400 and 1000 ms; at 700 ms
                    // it is -48837.
                    offsetY = -97673;
                    break;
                }
                if (questionStateTime < 1000) {
                    offsetY = -97673 + (questionStateTime - 400) * 97673 / 600;
                    break;
                }
                // After 1000 ms tilt grows with the square of the elapsed time, by 439 at 2000 ms.
                tilt += (questionStateTime - 1000) * (questionStateTime - 1000) / 2273;
                break;
            case 3:
                // Tilt runs 0..256 over the same 400 ms that updateQuestionScreen waits before leaving
                // states 3 and 5.
                tilt = (questionStateTime << 8) / 400;
                horizontal = true;
                break;
            case 5:
                tilt = 256 - (questionStateTime << 8) / 400;
                horizontal = true;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                offsetY = cardDropY;
                if (questionState == 7) {
                    tilt = 256 - (questionStateTime << 1);
                }
                int shakeX = 0;
                int shakeY = 0;
                if (questionState == 8 && questionStateTime < 200) {
                    // Decaying pseudo-random shake.
                    int mag = 1 + (200 - questionStateTime) * 14 / 200;
                    shakeX = hashInt(gameTime / 33 + 12481) / 1462 % mag - mag / 2;
                    shakeY = hashInt(gameTime / 33 + 98358) / 1462 % (mag * 2) - mag;
                } else if (questionState == 13) {
                    shakeY = (cardDropY - cardDropSpeed) * 3 / 4;
                }
                if (questionState == 9 || questionState == 13 && wedgeWon) {
                    drawWedge(shakeX, -shakeY * shakeY, true);
                    drawWedge(shakeX, -shakeY * shakeY, false);
                }
                // While the player is alive, text is hidden in the last 1000 ms of state 7 and
                // after 6000 ms in states 10 and 11.
                if (players[currentPlayer].out && (questionState == 7 && questionStateTime >= (gameMode == 1 ? 5500 : 4000) - 1000
                        || questionState == 10 && questionStateTime >= 6000
                        || questionState == 11 && questionStateTime >= 6000)) {
                    break;
                }
                graphics.setColor(11187917);
                outlineColor = 0;
                int centerY = shakeY + cardCenterY - 41;
                drawLimitRow = -1;
                if (questionState != 6 && (questionState != 8 && questionState != 7 || questionStateTime >= 350)) {
                    // The anchored entry follows the award times in updateQuestionScreen: 1800 and 3250 ms
                    // in state 7, and 1800, 3300 and 4800 ms in state 9.
                    if (questionState == 8 && questionStateTime < 1000 || questionState == 7 && questionStateTime < 1800) {
                        drawLimitRow = layoutHighlights[6];
                    } else if (gameMode == 1 && questionState == 7 && questionStateTime < 3250) {
                        drawLimitRow = layoutHighlights[9];
                    } else if (questionState == 9) {
                        if (questionStateTime < 1800) {
                            drawLimitRow = layoutHighlights[0];
                        } else if (questionStateTime < 3300) {
                            drawLimitRow = layoutHighlights[3];
                        } else if (questionStateTime < 4800) {
                            drawLimitRow = layoutHighlights[6];
                        }
                    } else if (questionState == 13 && !answerCorrect) {
                        drawLimitRow = layoutHighlights[0];
                    }
                } else {
                    drawLimitRow = layoutHighlights[3];
                }
                drawLines(1024, shakeX + 22, centerY, 0);
                break;
            }
            default:
                break;
        }

        // offsetY is a 16.16 fraction of cardCenterY, and the sign flip turns a negative offset into
        // a positive pixel shift.
        int cardOffsetY = -(offsetY * cardCenterY) >> 16;
        if (questionState < 9) {
            drawCard(tilt, horizontal, cardOffsetY);
        }
        if (questionState != 4) {
            drawSprite(20, 174, 207, 40, 0);
        }
        switch (questionState) {
            case 2:
                // Scroll arrows around the card text.
                if (scrollRowCount > 1) {
                    if (blinkOn && cardScroll > 0) {
                        drawSprite(2, 88, cardCenterY - 51 - 3, 33, 3);
                    }
                    if (blinkOn && cardScroll < scrollRowCount - 1) {
                        drawSprite(2, 88, cardCenterY + 51 + 3, 17, 1);
                    }
                }
                drawSoftKeyLabels(31, -1);
                break;
            case 4:
                if (blinkOn) {
                    drawSprite(2, 88, cardCenterY - 51 - 3, 33, 3);
                    drawSprite(2, 88, cardCenterY + 51 + 3, 17, 1);
                }
                drawSoftKeyLabels(4, 5);
                break;
            default:
                break;
        }
        if (gameMode == 1 && questionState < 6 && answerTimer >= 0) {
            // Remaining-time bar, coloured from red to green.
            int timeLeft;
            // timeLeft is the share of the 7000 gameTime units still left, as a 16.16 fraction.
            // With 3500 left it is 32768 and the bar is 76 of 152 pixels wide. 7000 << 16 still
            // fits in an int.
            int w = (timeLeft = (7000 - (gameTime - answerTimer) << 16) / 7000) * 152 >> 16;
            int barY = 207 - getFontHeight(1024) - 10;
            graphics.setColor(0);
            graphics.fillRect(14, barY, 148, 6);
            graphics.fillArc(11, barY, 6, 6, 0, 360);
            graphics.fillArc(159, barY, 6, 6, 0, 360);
            // Below half, red stays full and the green weight rises; above half, green stays full
            // and red falls. Weights run 0..256, and the final >> 8 removes that scale.
            graphics.setColor(timeLeft < 32768
                    ? (16711680 * (256 - (timeLeft >> 7)) + 16711680 * (timeLeft >> 7) & ~0xff00ff
                    | 0 + 65280 * (timeLeft >> 7) & 0xff0000) >> 8
                    : (16711680 * (256 - (timeLeft - 32768 >> 7)) + 0 & ~0xff00ff
                    | 65280 * (256 - (timeLeft - 32768 >> 7)) + 65280 * (timeLeft - 32768 >> 7) & 0xff0000) >> 8);
            setClipRect(12, barY + 1, w, 4);
            graphics.fillRect(14, barY + 1, 148, 4);
            graphics.fillArc(12, barY + 1, 4, 4, 0, 360);
            graphics.fillArc(160, barY + 1, 4, 4, 0, 360);
            setClipRect(0, 0, 176, 208);
        }
    }

    private static void drawWedge(int shakeX, int offsetY, boolean shadow) {
        // scale is a 16.16 scale that drives the width, height and tip below; 65536 means full size.
        int scale = questionStateTime * 80;
        if (questionState == 9) {
            if (scale < 65536) {
                // The index is 128 plus a value in 0..127, masked to 0x1ff, so it stays in
                // 128..255 while scale is under 65536.
                scale = 65536 - (sinTable[128 + ((scale >> 8) * (scale >> 8) >> 9) & 0x1ff] << 6);
            } else if (scale < 131072) {
                int low = 65536;
                for (int bit = 15; bit >= 0; bit--) {
                    int high = low + (1 << bit);
                    if (scale <= high) {
                        int t;
                        // Each pass covers a segment half as long as the last, starting at 65536
                        // with length 32768. t maps the segment onto -65536..65536, so the
                        // parabola brings scale back to 65536 at both ends and dips by 1 << (bit - 1)
                        // in the middle. The first dip reaches 49152 and the next 57344, so the
                        // motion settles like a bounce.
                        scale = ((t = (scale - low) * (1 << 17 - bit) - 65536) >> 8) * (t >> 8) / (1 << 17 - bit)
                                + (65536 - (1 << bit - 1));
                        break;
                    }
                    low = high;
                }
            } else {
                scale = 65536;
            }
        } else {
            scale = 65536;
        }
        int image;
        int imgw;
        int imgh;
        int color;
        if (shadow) {
            image = 47 + category;
            imgw = 197;
            imgh = 26;
            color = categoryShadowColor;
        } else {
            image = 53 + category;
            imgw = 179;
            imgh = 23;
            color = categoryColor;
            // The top layer sits 3 * scale / 65536 + 1 pixels above the bottom one.
            offsetY -= (3 * scale >> 16) + 1;
        }
        int width = scale * imgw >> 16;
        // Height scales with the square of scale, while width and tip scale linearly. The shift by 19
        // (16 plus 3) makes tipH 7/8 of the scaled width.
        int height = (scale >> 8) * (scale >> 8) * imgh >> 16;
        int tipH = 7 * imgw * scale >> 19;
        int rowY = cardCenterY - (height + tipH >> 1) + height;
        graphics.setColor(color);
        fillTriangle(88 - (width >> 1) + shakeX, rowY + offsetY, 88 - (width >> 1) + width - 1 + shakeX, rowY + offsetY, 88 + shakeX, rowY + tipH + offsetY);
        setClipRect(88 - (width >> 1) + shakeX, rowY - height + offsetY, width, height);
        drawSprite(image, 88 - (imgw >> 1) + shakeX, rowY - height + offsetY, 20, 0);
        setClipRect(0, 0, 176, 208);
    }

    private static void layoutQuestionText() {
        StringBuffer sb = new StringBuffer();
        // Each theme spans 18 entries, 6 per difficulty. Theme 1, difficulty 2 and a count of 3
        // give 33, whose string base is questionTable[67].
        int questionSlot = category * 3 * 6 + difficulty * 6 + currentVariants[category * 3 + difficulty];
        String line = texts[questionTable[questionSlot * 2 + 1] + 5 * questionIndex];
        sb.append(line).append('\n');
        layoutText(1, 0, sb.toString(), 107, 82, true, false);
    }

    private static void layoutAnswerList() {
        // One formatted row per answer, using inline control characters.
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < answerCount; r++) {
            sb.append('\u0018');
            sb.append('\u001b');
            sb.append(r + 1);
            sb.append(":");
            sb.append('\u0013');
            sb.append(r + 1);
            sb.append(":");
            // Uses the same string base as layoutQuestionText, offset by answerOrder[r] + 1 for each row.
            sb.append(replacePlaceholder(replacePlaceholder(texts[67], Integer.toString(r + 1), 1),
                    texts[questionTable[(category * 3 * 6 + difficulty * 6 + currentVariants[category * 3 + difficulty]) * 2 + 1] + 5 * questionIndex + answerOrder[r] + 1], 2));
            sb.append('\u0018');
            sb.append("\n");
        }
        sb.append('\u0018');
        sb.append('\u0018');
        layoutText(2, 0, sb.toString(), 107, 82, true, false);
    }
    // Draws the rotating card; the side facing the viewer decides which faces are filled.
    private static void drawCard(int angle, boolean horizontal, int yOffset)
    {
        projectCoords(angle, horizontal);
        for (int i = 0; i < 26; i++)
        {
            screenCoords[i * 2 + 1] += yOffset;
            if (questionState == 8 && questionStateTime < 200)
            {
                // shake that fades out over the first 200 ms
                int shake = 1 + (200 - questionStateTime) * 14 / 200;
                // The seeds change every 33 ms, so the offset changes about once a frame. The
                // second seed gives y its own value, moving twice as far. shake is 15 at timer 0
                // and 8 at timer 100.
                screenCoords[i * 2] += hashInt(gameTime / 33) / 1462 % shake - shake / 2;
                screenCoords[i * 2 + 1] += hashInt(gameTime / 33 + 82375) / 1462 % (shake * 2) - shake;
            }
        }
        // True when angle mod 512 is in 128..383, the half turn where the cosine index lies in
        // 256..511.
        boolean backFacing = (angle + 128 & 0x1ff) >= 256;
        if (horizontal)
        {
            if (backFacing)
            {
                graphics.setColor(categoryDarkColor);
                graphics.fillRect(screenCoords[26], screenCoords[27], screenCoords[24] - screenCoords[26] + 1, screenCoords[31] - screenCoords[27] + 1);
                graphics.fillRect(screenCoords[20], screenCoords[23], screenCoords[22] - screenCoords[20] + 1, screenCoords[35] - screenCoords[23] + 1);
                fillTrapezoidColumns(screenCoords[24], screenCoords[25], screenCoords[29], screenCoords[20], screenCoords[21], screenCoords[33], categoryDarkColor, categoryDarkColor);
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
                fillTrapezoidColumns(screenCoords[16], screenCoords[17], screenCoords[19], screenCoords[8], screenCoords[9], screenCoords[15], difficultyColor, difficultyDarkColor);
                fillTrapezoidColumns(screenCoords[10], screenCoords[11], screenCoords[13], screenCoords[16], screenCoords[17], screenCoords[19], categoryLightColor, categoryColor);
                // When back-facing, the horizontal rotation reverses the x order, so points 38/42
                // are now the left edge. The y bounds take the inner of the two projected edges so
                // the image stays inside both.
                drawStretchedH(42, screenCoords[38], screenCoords[37] >= screenCoords[39] ? screenCoords[37] : screenCoords[39], screenCoords[42], screenCoords[43] <= screenCoords[41] ? screenCoords[43] : screenCoords[41],
                        false);
            }
            else
            {
                graphics.setColor(categoryDarkColor);
                graphics.fillRect(screenCoords[22], screenCoords[23], screenCoords[20] - screenCoords[22] + 1, screenCoords[35] - screenCoords[23] + 1);
                graphics.fillRect(screenCoords[24], screenCoords[27], screenCoords[26] - screenCoords[24] + 1, screenCoords[31] - screenCoords[27] + 1);
                fillTrapezoidColumns(screenCoords[20], screenCoords[21], screenCoords[33], screenCoords[24], screenCoords[25], screenCoords[29], categoryDarkColor, categoryDarkColor);
                graphics.fillArc(screenCoords[22], screenCoords[21], 2 * (screenCoords[20] - screenCoords[22]) + 1, 2 * (screenCoords[23] - screenCoords[21]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[24] - screenCoords[26], screenCoords[25], 2 * (screenCoords[26] - screenCoords[24]) + 1, 2 * (screenCoords[27] - screenCoords[25]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[28] - screenCoords[30], 2 * screenCoords[31] - screenCoords[29], 2 * (screenCoords[30] - screenCoords[28]) + 1,
                        2 * (screenCoords[29] - screenCoords[31]) + 1, 0, 360);
                graphics.fillArc(screenCoords[34], 2 * screenCoords[35] - screenCoords[33], 2 * (screenCoords[32] - screenCoords[34]) + 1, 2 * (screenCoords[33] - screenCoords[35]) + 1, 0,
                        360);
                fillTrapezoidColumns(screenCoords[8], screenCoords[9], screenCoords[15], screenCoords[16], screenCoords[17], screenCoords[19], difficultyColor, difficultyDarkColor);
                fillTrapezoidColumns(screenCoords[16], screenCoords[17], screenCoords[19], screenCoords[10], screenCoords[11], screenCoords[13], categoryLightColor, categoryColor);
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
                graphics.setColor(categoryDarkColor);
                graphics.fillRect(screenCoords[28], screenCoords[29], screenCoords[32] - screenCoords[28] + 1, screenCoords[31] - screenCoords[29] + 1);
                graphics.fillRect(screenCoords[24], screenCoords[27], screenCoords[20] - screenCoords[24] + 1, screenCoords[25] - screenCoords[27] + 1);
                fillTrapezoidRows(screenCoords[31], screenCoords[30], screenCoords[34], screenCoords[27], screenCoords[26], screenCoords[22], categoryDarkColor, categoryDarkColor);
                graphics.fillArc(screenCoords[30], screenCoords[29], 2 * (screenCoords[28] - screenCoords[30]) + 1, 2 * (screenCoords[31] - screenCoords[29]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[32] - screenCoords[34], screenCoords[33], 2 * (screenCoords[34] - screenCoords[32]) + 1, 2 * (screenCoords[35] - screenCoords[33]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[20] - screenCoords[22], 2 * screenCoords[23] - screenCoords[21], 2 * (screenCoords[22] - screenCoords[20]) + 1,
                        2 * (screenCoords[21] - screenCoords[23]) + 1, 0, 360);
                graphics.fillArc(screenCoords[26], 2 * screenCoords[27] - screenCoords[25], 2 * (screenCoords[24] - screenCoords[26]) + 1, 2 * (screenCoords[25] - screenCoords[27]) + 1, 0,
                        360);
                fillTrapezoidRows(screenCoords[19], screenCoords[18], screenCoords[14], screenCoords[17], screenCoords[16], screenCoords[8], difficultyColor, difficultyDarkColor);
                fillTrapezoidRows(screenCoords[13], screenCoords[12], screenCoords[18], screenCoords[11], screenCoords[10], screenCoords[16], categoryLightColor, categoryColor);
            }
            else
            {
                graphics.setColor(categoryDarkColor);
                graphics.fillRect(screenCoords[20], screenCoords[21], screenCoords[24] - screenCoords[20] + 1, screenCoords[23] - screenCoords[21] + 1);
                graphics.fillRect(screenCoords[32], screenCoords[35], screenCoords[28] - screenCoords[32] + 1, screenCoords[33] - screenCoords[35] + 1);
                fillTrapezoidRows(screenCoords[23], screenCoords[22], screenCoords[26], screenCoords[35], screenCoords[34], screenCoords[30], categoryDarkColor, categoryDarkColor);
                graphics.fillArc(screenCoords[22], screenCoords[21], 2 * (screenCoords[20] - screenCoords[22]) + 1, 2 * (screenCoords[23] - screenCoords[21]) + 1, 0, 360);
                graphics.fillArc(2 * screenCoords[24] - screenCoords[26], screenCoords[25], 2 * (screenCoords[26] - screenCoords[24]) + 1, 2 * (screenCoords[27] - screenCoords[25]) + 1, 0,
                        360);
                graphics.fillArc(2 * screenCoords[28] - screenCoords[30], 2 * screenCoords[31] - screenCoords[29], 2 * (screenCoords[30] - screenCoords[28]) + 1,
                        2 * (screenCoords[29] - screenCoords[31]) + 1, 0, 360);
                graphics.fillArc(screenCoords[34], 2 * screenCoords[35] - screenCoords[33], 2 * (screenCoords[32] - screenCoords[34]) + 1, 2 * (screenCoords[33] - screenCoords[35]) + 1, 0,
                        360);
                fillTrapezoidRows(screenCoords[9], screenCoords[8], screenCoords[16], screenCoords[15], screenCoords[14], screenCoords[18], difficultyColor, difficultyDarkColor);
                fillTrapezoidRows(screenCoords[17], screenCoords[16], screenCoords[10], screenCoords[19], screenCoords[18], screenCoords[12], categoryLightColor, categoryColor);
            }
            if (questionState != 2 && questionState != 4)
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
                drawSprite(42, screenCoords[8] + screenCoords[16] + screenCoords[14] + screenCoords[18] >> 2, screenCoords[9] + screenCoords[15] >> 1, 3, 0);
                int textX = backFacing ? screenCoords[46] : screenCoords[44];
                int textY = backFacing ? screenCoords[51] : screenCoords[45];
                if (questionState == 4)
                {
                    // highlight bar behind the selected item
                    short itemTop = layoutHighlights[selectedAnswer * 3 + 1];
                    // layoutHighlights holds three shorts per item, with the top y at slot 1. The next
                    // item's top gives the bar height, so entry selectedAnswer+1 must exist.
                    short itemBottom = layoutHighlights[(selectedAnswer + 1) * 3 + 1];
                    fillGradient(textX - 2, textY + itemTop - layoutRowTops[cardScroll] - 1, 112, itemBottom - itemTop + 1, 16715035, 10488589, 32);
                }
                graphics.setColor(0);
                outlineColor = 0;
                drawLines(0, textX, textY, cardScroll);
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
        // sinTable has 512 steps per full turn, so the table needs at least 512 entries. Reading
        // 128 steps (a quarter turn) ahead gives the cosine.
        short sin = sinTable[angle & 0x1ff];
        short cos = sinTable[angle + 128 & 0x1ff];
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
            screenCoords[i * 2 + 1] = (py * 102 * 14 / 7 >> 16) + cardCenterY;
        }
    }

    // Draws an image squeezed vertically between y1 and y2, one clipped band of rows at a time.
    private static void drawStretchedV(int tile, int x1, int y1, int x2, int y2, boolean flip)
    {
        // Images are never stretched up. If the target span is as tall as the image, it is drawn
        // once, centred.
        if (y2 - y1 + 1 >= getImageHeight(tile))
        {
            drawSprite(tile, x1 + x2 >> 1, y1 + y2 >> 1, 3, flip ? 2 : 0);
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
            setClipRect(0, screenRow, 176, rows);
            // 17 is Graphics.HCENTER|Graphics.TOP. Offsetting by sourceRow puts that source row at
            // the top of the clip band.
            drawSprite(tile, rowX, screenRow - sourceRow, 17, flip ? 2 : 0);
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
        setClipRect(0, 0, 176, 208);
    }

    // Draws an image squeezed horizontally between x1 and x2, one clipped band of columns at a time.
    private static void drawStretchedH(int tile, int x1, int y1, int x2, int y2, boolean flip)
    {
        int midY = y1 + y2 >> 1;
        if (x2 - x1 + 1 >= getImageWidth(tile))
        {
            drawSprite(tile, x1 + x2 >> 1, midY, 3, flip ? 2 : 0);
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
            setClipRect(screenColumn, 0, columns, 208);
            drawSprite(tile, screenColumn - sourceColumn, midY, 6, flip ? 2 : 0);
            screenColumn += columns;
            sourceColumn += columns;
            while (error >= imageWidth)
            {
                error = error - imageWidth + (imageWidth - targetWidth);
                sourceColumn++;
            }
        }
        setClipRect(0, 0, 176, 208);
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
            drawLine(left, rightTop + 1, right + 1, leftTop);
        }
        else
        {
            innerTop = leftTop;
            drawLine(right + 1, leftTop + 1, left, rightTop);
        }
        graphics.setColor(colorBottom);
        int innerBottom;
        if (leftBottom > rightBottom)
        {
            innerBottom = rightBottom;
            drawLine(left, rightBottom, right + 1, leftBottom + 1);
        }
        else
        {
            innerBottom = leftBottom;
            drawLine(right + 1, leftBottom, left, rightBottom + 1);
        }
        fillGradient(left, innerTop + 1, right - left + 1, innerBottom - innerTop - 1, colorTop, colorBottom, 128);
    }

    // Slides the current player's card into place while the slide effects run.
    private static void updateCardSlide()
    {
        // The card is drawn before cameraOffsetY moves, so a new offset shows on the next frame.
        moveCameraToPoint(players[currentPlayer].side, players[currentPlayer].position, false);
        int progress = 256;
        // progress is out of 256. Effect 1 ramps it up over its first 1000 ms, and effect 13 ramps
        // it down over 1000 ms.
        if (questionState == 1 && questionStateTime < 1000)
        {
            progress = (questionStateTime << 8) / 1000;
        }
        else if (questionState == 13)
        {
            progress = 256 - (questionStateTime << 8) / 1000;
        }
        int cardBottom = cardCenterY + cameraOffsetY - 139 - 34;
        // The distance to move is the gap between the card bottom and row 209, one past the last
        // screen row, weighted by progress.
        int step = lerp(0, 209 - cardBottom, progress, 256);
        cameraOffsetY += step;
        if (questionState == 13 || questionState == 1)
        {
            cardDropY = step;
            cardDropSpeed = 209 - cardBottom;
        }
    }

    private static int panelItemSize(int item)
    {
        if (item == 9)
        {
            return 2228250;
        }
        return inlineItemSize(item);
    }

    private static void drawPanelContent(int item, int x, int y)
    {
        if (item == 9)
        {
            int mask = players[currentPlayer].wedges;
            if (questionState == 9 && !blinkOn)
            {
                // While blinkOn is false during effect 9, the category symbol is hidden, so it
                // blinks.
                mask &= ~(1 << category);
            }
            drawPieceBody(x + 17, y + 13, 2, players[currentPlayer].colorIndex, mask, 0, false);
            return;
        }
        drawInlineItem(item, x, y);
        // Bit 0x10 is a one-shot request and the low four bits pick a 20-pixel slot. It is cleared
        // after four sparkles so they spawn only once.
        if ((pendingLives & 0x10) != 0)
        {
            for (int i = 0; i < 4; i++)
            {
                addEffect(1, x + 20 * (pendingLives & 0xf) + 2 + randomNonNegative() % 18, y + 2 + randomNonNegative() % 13);
            }
            pendingLives &= ~0x10;
        }
    }

    private static void resetGameSession()
    {
        currentPlayer = 0;
        pendingUnlocks = 0;
        for (int i = 0; i < 10; i++)
        {
            // scoreRowTokens must hold at least ten entries.
            scoreRowTokens[i] = -1;
        }
    }
    private static void enterState(int newScreen) {
        currentScreen = newScreen;
        animTime = 0;
        // The score at the moment of entry is kept in both fields, so later drawing can compare
        // against it.
        hudScore = targetScore = players[currentPlayer].score;
        switch (currentScreen) {
        case 1:
            players[currentPlayer].turns++;
            findDieSpot();
            dieValue = randomNonNegative() % 6 + 1;
            rolledDifficulty = randomNonNegative() % 3;
            findMoves(currentPlayer, dieValue);
            playSound(1, 128, 1);
            break;
        case 2:
            hudMultiplier = players[currentPlayer].streak + 1;
            projectLocal(dieLandX, dieLandY);
            dieX = screenX;
            dieY = screenY;
            dieThrowProgress = 65536;
            freeCameraActive = false;
            break;
        case 128:
            sortDrawOrder();
            showTurnStart();
            playSound(8, 128, 1);
            break;
        case 3:
            playSound(4, 128, 1);
            break;
        case 4:
            if (gameMode == 2) {
                pickQuestion(randomNonNegative() % 6, randomNonNegative() % 3);
            } else {
                int cell = cellCategories[players[currentPlayer].side * 12 + players[currentPlayer].position];
                // cellCategories holds 12 entries per row. A value of 6 picks a random cell, and
                // values of 10 or more are brought back into 0 to 9 here.
                if (cell == 6)
                    cell = randomNonNegative() % 6;
                if (cell >= 10)
                    cell -= 10;
                pickQuestion(cell, rolledDifficulty);
            }
            startQuestion();
            break;
        case 133:
            players[currentPlayer].wedges |= 0x40;
            showAllWedgesNotice();
            saveProgress();
            break;
        case 138:
            showPlayerOut();
            saveProgress();
            newHighScore = false;
            for (int i = 0; i < playerCount; i++) {
                if (gameMode != 2 || i == currentPlayer) {
                    int rank = insertScore(gameMode, players[i].name, players[i].score,
                            players[i].colorIndex, 0, null);
                    if (rank >= 0) {
                        newHighScore = true;
                        // Shift the ten-entry list down from position rank. The last entry drops off
                        // before the new slot number is placed at rank.
                        for (int k = 9; k > rank; k--)
                            scoreRowTokens[k] = scoreRowTokens[k - 1];
                        scoreRowTokens[rank] = players[i].colorIndex;
                        // A top-three entry sets bit 1 of options[4], which frees slot 7 in
                        // openPlayerSetup. Bits 3 to 5 record a top-three finish at difficulty 0, 1
                        // and 2.
                        if (rank < 3) {
                            if ((options[4] & 2) == 0) {
                                pendingUnlocks |= 2;
                                options[4] |= 2;
                                saveOptions();
                            }
                            if ((options[4] & 4) == 0) {
                                options[4] |= 1 << (3 + gameMode);
                                // 0x38 is all three difficulty bits. Once all are set, bit 2 frees
                                // slot 8. pendingUnlocks queues each newly freed slot for a message
                                // in state 150.
                                if ((options[4] & 0x38) == 56) {
                                    pendingUnlocks |= 4;
                                    options[4] |= 4;
                                }
                                saveOptions();
                            }
                        }
                    }
                }
            }
            if ((players[currentPlayer].wedges & 0x3f) == 63 && players[currentPlayer].lives > 0)
                playSound(0, 128, 1);
            break;
        case 140:
            showPlayerStats();
            break;
        case 141:
            showCategoryStats();
            break;
        case 142:
            showRanking();
            break;
        case 148:
            // With more than one player the round summary is shown; a single player goes to the
            // score table instead.
            if (playerCount > 1)
                enterState(142);
            else
                enterState(140);
            break;
        case 150:
            showUnlockMessage();
            break;
        }
    }

    private static int findNextActivePlayer() {
        // The search starts with the player after the current one and reaches the current player
        // last. It returns -1 only when every player is out.
        for (int i = 1; i <= playerCount; i++) {
            int player;
            if (!players[player = (currentPlayer + i) % playerCount].out)
                return player;
        }
        return -1;
    }

    private static void advanceState() {
        switch (currentScreen) {
        case 1:
            enterState(2);
            break;
        case 3:
            if (players[currentPlayer].position == 9)
                enterState(1);
            else {
                enterState(4);
                playSound(4, 128, 1);
            }
            break;
        // If wedges is not yet 63, this falls through to the turn-end handling of case 133.
        case 4:
            if (players[currentPlayer].wedges == 63) {
                enterState(133);
                break;
            }
        case 133:
            // A player who answered right and is not out keeps the turn, so the turn count is not
            // advanced and the same player goes again.
            boolean continueTurn = players[currentPlayer].lastCorrect && !players[currentPlayer].out;
            if (!continueTurn)
                players[currentPlayer].turns++;
            if (players[currentPlayer].out) {
                enterState(138);
                break;
            }
            int nextPlayer = findNextActivePlayer();
            if (nextPlayer == -1) {
                enterState(148);
                break;
            }
            if (continueTurn)
                nextPlayer = currentPlayer;
            // At difficulty 0, when the only active player left is the current one, the turn
            // continues instead of starting a new one.
            if (gameMode == 0 && currentPlayer == nextPlayer)
                continueTurn = true;
            currentPlayer = nextPlayer;
            if (gameMode == 2) {
                if (continueTurn)
                    enterState(4);
                else
                    enterState(128);
            } else if (continueTurn)
                enterState(1);
            else
                enterState(128);
            saveProgress();
            break;
        case 128:
            players[currentPlayer].lifeLost = false;
            if (gameMode == 2)
                enterState(4);
            else
                enterState(1);
            break;
        case 138:
            // This reuses the nextPlayer declared in case 133, since all cases of a switch share one scope.
            if ((nextPlayer = findNextActivePlayer()) == -1) {
                enterState(148);
            } else {
                currentPlayer = nextPlayer;
                enterState(128);
                saveProgress();
            }
            break;
        case 140:
            enterState(141);
            break;
        case 141:
        case 142:
            if (newHighScore) {
                openHighScores(gameMode, true, false);
                enterState(21);
            } else {
                endGame();
            }
            break;
        // This falls through into case 21, so the next queued flag, if any, is shown.
        case 150:
            // clear the lowest pending flag, it has just been shown
            pendingUnlocks &= pendingUnlocks - 1;
        case 21:
            if (pendingUnlocks != 0)
                enterState(150);
            else
                endGame();
            break;
        default:
            enterState(currentScreen + 1);
            break;
        }
    }

    private static void updateState(int dt) {
        animTime += dt;
        switch (currentScreen) {
        case 1:
            // Progress is in 16.16 fixed point over 1400 ms. For example, at 700 ms it is (700 <<
            // 16) / 1400 = 32768, which is half.
            int progress = blendSine(0, 65536, (animTime << 16) / 1400, 65536);
            // The camera eases from the point mirrored through the hint point (2 * dieThrowMidX -
            // screenX) back to the screen position.
            projectLocal(lerp(2 * dieThrowMidX - dieLandX, dieLandX, progress, 65536), lerp(2 * dieThrowMidY - dieLandY, dieLandY, progress, 0x10000));
            dieX = screenX;
            dieY = screenY;
            dieThrowProgress = progress;
            if (animTime > 1400) {
                advanceState();
            }
            break;
        default:
            break;
        case 3:
            if (animTime > moveDuration)
                advanceState();
            break;
        case 4:
            updateQuestionScreen(dt);
            break;
        }
    }

    // bit 0: slot taken, bits 1-4: free slots before it, bits 5+: free slots after it
    private static void setSlotOccupied(int slot, boolean occupied) {
        tokenSlots[slot] = (tokenSlots[slot] & 0xfffe) | (occupied ? 1 : 0);
        // Claiming the slot takes one free slot away from every slot before it, so each of their
        // "after" counts drops by one; freeing it adds one back. Calls must alternate true and
        // false for a slot, or the counts drift.
        for (int j = slot - 1; j >= 0; j--) {
            int earlierFlags = tokenSlots[j];
            tokenSlots[j] = (earlierFlags & 0x1f) | (((earlierFlags >> 5) + (occupied ? -1 : 1)) << 5);
        }

        // Slots after it adjust their "before" count instead. The mask 0x1e1 keeps bit 0 and the
        // four-bit "after" count, which is enough because a count never exceeds 8.
        for (int l = slot + 1; l < 9; l++) {
            int laterFlags = tokenSlots[l];
            tokenSlots[l] = (laterFlags & 0x1e1) | (((laterFlags >> 1 & 0xf) + (occupied ? -1 : 1)) << 1);
        }

    }

    private static void openPlayerSetup() {
        setupSelection = 0;
        setupScroll = 0;
        renamingPlayer = -1;
        setupCharWidth = getTextWidth(1024, "M");
        for (int i = 0; i < 9; i++)
            tokenSlots[i] = (i << 1) | ((8 - i) << 5);

        for (int j = 0; j < playerCount; j++)
            setSlotOccupied(players[j].colorIndex, true);

        // Slots 6 to 8 stay taken until bits 0 to 2 of options[4] are set, so only six slots are
        // offered at first.
        for (int j = 0; j < 3; j++)
            if ((options[4] & 1 << j) == 0)
                setSlotOccupied(6 + j, true);

        StringBuffer text = new StringBuffer();
        text.append('\030');
        text.append('\026');
        text.append('\033');
        text.append("1:");
        text.append(texts[23]);
        text.append('\030');
        text.append("\n");
        text.append('\030');
        text.append('\024');
        text.append('\031');
        text.append("2:");
        text.append('\025');
        text.append('\031');
        text.append("3:");
        text.append('\026');
        text.append('\033');
        text.append("2:");
        text.append(texts[37]);
        text.append('\030');
        text.append("\n");
        for (int k = 0; k < 6; k++) {
            int rowBase = (k + 1) * 4;
            text.append('\030');
            text.append('\024');
            text.append('\031');
            text.append(rowBase);
            text.append(":");
            text.append('\025');
            text.append('\031');
            text.append(rowBase + 2);
            text.append(":");
            text.append('\031');
            text.append(rowBase + 1);
            text.append(":");
            text.append('\031');
            text.append(rowBase + 3);
            text.append(":");
            text.append('\030');
            text.append("\n");
        }

        text.append('\030');
        text.append('\030');
        // The list height is 207 minus the footer font height minus the header, which is 7/4 of
        // the font height. With a 16 px font this gives 207 - 16 - 28 = 163.
        layoutText(10, 1024, text.toString(), 166, 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)), true, false);
        new StringBuffer();
    }

    private static void drawPlayerSetup() {
        outlineColor = 0;
        graphics.setColor(11187917);
        drawLines(1024, 5, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), setupScroll);
        // Scroll arrows appear only when the bottom of the last row lies below the visible height.
        if (layoutHighlights[(2 + playerCount) * 3 + 1] > 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))) {
            if (setupScroll > 0)
                drawSprite(2, 88, 201, 0x21, 3);

            if (setupSelection < 1 + playerCount)
                drawSprite(2, 88, 202, 0x11, 1);

        }
        int leftLabel, rightLabel;
        if (renamingPlayer < 0) {
            leftLabel = setupSelection == 0 ? 4 : setupSelection > 1 ? 6 : -1;
            rightLabel = 5;
        } else {
            leftLabel = 24;
            rightLabel = 25;
        }
        drawSoftKeyLabels(leftLabel, rightLabel);
    }

    private static void renamePlayer(int player) {
        // While renamingPlayer holds the player index, drawPlayerSetupItem shows the text being typed with a
        // trailing cursor. An empty result keeps the old name.
        renamingPlayer = player;
        String name = textInput(texts[39], players[renamingPlayer].name, 24, 8);
        if (name.length() > 0)
            players[renamingPlayer].name = name;
        renamingPlayer = -1;
    }

    private static void confirmPlayerSetup() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveOut = new DataOutputStream(saveBuffer);
            // All six name and slot pairs are written, including those of players not in the
            // current game. Any write error is ignored, and the exit still happens.
            for (int i = 0; i < 6; i++) {
                saveOut.writeUTF(players[i].name);
                saveOut.writeByte(players[i].colorIndex);
            }

            byte[] record = saveBuffer.toByteArray();
            saveBuffer = null;
            saveOut = null;
            writeRecord("n", record);
        } catch (Exception exception) {
        }
        if (savedGameData != null)
            savedGameData = null;
        stopAllSounds();
        leaveMenuRequested = true;
    }

    private static void shiftSlotLeft(int player) {
        int oldSlot = players[player].colorIndex;
        // With no extra slot unlocked and six players, all six open slots are held, and the search
        // below would never end. The same test in shiftSlotRight and drawPlayerSetupItem hides the arrows
        // in this case.
        if ((options[4] & 0x7) == 0 && playerCount >= 6)
            return;
        int newSlot = oldSlot - 1;
        if (newSlot < 0)
            newSlot = 8;
        // Walk downward with wraparound from 0 to 8, skipping taken slots. The player's own slot oldSlot
        // is still marked taken, so it is reached again only after every other slot.
        while ((tokenSlots[newSlot] & 1) != 0) {
            if ((--newSlot) < 0)
                newSlot = 8;
        }
        players[player].colorIndex = newSlot;
        // The old slot is freed only after the search, so the search can never land back on it.
        setSlotOccupied(oldSlot, false);
        setSlotOccupied(newSlot, true);
    }

    private static void shiftSlotRight(int player) {
        int oldSlot = players[player].colorIndex;
        if ((options[4] & 0x7) == 0 && playerCount >= 6)
            return;
        int newSlot = oldSlot + 1;
        if (newSlot > 8)
            newSlot = 0;
        while ((tokenSlots[newSlot] & 1) != 0)
            if ((++newSlot) > 8)
                newSlot = 0;
        players[player].colorIndex = newSlot;
        setSlotOccupied(oldSlot, false);
        setSlotOccupied(newSlot, true);
    }

    private static void removePlayer() {
        // At least one player always remains.
        if (playerCount < 2)
            return;
        setSlotOccupied(players[playerCount - 1].colorIndex, false);
        playerCount--;
        // After a row is removed, scroll back up while the list still fits with one row less of
        // offset.
        for (; setupScroll > 0 && layoutHighlights[(2 + playerCount) * 3 + 1] - layoutRowTops[setupScroll - 1] <= 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)); setupScroll--)
            ;
    }

    private static void addPlayer() {
        // At most six players, matching the six records written by confirmPlayerSetup.
        if (playerCount >= 6)
            return;
        // A player being added again keeps the slot it had before, unless another player has taken
        // it meanwhile. In that case it gets the lowest free slot.
        if ((tokenSlots[players[playerCount].colorIndex] & 1) != 0) {
            for (int i = 0; i < 9; i++) {
                if ((tokenSlots[i] & 1) == 0) {
                    players[playerCount].colorIndex = i;
                    break;
                }
            }

        }
        setSlotOccupied(players[playerCount].colorIndex, true);
        playerCount++;
    }

    private static void handlePlayerSetupInput(int key) {
        // ok, back, up, down, left, right
        boolean ok = keyMatches(key, 262152);
        boolean back = keyMatches(key, 43);
        boolean up = keyMatches(key, 131072);
        boolean down = keyMatches(key, 131074);
        boolean left = keyMatches(key, 131076);
        boolean right = keyMatches(key, 131078);
        if (ok) {
            if (setupSelection == 0)
                confirmPlayerSetup();
            if (setupSelection > 1) {
                renamePlayer(setupSelection - 2);
            }
        }
        if (back)
            popScreen();
        if (up) {
            setupSelection--;
            // Selection wraps between 0 and the last player row, 1 + playerCount.
            if (setupSelection < 0)
                setupSelection = 1 + playerCount;
        }
        if (down) {
            setupSelection++;
            if (setupSelection > 1 + playerCount)
                setupSelection = 0;
        }
        if (up || down) {
            // Keep the selected row on screen: jump back when it starts above the view, then
            // scroll down until its bottom fits.
            if (layoutHighlights[setupSelection * 3 + 1] - layoutRowTops[setupScroll] < 0)
                setupScroll = layoutHighlights[setupSelection * 3];
            for (; layoutHighlights[(setupSelection + 1) * 3 + 1] - layoutRowTops[setupScroll] >= 207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0)); setupScroll++)
                ;
        }
        if (left)
            if (setupSelection == 1)
                removePlayer();
            else if (setupSelection > 1) {
                int k = setupSelection - 2;
                shiftSlotLeft(k);
            }
        if (right)
            if (setupSelection == 1)
                addPlayer();
            else if (setupSelection > 1) {
                int l = setupSelection - 2;
                shiftSlotRight(l);
            }
    }

    private static void drawPlayerSetupItem(int item, int x, int y) {
        // Items outside the visible band between the header and the footer are not drawn.
        if (y < 3 * (getFontHeight(0) >> 2) + getFontHeight(0) || y + getFontHeight(1024) > 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (207 - getFontHeight(0) - (3 * (getFontHeight(0) >> 2) + getFontHeight(0))))
            return;
        // The low two bits of item pick the column. 2 is the left arrow, 3 the right arrow, 1 the
        // icon, and 0 the name. item >> 2 is the row, and row 0 is the player-count row.
        if ((item & 3) == 2) {
            boolean showLeft = false;
            if (item == 2 && setupSelection == 1 && playerCount > 1)
                showLeft = true;
            // Row r is selected when setupSelection is r + 1. Player rows start at setupSelection 2.
            if (setupSelection > 1 && setupSelection == 1 + (item >> 2) && renamingPlayer < 0 && ((options[4] & 7) != 0 || playerCount < 6))
                showLeft = true;
            if (showLeft)
                drawSprite(2, x, y, 20, 2);
            return;
        }
        if ((item & 3) == 3) {
            boolean showRight = false;
            if (item == 3 && setupSelection == 1 && playerCount < 6)
                showRight = true;
            if (setupSelection > 1 && setupSelection == 1 + (item >> 2) && renamingPlayer < 0 && ((options[4] & 7) != 0 || playerCount < 6))
                showRight = true;
            if (showRight)
                drawSprite(2, x, y, 20, 0);
            return;
        }
        if (item == 1) {
            // The operator + binds tighter than >>, so this is (sine + 1024) >> 3. The table index
            // advances 256 steps per second and wraps at 512, which gives one cycle every 2000 ms.
            graphics.setColor(setupSelection == 1 ? blendColor(4983040, 0xffffff, sinTable[((clockMs << 8) / 1000) & 0x1ff] + 1024 >> 3) : 11187917);
            drawText(1024, (new StringBuffer()).append(playerCount).toString(), x, y, 20);
            return;
        }
        int player = (item >> 2) - 1;
        if ((item & 3) == 1) {
            if (player < playerCount)
                drawSprite(3 + players[player].colorIndex, 1 + x, y, 20, 0);
        } else {
            if (renamingPlayer == player) {
                graphics.setColor(blendColor(4983040, 0xffffff, sinTable[((clockMs << 8) / 1000) & 0x1ff] + 1024 >> 3));
                drawText(1024, (new StringBuffer()).append(inputText).append('_').toString(), x, y, 20);
                return;
            }
            if (player < playerCount) {
                if (setupSelection == 2 + player)
                    graphics.setColor(blendColor(4983040, 0xffffff, sinTable[((clockMs << 8) / 1000) & 0x1ff] + 1024 >> 3));
                else
                    graphics.setColor(categoryColors[players[player].colorIndex]);
                drawText(1024, (new StringBuffer()).append(players[player].name).toString(), x, y, 20);
            }
        }
    }

    // width in the high 16 bits, height in the low 16 bits
    private static int playerSetupItemSize(int item) {
        if ((item & 3) > 1)
            return 393228;
        if (item == 1)
            return (setupCharWidth << 16) | getFontHeight(1024);
        if ((item & 3) == 1)
            return 1376269;
        else
            return ((setupCharWidth * 8) << 16) | getFontHeight(1024);
    }

    private static int getHighlightColor(int marker) {
        if (setupSelection == marker - 1)
            return blendColor(4983040, 0xffffff, sinTable[((clockMs << 8) / 1000) & 0x1ff] + 1024 >> 3);
        else
            return 11187917;
    }

    private static void openHighScoresFromMenu() {
        openHighScores(0, false, true);
    }

    private static void openHighScores(int table, boolean unused, boolean fromMenu) {
        scoreListMode = table;
        scoreListFromMenu = fromMenu;
        scoreListScroll = 0;
        loadScores(scoreListMode);
        StringBuffer text = new StringBuffer();
        for (int j = 0; j < 10; j++) {
            text.append('\030');
            text.append('\024');
            text.append('\031');
            text.append(2 + j * 2);
            text.append(":");
            text.append('\025');
            text.append('\031');
            text.append(2 + j * 2 + 1);
            text.append(":");
            text.append('\030');
            text.append("\n");
        }

        text.append('\030');
        text.append('\030');
        layoutText(11, 1024, text.toString(), 166, 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)), true, false);
    }

    private static void drawHighScores() {
        drawTopBar(false);
        graphics.setColor(11187917);
        outlineColor = 0;
        drawText(1024, texts[20], 88, getFontHeight(0) >> 2, 17);
        graphics.setColor(0xffffff);
        outlineColor = 0;
        drawText(1024, texts[33 + scoreListMode], 88, 3 * (getFontHeight(0) >> 2) + getFontHeight(0), 17);
        if (scoreListFromMenu) {
            drawSprite(2, 5, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 6, 2);
            drawSprite(2, 171, 3 * (getFontHeight(0) >> 2) + getFontHeight(0) + (getFontHeight(1024) >> 1), 10, 0);
        }
        graphics.setColor(11187917);
        drawLines(1024, 5, 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024), layoutHighlights[scoreListScroll * 3]);
        if (layoutHeight > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))) {
            if (scoreListScroll > 0)
                drawSprite(2, 88, 201, 0x21, 3);
            if (layoutHeight - layoutHighlights[(scoreListScroll + 1) * 3 + 1] > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)))
                drawSprite(2, 88, 202, 0x11, 1);
        }
        if (scoreListFromMenu)
            drawSoftKeyLabels(-1, 5);
        else
            drawSoftKeyLabels(32, 5);
    }

    private static void handleHighScoresInput(int key) {
        // back, up, down, left, right
        boolean back = keyMatches(key, 43);
        boolean up = keyMatches(key, 131072);
        boolean down = keyMatches(key, 131074);
        boolean left = keyMatches(key, 131076);
        boolean right = keyMatches(key, 131078);
        if (scoreListFromMenu) {
            if (back)
                popScreen();
            if (left) {
                // The page cycles through the three score lists 0 to 2 and restarts at the top of
                // each.
                if ((--scoreListMode) < 0)
                    scoreListMode = 2;
                scoreListScroll = 0;
                loadScores(scoreListMode);
            }
            if (right) {
                if ((++scoreListMode) > 2)
                    scoreListMode = 0;
                scoreListScroll = 0;
                loadScores(scoreListMode);
            }
            if (up)
                scrollHighScoresUp();
            if (down)
                scrollHighScoresDown();
        }
    }

    private static void scrollHighScoresUp() {
        if (scoreListScroll > 0)
            scoreListScroll--;
    }

    private static void scrollHighScoresDown() {
        // Scroll only while the rows below the current one exceed the visible height.
        if (layoutHeight - layoutHighlights[(scoreListScroll + 1) * 3 + 1] > 207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)))
            scoreListScroll++;
    }
  // High-score table: even items draw the rank and name, odd items the score
  private static void drawScoreItem(int item, int x, int y) {
    // Draws only if the row fits the band between the header and the bottom bar. The bounds reduce
    // to top = 4*(fontHeight(0)>>2) + fontHeight(0) + fontHeight(1024) and bottom = 207 -
    // fontHeight(0), and the whole row height must fit.
    if (y < 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)
        || y + getFontHeight(1024)
            > 4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024)
                + (207 - getFontHeight(0) - (4 * (getFontHeight(0) >> 2) + getFontHeight(0) + getFontHeight(1024))))
      return;
    // Two table rows share one entry: rows 2 and 3 map to entry 0, rows 4 and 5 to entry 1.
    int entry = (item - 2) >> 1;
    if ((item & 1) == 0) {
      if (!scoreListFromMenu && scoreRowTokens[entry] >= 0)
        graphics.setColor(categoryColors[scoreRowTokens[entry]]);
      else
        graphics.setColor(11187917);
      // Placeholder 1 gets the 1-based entry number and placeholder 2 gets the label.
      drawText(1024, replacePlaceholder(
          replacePlaceholder(texts[40], String.valueOf(entry + 1), 1),
          scoreTableTexts[entry], 2), x, y,
          (1 << 4) | 4);
    } else {
      if (!scoreListFromMenu && scoreRowTokens[entry] >= 0)
        graphics.setColor(
            categoryColors[scoreRowTokens[entry]]);
      else
        graphics.setColor(11187917);
      // Anchor 24 is TOP|RIGHT, so the value's right edge sits 48 px right of x.
      drawText(1024,
          String.valueOf(scoreTableValues[entry]),
          x + 48, y, 24);
    }
  }
  private static int scoreItemSize(int item) {
    // Even items are 0x45 wide and odd items 0x30 (width in the high 16 bits), with
    // fontHeight(1024) as the height in the low bits.
    return (item & 1) == 0 ? 0x450000 | getFontHeight(1024) : 0x300000 | getFontHeight(1024);
  }
  // Text color of a high-score table marker
  private static int getTextColor(int marker) {
    if (marker == 1)
      return 0xFFFFFF;
    // Every row but row 1 gets color 0x00FFFF.
    return 0x00FFFF;
  }
  private static String defaultScoreName() {
    return "MrG";
  }
  private static int defaultScore(int table, int rank) {
    switch (table) {
      case 0:
        // Steps of 500 up to rank = 6 (7000), then steps of 1000 starting at 6000 for rank = 7.
        return rank < 7 ? 10000 - rank * 500 : 13000 - rank * 1000;
      case 1:
        return 14000 - rank * 1000;
      case 2:
        // Table 2 gives 15, then 13, 12, and so on, skipping 14.
        return rank == 0 ? 15 : 14 - rank;
    }
    // Can go negative once rank exceeds 10.
    return 10 - rank;
  }

  private static int defaultScoreSlot() {
    return -1;
  }
  private static void drawLayoutItem(int type, int item, int x, int y) {
    if (type == 10)
      drawPlayerSetupItem(item, x, y);
    else if (type == 11)
      drawScoreItem(item, x, y);
    else if (type == 12)
      drawInlineItem(item, x, y);
    else if (type == 3)
      drawPanelContent(item, x, y);
  }
  private static int layoutItemSize(int type, int item) {
    if (type == 10)
      return playerSetupItemSize(item);
    else if (type == 11)
      return scoreItemSize(item);
    else if (type == 12)
      return inlineItemSize(item);
    else if (type == 3)
      return panelItemSize(item);
    return 0;
  }
  // Text color for a row; some rows also set outlineColor
  private static int layoutColor(int type, int marker) {
    if (type == 1)
      return 0;
    if (type == 2)
      return (marker - 1) == selectedAnswer ? 16777215 : 0;
    if (type == 3) {
      if (marker == 1)
        return 16777215;
      if (marker == 2) {
        // blinks every 200 ms
        if (questionStateTime % 200 < 100)
          return 16773275;
        return 11187917;
      }
      if (marker == 3) {
        int blend = 0;
        if (questionStateTime >= 2000)
          blend = (questionStateTime - 2000 << 8) / 1000;
        int amount = blend;
        int target = -5960946;
        // outlineColor gets only the target-weighted part, which is the same blend starting from
        // black.
        outlineColor = (0 + (target & 0xff00ff) * amount & ~0xff00ff | 0 + 2816 * amount & 0xff0000) >> 8;
        // Blends 11187917, split into red/blue 0xAA00CD and green 0xB600, towards -5960946, whose
        // red/blue is 0xA5000E and green 0x0B00. The weight goes from 0 at 2000 ms to 256 at 3000
        // ms, e.g. questionStateTime 2500 gives 128, the midpoint.
        return (11141325 * (256 - amount) + (target & 0xff00ff) * amount & ~0xff00ff
            | 46592 * (256 - amount) + 2816 * amount & 0xff0000) >> 8;
      }
      if (marker == 4) {
        outlineColor = 0;
        return 11187917;
      }
      return 11187917;
    }
    if (type == 10)
      return getHighlightColor(marker);
    if (type == 11)
      return getTextColor(marker);
    if (type == 12)
      return inlineItemColor(marker);
    if (marker == 1)
      return 16777215;
    if (marker == 20)
      return 16715035;
    if (marker == 21)
      return 16715035;
    if (marker == 22)
      return 16715035;
    return 11187917;
  }
  private static int layoutFont(int type, int marker) {
    switch (type) {
      case 1:
        return 0;
      case 2:
        // Matches layoutColor type 2: the row matching questionIndex gets offset 1024.
        return (marker - 1) == selectedAnswer ? 1024 : 0;
      case 3:
        return 1024;
      case 10:
        return 0;
      case 11:
        return 0;
    }
    return 0;
  }
  // Calls paintLoadingOverlay at most once every 100 ms
  private static void refreshLoadingScreen() {
    // If the clock went backwards, the mark is moved 1000 ms into the past so the next call fires
    // at once.
    if (lastRepaintTime > clockMs)
      lastRepaintTime = clockMs - 1000;
    if (clockMs - lastRepaintTime > 100) {
      paintLoadingOverlay();
      lastRepaintTime = clockMs;
    }
  }
  // Draws the rotating wheel with its caption
  private static void drawSpinner() {
    int[] dxs = new int[6];
    dxs[0] = -2;
    dxs[2] = 2;
    dxs[3] = 2;
    dxs[5] = -2;
    // The x offsets are {2,0,-2,-2,0,2} and the y offsets {-1,-2,-1,1,2,1}. This pushes each
    // 60° wedge away from the center at (88,104).
    int[] signs = { 1, 2, 1, -1, -2, -1 };
    int[] colors =
        { 16777215, 16767965, 16758715, 16749464, 16740214, 16730964 };
    graphics.setColor(16715036);
    graphics.fillRect(0, 0, 176, 208);
    for (int i = 0; i < 6; i++) {
      int dy = -signs[i];
      int dx = -dxs[i];
      // Colors rotate one wedge per call through spinnerStep.
      graphics.setColor(colors[(i + spinnerStep) % 6]);
      graphics.fillArc(55 + dx, 71 + dy, 66, 66, i * 60, 60);
    }
    graphics.setColor(0);
    // A black copy one pixel down and right acts as a shadow under the caption.
    drawText(0, texts[18], 87, 144, 17);
    graphics.setColor(11187917);
    drawText(0, texts[18], (176 >> 1), 143, 17);
    spinnerStep++;
  }

  private static void loadGameData() {
    lastRepaintTime = 0;
    spinnerStep = 0;
    questionsAnswered = 0;
    createPlayers();
    sinTable = buildWaveTable(10, true);
    playerCount = 1;
    tokenSlots = new int[9];
    categoryColors = readIntChunk(0, 1214, 36, null);
    scoreRowTokens = new int[10];
    wedgeOffsets = readChunk(0, 1250, 36, null);
    initEffects();
    loadStrings(0);
    try {
      byte[] record;
      // Without a names record, players get texts[38] followed by 1 to 6. A read failure
      // leaves earlier players loaded and the rest unchanged.
      if ((record = readRecord("n")) == null)
        for (int i = 0; i < 6; i++)
          players[i].name =
              new StringBuffer().append(texts[38]).append(i + 1).toString();
      else {
        loadBuffer = new ByteArrayInputStream(record);
        saveIn =
            new DataInputStream(loadBuffer);
        for (int i = 0; i < 6; i++) {
          players[i].name = saveIn.readUTF();
          players[i].colorIndex = saveIn.readByte();
        }
        loadBuffer = null;
        saveIn = null;
      }
    } catch (Exception exception) {
    }
    savedGameData = readRecord("s");
    shortTable[263] = (short) (savedGameData == null ? 2 : 0);
    questionTable = readIntChunk(0, 350, 864, null);
    cellCategories = readIntChunk(0, 62, 288, null);
  }
  private static void startGame() {
    gameFinished = false;
    loadStrings(3);
    loadSpriteGroup(2);
    loadSounds(1);
    resetGameSession();
    resetPlayers(playerCount);
    resetBoardView();
    sortDrawOrder();
    initQuestionBank();
    initQuestionScreen();
    hudMultiplier = -1;
    resetEffects();
    // Restoring runs after the board is built, so saved pieces overwrite the fresh defaults. The
    // state is then saved at once.
    if (savedGameData != null)
      loadSave();
    enterState(128);
    saveProgress();
    System.gc();
  }
  private static void releaseGameData() {
    stopSoundGroupIfEnabled(1);
    releaseQuestionBank();
    freeQuestionScreen();
    drawOrder = null;
    System.gc();
  }
  private static void endGame() {
    gameFinished = true;
  }
  /**
   * Save layout is difficulty, player count, current player, screen, then one block per piece. The
   * first two bytes are skipped because handleMenuAction already copied them from savedGameData.
   */
  private static void loadSave() {
    try {
      loadBuffer = new ByteArrayInputStream(savedGameData);
      saveIn = new DataInputStream(loadBuffer);
      saveIn.readByte();
      saveIn.readByte();
      currentPlayer = saveIn.readByte();
      currentScreen = saveIn.readByte();
      // Reads as many pieces as playerCount, which must already equal the saved count.
      for (int i = 0; i < playerCount; i++)
        readPlayer(players[i]);
      loadBuffer = null;
      saveIn = null;
    } catch (Exception exception) {
    }
  }
  // Saves current state
  private static void saveProgress() {
    int savedPlayer = currentPlayer;
    // On screen 138 the next active player is stored instead. Difficulty 0 stores nothing and the
    // save is deleted.
    if (currentScreen == 138) {
      savedPlayer = findNextActivePlayer();
      if (gameMode == 0)
        savedPlayer = -1;
    }
    if (savedPlayer != -1) {
      if (savedGameData != null) {
        savedGameData = null;
      }
      try {
        saveBuffer = new ByteArrayOutputStream();
        saveOut = new DataOutputStream(saveBuffer);
        saveOut.writeByte((byte) gameMode);
        saveOut.writeByte((byte) playerCount);
        saveOut.writeByte((byte) savedPlayer);
        saveOut.writeByte((byte) currentScreen);
        for (int j = 0; j < playerCount; j++)
          writePlayer(players[j]);
        savedGameData = saveBuffer.toByteArray();
        saveBuffer = null;
        saveOut = null;
        writeRecord("s", savedGameData);
        // shortTable[263] is 0 while a save exists and 2 when none does; loadGameData and
        // clearSaveData keep the same rule.
        shortTable[263] = 0;
        return;
      } catch (Exception exception) {
      }
      return;
    }
    clearSaveData();
  }
  // Deletes the saved game
  private static void clearSaveData() {
    shortTable[263] = 2;
    deleteStore("s");
    if (savedGameData != null)
      savedGameData = null;
  }
  private static void handleGameInput(int key) {
    boolean select =
        keyMatches(key, 262152);
    boolean pause = keyMatches(key, 43);
    boolean up = keyMatches(key, 131072);
    boolean down =
        keyMatches(key, 131074);
    boolean left = keyMatches(key, 131076);
    boolean right = keyMatches(key, 131078);
    if ((currentScreen & 128) != 0) {
      if (up)
        scrollPage(-1);
      if (down)
        scrollPage(1);
    }
    switch (currentScreen) {
      case 2:
        if (down || left) {
          freeCameraActive = false;
          // Adding moveCount before the modulo keeps the reverse step non-negative.
          selectedMove = (selectedMove + 1) % moveCount;
        }
        if (up || right) {
          freeCameraActive = false;
          selectedMove = (selectedMove + moveCount - 1) % moveCount;
        }
        if (select) {
          // moves holds (x, y) pairs, and moveOrder[selectedMove] selects the pair.
          int newPosition = moves[moveOrder[selectedMove] * 2 + 1];
          int newSide = moves[moveOrder[selectedMove] * 2];
          if (players[currentPlayer].position != newPosition || players[currentPlayer].side != newSide)
            players[currentPlayer].stayUsed = false;
          moveFromSide = players[currentPlayer].side;
          moveFromPosition = players[currentPlayer].position;
          players[currentPlayer].position = newPosition;
          players[currentPlayer].side = newSide;
          projectPoint(moveFromSide, moveFromPosition);
          int fromX = (screenX * 100) / (176);
          int fromY = (screenY * 100) / (208);
          projectPoint(newSide, newPosition);
          int toX = (screenX * 100) / (176);
          int toY = (screenY * 100) / (208);
          // travel time grows with the on-screen distance
          moveDuration =
              approximateSqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)) / 3
                  + 350;
          sortDrawOrder();
          advanceState();
        }
        break;
      case 3:
        if (select)
          advanceState();
        break;
      case 141:
        if (pause) {
          enterState(140);
          return;
        }
        if (select)
          advanceState();
        break;
      case 21:
        if (select)
          advanceState();
        if (up)
          scrollHighScoresUp();
        if (down)
          scrollHighScoresDown();
        // With more than one player, pause opens 142 instead of 141. Returning here skips
        // pauseGame below.
        if (pause) {
          if (playerCount > 1) {
            enterState(142);
            return;
          }
          enterState(141);
          return;
        }
        break;
      case 4:
        handleQuestionKey(key);
        break;
      default:
        if (select)
          advanceState();
        break;
    }
    // Screen 4 sends keys to handleQuestionKey instead, so pause is not applied there.
    if (pause && currentScreen != 4)
      pauseGame();
  }
  // Per-frame update; returns false while saving is locked
  private static boolean updateView() {
    if (gameFinished)
      return false;
    updateState(frameDelta);
    updateCameraEase();
    repaintNeeded = true;
    switch (currentScreen) {
      default:
        moveCameraToPoint(players[currentPlayer].side,
            players[currentPlayer].position, false);
        break;
      case 2:
        boolean bleft = isKeyDown(99);
        boolean bright =
            isKeyDown(101);
        boolean bup =
            isKeyDown(105);
        boolean bdown = isKeyDown(107);
        if (!freeCameraActive && (bleft || bright || bup || bdown)) {
          // The first key press seeds the free camera from the selected actor's projected point,
          // so panning starts where the view already is.
          freeCameraActive = true;
          projectPoint(moves[moveOrder[selectedMove] * 2],
              moves[moveOrder[selectedMove] * 2 + 1]);
          freeCameraX = screenX << 8;
          freeCameraY = screenY << 8;
        }
        if (freeCameraActive) {
          // Positions are in 1/256 px. Each key moves along a diagonal with x changing twice as
          // fast as y, e.g. frameDelta 8 moves 915 units (about 3.6 px) in x and 457 (about 1.8 px)
          // in y.
          if (bleft || bup)
            freeCameraX -= (915 * frameDelta) >> 3;
          if (bright || bdown)
            freeCameraX += (915 * frameDelta) >> 3;
          if (bleft || bright)
            freeCameraY -= (915 * frameDelta) >> 4;
          if (bup || bdown)
            freeCameraY += (915 * frameDelta) >> 4;
        }
        if (freeCameraActive) {
          freeCameraX = clampX(freeCameraX, 8);
          freeCameraY = clampY(freeCameraY, 8);
          moveCamera(freeCameraX >> 8, freeCameraY >> 8, true);
        } else {
          moveCameraToPoint(moves[moveOrder[selectedMove] * 2],
              moves[moveOrder[selectedMove] * 2 + 1], false);
        }
        break;
      case 4:
        updateCardSlide();
        break;
      case 3:
        break;
    }
    return true;
  }
  private static void drawScreen() {
    int rgb_top = 16715036;
    int rgb_bot = 4917504;
    if ((currentScreen & 128) != 0) {
      drawTextPanel();
      return;
    }
    if (currentScreen == 4) {
      // blend the background towards the effect colors
      int blend = 256;
      // blend runs 0..256. State 1 fades in over one second, state 8 and state 13 after a right answer fade
      // out, and any value above 256 uses the effect colors outright.
      if (questionState == 1)
        blend = (questionStateTime << 8) / 1000;
      else if (questionState == 13 && answerCorrect || questionState == 8) {
        blend = (256 - (questionStateTime << 8) / 1000);
        if (blend < 0)
          blend = 0;
      } else if (questionState == 13)
        blend = 0;
      if (blend > 256) {
        rgb_top = categoryColor;
        rgb_bot = categoryShadowColor;
      } else {
        // 3328 and 2304 are the green channels of 16715036 and 4917504, so each channel blends
        // separately without carrying into its neighbor.
        rgb_top = ((rgb_top & 0xFF00FF) * (256 - blend) + (categoryColor & 0xFF00FF) * blend & ~0xFF00FF
            | 3328 * (256 - blend) + (categoryColor & 0xFF00) * blend & 0xFF0000) >> 8;
        rgb_bot = ((rgb_bot & 0xFF00FF) * (256 - blend) + (categoryShadowColor & 0xFF00FF) * blend & ~0xFF00FF
            | 2304 * (256 - blend) + (categoryShadowColor & 0xFF00) * blend & 0xFF0000) >> 8;
      }
    }
    fillGradient(0, 0, 176, 208, rgb_top, rgb_bot, 256);
    if (gameMode == 2) {
      if (currentScreen == 4)
        drawQuestionScreen();
    } else {
      drawBoard();
      if (currentScreen == 4)
        drawQuestionScreen();
      if (currentScreen == 2)
        drawMoves(true);
      boolean showDie = false;
      if (currentScreen != 128) {
        // On screen 128 the die is not drawn.
        showDie = dieThrowProgress >= 0;
      }
      drawPieces(showDie);
      if (currentScreen == 2)
        drawMoves(false);
    }
    if (currentScreen == 21)
      drawHighScores();
    drawHud();
    if (currentScreen != 4 && currentScreen != 21)
      drawSprite(20, 174, 207, 40, 0);
  }
  private static void handleMenuAction(int action) {
    if (action == 11) {
      leaveMenuRequested = true;
      endGame();
    }
    if (action == 0) {
      // Continuing requires savedGameData to be non-null; bytes 0 and 1 are difficulty and player
      // count.
      gameMode = savedGameData[0];
      playerCount = savedGameData[1];
      stopAllSounds();
      leaveMenuRequested = true;
    }
    if (action == 15) {
      gameMode = 0;
      pushScreen(7);
    }
    if (action == 16) {
      gameMode = 1;
      pushScreen(7);
    }
    if (action == 17) {
      gameMode = 2;
      pushScreen(7);
    }
  }
  private static void showTopBar() {
    drawTopBar(true);
  }
  private static void drawTopBar(boolean withTitle) {
    fillGradient(0, 0, 176, 208, 16715036, 4917504, 256);
    if (confirmBoxOpen)
      return;
    if (!sessionActive && pageStack[menuDepth] == 0) {
      drawSprite(1, 88, 104,
          3, 0);
      drawSprite(0, (176 >> 1),
          (getFontHeight(0) >> 2),
          (1 << 4) | 1, 0);
      return;
    }
    // Header height, e.g. fontHeight(0) of 16 gives 16 + 8 - 1 = 23, with the divider line drawn
    // at y = 23.
    int headerBottom = getFontHeight(0) + 2 * (getFontHeight(0) >> 2) - 1;
    fillGradient(
        (0), (0), (176), headerBottom,
        (16715036),
        (4917504),
        (32));
    graphics.setColor(2688256);
    graphics.drawLine((0), headerBottom, (176) - 1,
        headerBottom);
    if (withTitle)
      drawTitle();
  }
  private static void openCustomPage(int pageId) {
    if (pageId == 7)
      openPlayerSetup();
    else if (pageId == 5)
      openHighScoresFromMenu();
  }
  private static void drawCustomPage(int pageId) {
    if (pageId == 7)
      drawPlayerSetup();
    else if (pageId == 5)
      drawHighScores();
  }
  private static void drawNameEntry() {
    showTopBar();
    drawPlayerSetup();
  }
  private static void handleCustomPageInput(int key, int pageId) {
    if (pageId == 7) {
      handlePlayerSetupInput(key);
      return;
    }
    if (pageId == 5)
      handleHighScoresInput(key);
  }
  // Starts the intro sequence
  private static void showIntro() {
    playSound(0, 128, 1);
    layoutText(-1, 1024, texts[49], 150, 208, true, false);
    introStartTime = clockMs;
    introBurstTime = 6000;
    introFlashTime = -1;
  }
  // Automatically skip the intro after 10 seconds
  private static void checkIntroSkip() {
    // Fakes a key press so the intro ends the same way as a user skip.
    if (clockMs - introStartTime >= 10000)
      instance.keyPressed(shortTable[16] - 50);
  }
  private static void drawIntro() {
    int elapsed = clockMs - introStartTime;
    // spawn bursts of effects between 6.0 and 6.7 seconds
    while (elapsed >= 6000 && elapsed < 6700 && introBurstTime <= elapsed) {
      for (int i = 0; (i < 4); i++) {
        // These two values are discarded but still advance the generator.
        randomNonNegative();
        randomNonNegative();
        addEffect(1, randomNonNegative() % 176, randomNonNegative() % 208);
      }
      introBurstTime += 100 + (hashInt(introBurstTime) >> 1) % 200;
      introFlashTime = elapsed;
    }
    int rgb_top = 16715036;
    int rgb_bot = 4917504;
    if (elapsed - introFlashTime >= 1000)
      introFlashTime = -1;
    if (introFlashTime >= 0) {
      // flash that fades back to the background color
      int fade = (elapsed - introFlashTime << 8) / 1000;
      rgb_top = (0xFF00FF * (256 - fade) + (rgb_top & 0xFF00FF) * fade & 0xFF00FF00) |
          (0xFF00 * (256 - fade) + (rgb_top & 0xFF00) * fade & 0xFF0000);
      rgb_top >>= 8;
    }
    fillGradient(0, 0, 176, 208, rgb_top, rgb_bot, 256);
    if (elapsed < 1500) {
      drawSprite(15, 88, 104, 3, 0);
    } else if (elapsed < 3000) {
      drawSprite(16, 88, 104, 3, 0);
    } else if (elapsed < 4500) {
      drawSprite(17, 88, 104, 3, 0);
    } else if (elapsed < 6000) {
      drawSprite(18, 88, 104, 3, 0);
    } else if (elapsed < 9000) {
      drawSprite(19, 88, 104, 3, 0);
    } else {
      int spriteY;
      if (elapsed < 12000) {
        int fallTime = elapsed - 9000;
        // The sprite falls from y = 30 and leaves the screen (208) about 775 ms after 9 s. The
        // largest product, near fallTime = 3000, is about 1.33e9 and still fits in an int.
        spriteY = 30 + fallTime * fallTime * 148 / 500000;
      } else {
        spriteY = 208;
      }
      if (spriteY < 208) {
        drawSprite(19, 88, spriteY,
            (1 << 4) | 1, 0);
      }
    }
    updateEffects(frameDelta);
    drawParticles();
  }

  public GameScreen() {
    super(false);
  }
  public GameScreen(GameMidlet gameMidlet) {
    super(false);
    midlet = gameMidlet;
    instance = this;
    setFullScreenMode(true);
    // The thread is created here but not started.
    gameThread = new Thread(this);
  }
}
