/*
 * Tests that play whole games through the running MIDlet, pressing keys with Game and then waiting
 * on GameScreen's static fields until the loop has reacted. The helpers build on each other:
 * toMenu boots and reaches the main menu, select and newGame start a game, nextDie seeds the
 * shared Random so a roll is known, moveTo picks a target, and answer and toTurnEnd step through
 * the question states. Every test starts with toMenu, which ends the MIDlet left by an earlier
 * test. The statics outlive a run, so some tests clear fields such as currentScreen or
 * scoreTableSlot before relying on them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** The jobs of a whole game, each played through the real MIDlet by key presses. */
public class GameJobsTest {
    /** Boots, says No to sound and skips the intro. */
    static void toMenu(boolean keep) {
        // keep true restarts on the record store left by the last run; false starts on an empty
        // one.
        Game.boot(keep);
        // BACK answers No to the sound prompt, which is done once the confirm box has closed.
        key(Game.BACK, "no sound", () -> !GameScreen.confirmBoxOpen);
        // Page 0 is the main menu; startupActive must also be false so that the intro is over and
        // not merely showing over the menu.
        key(Game.FIRE, "the main menu", () -> !GameScreen.startupActive && page() == 0);
    }

    /** Presses the key until done holds: the loop drops keys that come while it changes screens. */
    static void key(int code, String what, BooleanSupplier done) {
        // The condition is checked before each press, so a screen already reached takes no key at
        // all, and at most four presses are made before the assertion names what was awaited.
        for (int i = 0; i < 4 && !done.getAsBoolean(); i++) Game.key(code);
        assertTrue(what, done.getAsBoolean());
    }

    static int page() {
        // menuDepth can be below zero, and the clamp then reads pageStack[0] rather than indexing
        // out of range.
        return GameScreen.pageStack[Math.max(0, GameScreen.menuDepth)];
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void select(int item) {
        // item is a menu item id compared with pageItems, not a row index; an item missing from
        // the page fails the assertion after eight DOWN presses.
        for (int i = 0; i < 8 && GameScreen.pageItems[GameScreen.menuCursor] != item; i++) Game.key(Game.DOWN);
        assertEquals("menu item", item, GameScreen.pageItems[GameScreen.menuCursor]);
        Game.key(Game.FIRE);
    }

    /** From the main menu: New game, the mode, players added on the count row, Start. */
    static void newGame(int mode, int players) {
        // Item 1 opens the mode page, whose items are 15, 16 and 17, so 15 + mode picks mode 0, 1
        // or 2 and opens the player page.
        select(1);
        select(15 + mode);
        // DOWN reaches the count row, where each RIGHT adds one player to the one there already;
        // UP goes back to the row where FIRE starts.
        Game.key(Game.DOWN);
        for (int i = 1; i < players; i++) Game.key(Game.RIGHT);
        Game.key(Game.UP);
        GameScreen.currentScreen = 0; // left from an earlier game; the start sets 128
        // Screen 128 is the turn panel that a start shows, and playing must hold as well.
        key(Game.FIRE, "the game", () -> GameScreen.playing && GameScreen.currentScreen == 128);
    }

    static Object player(int i, String field) {
        return Game.field(GameScreen.players[i], field);
    }

    /** Seeds the game's random numbers so that the next roll of the die shows d. */
    static void nextDie(int d) {
        for (int seed = 0;; seed++) {
            // Seeds 0, 1, 2 and on are tried until the first nextInt, folded to 1 to 6 by this
            // formula, equals d; the formula has to match the game's roll for the seed to work.
            if (Math.abs(new Random(seed).nextInt()) % 6 + 1 == d) {
                // A fresh Random of the same seed repeats the value just tested on its first call.
                GameScreen.random = new Random(seed);
                return;
            }
        }
    }

    /** From the turn panel or the end of a question: rolls d and waits for the choice of move. */
    static void roll(int d) {
        nextDie(d);
        // The roll may pass through screen 1 before the choice of move, screen 2; the second key
        // call presses nothing if screen 2 is already up.
        key(Game.FIRE, "the die rolled", () -> GameScreen.currentScreen == 1 || GameScreen.currentScreen == 2);
        key(Game.FIRE, "the choice of move", () -> GameScreen.currentScreen == 2);
    }

    static int[] target() {
        // moveOrder maps the cursor to a slot k of moves, which holds (side, position) pairs, so
        // slot k sits at 2k and 2k + 1.
        int k = GameScreen.moveOrder[GameScreen.selectedMove];
        return new int[] {GameScreen.moves[2 * k], GameScreen.moves[2 * k + 1]};
    }

    static Set<String> targets() {
        Set<String> s = new HashSet<String>();
        // Targets become "side/position" strings in a set, so tests compare them without regard to
        // the order of moves.
        for (int k = 0; k < GameScreen.moveCount; k++) s.add(GameScreen.moves[2 * k] + "/" + GameScreen.moves[2 * k + 1]);
        return s;
    }

    /** Selects the target (side, position) with the arrow keys and moves there. */
    static void moveTo(int side, int position) {
        // The cursor wraps, so at most moveCount DOWN presses visit each target once.
        for (int i = 0; i < GameScreen.moveCount && !Arrays.equals(target(), new int[] {side, position}); i++) Game.key(Game.DOWN);
        assertArrayEquals("target", new int[] {side, position}, target());
        // The first FIRE starts the move and leaves screen 2; the second waits until the token has
        // left screen 3.
        key(Game.FIRE, "the token moves", () -> GameScreen.currentScreen != 2);
        key(Game.FIRE, "the token arrived", () -> GameScreen.currentScreen != 3);
    }

    /** On the question: turns the card, shows the answers and picks the right or a wrong one. */
    static void answer(boolean right) {
        // A state below 6 means the question has not been answered yet.
        Game.until("the question", () -> GameScreen.currentScreen == 4 && GameScreen.questionState < 6);
        long end = System.currentTimeMillis() + 10000;
        // FIRE advances each state below 4 except state 3, which is left to pass by itself over
        // frames; the loop gives up after ten seconds and the later assertions catch it.
        while (GameScreen.questionState < 4 && System.currentTimeMillis() < end) {
            if (GameScreen.questionState == 3) Game.frames();
            else Game.key(Game.FIRE);
        }
        // An answerOrder entry of 0 marks the right answer, so this finds the first row that is
        // right when right holds, or the first wrong row otherwise.
        int want = 0;
        while ((GameScreen.answerOrder[want] == 0) != right) want++;
        // Four DOWN presses at most cover every answer row.
        for (int i = 0; i < 4 && GameScreen.selectedAnswer != want; i++) Game.key(Game.DOWN);
        key(Game.FIRE, "answered", () -> GameScreen.questionState >= 6);
    }

    /** Clicks through the result of a question up to its last state, 13, which hands on the turn. */
    static void toTurnEnd() {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.questionState != 13 && System.currentTimeMillis() < end) {
            // States from 7 on wait for a key, while the ones before move on over frames.
            if (GameScreen.questionState >= 7) Game.key(Game.FIRE);
            else Game.frames();
        }
        assertEquals("the question is over", 13, GameScreen.questionState);
    }

    static DataInputStream read(String name) {
        // Game.record returns null when the store or record 1 is missing, which fails here with
        // the store's name.
        byte[] r = Game.record(name);
        assertNotNull("record " + name, r);
        return new DataInputStream(new ByteArrayInputStream(r));
    }

    @Test
    public void newGameOffersTheThreeModesAndEachOpensThePlayerPage() {
        // Each test boots on an empty store, so nothing from an earlier test's records is read.
        toMenu(false);
        select(1);
        assertEquals(1, page());
        // Only the first menuItemCount entries are live; the rest of pageItems may hold items of
        // an earlier page.
        assertArrayEquals(new int[] {15, 16, 17}, Arrays.copyOf(GameScreen.pageItems, GameScreen.menuItemCount));
        for (int mode = 0; mode < 3; mode++) {
            // gameMode is cleared first, so the check below proves that this selection set it.
            GameScreen.gameMode = -1;
            select(15 + mode);
            assertEquals("the player page", 7, page());
            assertEquals(mode, GameScreen.gameMode);
            Game.key(Game.BACK);
            assertEquals(1, page());
        }
    }

    @Test
    public void playerPageCountsTokensAndNamesAndStartSavesThem() throws IOException {
        toMenu(false);
        select(1);
        select(15);
        Game.key(Game.DOWN);
        // Six RIGHT presses from one player stop at six, and six LEFT presses stop at one.
        for (int i = 0; i < 6; i++) Game.key(Game.RIGHT);
        assertEquals("at most six players", 6, GameScreen.playerCount);
        for (int i = 0; i < 6; i++) Game.key(Game.LEFT);
        assertEquals("at least one", 1, GameScreen.playerCount);
        // Back to two players, then down to player 1's row, where LEFT and RIGHT change the token.
        Game.key(Game.RIGHT);
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertEquals("token 1 is player 2's", 2, player(0, "colorIndex"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals("tokens 8, 7 and 6 are locked", 5, player(0, "colorIndex"));

        key(Game.FIRE, "the name entry", () -> GameScreen.textInputActive);
        // Eight BACK presses clear a name of up to eight letters.
        for (int i = 0; i < 8; i++) Game.key(Game.BACK);
        assertEquals("", GameScreen.inputText);
        // Game.key takes the char code of a keypad digit as well as the negative codes of the
        // other keys.
        Game.key('4');
        Game.key('6');
        assertEquals("GM", GameScreen.inputText);
        Game.key('6');
        Game.key('6');
        assertEquals("the same digit within a second cycles its letters", "GO", GameScreen.inputText);
        Game.key(Game.BACK);
        Game.key('6');
        assertEquals("after a delete a digit starts a new letter", "GM", GameScreen.inputText);
        // OK ends the entry and stores the text as player 1's name.
        key(Game.OK, "confirmed", () -> !GameScreen.textInputActive);
        assertEquals("GM", player(0, "name"));
        Game.key(Game.DOWN);
        key(Game.FIRE, "the name entry", () -> GameScreen.textInputActive);
        for (int i = 0; i < 8; i++) Game.key(Game.BACK);
        key(Game.OK, "confirmed", () -> !GameScreen.textInputActive);
        assertEquals("an empty name keeps the old one", "Player 2", player(1, "name"));

        // Three UP presses climb from player 2's row past player 1's and the count row to Start.
        for (int i = 0; i < 3; i++) Game.key(Game.UP);
        key(Game.FIRE, "the game", () -> GameScreen.playing);
        // Record "n" holds six entries, each a UTF name and a token byte, although only two
        // players take part.
        DataInputStream n = read("n");
        String[] names = {"GM", "Player 2", "Player 3", "Player 4", "Player 5", "Player 6"};
        int[] tokens = {5, 1, 2, 3, 4, 5};
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], n.readUTF());
            assertEquals(tokens[i], n.readByte());
        }
        // Restarting on the kept store shows that the names and tokens are read back at start.
        toMenu(true);
        assertEquals("the next start reads the names back", "GM", player(0, "name"));
        assertEquals(5, player(0, "colorIndex"));
    }

    @Test
    public void aTurnMarksTheTargetsOfTheRollAndMovesAndTheRollAgainCellRollsAgain() {
        toMenu(false);
        newGame(0, 1);
        roll(6);
        assertEquals(6, GameScreen.dieValue);
        // Rolling 6 from the centre reaches the cell 6 up each of the six spokes.
        assertEquals("one target up each spoke", new HashSet<String>(Arrays.asList("0/6", "1/6", "2/6", "3/6", "4/6", "5/6")), targets());
        assertArrayEquals("a headquarters is preselected", new int[] {3, 6}, target());
        int best = GameScreen.selectedMove;
        Game.key(Game.DOWN);
        // The cursor wraps past the last of the six moves.
        assertEquals((best + 1) % 6, GameScreen.selectedMove);
        Game.key(Game.UP);
        assertEquals(best, GameScreen.selectedMove);

        int x = GameScreen.cameraOffsetX;
        // Holding '1' pans the view step by step until it is released; the 20 pixel margin shows
        // that it keeps moving and did not merely twitch.
        MidletRunner.keyPressed('1');
        Game.until("the view pans left", () -> GameScreen.cameraOffsetX > x + 20);
        MidletRunner.keyReleased('1');
        int panned = GameScreen.cameraOffsetX;
        MidletRunner.keyPressed('9');
        Game.until("and back right", () -> GameScreen.cameraOffsetX < panned - 20);
        MidletRunner.keyReleased('9');

        moveTo(3, 6);
        assertEquals(3, player(0, "side"));
        assertEquals(6, player(0, "position"));
        answer(true);
        toTurnEnd();
        // The turn count is taken after the first question, to compare with the moves on the
        // roll-again cell.
        int turns = (Integer) player(0, "turns");
        roll(3);
        assertTrue(targets().contains("3/9"));
        moveTo(3, 9);
        // On the roll-again cell no question is asked, so questionState keeps the 13 left by the
        // previous question while a new roll comes up.
        Game.until("a new roll", () -> GameScreen.currentScreen == 1 || GameScreen.currentScreen == 2);
        assertEquals("no question on the roll-again cell", 13, GameScreen.questionState);
        assertEquals(9, player(0, "position"));
        assertEquals(turns + 2, player(0, "turns"));
    }

    @Test
    public void aQuestionOfTheCellsCategoryScoresWinsItsWedgeOrCostsALife() {
        toMenu(false);
        newGame(1, 1);
        roll(1);
        moveTo(3, 1);
        Game.until("the card turns", () -> GameScreen.currentScreen == 4 && GameScreen.questionState == 1);
        // Mode 1 gives a wedge on any cell, and the cell (3, 1) belongs to category 4.
        assertEquals("the category of cell (3, 1)", 4, GameScreen.category);
        key(Game.FIRE, "the question", () -> GameScreen.questionState == 2);
        // questionTable holds two entries per (category, difficulty, variant); the second is the
        // first text of the set, and each question takes five texts, the question and then four
        // answers. Category 4 at difficulty 0 with variant 2 gives entry (72 + 0 + 2) * 2 + 1 =
        // 149.
        int base = GameScreen.questionTable[(GameScreen.category * 18 + GameScreen.difficulty * 6
                + GameScreen.currentVariants[GameScreen.category * 3 + GameScreen.difficulty]) * 2 + 1] + 5 * GameScreen.questionIndex;
        assertEquals(GameScreen.texts[base] + "\n", GameScreen.savedText);
        // The question opens with the category name, texts[61 + category], and a comma.
        assertTrue(GameScreen.texts[base].startsWith(GameScreen.texts[61 + 4] + ", "));
        key(Game.FIRE, "the answers", () -> GameScreen.questionState == 4);
        String[] rows = GameScreen.savedText.split("\n");
        for (int r = 0; r < GameScreen.answerCount; r++) {
            // Each shown row is numbered from 1 and ends in a marker character after the answer
            // text, which answerOrder[r] selects.
            assertTrue(rows[r], rows[r].endsWith((r + 1) + ". " + GameScreen.texts[base + 1 + GameScreen.answerOrder[r]] + "\u0018"));
        }
        assertTrue("the timer runs", GameScreen.answerTimer >= 0);
        Game.key(Game.DOWN);
        assertEquals(1, GameScreen.selectedAnswer);
        Game.key(Game.UP);
        Game.key(Game.UP);
        // UP from the first answer wraps round to the last.
        assertEquals("up from the first wraps", GameScreen.answerCount - 1, GameScreen.selectedAnswer);
        answer(true);
        int bonus = GameScreen.timeBonus;
        assertTrue("time bonus " + bonus, bonus > 0 && bonus <= 200);
        // Mode 1 pays 50 points with streak 0, plus the time bonus, plus 100 for the wedge.
        assertEquals("50 points, the time bonus and 100 for the wedge", 50 + bonus + 100, player(0, "score"));
        assertEquals(1, player(0, "streak"));
        assertTrue(GameScreen.savedText.contains(GameScreen.texts[68]));
        assertTrue(GameScreen.savedText.contains("+50 points"));
        toTurnEnd();
        assertEquals("the wedge of category 4", 1 << 4, player(0, "wedges"));

        roll(1);
        // From (3, 1) the first FIRE moves to the preselected target, so moveTo is not needed
        // here.
        key(Game.FIRE, "the token moves", () -> GameScreen.currentScreen != 2);
        answer(false);
        assertEquals("no points", 50 + bonus + 100, player(0, "score"));
        assertEquals("the streak ends", 0, player(0, "streak"));
        // Lives start at five, and a wrong answer in mode 1 takes one of them.
        assertEquals("a life lost", 4, player(0, "lives"));
        assertTrue(GameScreen.savedText.contains(GameScreen.texts[69]));
    }

    @Test
    public void rightAnswersKeepTheTurnAndAWinAtTheCentreEndsTheGame() throws IOException {
        toMenu(false);
        GameScreen.scoreTableSlot = -1; // the table held in memory by an earlier test is not this store's
        newGame(0, 2);
        roll(6);
        moveTo(3, 6);
        answer(false);
        toTurnEnd();
        // A wrong answer hands the turn to the next player, whose turn panel is screen 128.
        key(Game.FIRE, "the next player's turn", () -> GameScreen.currentScreen == 128);
        assertEquals(1, GameScreen.currentPlayer);
        roll(6);
        moveTo(3, 6);
        answer(false);
        toTurnEnd();
        key(Game.FIRE, "back to player 1", () -> GameScreen.currentScreen == 128 && GameScreen.currentPlayer == 0);

        // Player 1 stays on headquarters 3 (offered once), then goes round the ring, 6 cells a roll.
        roll(6);
        // side % 6 runs 3, 4, 5, 0, 1, 2, and each headquarters answered right wins its wedge;
        // only after the sixth is there no roll, since that wedge ends the turn.
        for (int side = 3; side < 9; side++) {
            moveTo(side % 6, 6);
            answer(true);
            toTurnEnd();
            if (side < 8) {
                // The right answer keeps the turn, so the next six is seeded before FIRE rolls
                // again.
                nextDie(6);
                key(Game.FIRE, "the same player rolls again", () -> GameScreen.currentScreen == 2);
                assertEquals(0, GameScreen.currentPlayer);
            }
        }
        // 63 is the six wedge bits, 1 << 0 through 1 << 5.
        assertEquals("six wedges", 63, player(0, "wedges"));
        assertFalse("the sixth ends the turn", (Boolean) player(0, "lastCorrect"));
        // Screen 133 is the notice shown before the next player's turn.
        key(Game.FIRE, "the notice", () -> GameScreen.currentScreen == 133);
        key(Game.FIRE, "player 2's turn", () -> GameScreen.currentScreen == 128);
        assertEquals(1, GameScreen.currentPlayer);
        roll(1);
        key(Game.FIRE, "the token moves", () -> GameScreen.currentScreen != 2);
        answer(false);
        toTurnEnd();
        key(Game.FIRE, "player 1's turn", () -> GameScreen.currentScreen == 128 && GameScreen.currentPlayer == 0);
        // Six from headquarters 2 leads down its spoke to the centre, (2, 0), where a right answer
        // wins.
        roll(6);
        moveTo(2, 0);
        answer(true);
        assertTrue("the winner and", (Boolean) player(0, "out"));
        assertTrue("everyone else is out", (Boolean) player(1, "out"));
        int points = (Integer) player(0, "score");
        int turns = (Integer) player(0, "turns");
        key(Game.FIRE, "the turn bonus", () -> GameScreen.questionState == 10);
        // The win adds 10000 less 100 for each turn taken.
        assertEquals(points + 10000 - 100 * turns, player(0, "score"));
        key(Game.FIRE, "the final score", () -> GameScreen.questionState == 12);
        key(Game.FIRE, "the end of the question", () -> GameScreen.questionState == 13);
        key(Game.FIRE, "the winner", () -> GameScreen.currentScreen == 138);
        assertNull("the saved game is gone", Game.record("s"));
        key(Game.FIRE, "the ranking", () -> GameScreen.currentScreen == 142);
        key(Game.FIRE, "the high scores", () -> GameScreen.currentScreen == 21);
        // Record "4200" is the score table of mode 0, its first int being the top score.
        DataInputStream t = read("4200");
        assertEquals("first in mode 0's table", points + 10000 - 100 * turns, t.readInt());
        key(Game.FIRE, "an unlock message", () -> GameScreen.currentScreen == 150);
        // The count falls by one with each message shown, 3 to 2 here.
        assertEquals("first win and a top three score", 3, GameScreen.pendingUnlocks);
        key(Game.FIRE, "the second one", () -> GameScreen.pendingUnlocks == 2);
        key(Game.FIRE, "the main menu", () -> !GameScreen.sessionActive && page() == 0);
        // The first item of the main menu is 1, New game, when there is no saved game, and 0,
        // Continue, when there is one.
        assertEquals("no Continue", 1, GameScreen.pageItems[0]);
        // The low three bits of options[4] mark freed tokens; 3 sets the bits of tokens 6 and 7.
        assertEquals("tokens 6 and 7 are free now", 3, GameScreen.options[4] & 7);
    }

    @Test
    public void continueRestoresTheSavedGameAndAskedQuestionsStayUsed() throws IOException {
        toMenu(false);
        assertEquals("no Continue without a saved game", 1, GameScreen.pageItems[0]);
        newGame(2, 2);
        // Mode 2 shows no board and opens straight on a question.
        key(Game.FIRE, "a question, with no board", () -> GameScreen.currentScreen == 4);
        answer(false);
        toTurnEnd();
        // A cell is a (category, difficulty) pair, one of 18, read before the next turn changes
        // them.
        int cell = GameScreen.category * 3 + GameScreen.difficulty, asked = GameScreen.questionIndex;
        key(Game.FIRE, "player 2's turn", () -> GameScreen.currentScreen == 128);
        DataInputStream s = read("s");
        // Record "s" begins with four bytes: mode, player count, current player and screen.
        assertArrayEquals("mode, players, whose turn, screen", new byte[] {2, 2, 1, (byte) 128},
                new byte[] {s.readByte(), s.readByte(), s.readByte(), s.readByte()});
        DataInputStream q = read("q");
        // Record "q" holds three rows of 18 ints; the third, from int 36, holds per cell the mask
        // of questions asked.
        q.skipBytes(4 * (36 + cell));
        assertTrue("the question asked is marked", (q.readInt() & 1 << asked) != 0);

        // BACK during play opens pause page 2, whose item 11 leaves to the main menu.
        key(Game.BACK, "the pause menu", () -> !GameScreen.playing && page() == 2);
        select(11);
        key(Game.FIRE, "the main menu", () -> !GameScreen.sessionActive && page() == 0);
        assertEquals("Continue", 0, GameScreen.pageItems[0]);
        GameScreen.gameMode = 0; // as in a new process
        toMenu(true);
        // After the restart the cursor starts on Continue.
        assertEquals("Continue after a restart", 0, GameScreen.pageItems[GameScreen.menuCursor]);
        key(Game.FIRE, "the saved game", () -> GameScreen.playing && GameScreen.currentScreen == 128);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(2, GameScreen.playerCount);
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals(4, player(0, "lives"));
        assertEquals(1, player(0, "wrongAnswers"));
        assertEquals(5, player(1, "lives"));
        // questionAsked has five flags per cell, at cell * 5 + question.
        assertTrue("not asked again", GameScreen.questionAsked[cell * 5 + asked]);
        key(Game.FIRE, "player 2's question", () -> GameScreen.currentScreen == 4);
    }
}
