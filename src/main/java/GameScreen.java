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

// Shared game state and the helpers that load resources and sounds and that draw sprites,
// text, lines and triangles.
public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] tileMap;
    public static boolean headerLoaded = false;
    public static short[][] spriteFrames = new short[129][];

    public static int screenIndex = 0;
    public static int frameIndex = 0;
    public static int cursorMoves = 0;
    public static int speed = 1;
    public static boolean[] soundLoaded;
    public static VolumeControl volumeControl;
    public static Player[] players2;

    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
        }
    };
    public static int lastKey2;
    public static Sound[] sounds;
    public static int timer;
    public static boolean soundEnabled = false;
    /**
     * Face 64 is proportional and style 1 is bold; sizes 8, 0 and 16 are small, medium and large.
     * bodyFont2 is the plain small system font.
     */
    public static Font fontSmall = Font.getFont(64, 1, 8);
    public static Font bodyFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(64, 1, 16);
    public static Font bodyFont2 = Font.getFont(0, 0, 8);
    public static int cursor;
    public static int cursor2 = -1;
    public static int lastKey3 = -1;
    public static Graphics currentGraphics = null;
    public static int clipX = 0, keyHeld = 0, screenWidth = 176, screenHeight = 208;
    public static int frameCounter;
    public static int clockMs;
    public static int distance;
    public static int damping;
    public static boolean backspacePressed;
    public static int lastTick;
    public static boolean paused;
    public static int currentTime;
    public static int animTicks2;
    public static int comboCount;
    public static int elapsed;
    public static int startTime;
    public static int[] colorPalette = new int[4];
    public static byte[] saveData;
    public static byte[] header;
    public static short[] keyMap;
    public static int[] indexMap;
    public static boolean dataLoaded;
    public static byte languageId;
    public static boolean languageSelected;
    public static int stringCount;
    public static DataInputStream dataIn;
    public static String[] texts = new String[2803];
    public static int[] menuStack = new int[20];
    public static boolean[] gameFlags = new boolean[110];
    public static boolean[] menuFlags = new boolean[20];
    public static int menuDepth = 0;
    public static boolean repaintNeeded;
    public static Graphics graphics;
    public static boolean suspended = false;
    public static boolean shown;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream saveIn;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int state;
    public static Object lock = new Object();
    public static boolean running;
    public static boolean exitRequested;
    public static boolean leftSoftKey;
    public static boolean rightSoftKey;
    public static boolean anyKeyPressed;
    public static boolean anyKeyReleased;
    public static int keyCode;
    public static String message;
    public static int[] highScores = new int[5];
    public static int[] highLevels = new int[5];
    public static int[] options = new int[8];
    public static int gameState;
    public static int nextState;
    public static int previousState;
    public static int menuIndex;
    public static int menuItemCount;
    public static int menuScroll;
    public static int stateTimer;
    public static int level;
    public static int score;
    public static int lives;
    public static int bonus;
    public static int highScore;
    public static int stage;
    public static int[] menuItems;
    public static String[] textLines;
    public static String title;
    public static short[] objectData = new short[600];
    public static short[] pathData = new short[100];
    public static short[] levelData = new short[120];
    public static short[] trackData = new short[100];
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int playerX;
    public static int playerY;
    public static int playerZ;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int targetSpeed;
    public static int steering;
    public static int acceleration;
    public static int distanceLeft;
    public static int lap;
    public static int lapCount;
    public static int racePosition;
    public static int raceTime;
    public static String statusText;
    public static boolean showStatus;
    public static int statusX;
    public static int statusY;
    public static boolean hintVisible;
    public static String hintText;
    public static boolean dialogOpen;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static byte[] levelBytes;
    public static byte[] mapBytes;
    public static boolean mapLoaded;
    public static Random random;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemySpeed;
    public static int[] enemyState;
    public static int enemyCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int roadOffset;
    public static int roadCurve;
    public static int roadHill;
    public static int horizonY;
    public static int scrollSpeed;
    public static int[] roadSegments;
    public static int segmentIndex;
    public static int segmentCount;
    public static int segmentOffset;
    public static int curveTarget;
    public static int hillTarget;
    public static int fuel;
    public static int maxFuel;
    public static int fuelDrain;
    public static boolean crashed;
    public static int crashTimer;
    public static int shakeX;
    public static int shakeY;
    public static int blinkTimer;
    public static int[] particleX;
    public static int particleCount;
    public static int particleTimer;
    public static boolean[] pickupActive;
    public static int[] pickupX;
    public static boolean[] pickupTaken;
    public static int[] pickupY;
    public static int pickupCount;
    public static int pickupTimer;
    public static int[] bonusValues;
    public static int bonusIndex;
    public static int bonusTimer;
    public static int bonusX;
    public static Entry[] entries;
    public static int[] entryOrder;
    public static int entryCount;
    public static int entryIndex;
    public static int[] rankTable;
    public static int rank;
    public static int rankTimer;
    public static int finishTimer;
    public static int countdown;
    public static int countdownTimer;
    public static int resultState;
    public static boolean finished;
    public static int resultX;
    public static int resultY;
    public static int resultTimer;
    public static int resultIndex;
    public static boolean newRecord;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int hudX;
    public static int hudY;
    public static int speedBarWidth;
    public static int speedBarHeight;
    public static int gear;
    public static int rpm;
    public static int maxRpm;
    public static int boost;
    public static int boostTimer;
    public static int nitroCount;
    public static int nitroTimer;
    public static int lastSpeed;
    public static int lastGear;
    public static int lastRpm;
    public static int lastBoost;
    public static int[] trackX;
    public static int[] trackY;
    public static int trackLength;
    public static int trackIndex;
    public static int trackWidth;
    public static int trackColor;
    public static int trackTimer;
    public static int[] scenery;
    public static int sceneryCount;
    public static int sceneryIndex;
    public static int sceneryOffset;
    public static int skyColor;
    public static int groundColor;
    public static int roadColor;
    public static int stripeColor;
    public static boolean nightMode;
    public static int weather;
    public static int weatherTimer;
    public static int lightning;
    public static int lightningTimer;
    public static int[] ghostTrace;
    public static int ghostIndex;
    public static int ghostLength;
    public static boolean ghostEnabled;
    public static int replayIndex;
    public static int[] replayData;
    public static int replayLength;
    public static int replayTimer;
    public static short[] polygonData;
    public static boolean polygonsLoaded;
    public static int[] vertexBuffer;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int loadProgress;
    public static int loadTotal;
    public static int loadStep;
    public static int loadTimer;

    private static void loadHeader() {
        if (headerLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int mapCount;
            // readByte is signed, so a stored 200 arrives as -56 and becomes 200 again. Counts run
            // 0 to 255.
            if ((mapCount = dataIn.readByte()) < 0) {
                mapCount += 256;
            }
            tileMap = new short[mapCount][];

            for (int m = 0; m < mapCount; m++) {
                int cols;
                if ((cols = dataIn.readByte()) < 0) {
                    cols += 256;
                }
                tileMap[m] = new short[cols];
                // Entry 0 is never read and stays 0, matching the special handling of index 0 in
                // loadImage.
                for (int i = 1; i < cols; i++) {
                    tileMap[m][i] = dataIn.readShort();
                }
            }
            // This is set only after every table is read. After an exception it stays false, and
            // the next call reads again.
            headerLoaded = true;
        } catch (Exception e) {
        }
    }

    private static void loadGroup(int group) {
        loadHeader();
        int idx = keyMap[146 + group];
        // A group counts as loaded as soon as its first frame exists.
        if (spriteFrames[idx] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // keyMap[146 + group + 1] is the next group's first index, so this range excludes it.
            for (; idx < keyMap[146 + (group + 1)]; idx++) {
                tickIfReady(2, idx);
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
                int colIdx;
                if ((colIdx = dataIn.readUnsignedByte()) < 0) {
                    colIdx += 256;
                }

                short c = 0;
                // Index 0 always gives colour 0, which has zero alpha and so is fully transparent
                // when drawn as 4444.
                if (colIdx != 0) {
                    c = tileMap[mapIndex][colIdx];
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
        int offset;
        return spriteFrames[idx][(offset = spriteFrames[idx].length - 3) + 1];
    }

    private static int getImageWidth(int idx) {
        int offset;
        return spriteFrames[idx][(offset = spriteFrames[idx].length - 3)];
    }

    private static void drawSprite(int frame, int x, int y, int flags, int anchor) {
        short trans = keyMap[150 + anchor];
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
        // 444 and 4444 are the DirectGraphics pixel formats for opaque RGB and for ARGB. The
        // translucency flag stored after the pixels picks which one is used.
        int type = 444;
        if (spriteFrames[frame][length + 2] != 0) {
            alpha = true;
            type = 4444;
        }
        dg.drawPixels(spriteFrames[frame], alpha, 0, w, x, y, w, h, trans, type);
    }

    private static void setSoundVolume(int vol) {
        if (sounds != null) {
            int gain;
            // Example: volume 64 gives 256, which is capped to the 255 maximum of Sound.setGain.
            if ((gain = vol << 2) > 255) {
                gain = 255;
            }
            for (int i = 0; i < 7; i++) {
                if (sounds[i] != null) {
                    sounds[i].setGain(gain);
                }
            }
        }
        if (lastKey2 != -1) {
            applyVolume(vol, keyMap[162 + lastKey2]);
        }
    }

    private static void applyVolume(int vol, int idx) {
        if (players2 == null || players2[idx] == null) {
            return;
        }
        int volume;
        // Example: volume 32 gives 50 and volume 64 gives 100. The result is clamped to the 0 to
        // 100 range of VolumeControl.
        if ((volume = (vol * 100 >> 6) * 256 >> 8) > 100) {
            volume = 100;
        } else if (volume < 0) {
            volume = 0;
        }
        try {
            volumeControl = (VolumeControl) players2[idx].getControl("VolumeControl");
            volumeControl.setLevel(volume);
        } catch (Exception e) {
        }
    }

    private static void initSounds() {
        soundLoaded = new boolean[2];
        players2 = new Player[2];
        lastKey2 = -1;
        sounds = new Sound[7];
        // -1 in lastKey2 and timer means no sampled or tone sound is current.
        timer = -1;
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        soundEnabled = true;
    }

    private static void loadSounds(int group) {
        if (!soundEnabled) {
            initSounds();
        }
        if (soundLoaded[group]) {
            return;
        }

        int start = keyMap[160 + group];
        int len = keyMap[158 + group];
        // A group's entries are read one after another from this single offset, so they must be
        // stored contiguously.
        openResource("s", indexMap[112 + start]);
        for (int i = start; i < start + len; i++) {
            tickIfReady(3, i);
            byte type = header[i];
            int readLen = indexMap[130 + i];
            int index = keyMap[162 + i];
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
                    // Format 1 is Sound.FORMAT_TONE.
                    sounds[index] = new Sound(buf, 1);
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
                    players2[index] = Manager.createPlayer(new ByteArrayInputStream(buf, 0, readLen), mime);
                    // Prefetching at load time leaves playSound with only a seek and a start.
                    players2[index].prefetch();
                    players2[index].addPlayerListener(playerListener);
                }
            } catch (Exception e) {
            }
        }
        // The group is marked loaded even when single entries threw, so those entries are not
        // attempted again.
        soundLoaded[group] = true;
    }

    private static void resumeSounds(int group) {
        if (!soundEnabled) {
            return;
        }
        stopSoundGroup(group);
    }

    // A lower-priority sound is skipped while the current one is still within its play time.
    private static void playSound(int idx, int mode, int antLoop) {
        byte type = header[idx];
        // Worked example: a sound with priority 2 and play time 500 starts at clockMs 1000. A
        // priority-1 request at 1300 is dropped; the same request at 1500 plays. Equal or higher
        // priority always plays, and so does any sound while saveData[0] is non-zero and nothing
        // is recorded as playing.
        if (saveData[0] == 0 || type == 0 || (mode < frameIndex && (speed <= 0 || clockMs < screenIndex + speed * cursorMoves))) {
            return;
        }

        stopAllSounds();
        screenIndex = clockMs;
        frameIndex = mode;
        cursorMoves = indexMap[121 + idx];
        speed = 1;
        int slot = keyMap[162 + idx];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (lastKey2 != -1) {
                stopSound(lastKey2);
            }
            try {
                applyVolume(saveData[1], slot);
                // Rewinding makes a replayed sound start from its beginning.
                players2[slot].setMediaTime(0L);
                players2[slot].start();
            } catch (Exception e) {
            }
            // This holds the sound index, not the player slot. It is recorded even if start threw,
            // and setSoundVolume maps it through keyMap[162 + ...].
            lastKey2 = idx;
        }
        if (type == 2) {
            if (timer != -1) {
                stopSound(timer);
            }
            try {
                sounds[slot].play(1);
            } catch (Exception e) {
            }
            timer = idx;
        }
    }

    private static void stopSound(int idx) {
        int slot = keyMap[162 + idx];
        byte type;
        if ((type = header[idx]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            // Only the sound recorded as current is stopped. Clearing the priority fields lets the
            // next request play regardless of priority.
            if (idx == lastKey2) {
                screenIndex = 0;
                frameIndex = 0;
                cursorMoves = 0;
                lastKey2 = -1;
                try {
                    players2[slot].stop();
                } catch (Exception e) {
                }
            }
        }
        if (type == 2) {
            if (idx == timer) {
                screenIndex = 0;
                frameIndex = 0;
                cursorMoves = 0;
                timer = -1;
                try {
                    sounds[slot].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (soundLoaded[group]) {
            int start = keyMap[160 + group];
            int len = keyMap[158 + group];
            for (int i = start; i < start + len; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        // soundLoaded is null until initSounds runs, so this check also keeps the loop from
        // dereferencing it.
        if (soundEnabled) {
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
        GameScreen.setFont(graphics, font & 127);
        int oldColor = graphics.getColor();
        graphics.setColor(cursor);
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
        Font f;
        // Codes other than 0, 1, 2 and 16 make getFont return null, so only those codes are valid
        // here.
        return (f = getFont(font)).stringWidth(text);
    }

    private static Font getFont(int font) {
        switch (font &= 127) {
        case 0:
            return GameScreen.fontSmall;
        case 1:
            return GameScreen.bodyFont;
        case 2:
            return GameScreen.smallFont;
        case 16:
            return GameScreen.bodyFont2;
        default:
            return null;
        }
    }

    private static void setFont(Graphics g, int font) {
        font &= 127;
        // The font is set at most once per Graphics, frame and font. A new frameCounter value
        // forces it to be set again.
        if (currentGraphics == g && lastKey3 == frameCounter && cursor2 == font) {
            return;
        }
        currentGraphics = g;
        lastKey3 = frameCounter;
        cursor2 = font;
        g.setFont(getFont(font));
    }

    private static int getFontHeight(int font) {
        switch (font &= 127) {
        case 0:
            return fontSmall.getHeight();
        case 1:
            return bodyFont.getHeight();
        case 2:
            return smallFont.getHeight();
        case 16:
            return bodyFont2.getHeight();
        default:
            return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        // The clip is kept in these fields so applyClip can restore it after other drawing has
        // changed it.
        keyHeld = y;
        screenWidth = w;
        screenHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, keyHeld, screenWidth, screenHeight);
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
        int y;
        // Three compare-and-swap steps sort the vertices by y, carrying each x along with its y.
        if (y2 < y1) {
            y = y2;
            y2 = y1;
            y1 = y;
            y = x2;
            x2 = x1;
            x1 = y;
        }
        if (y3 < y2) {
            y = y3;
            y3 = y2;
            y2 = y;
            y = x3;
            x3 = x2;
            x2 = y;
        }
        if (y2 < y1) {
            y = y2;
            y2 = y1;
            y1 = y;
            y = x2;
            x2 = x1;
            x1 = y;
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
        int dx;
        // Purely horizontal or vertical lines draw nothing.
        if ((dx = x2 - x1) != 0 && dy != 0) {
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
            int dw = y1 << 8;
            if (d < 0) {
                a = -d;
                dw -= a;
            }
            k = dx;
            for (; k != 0; k -= stepX) {
                int t = x1;
                int v = k;
                if (k < 0) {
                    v = -k;
                    t -= v;
                }
                graphics.fillRect(t, dw >> 8, v, a + (dw & 255) >> 8);
                dw += d;
            }
        }
    }

    private static void resetTimer() {
        startTime = (int) System.currentTimeMillis();
        clockMs = 0;
        currentTime = 0;
        animTicks2 = 0;
        resetTimerState();
    }

    private static void resetTimerState() {
        int i;
        frameCounter = 0;
        comboCount = 0;
        damping = 0;
        distance = 0;
        paused = false;
        // Both times are truncated to int. The subtraction still gives the right elapsed
        // milliseconds across the wrap, for intervals up to about 24 days.
        clockMs = (int) System.currentTimeMillis() - startTime;
        i = 0;
        for (; i < 4; i++) {
            colorPalette[i] = 0;
        }
        backspacePressed = true;
        lastTick = 0;
    }
}
