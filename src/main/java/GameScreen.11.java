import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  public static short[][] dataTables;

  public static short[][] dataTableSlots = new short[129][];

  public static int counter = 0;

  public static int stepSize = 1;

  public static VolumeControl volumeControl;

  public static Player[] soundPlayers;

  public static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String s, Object o) {}
  };

  public static int currentSound;

  public static int soundVolume;

  public static Font menuFont = Font.getFont(64, 1, 16);

  public static int secondaryColor;

  public static int pendingScreen = -1;

  public static int previousScreen = -1;

  public static int keyState = 0;

  public static int screenHeight = 208;

  public static int startTime;

  public static int clockMs;

  public static int lastFrameTime;

  public static int damping;

  public static int frameCount;

  public static boolean dirty;

  public static int scrollX;

  public static int scrollY;

  public static int scrollSpeed;

  public static short[] keyMap;

  public static int[] tempValues;

  public static boolean soundOn;

  public static DataInputStream dataIn;

  public static String[] stringTable = new String[2803];

  public static int[] valueStack = new int[20];

  public static int stackSize = 0;

  public static boolean drawPending;

  public static Graphics graphics;

  public static ByteArrayOutputStream saveBuffer;

  public static DataOutputStream saveWriter;

  public static ByteArrayInputStream loadBuffer;

  public static DataInputStream loadReader;

  public static boolean advancedMode;
  public static boolean showingOverlay;

  public static boolean hidden;
  public static boolean suspended;
  public static boolean busy;
  public static GameEngine engine;
  public static Thread gameThread;
  public static GameScreen instance;

  public static int lastInputTime;

  public static boolean idleFlag;

  public static boolean exitRequested2;
  public static boolean dialogOpen2;

  public static int bonusTimer;

  public static int[] levelUnlocked = new int[5];

  public static int[] scoreSlots = new int[8];

  public static int currentLevel;

  public static int dragX;

  public static int animationStep;
  public static int ammo;

  public static int level;

  public static int animFrame;

  public static int endTimer;

  public static int fadeTimer;

  public static int combo;

  public static int gridCols;

  public static int gridRows;

  public static int rowCount;

  public static int[] colorBuffer;

  public static String[] labels;

  public static short[] cellTypes = new short[100];

  public static short[] cellStates = new short[120];

  public static int lineCount;

  public static int hitY;

  public static int endTime;

  public static int coinCount;

  public static int highScore;

  public static int effectCount;

  public static int[] effectArgA;

  public static int[] effectArgB;

  public static int effectIndex;

  public static int contentOffset;

  public static int maxOptions;

  public static int alpha;

  public static int exitRequested;

  public static int[] depthTable;

  public static int hintLeft;

  public static int hintTop;

  public static int hintRight;

  public static int hintBottom;

  public static int gravity;

  public static int spinnerStep;

  public static int bounce;

  public static int duration;

  public static boolean alive;

  public static int bonusLevel;

  public static int endEffectX;

  public static int screenX;

  public static int screenY;

  public static int[] sortBuffer;

  public static int previousX;

  public static int attackPower;

  public static int animTicks;

  public static int itemCount;

  public static int[] levelTable;

  public static int dialogX;

  public static int dialogY;

  public static int dialogTimer;

  public static Piece[] players;

  public static int[] actorOrder;

  public static int actorCount;

  public static int maxActors;

  public static int[] actorHp;

  public static int highlightIndex;

  public static int effectType;
  public static int effectTimer;

  public static int animPhase;

  public static boolean bossActive;
  public static int bossDamage;

  public static int fadeToColor;

  public static int currentScreen;

  public static int difficultyLevel;

  public static int currentPlayer;

  public static int cellTotalCount;

  public static int[] cellFlags;

  public static boolean showOptions;

  public static int[] itemIndex;

  public static int lastKey;

  public static int keyRepeat;

  public static short[] sineTable;

  public static boolean saveLocked;

  public static int[] colorTable;

  public static byte[] fileBuffer;

  public static byte[] fileTemp;

  public static int fileOffset;

  public static int fileLength;

  public static int fileChecksum;

  public static int fileVersion;

  // Bonus table: even rows draw the label, odd rows draw the value
  private static void drawBonusRow(int row, int x, int y) {
    // Draws only if the row fits the band between the header and the bottom bar. The bounds reduce
    // to top = 4*(fontHeight(0)>>2) + fontHeight(0) + fontHeight(1024) and bottom = 207 -
    // fontHeight(0), and the whole row height must fit.
    if (y < 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
        || y + fontHeight(1024)
            > 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)
                + (207 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024))))
      return;
    // Two table rows share one entry: rows 2 and 3 map to entry 0, rows 4 and 5 to entry 1.
    int GY = (row - 2) >> 1;
    if ((row & 1) == 0) {
      if (!showOptions && itemIndex[GY] >= 0)
        graphics.setColor(colorTable[itemIndex[GY]]);
      else
        graphics.setColor(11187917);
      // Placeholder 1 gets the 1-based entry number and placeholder 2 gets the label.
      drawText(1024, replacePlaceholder(
          replacePlaceholder(stringTable[40], new StringBuffer().append(GY + 1).toString(), 1),
          labels[GY], 2), x, y,
          (1 << 4) | 4);
    } else {
      if (!showOptions && itemIndex[GY] >= 0)
        graphics.setColor(
            colorTable[itemIndex[GY]]);
      else
        graphics.setColor(11187917);
      // Anchor 24 is TOP|RIGHT, so the value's right edge sits 48 px right of x.
      drawText(1024,
          new StringBuffer().append(colorBuffer[GY]).toString(),
          x + 48, y, 24);
    }
  }
  private static int getBonusColor(int i) {
    // Even rows use 0x45 red and odd rows 0x30, ORed with fontHeight(1024) in the low bits.
    return (i & 1) == 0 ? 0x450000 | fontHeight(1024) : 0x300000 | fontHeight(1024);
  }
  // Text color of a bonus table row
  private static int getTextColor(int i) {
    if (i == 1)
      return 0xFFFFFF;
    // (char) -1 is 0xFFFF, so every row but row 1 gets color 0x00FFFF.
    return (char) -1;
  }
  private static String getCredit() {
    return "MrG";
  }
  private static int getLevelBonus(int table, int i) {
    switch (table) {
      case 0:
        // Steps of 500 up to i = 6 (7000), then steps of 1000 starting at 6000 for i = 7.
        return i < 7 ? 10000 - i * 500 : 13000 - i * 1000;
      case 1:
        return 14000 - i * 1000;
      case 2:
        // Table 2 gives 15, then 13, 12, and so on, skipping 14.
        return i == 0 ? 15 : 14 - i;
    }
    // Can go negative once i exceeds 10.
    return 10 - i;
  }

  private static int getNoneIndex() {
    return -1;
  }
  private static void drawRowItem(int type, int a, int b, int c) {
    if (type == 10)
      drawMenuItem(a, b, c);
    else if (type == 11)
      drawBonusRow(a, b, c);
    else if (type == 12)
      drawRowContent(a, b, c);
    else if (type == 3)
      drawCell(a, b, c);
  }
  private static int getRowValue(int type, int b) {
    if (type == 10)
      return getItemStyle(b);
    else if (type == 11)
      return getBonusColor(b);
    else if (type == 12)
      return getRowLayout(b);
    else if (type == 3)
      return getPieceColor(b);
    return 0;
  }
  // Text color for a row; some rows also set secondaryColor
  private static int getCellColor(int type, int value) {
    if (type == 1)
      return 0;
    if (type == 2)
      return (value - 1) == animPhase ? 16777215 : 0;
    if (type == 3) {
      if (value == 1)
        return 16777215;
      if (value == 2) {
        // blinks every 200 ms
        if (effectTimer % 200 < 100)
          return 16773275;
        return 11187917;
      }
      if (value == 3) {
        int blend = 0;
        if (effectTimer >= 2000)
          blend = (effectTimer - 2000 << 8) / 1000;
        int amount = blend;
        int target = -5960946;
        // secondaryColor gets only the target-weighted part, which is the same blend starting from
        // black.
        secondaryColor = (0 + (target & 0xff00ff) * amount & ~0xff00ff | 0 + 2816 * amount & 0xff0000) >> 8;
        // Blends 11187917, split into red/blue 0xAA00CD and green 0xB600, towards -5960946, whose
        // red/blue is 0xA5000E and green 0x0B00. The weight goes from 0 at 2000 ms to 256 at 3000
        // ms, e.g. effectTimer 2500 gives 128, the midpoint.
        return (11141325 * (256 - amount) + (target & 0xff00ff) * amount & ~0xff00ff
            | 46592 * (256 - amount) + 2816 * amount & 0xff0000) >> 8;
      }
      if (value == 4) {
        secondaryColor = 0;
        return 11187917;
      }
      return 11187917;
    }
    if (type == 10)
      return getMenuTextColor(value);
    if (type == 11)
      return getTextColor(value);
    if (type == 12)
      return getRowTextColor(value);
    if (value == 1)
      return 16777215;
    if (value == 20)
      return 16715035;
    if (value == 21)
      return 16715035;
    if (value == 22)
      return 16715035;
    return 11187917;
  }
  private static int getCellOffset(int type, int i) {
    switch (type) {
      case 1:
        return 0;
      case 2:
        // Matches getCellColor type 2: the row matching animPhase gets offset 1024.
        return (i - 1) == animPhase ? 1024 : 0;
      case 3:
        return 1024;
      case 10:
        return 0;
      case 11:
        return 0;
    }
    return 0;
  }
  // Calls waitForFrame at most once every 100 ms
  private static void checkKeyTimeout() {
    // If the clock went backwards, the mark is moved 1000 ms into the past so the next call fires
    // at once.
    if (lastKey > clockMs)
      lastKey = clockMs - 1000;
    if (clockMs - lastKey > 100) {
      waitForFrame();
      lastKey = clockMs;
    }
  }
  // Draws the rotating wheel with its caption
  private static void drawSpinner() {
    int[] dxs = new int[6];
    dxs[0] = -2;
    dxs[2] = 2;
    dxs[3] = 2;
    dxs[5] = -2;
    // dys is the same array as dxs, so x offsets are {2,0,-2,-2,0,2} and y offsets are
    // {-1,-2,-1,1,2,1}. This pushes each 60° wedge away from the center at (88,104).
    int[] dys = dxs;
    int[] signs = { 1, 2, 1, -1, -2, -1 };
    int[] colors =
        { 16777215, 16767965, 16758715, 16749464, 16740214, 16730964 };
    graphics.setColor(16715036);
    graphics.fillRect(0, 0, 176, 208);
    for (int i = 0; i < 6; i++) {
      int di = -signs[i];
      int dj = -dys[i];
      // Colors rotate one wedge per call through keyRepeat.
      graphics.setColor(colors[(i + keyRepeat) % 6]);
      graphics.fillArc(55 + dj, 71 + di, 66, 66, i * 60, 60);
    }
    graphics.setColor(0);
    // A black copy one pixel down and right acts as a shadow under the caption.
    drawText(0, stringTable[18], 87, 144, 17);
    graphics.setColor(11187917);
    drawText(0, stringTable[18], (176 >> 1), 143, 17);
    keyRepeat++;
  }

  private static void loadGameData() {
    lastKey = 0;
    keyRepeat = 0;
    fileOffset = 0;
    initLevel();
    sineTable = loadShortTable(10, true);
    cellTotalCount = 1;
    cellFlags = new int[9];
    colorTable = readIntChunk(0, 1214, 36, (int[]) null);
    itemIndex = new int[10];
    fileBuffer = readChunk(0, 1250, 36, (byte[]) null);
    initEffectSlots();
    loadStrings(0);
    try {
      byte[] record;
      // Without a names record, players get stringTable[38] followed by 1 to 6. A read failure
      // leaves earlier players loaded and the rest unchanged.
      if ((record = readRecord("n")) == null)
        for (int i = 0; i < 6; i++)
          players[i].name =
              new StringBuffer().append(stringTable[38]).append(i + 1).toString();
      else {
        loadBuffer = new ByteArrayInputStream(record);
        loadReader =
            new DataInputStream(loadBuffer);
        for (int i = 0; i < 6; i++) {
          players[i].name = loadReader.readUTF();
          players[i].rowCounter = loadReader.readByte();
        }
        loadBuffer = null;
        loadReader = null;
      }
    } catch (Exception exception) {
    }
    fileTemp = readRecord("s");
    keyMap[263] = (short) (fileTemp == null ? 2 : 0);
    levelTable = readIntChunk(0, 350, 864, (int[]) null);
    depthTable = readIntChunk(0, 62, 288, (int[]) null);
  }
  private static void startGame() {
    saveLocked = false;
    loadStrings(3);
    loadGroup(2);
    loadSounds(1);
    resetState2();
    setGridSize(cellTotalCount);
    resetState();
    sortDrawOrder();
    initBoard();
    prepareView();
    highlightIndex = -1;
    clearEffectSlots();
    // Restoring runs after the board is built, so saved pieces overwrite the fresh defaults. The
    // state is then saved at once.
    if (fileTemp != null)
      loadSave();
    setState2(128);
    saveProgress();
    System.gc();
  }
  private static void releaseGameData() {
    resumeSounds(1);
    releaseBoard();
    releaseArrays();
    sortBuffer = null;
    System.gc();
  }
  private static void lockSaveData() {
    saveLocked = true;
  }
  /**
   * Save layout is difficulty, player count, current player, screen, then one block per piece. The
   * first two bytes are skipped because handleMenuAction already copied them from fileTemp.
   */
  private static void loadSave() {
    try {
      loadBuffer = new ByteArrayInputStream(fileTemp);
      loadReader = new DataInputStream(loadBuffer);
      loadReader.readByte();
      loadReader.readByte();
      currentPlayer = loadReader.readByte();
      currentScreen = loadReader.readByte();
      // Reads as many pieces as cellTotalCount, which must already equal the saved count.
      for (int i = 0; i < cellTotalCount; i++)
        loadPiece(players[i]);
      loadBuffer = null;
      loadReader = null;
    } catch (Exception exception) {
    }
  }
  // Saves current state
  private static void saveProgress() {
    int i = currentPlayer;
    // On screen 138 the next active player is stored instead. Difficulty 0 stores nothing and the
    // save is deleted.
    if (currentScreen == 138) {
      i = findNextActivePlayer();
      if (difficultyLevel == 0)
        i = -1;
    }
    if (i != -1) {
      if (fileTemp != null) {
        fileTemp = null;
      }
      try {
        saveBuffer = new ByteArrayOutputStream();
        saveWriter = new DataOutputStream(saveBuffer);
        saveWriter.writeByte((byte) difficultyLevel);
        saveWriter.writeByte((byte) cellTotalCount);
        saveWriter.writeByte((byte) i);
        saveWriter.writeByte((byte) currentScreen);
        for (int j = 0; j < cellTotalCount; j++)
          savePiece(players[j]);
        fileTemp = saveBuffer.toByteArray();
        saveBuffer = null;
        saveWriter = null;
        writeRecord("s", fileTemp);
        // keyMap[263] is 0 while a save exists and 2 when none does; loadGameData and
        // clearSaveData keep the same rule.
        keyMap[263] = 0;
        return;
      } catch (Exception exception) {
      }
      return;
    }
    clearSaveData();
  }
  // Deletes the saved game
  private static void clearSaveData() {
    keyMap[263] = 2;
    deleteStore("s");
    if (fileTemp != null)
      fileTemp = null;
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
        scrollBy(-1);
      if (down)
        scrollBy(1);
    }
    switch (currentScreen) {
      case 2:
        if (down || left) {
          alive = false;
          // Adding actorCount before the modulo keeps the reverse step non-negative.
          maxActors = (maxActors + 1) % actorCount;
        }
        if (up || right) {
          alive = false;
          maxActors = (maxActors + actorCount - 1) % actorCount;
        }
        if (select) {
          // actorOrder holds (x, y) pairs, and actorHp[maxActors] selects the pair.
          int i = actorOrder[actorHp[maxActors] * 2 + 1];
          int j = actorOrder[actorHp[maxActors] * 2];
          if (players[currentPlayer].gridY != i || players[currentPlayer].gridX != j)
            players[currentPlayer].arrived = false;
          previousX = players[currentPlayer].gridX;
          attackPower = players[currentPlayer].gridY;
          players[currentPlayer].gridY = i;
          players[currentPlayer].gridX = j;
          projectPoint(previousX, attackPower);
          int k = (screenX * 100) / (176);
          int l = (screenY * 100) / (208);
          projectPoint(j, i);
          int k1 = (screenX * 100) / (176);
          int l1 = (screenY * 100) / (208);
          // travel time grows with the on-screen distance
          duration =
              approximateSqrt((k1 - k) * (k1 - k) + (l1 - l) * (l1 - l)) / 3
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
          setState2(140);
          return;
        }
        if (select)
          advanceState();
        break;
      case 21:
        if (select)
          advanceState();
        if (up)
          scrollOptionsUp();
        if (down)
          scrollOptionsDown();
        // With more than one player, pause opens 142 instead of 141. Returning here skips
        // pauseGame below.
        if (pause) {
          if (cellTotalCount > 1) {
            setState2(142);
            return;
          }
          setState2(141);
          return;
        }
        break;
      case 4:
        handleKey(key);
        break;
      default:
        if (select)
          advanceState();
        break;
    }
    // Screen 4 sends keys to handleKey instead, so pause is not applied there.
    if (pause && currentScreen != 4)
      pauseGame();
  }
  // Per-frame update; returns false while saving is locked
  private static boolean updateView() {
    if (saveLocked)
      return false;
    updateAnimation(damping);
    updateCameraEase();
    busy = true;
    switch (currentScreen) {
      default:
        moveCameraToPoint(players[currentPlayer].gridX,
            players[currentPlayer].gridY, false);
        break;
      case 2:
        boolean bleft = isKeyDown(99);
        boolean bright =
            isKeyDown(101);
        boolean bup =
            isKeyDown(105);
        boolean bdown = isKeyDown(107);
        if (!alive && (bleft || bright || bup || bdown)) {
          // The first key press seeds the free camera from the selected actor's projected point,
          // so panning starts where the view already is.
          alive = true;
          projectPoint(actorOrder[actorHp[maxActors] * 2],
              actorOrder[actorHp[maxActors] * 2 + 1]);
          bonusLevel = screenX << 8;
          endEffectX = screenY << 8;
        }
        if (alive) {
          // Positions are in 1/256 px. Each key moves along a diagonal with x changing twice as
          // fast as y, e.g. damping 8 moves 915 units (about 3.6 px) in x and 457 (about 1.8 px)
          // in y.
          if (bleft || bup)
            bonusLevel -= (915 * damping) >> 3;
          if (bright || bdown)
            bonusLevel += (915 * damping) >> 3;
          if (bleft || bright)
            endEffectX -= (915 * damping) >> 4;
          if (bup || bdown)
            endEffectX += (915 * damping) >> 4;
        }
        if (alive) {
          bonusLevel = clampX(bonusLevel, 8);
          endEffectX = clampY(endEffectX, 8);
          moveCamera(bonusLevel >> 8, endEffectX >> 8, true);
        } else {
          moveCameraToPoint(actorOrder[actorHp[maxActors] * 2],
              actorOrder[actorHp[maxActors] * 2 + 1], false);
        }
        break;
      case 4:
        dropPiece();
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
      drawScrollPanel();
      return;
    }
    if (currentScreen == 4) {
      // blend the background towards the effect colors
      int setOrder = 256;
      // setOrder runs 0..256. Effect 1 fades in over one second, effects 8 and 13 with a boss fade
      // out, and any value above 256 uses the effect colors outright.
      if (effectType == 1)
        setOrder = (effectTimer << 8) / 1000;
      else if (effectType == 13 && bossActive || effectType == 8) {
        setOrder = (256 - (effectTimer << 8) / 1000);
        if (setOrder < 0)
          setOrder = 0;
      } else if (effectType == 13)
        setOrder = 0;
      if (setOrder > 256) {
        rgb_top = bossDamage;
        rgb_bot = fadeToColor;
      } else {
        // 3328 and 2304 are the green channels of 16715036 and 4917504, so each channel blends
        // separately without carrying into its neighbor.
        rgb_top = ((rgb_top & 0xFF00FF) * (256 - setOrder) + (bossDamage & 0xFF00FF) * setOrder & ~0xFF00FF
            | 3328 * (256 - setOrder) + (bossDamage & 0xFF00) * setOrder & 0xFF0000) >> 8;
        rgb_bot = ((rgb_bot & 0xFF00FF) * (256 - setOrder) + (fadeToColor & 0xFF00FF) * setOrder & ~0xFF00FF
            | 2304 * (256 - setOrder) + (fadeToColor & 0xFF00) * setOrder & 0xFF0000) >> 8;
      }
    }
    fillGradient(0, 0, 176, 208, rgb_top, rgb_bot, 256);
    if (difficultyLevel == 2) {
      if (currentScreen == 4)
        render();
    } else {
      drawSelector();
      if (currentScreen == 4)
        render();
      if (currentScreen == 2)
        drawBackdrop(true);
      boolean scrolled = false;
      if (currentScreen != 128) {
        // On screen 128 pieces are always drawn unscrolled.
        scrolled = bounce >= 0;
      }
      drawPieces(scrolled);
      if (currentScreen == 2)
        drawBackdrop(false);
    }
    if (currentScreen == 21)
      drawOptionsPage();
    drawHud();
    if (currentScreen != 4 && currentScreen != 21)
      drawSprite(20, 174, 207, 40, 0);
  }
  private static void handleMenuAction(int action) {
    if (action == 11) {
      exitRequested2 = true;
      lockSaveData();
    }
    if (action == 0) {
      // Continuing requires fileTemp to be non-null; bytes 0 and 1 are difficulty and player
      // count.
      difficultyLevel = fileTemp[0];
      cellTotalCount = fileTemp[1];
      stopAllSounds();
      exitRequested2 = true;
    }
    if (action == 15) {
      difficultyLevel = 0;
      pushScreen(7);
    }
    if (action == 16) {
      difficultyLevel = 1;
      pushScreen(7);
    }
    if (action == 17) {
      difficultyLevel = 2;
      pushScreen(7);
    }
  }
  private static void showTopBar() {
    drawTopBar(true);
  }
  private static void drawTopBar(boolean withTitle) {
    fillGradient(0, 0, 176, 208, 16715036, 4917504, 256);
    if (dialogOpen2)
      return;
    if (!advancedMode && levelUnlocked[currentLevel] == 0) {
      drawSprite(1, 88, 104,
          3, 0);
      drawSprite(0, (176 >> 1),
          (fontHeight(0) >> 2),
          (1 << 4) | 1, 0);
      return;
    }
    // Header height, e.g. fontHeight(0) of 16 gives 16 + 8 - 1 = 23, with the divider line drawn
    // at y = 23.
    int getItemIndex = fontHeight(0) + 2 * (fontHeight(0) >> 2) - 1;
    fillGradient(
        (0), (0), (176), getItemIndex,
        (16715036),
        (4917504),
        (32));
    graphics.setColor(2688256);
    graphics.drawLine((0), getItemIndex, (176) - 1,
        getItemIndex);
    if (withTitle)
      drawTitleBar();
  }
  private static void handleSoftKey(int soft) {
    if (soft == 7)
      showHelpPanel();
    else if (soft == 5)
      showOptionsMenu();
  }
  private static void handleSoftKeyRelease(int soft) {
    if (soft == 7)
      drawMenuFrame();
    else if (soft == 5)
      drawOptionsPage();
  }
  private static void refreshView() {
    showTopBar();
    drawMenuFrame();
  }
  private static void handleKeyEvent(int key, int state) {
    if (state == 7) {
      handleMainInput(key);
      return;
    }
    if (state == 5)
      handleOptionsInput(key);
  }
  // Starts the intro sequence
  private static void showIntro() {
    playSound(0, 128, 1);
    layoutText(-1, 1024, stringTable[49], 150, 208, true, false);
    fileLength = clockMs;
    fileChecksum = 6000;
    fileVersion = -1;
  }
  // Automatically skip the intro after 10 seconds
  private static void checkIntroSkip() {
    // Fakes a key press so the intro ends the same way as a user skip.
    if (clockMs - fileLength >= 10000)
      instance.keyPressed(keyMap[16] - 50);
  }
  private static void drawIntro() {
    int elapsed = clockMs - fileLength;
    // spawn bursts of effects between 6.0 and 6.7 seconds
    while (elapsed >= 6000 && elapsed < 6700 && fileChecksum <= elapsed) {
      for (int i = 0; (i < 4); i++) {
        // These two values are discarded but still advance the generator.
        randomNonNegative();
        randomNonNegative();
        addEffect(1, randomNonNegative() % 176, randomNonNegative() % 208);
      }
      fileChecksum += 100 + (hashInt(fileChecksum) >> 1) % 200;
      fileVersion = elapsed;
    }
    int rgb_top = 16715036;
    int rgb_bot = 4917504;
    if (elapsed - fileVersion >= 1000)
      fileVersion = -1;
    if (fileVersion >= 0) {
      // flash that fades back to the background color
      int rgb_color = (elapsed - fileVersion << 8) / 1000;
      rgb_top = (0xFF00FF * (256 - rgb_color) + (rgb_top & 0xFF00FF) * rgb_color & 0xFF00FF00) |
          (0xFF00 * (256 - rgb_color) + (rgb_top & 0xFF00) * rgb_color & 0xFF0000);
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
      int l;
      if (elapsed < 12000) {
        int j = elapsed - 9000;
        // The sprite falls from y = 30 and leaves the screen (208) about 775 ms after 9 s. The
        // largest product, near j = 3000, is about 1.33e9 and still fits in an int.
        l = 30 + j * j * 148 / 500000;
      } else {
        l = 208;
      }
      if (l < 208) {
        drawSprite(19, 88, l,
            (1 << 4) | 1, 0);
      }
    }
    updateEffects(damping);
    drawParticles();
  }

  public GameScreen() {
    super(false);
  }
  public GameScreen(GameEngine gameengine) {
    super(false);
    engine = gameengine;
    instance = this;
    setFullScreenMode(true);
    // The thread is created here but not started.
    gameThread = new Thread(this);
  }
}
