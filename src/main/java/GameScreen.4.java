import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  public static short[][] frames;
  public static int cursorMoves = 0;
  public static int speed = 1;
  public static PlayerListener playerListener = new PlayerListener()
  {
    public final void playerUpdate(Player paramAnonymousPlayer, String paramAnonymousString, Object paramAnonymousObject)
    {
    }
  };
  public static Font smallFont = Font.getFont(64, 1, 16);
  public static Font bodyFont2 = Font.getFont(0, 0, 8);
  public static int cursor2 = -1;
  public static int screenHeight = 208;
  public static int frameCounter;
  public static int clockMs;
  public static int distance;
  public static boolean backspacePressed;
  public static int[] colorPalette = new int[4];
  public static int[] bonusCounts;
  public static boolean inMenu;
  public static boolean soundOn;
  public static boolean drawPending;
  public static Graphics graphics;
  public static boolean frameReady;
  public static boolean advancedMode;
  public static boolean gameOver;
  public static boolean hidden;
  public static boolean busy;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int animationStep;
  public static int ammo;
  public static int[] dataTable;
  public static String menuTitle;
  /**
   * Text runs take 6 shorts (start, length, x, y, width, height) and markers take 1. Images take 4
   * in cellStates (id, x, y, height), rows take 1 in cellTypes, and highlights take 3 in
   * entityFlags. Nothing checks these capacities, so content beyond them throws.
   */
  public static short[] mapRects = new short[600];
  public static short[] cellTypes = new short[100];
  public static short[] cellStates = new short[120];
  public static short[] entityFlags = new short[100];
  public static int cameraX;
  public static int cameraY;
  public static int cellTotal;
  public static int entityCount;
  public static int lineCount;
  public static int maxWidth;
  public static int listHeight;
  public static int colorSeed;
  public static int panelX;
  public static int anchorLine;
  public static int endTime;
  public static int coinCount;
  public static int buttonY;
  public static String currentText;
  public static boolean savedCentered;
  public static int contentWidth;
  public static int pageBase;
  public static boolean layoutReady;
  public static String inputText;
  public static boolean textInputActive;
  public static int highScore;
  public static int buttonSpacing;
  public static int buttonSize;
  public static int buttonOffset;
  public static byte[] compressedData;
  public static byte[] keyCharTable;
  public static boolean dataReady;
  public static Random random;
  public static int[] angleTable;
  public static int[] effectArgA;
  public static int[] cosTable;
  public static int[] effectTimers;
  public static int effectIndex;
  
  private static void layoutText(int seed, int fontId, String text, int lineWidth, int wrapWidth, boolean save, boolean centered)
  {
    pageBase = 0;
    lineCount = 0;
    int lastPoll = (int) System.currentTimeMillis();
    layoutReady = false;
    if (save)
    {
      panelX = seed;
      endTime = fontId;
      coinCount = lineWidth;
      buttonY = wrapWidth;
      currentText = text;
      savedCentered = centered;
    }
    colorSeed = seed;
    menuTitle = null;
    menuTitle = text;
    maxWidth = wrapWidth;
    cameraX = 0;
    cellTotal = 0;
    contentWidth = 0;
    anchorLine = -1;
    int tokenCount = 0;
    int pos = 0;
    int itemX = 0;
    int lineY = 0;
    int fontHeight = getFontHeight(fontId);
    int spaceWidth = getTextWidth(fontId, " ");
    int lineHeight = 0;
    int align = centered ? 2 : 0;
    cellTypes[0] = 0;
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
    entityCount = 0;
    int inHighlight = 0;
    short highlightRow = 0;
    short highlightY = 0;
    while (pos < length)
    {
      // keep the screen alive during long layouts
      if ((!advancedMode || !gameOver && advancedMode) && (int) (System.currentTimeMillis() - lastPoll) > 250)
      {
        requestRedraw();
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
              mapRects[tokenCount++] = (short) -(tagValue + 1 + 16383);
              break;
            }
            // font change marker
            mapRects[tokenCount++] = (short) -(tagValue + 1);
            spaceWidth = getTextWidth(fontId = getFontForStyle(seed, tagValue), " ");
            fontHeight = getFontHeight(fontId);
            if (cursorX == lineStart) {
              lineHeight = fontHeight;
            }
            break;
          }
          // width in the high half, height in the low half
          int pieceSize;
          // The size packs the width in the high 16 bits and the height in the low 16. (char) -1
          // is the mask 0xFFFF.
          int pieceWidth = (pieceSize = getPieceSize(seed, tagValue)) >> 16 & (char) -1;
          int pieceHeight = pieceSize & (char) -1;
          if (ch == '\031')
          {
            // inline image
            itemX = cursorX;
            if (((cursorX += pieceWidth) > rightEdge) && (lineWidth >= pieceWidth))
            {
              // Rewinding to the tag makes it parse again on the next line. An image wider than
              // the whole line is placed anyway, because otherwise it would rewind forever.
              pos = tagStart;
              lineBreak = 1;
              break;
            }
            cellStates[imageCount++] = (short) tagValue;
            cellStates[imageCount++] = (short) itemX;
            cellStates[imageCount++] = (short) lineY;
            cellStates[imageCount++] = (short) pieceHeight;
            if (lineHeight < pieceHeight) {
              lineHeight = pieceHeight;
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
              floatLeft = pieceWidth;
              cursorX = pieceWidth;
              break;
            case 1: 
              {
                int newEdge = lineWidth - pieceWidth;
                itemX = newEdge;
                floatRight = newEdge;
                rightEdge = newEdge;
                break;
              }
            case 2: 
              itemX = (lineWidth - pieceWidth) / 2;
              lineHeight = pieceHeight;
              lineBreak = 1;
              hardBreak = 1;
              // A centred float takes whole rows, so one row top is added for every fontHeight it
              // covers.
              for (int rowY = fontHeight; rowY < pieceHeight; rowY += fontHeight)
              {
                cellTypes[rowCount] = (short) (lineY + rowY);
                rowCount++;
              }
              break;
            default: 
              break;
            }
            lineStart = cursorX;
            // Lines stay beside the float until lineY passes this mark, which includes a 2 pixel
            // gap.
            floatBottom = lineY + pieceHeight + 2;
            cellStates[imageCount++] = (short) tagValue;
            cellStates[imageCount++] = (short) itemX;
            cellStates[imageCount++] = (short) lineY;
            cellStates[imageCount++] = (short) pieceHeight;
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
          entityFlags[entityCount++] = (short) highlightRow;
          entityFlags[entityCount++] = (short) highlightY;
          // The height spans from the opening row's top to the bottom of the current line, plus 2.
          entityFlags[entityCount++] = (short) (lineY - highlightY + lineHeight + 2);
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
              int width;
              if ((width = getTextWidth(fontId, text.substring(wordStart, pos))) > available)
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
            mapRects[tokenCount++] = (short) wordStart;
            mapRects[tokenCount++] = (short) (pos - wordStart);
            mapRects[tokenCount++] = (short) itemX;
            mapRects[tokenCount++] = (short) lineY;
            mapRects[tokenCount++] = (short) wordWidth;
            mapRects[tokenCount++] = (short) fontHeight;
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
            if (mapRects[alignToken] >= 0)
            {
              mapRects[alignToken + 2] += shift;
              alignToken += 6;
              continue;
            }
            alignToken++;
          }
          for (; alignImage < imageCount; alignImage += 4) {
            cellStates[alignImage + 1] += shift;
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
          if (mapRects[valignToken] >= 0)
          {
            // Each item is centred vertically in its line. A 14 pixel font in a 20 pixel line
            // moves down by 3.
            mapRects[valignToken + 3] += (lineHeight - mapRects[valignToken + 5]) / 2;
            valignToken += 6;
            continue;
          }
          valignToken++;
        }
        for (; valignImage < imageCount; valignImage += 4) {
          cellStates[valignImage + 2] += (lineHeight - cellStates[valignImage + 3]) / 2;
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
        cellTypes[rowCount] = (short) lineY;
        rowCount++;
      }
    }
    // Rows are added until the layout reaches below the last float, so that the float is not cut
    // off.
    while (lineY <= floatBottom)
    {
      lineY += fontHeight;
      cellTypes[rowCount] = (short) lineY;
      rowCount++;
    }
    listHeight = lineY;
    cameraX = tokenCount;
    cameraY = imageCount;
    lineCount = rowCount;
    // find the first row from which the rest fits in the visible height
    while (rowCount > 1)
    {
      rowCount--;
      if (cellTypes[lineCount - 1] - cellTypes[rowCount - 1] > wrapWidth)
      {
        rowCount++;
        break;
      }
    }
    cellTotal = rowCount;
    layoutReady = true;
    soundOn = false;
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
    short topY = cellTypes[firstRow];
    // An anchor row limits drawing to the rows above it. Otherwise everything down to maxWidth is
    // drawn.
    int limit = anchorLine >= 0 ? (int) cellTypes[anchorLine] : maxWidth + 1;
    // The scan always starts at token 0, so font and colour markers from rows above the view still
    // apply.
    while (token < cameraX)
    {
      if (mapRects[token] < 0)
      {
        int marker;
        if ((marker = -mapRects[token] - 1) < 16383)
        {
          fontId = marker == 0 ? baseFont : getFontForStyle(colorSeed, marker);
        }
        else
        {
          marker -= 16383;
          graphics.setColor(marker == 0 ? color : getPaletteColor(colorSeed, marker));
        }
        token++;
        continue;
      }
      int offset;
      // Runs are stored in row order, so the first one at or past the limit ends the scan.
      if ((offset = mapRects[token + 3] - topY) >= limit) {
        break;
      }
      // Text is drawn only when the whole run is inside the view, while images are drawn when any
      // part of them shows.
      if ((offset >= 0) && (offset <= maxWidth - mapRects[token + 5]))
      {
        int drawY = offset + y;
        int drawX = x + mapRects[token + 2];
        short start = mapRects[token];
        drawText(fontId, menuTitle.substring(start, start + mapRects[token + 1]), drawX, drawY, 20);
      }
      else if (offset >= 0)
      {
        break;
      }
      token += 6;
    }
    int imageOffset;
    for (int image = 0; (image < cameraY) && ((imageOffset = cellStates[image + 2] - topY) < limit); image += 4)
    {
      if ((imageOffset >= -cellStates[image + 3]) && (imageOffset < maxWidth))
      {
        int drawX = x + cellStates[image + 1];
        drawCell(colorSeed, cellStates[image], drawX, imageOffset + y);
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
    keyCharTable = loadBytes(0, 0, 51, (byte[]) null);
    compressedData = loadBytes(0, 51, 11, (byte[]) null);
    highScore = maxLength;
    if (initial == null) {
      inputText = "";
    } else {
      inputText = initial;
    }
    buttonOffset = 0;
    textInputActive = true;
    dataReady = false;
    buttonSpacing = -1;
    buttonSize = clockMs;
    boolean savedGameOver = gameOver;
    gameOver = false;
    prepareInputScreen();
    busy = true;
    // The loop runs until the input is confirmed or the game thread is cleared. While hidden it
    // polls every 100 ms.
    while ((!dataReady) && (gameThread != null))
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
      pollKeys();
      updateScreen();
      if (gameThread == null) {
        break;
      }
      instance.repaintScreen();
      do
      {
        drawPending = false;
        try
        {
          Thread.yield();
        }
        catch (Exception e) {}
      } while ((!frameReady) || (drawPending));
      busy = false;
    }
    keyCharTable = null;
    compressedData = null;
    textInputActive = false;
    // The saved gameOver is restored only after the key tables have been released.
    gameOver = savedGameOver;
    return inputText;
  }
  
  private static void handleKeyInput(int key)
  {
    if (keyMatches(key, 46))
    {
      // This ends the multi-tap run, so the next press of the same key appends a new character.
      buttonSpacing = -1;
      return;
    }
    int digit;
    if ((digit = keyToDigit(key)) != -1)
    {
      // For multi-tap, a second press of the same digit within 1000 ms replaces the last character
      // with the key's next one.
      if ((buttonSpacing == digit) && (clockMs - buttonSize < 1000))
      {
        // same key pressed again quickly: cycle to its next character
        if (++buttonOffset == compressedData[digit + 1] - compressedData[digit]) {
          buttonOffset = 0;
        }
        if (inputText.length() > 0) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }
        String current = inputText;
        inputText = new StringBuffer().append(current).append((char) keyCharTable[compressedData[digit] + buttonOffset]).toString();
      }
      else if ((buttonSpacing != digit) || (clockMs - buttonSize >= 1000))
      {
        buttonOffset = 0;
        // At the length limit a new character replaces the last one instead of growing the text.
        if (inputText.length() == highScore) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }
        String current = inputText;
        inputText = new StringBuffer().append(current).append((char) keyCharTable[compressedData[digit] + buttonOffset]).toString();
      }
      buttonSize = clockMs;
      buttonSpacing = digit;
      return;
    }
    if (keyMatches(key, 262160))
    {
      dataReady = true;
      return;
    }
    if (keyMatches(key, 131103))
    {
      if (inputText.length() > 0)
      {
        inputText = inputText.substring(0, inputText.length() - 1);
        buttonOffset = 0;
        backspacePressed = true;
      }
      buttonSize = clockMs;
      buttonSpacing = -1;
    }
  }
  
  private static short[] buildWaveTable(int scale, boolean upper)
  {
    // This is a 512-entry table for one full turn, with 1.0 scaled to 2^scale. The scale must be
    // at most 14, or the peak 32768 wraps in a short.
    short[] table = new short[512];
    int shift = 30 - scale;
    // Starting a quarter later makes upper give sine values, while false gives cosine. The one
    // zero entry is left at 0.
    int base = upper ? 128 : 0;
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
    angleTable = new int[20];
    effectArgA = new int[20];
    cosTable = new int[20];
    effectTimers = new int[20];
    resetEffects();
  }
  
  private static void resetEffects()
  {
    for (int slot = 0; slot < 20; slot++) {
      angleTable[slot] = 0;
    }
    effectIndex = 0;
  }
  
  private static void addEffect(int kind, int argA, int argB)
  {
    // There are 20 slots used as a ring, and when all are busy the oldest slot is overwritten.
    // Kind 0 marks a free slot.
    int slot = effectIndex++;
    if (effectIndex >= 20) {
      effectIndex = 0;
    }
    angleTable[slot] = kind;
    effectArgA[slot] = argA;
    cosTable[slot] = argB;
    if ((kind & 0xff) == 1) {
      // Only kinds whose low byte is 1 get a fresh timer here.
      effectTimers[slot] = 3400;
    }
  }
  
  private static void updateEffects(int elapsed)
  {
    for (int slot = 0; slot < 20; slot++) {
      if (angleTable[slot] != 0)
      {
        effectTimers[slot] -= elapsed;
        // An effect lasts while its timer is 0 or more.
        if (effectTimers[slot] < 0) {
          angleTable[slot] = 0;
        }
      }
    }
  }
}
