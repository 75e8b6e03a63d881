import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable {

  public static short[][] imageData;
  public static boolean started = false;
  public static short[][] spriteData = new short[129][];
  public static int gameState = 0;
  public static int nextGameState = 0;
  public static int menuSelection = 0;
  public static int level = 1;
  public static int keyState;
  public static int keyPressed;
  public static boolean repaintNeeded = false;
  public static Font largeFont = Font.getFont(64, 1, 16);
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static int hudState;
  public static int pendingKey = -1;
  public static int lastKey = -1;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int screenWidth = 176;
  public static int tick;
  public static int currentTime;
  public static boolean blinkOn;
  public static short[] palette;
  public static int[] workBuffer;
  public static boolean loaded;
  public static String[] texts = new String[2803];
  public static Graphics graphics;
  public static boolean saving = false;
  public static boolean hasSave;
  public static DataOutputStream saveOut;
  public static DataInputStream saveIn;
  public static int[] settings = new int[5];
  public static int cursorX;
  public static int cursorY;
  public static int selectX;
  public static int selectY;
  public static int animX;
  public static int animY;
  public static int animFrame;
  public static int animTimer;
  public static int waitTimer;
  public static int idleTimer;
  public static int boardOffsetX;
  public static int boardOffsetY;
  public static int[] cellTypes;
  public static int projX;
  public static int projY;
  public static int[] rankingOrder;
  public static boolean[] usedVariants;
  public static int[] currentVariants;
  public static boolean[] variantFlags;
  public static int[] turnOrder;
  public static int firstPlayer;
  public static int seatCount;
  public static int[] variantResources;
  public static int activeElement;
  public static Player[] players;
  public static int[] moves;
  public static int moveCount;
  public static int bestMove;
  public static int[] moveOrder;
  public static int score;
  public static int targetScore;
  public static int scoreStartTime;
  public static int timeLimit;
  public static int scoreRate;
  public static int dialogScroll;
  public static boolean dialogBusy;
  public static int hudMode;
  public static int gameMode;
  public static int currentPlayer;
  public static int diceValue;
  public static int speedSetting;
  public static int playerCount;
  public static short[] sineTable;

  private static final class Player {
    public boolean active;
    public boolean blocked;
    public boolean centerVisited;
    public boolean computer;
    public int lives;
    public int colorIndex;
    public int collectedMask;
    public int position;
    public int side;
    public int points;
    public int turns;
    public int rank;
    public int wins;
    public int losses;
    public int[] collected;
    public int[] attempts;
    public String name;
  }

  private static void loadVariant(int group, int slot, int variant) {
    // Each slot has six variants with two entries per variant, and each group has three slots.
    // Only the first entry of each pair is loaded. Group 1, slot 2, variant 3 reads entry (18 + 12
    // + 3) * 2 = 66.
    loadResource(variantResources[(group * 3 * 6 + slot * 6 + variant) * 2]);
    System.gc();
  }

  private static void unloadVariant(int group, int slot, int variant) {
    System.gc();
  }

  private static void nextVariant(int group, int slot) {
    int current;
    if ((current = currentVariants[group * 3 + slot]) >= 0) {
      unloadVariant(group, slot, current);
    }
    // once all six variants were used, start over
    boolean allUsed = true;
    for (int n = 0; n < 6 && allUsed; n++) {
      if (!usedVariants[group * 3 * 6 + slot * 6 + n]) {
        allUsed = false;
      }
    }
    if (allUsed) {
      for (int n = 0; n < 6; n++) {
        usedVariants[group * 3 * 6 + slot * 6 + n] = false;
      }
    }
    // The reset above guarantees at least one unused variant, so this loop ends.
    int variant;
    do {
      variant = nextRandom() % 6;
    } while (usedVariants[group * 3 * 6 + slot * 6 + variant]);
    loadVariant(group, slot, variant);
    currentVariants[group * 3 + slot] = variant;
    for (int n = 0; n < 5; n++) {
      // Five flags per slot, laid out at group * 15 + slot * 5.
      variantFlags[group * 3 * 5 + slot * 5 + n] = false;
    }
  }

  private static void shuffleTurnOrder() {
    // Only four slots are cleared, so seatCount must not exceed 4.
    turnOrder[0] = -1;
    turnOrder[1] = -1;
    turnOrder[2] = -1;
    turnOrder[3] = -1;
    for (int turn = 0; turn < seatCount; turn++) {
      // Takes the pick-th seat that is still free, and seat = seatCount ends the inner loop once
      // it is placed. The divisor is at least 1 because turn < seatCount. turnOrder[seat] receives
      // a turn number, so firstPlayer is the seat that gets turn 0.
      int pick = nextRandom() % (seatCount - turn);
      int freeIndex = 0;
      for (int seat = 0; seat < seatCount; seat++) {
        if (turnOrder[seat] < 0) {
          if (freeIndex == pick) {
            turnOrder[seat] = turn;
            if (turn == 0) {
              firstPlayer = seat;
            }
            seat = seatCount;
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
  private static void resetPlayer(Player player) {
    player.active = false;
    player.blocked = false;
    player.centerVisited = false;
    player.computer = false;
    player.lives = 5;
    player.collectedMask = 0;
    player.position = 0;
    player.side = 0;
    player.points = 0;
    player.turns = 0;
    player.rank = 0;
    player.wins = 0;
    player.losses = 0;
    for (int n = 0; n < 6; n++) {
      player.collected[n] = 0;
      player.attempts[n] = 0;
    }
  }

  /**
   * The field order must match readPlayer exactly. collected, attempts and name are not stored.
   * Write errors are swallowed and can leave a partial record.
   */
  private static void writePlayer(Player player) {
    try {
      saveOut.writeBoolean(player.active);
      saveOut.writeBoolean(player.blocked);
      saveOut.writeBoolean(player.centerVisited);
      saveOut.writeBoolean(player.computer);
      saveOut.writeInt(player.lives);
      saveOut.writeInt(player.colorIndex);
      saveOut.writeInt(player.collectedMask);
      saveOut.writeInt(player.position);
      saveOut.writeInt(player.side);
      saveOut.writeInt(player.points);
      saveOut.writeInt(player.turns);
      saveOut.writeInt(player.rank);
      saveOut.writeInt(player.wins);
      saveOut.writeInt(player.losses);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * A failed read stops mid-record, so the later fields keep their previous values.
   */
  private static void readPlayer(Player player) {
    try {
      player.active = saveIn.readBoolean();
      player.blocked = saveIn.readBoolean();
      player.centerVisited = saveIn.readBoolean();
      player.computer = saveIn.readBoolean();
      player.lives = saveIn.readInt();
      player.colorIndex = saveIn.readInt();
      player.collectedMask = saveIn.readInt();
      player.position = saveIn.readInt();
      player.side = saveIn.readInt();
      player.points = saveIn.readInt();
      player.turns = saveIn.readInt();
      player.rank = saveIn.readInt();
      player.wins = saveIn.readInt();
      player.losses = saveIn.readInt();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  private static void createPlayers() {
    players = new Player[6];
    for (int n = 0; n < 6; n++) {
      players[n] = new Player();
      // resetPlayer needs these arrays, so createPlayers must run first. n % 9 gives colors 0..5
      // to the six players.
      players[n].collected = new int[6];
      players[n].attempts = new int[6];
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
    // bestMove indexes moveOrder, not moves, so read the chosen move as moves[moveOrder[bestMove]
    // * 2]. Ties keep the earlier move in angle order, and if every value is zero the first one
    // wins.
    bestMove = 0;
    int bestValue = 0;
    for (int n = 0; n < moveCount; n++) {
      int move = moveOrder[n];
      int position = moves[move * 2 + 1];
      int side = moves[move * 2];
      int value = 0;
      // Landing on an element not yet in collectedMask is worth 20. In game mode 1 any cell
      // counts; otherwise only position 6 does.
      if ((gameMode == 1 || position == 6)
          && (players[currentPlayer].collectedMask & 1 << cellTypes[side * 12 + position]) == 0) {
        value += 20;
      }
      if (position == 9) {
        value += 3;
      }
      // Once all six elements are collected (mask 63), a target lower than the current position is
      // worth 5 more.
      if ((players[currentPlayer].collectedMask & 0x3f) == 63 && position < players[currentPlayer].position) {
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
        bestMove = n;
      }
    }
  }

  private static void findMoves(int player, int steps) {
    int side = players[player].side;
    int position = players[player].position;
    moveCount = 0;
    // Staying on position 6 is offered only once. Searching for moves already sets centerVisited,
    // even if that move is never taken.
    if (position == 6 && !players[currentPlayer].blocked && !players[currentPlayer].centerVisited) {
      addMove(side, position);
      players[currentPlayer].centerVisited = true;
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
          projectCell(moves[moveOrder[bestMove] * 2], moves[moveOrder[bestMove] * 2 + 1]);
          // 88 and 104 are the centre of the 176 x 208 screen. The marker floats 16 pixels above
          // the chosen stack and bobs at half the speed of the piece bounce (tick >> 2 against
          // tick >> 1). The table index is masked to 0..511 and the value scaled by 8/1024.
          drawSprite(41, projX + boardOffsetX + 88,
              projY + boardOffsetY + 104 - 16 - (sineTable[tick >> 2 & 0x1ff] * 8 >> 10) - selectedHeight, 33, 0);
        }
        return;
      }
      int stack;
      int height;
      // A stack of s is lifted s * 8 - 2 pixels, clamped at 0 for an empty cell.
      if ((height = (stack = stackHeight(moves[n * 2], moves[n * 2 + 1])) * 8 - 2) < 0) {
        height = 0;
      }
      // Equivalent to showAll || stack != 0: empty cells are drawn only when showing all.
      if (showAll && stack == 0 || stack != 0) {
        projectCell(moves[n * 2], moves[n * 2 + 1]);
        int bounce = 0;
        if ((moves[n * 2] == players[currentPlayer].side || players[currentPlayer].position == 0)
            && moves[n * 2 + 1] == players[currentPlayer].position) {
          bounce = absValue(sineTable[tick >> 1 & 0x1ff] * 8 >> 10);
        }
        if (n != moveOrder[bestMove]) {
          drawSprite(60, projX + boardOffsetX + 88, projY + boardOffsetY + 104 - height - bounce, 3, 0);
        } else {
          selectedHeight = height;
          // The best move alternates between sprites 59 and 60 with blinkOn.
          drawSprite(59 + (1 - (blinkOn ? 1 : 0)), projX + boardOffsetX + 88,
              projY + boardOffsetY + 104 - height - bounce, 3, 0);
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
          // Mode 0 overwrites the shared projX and projY, so their values after a sort belong to
          // the last compared move.
          projectCell(players[currentPlayer].side, players[currentPlayer].position);
          int originX = projX;
          int originY = projY;
          projectCell(moves[order[index] * 2], moves[order[index] * 2 + 1]);
          int quadrant = 1;
          projX -= originX;
          projY -= originY;
          if (projX < 0 && projY < 0) {
            projX = -projX;
            projY = -projY;
            quadrant = 3;
          } else if (projX < 0) {
            quadrant = 4;
            int swap = -projX;
            projX = projY;
            projY = swap;
          } else if (projY < 0) {
            quadrant = 2;
            int swap = projX;
            projX = -projY;
            projY = swap;
          }
          // After the rotation both coordinates are non-negative, so x + y is zero only here. This
          // return keeps the division below from dividing by zero.
          if (projX == 0 && projY == 0) {
            return 0;
          }
          // A pseudo-angle without trigonometry. The offset is turned into the first quadrant,
          // each quadrant adds 10000, and x * 1000 / (x + y) gives 0..1000 within it. An offset of
          // (3, 1) in quadrant 1 gives 10000 + 750 = 10750.
          return quadrant * 10000 + projX * 1000 / (projX + projY);
        }
      case 1:
        {
          projectCell(players[order[index]].side, players[order[index]].position);
          int bonus = order[index] == currentPlayer ? 5 : 0;
          // Multiplying projY by 100 keeps the +5 from reordering different rows, so the current
          // player is drawn later only when depths tie.
          return projY * 100 + bonus;
        }
      case 2:
        // Negated so the ascending sort puts the most points first.
        return -players[order[index]].points;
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
        int second;
        if ((second = sortKey(order, n + 1, mode)) < first) {
          int swap = order[n];
          order[n] = order[n + 1];
          order[n + 1] = swap;
          swapped = true;
        }
      }
    }
  }

  /**
   * score itself is not changed here. drawHud counts from score toward targetScore at rate per
   * 1000 time units.
   */
  private static void addScore(int amount, int rate) {
    targetScore = score + amount;
    scoreStartTime = currentTime;
    scoreRate = rate;
  }

  private static void drawHud() {
    hudState = 0;
    String timeText = "";
    if (timeLimit > 0) {
      timeText = replaceParam(texts[102], new StringBuffer().append(timeLimit).toString(), 1);
    }
    switch (hudMode) {
      case 2:
      case 3:
      case 4:
        {
          if (gameMode != 2 && timeLimit > 0) {
            int timeWidth = stringWidth(1024, timeText);
            int remaining = speedSetting == 0 ? 50 : 50;
            if (score != targetScore
                && (remaining = 50 - (currentTime - scoreStartTime) * (scoreRate / timeLimit) / 1000) < 0) {
              remaining = 0;
            }
            String remainingText = replaceParam(texts[100], new StringBuffer().append(remaining).toString(), 1);
            graphics.setColor(playerColor(players[currentPlayer].colorIndex));
            drawString(1024, remainingText, 172 - timeWidth, 4, 24);
          }
          int element;
          // Cell types above 9 are shown as type 7.
          if ((element = cellTypes[moves[moveOrder[bestMove] * 2] * 12 + moves[moveOrder[bestMove] * 2 + 1]]) > 9) {
            element = 7;
          }
          int lineOffset = 11 - (fontHeight(1024) >> 1);
          if (hudMode != 4) {
            // Eight tiles at x = 0, 23, ..., 161 cover the 176-pixel width.
            for (int x = 0; x < 176; x += 23) {
              drawSprite(40, x, 208, 36, 0);
            }
            int textIndex = -1;
            if (element < 6) {
              graphics.setColor(elementColor(element));
              textIndex = 61 + element;
            } else if (element == 6) {
              graphics.setColor(16777215);
              textIndex = 76;
            } else if (element == 7) {
              graphics.setColor(16777215);
              textIndex = 75;
            }
            int textX = 4 + spriteWidth(63 + element) + 4;
            if (textIndex >= 0) {
              drawString(1024, texts[textIndex], textX, 208 - lineOffset - fontHeight(1024), 20);
            }
            if (gameMode != 1 && moves[moveOrder[bestMove] * 2 + 1] != 6 || element >= 6
                || (players[currentPlayer].collectedMask & 1 << element) != 0) {
              drawSprite(63 + element, 4, 208 - lineOffset - (fontHeight(1024) >> 1), 6, 0);
            }
            if ((gameMode == 1 || moves[moveOrder[bestMove] * 2 + 1] == 6) && element < 6
                && (players[currentPlayer].collectedMask & 1 << element) == 0) {
              drawSprite(122 + element, 12, 208 - lineOffset - (fontHeight(1024) >> 1), 3, 0);
            }
          }
          if (timeLimit > 0) {
            drawSprite(34 + diceValue - 1, 172, 4 + fontHeight(1024), 24, 0);
          }
        }
        // falls through to draw the player's name and score
      case 1:
        {
          graphics.setColor(playerColor(players[currentPlayer].colorIndex));
          drawString(1024, new StringBuffer().append(players[currentPlayer].name).toString(), 4, 4, 20);
          int shownScore = score;
          if (score != targetScore) {
            int elapsed = currentTime - scoreStartTime;
            int rate = scoreRate;
            int counted;
            // With score 100, rate 50 and 400 elapsed this gives 120, capped at targetScore.
            if ((counted = score + elapsed * rate / 1000) >= targetScore) {
              shownScore = targetScore;
            } else {
              shownScore = counted;
            }
          }
          String scoreText = replaceParam(texts[101], new StringBuffer().append(shownScore).toString(), 1);
          // Game mode 2 shows the active element in place of the time and the collected icons.
          if (gameMode == 2) {
            drawString(1024, scoreText, 172, 4, 24);
            graphics.setColor(elementColor(activeElement));
            drawString(1024, texts[61 + activeElement], 4, 4 + fontHeight(1024), 20);
            return;
          }
          drawString(1024, scoreText, 4, 4 + fontHeight(1024), 20);
          if (timeLimit > 0) {
            drawString(1024, timeText, 172, 4, 24);
          }
          int iconX = 0;
          for (int n = 0; n < 6; n++) {
            if ((players[currentPlayer].collectedMask & 1 << n) != 0) {
              drawSprite(116 + n, 4 + iconX, 4 + fontHeight(1024) * 2, 20, 0);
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
    drawSprite(1, 88, 207 - fontHeight(1024) >> 1, 3, 0);
  }

  private static void showMessage(String text) {
    showDialog(12, 1024, text, 154, 197 - (5 + fontHeight(1024)), true, false);
  }

  private static void showRoundEnd() {
    dialogScroll = 0;
    dialogBusy = true;
    String message = texts[81];
    // texts[81] is used only when all six elements are collected (mask 63) and lives remain.
    // Otherwise the points fill parameter 2.
    if ((players[currentPlayer].collectedMask & 0x3f) != 63 || players[currentPlayer].lives <= 0) {
      message = replaceParam(texts[82], new StringBuffer().append(players[currentPlayer].points).toString(), 2);
    }
    showMessage(replaceParam(replaceParam(message, players[currentPlayer].name, 1),
        new StringBuffer().append(10 + players[currentPlayer].colorIndex).toString(), 3));
  }

  private static void showWinner() {
    dialogScroll = 0;
    dialogBusy = true;
    String message;
    if (gameMode == 2) {
      message = replaceParam(texts[80], new StringBuffer().append(players[currentPlayer].rank + 1).toString(), 4);
    } else {
      message = texts[79];
    }
    String withName = replaceParam(message, players[currentPlayer].name, 1);
    String withMode;
    if (gameMode != 1 && gameMode != 2) {
      withMode = replaceParam(replaceParam(withName, "", 2), "1", 3);
    } else {
      withMode = replaceParam(replaceParam(withName, texts[77], 2), "2", 3);
    }
    showMessage(replaceParam(withMode,
        new StringBuffer().append(10 + players[currentPlayer].colorIndex).toString(), 5));
  }

  private static void showNotice() {
    dialogScroll = 0;
    dialogBusy = true;
    showMessage(texts[78]);
  }

  private static void showRanking() {
    dialogScroll = 0;
    dialogBusy = true;
    // rankingOrder must hold playerCount entries.
    sortIndices(rankingOrder, playerCount, 2);
    StringBuffer buffer;
    (buffer = new StringBuffer()).append('\u0016');
    buffer.append(texts[92]);
    buffer.append("\n\n");
    for (int n = 0; n < playerCount; n++) {
      int player = rankingOrder[n];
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
      buffer.append(players[player].points);
      buffer.append('\u001b');
      buffer.append(":");
      buffer.append("\n");
    }
    dialogBusy = false;
    showMessage(buffer.toString());
  }

  private static void showStatistics() {
    dialogScroll = 0;
    dialogBusy = true;
    StringBuffer buffer;
    (buffer = new StringBuffer()).append('\u0016');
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
      buffer.append(replaceParam(texts[93], new StringBuffer().append(players[currentPlayer].points).toString(), 1));
      buffer.append("\n");
    }
    buffer.append(replaceParam(texts[94], new StringBuffer().append(players[currentPlayer].wins).toString(), 1));
    buffer.append("\n");
    if (gameMode != 2) {
      int games = players[currentPlayer].wins + players[currentPlayer].losses;
      buffer.append(replaceParam(texts[95], new StringBuffer().append(games).toString(), 1));
      buffer.append("\n");
      buffer.append(replaceParam(texts[96],
          new StringBuffer().append(games == 0 ? 0 : players[currentPlayer].wins * 100 / games).toString(), 1));
      buffer.append("\n");
    }
    dialogBusy = false;
    showMessage(buffer.toString());
  }
}
