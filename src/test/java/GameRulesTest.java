/*
 * Tests the game's rules by calling GameScreen's private static methods through Game.call, on the
 * test thread, once load has run the MIDlet to fill its data and stopped it. game sets up the
 * state of a new game; each test then sets player fields directly, calls a rule, and checks the
 * statics and records it leaves. The tests cover moves, scoring, the turn order, the name entry,
 * the saved game and question progress, the choice of tokens and the end of a game. Target reading
 * is shared with GameJobsTest, which reads the same moves arrays.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The rules the game's jobs rest on, called directly once the MIDlet has loaded its data. */
public class GameRulesTest {
    /** Starts the MIDlet to load the game's data and stops it, so the rules run on this thread alone. */
    static void load() {
        // Booting fills GameScreen's static data; ending stops the game thread, so no other thread
        // touches the statics while the rules run.
        Game.boot(false);
        Game.end();
        GameScreen.initialized = false; // nothing may wait for a paint now
    }

    static Object p(int i, String field) {
        return Game.field(GameScreen.players[i], field);
    }

    static void set(int i, String field, Object value) {
        Game.setField(GameScreen.players[i], field, value);
    }

    /** A game of n players in the mode, as startGame sets it up, with player 0 on (side, position). */
    static void game(int mode, int n, int side, int position) {
        GameScreen.gameMode = mode;
        GameScreen.playerCount = n;
        GameScreen.currentPlayer = 0;
        // Player 0's place is set after all five calls, so none of them can undo it.
        Game.call("resetPlayers", n);
        Game.call("resetGameSession");
        Game.call("resetBoardView");
        Game.call("initQuestionBank");
        Game.call("initQuestionScreen");
        set(0, "side", side);
        set(0, "position", position);
    }

    static Set<String> targets(int die) {
        // findMoves fills moves and moveCount for player 0 and the roll; GameJobsTest reads them
        // from there.
        Game.call("findMoves", 0, die);
        return GameJobsTest.targets();
    }

    static Set<String> of(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    @Test
    public void movesFollowTheSpokesAndTheRingForTheRoll() {
        load();
        game(0, 1, 0, 0);
        // The centre is position 0 and a headquarters is position 6; ring cells (s, 7) to (s, 11)
        // lead from headquarters s to headquarters s + 1.
        assertEquals("from the centre up every spoke", of("0/4", "1/4", "2/4", "3/4", "4/4", "5/4"), targets(4));
        set(0, "side", 2);
        set(0, "position", 2);
        // From (2, 2) with 5: down two to the centre and three up the other spokes, or up four to
        // headquarters 2 and one on, either 2/7 or back to 1/11.
        assertEquals("through the centre onto the other spokes, or up past the headquarters both ways",
                of("0/3", "1/3", "3/3", "4/3", "5/3", "2/7", "1/11"), targets(5));
        set(0, "side", 0);
        set(0, "position", 4);
        // From (0, 4) with 4: four down ends on the centre; two up to headquarters 0 then two on
        // gives 0/8, or back through 5/11 gives 5/10.
        assertEquals("down to the centre, or past the headquarters to side 0 or back to side 5", of("0/0", "0/8", "5/10"), targets(4));
        set(0, "side", 4);
        set(0, "position", 8);
        // From (4, 8) with 4: back through 4/7 to headquarters 4 and down to 4/4 or on to 3/10, or
        // forward through 9, 10 and 11 to headquarters 5.
        assertEquals("back over the headquarters, down its spoke, on to the next one",
                of("3/10", "4/4", "5/6"), targets(4));
        set(0, "side", 5);
        set(0, "position", 10);
        // From (5, 10) with 4: forward through 5/11 and headquarters 0 to 0/8 or down to 0/4, or
        // back through 9, 8 and 7 to headquarters 5.
        assertEquals("past the next headquarters along the ring or down its spoke", of("5/6", "0/8", "0/4"), targets(4));
        set(0, "side", 2);
        set(0, "position", 6);
        assertEquals("staying is offered on a headquarters; a roll-again cell leads to the opposite one",
                of("2/6", "1/9", "2/3", "2/9", "4/6", "5/6"), targets(3));
        // The first call leaves stayUsed set, which is why it is cleared again before the next
        // check.
        assertFalse("staying is offered once", targets(3).contains("2/6"));
        set(0, "stayUsed", false);
        set(0, "lastCorrect", true);
        assertFalse("and not after a right answer", targets(3).contains("2/6"));

        set(0, "side", 1);
        set(0, "position", 4);
        targets(2);
        // Player 0 starts with no wedges, so two up from (1, 4) to headquarters 1 is preselected.
        assertArrayEquals("a headquarters with a wedge to win comes first", new int[] {1, 6}, GameJobsTest.target());
        set(0, "wedges", 63);
        targets(2);
        assertArrayEquals("with all six, the way to the centre", new int[] {1, 2}, GameJobsTest.target());

        GameScreen.cameraOffsetX = GameScreen.cameraTargetX = 0;
        // The third argument true moves the view at once; the ease afterwards must leave the
        // offset at -100 rather than pull it back to its old place.
        Game.call("moveCamera", 100, 0, true);
        Game.call("updateCameraEase");
        assertEquals("an instant move of the view stays where it went", -100, GameScreen.cameraOffsetX);
    }

    /** Player 0 answers a question of the category, right or wrong, with ms of the 7 seconds left. */
    static void answer(int category, boolean right, int left) {
        // Difficulty 0; the first answer row whose rightness matches is selected.
        Game.call("pickQuestion", category, 0);
        GameScreen.selectedAnswer = 0;
        while ((GameScreen.answerOrder[GameScreen.selectedAnswer] == 0) != right) GameScreen.selectedAnswer++;
        GameScreen.answerTimer = 0;
        // The answer window is 7000 ms, so a game time of 7000 - left leaves left ms; with 3500
        // half the time is left.
        GameScreen.gameTime = 7000 - left;
        Game.call("submitAnswer");
    }

    @Test
    public void rightAnswersScoreByTheStreakAndWinWedgesWrongOnesCostLives() {
        load();
        game(0, 2, 1, 3);
        set(0, "streak", 2);
        // With a streak of 2 the points are 50 * (2 + 1) = 150.
        answer(2, true, 0);
        assertEquals("50 x (streak + 1)", 150, p(0, "score"));
        assertEquals(3, p(0, "streak"));
        assertEquals(true, p(0, "lastCorrect"));
        assertFalse("no wedge off the headquarters in mode 0", GameScreen.wedgeWon);
        assertEquals(1, ((int[]) p(0, "correctByCategory"))[2]);
        answer(2, false, 0);
        assertEquals(150, p(0, "score"));
        assertEquals(0, p(0, "streak"));
        assertEquals(false, p(0, "lastCorrect"));
        assertEquals("no lives lost in mode 0", 5, p(0, "lives"));
        assertEquals(1, ((int[]) p(0, "wrongByCategory"))[2]);

        // game resets the players, so score and streak start again at 0; (4, 6) is headquarters 4.
        game(0, 2, 4, 6);
        answer(4, true, 0);
        // 50 * (0 + 1) for the answer plus 100 for the wedge gives 150.
        assertEquals("a headquarters' wedge is worth 100 more", 150, p(0, "score"));
        assertTrue(GameScreen.wedgeWon);
        // State 9 is where the wedge bit is added to the player.
        Game.call("setRoundState", 9);
        assertEquals(1 << 4, p(0, "wedges"));
        // The streak is now 1, so 50 * 2 = 100 more, for 250, and no second wedge.
        answer(4, true, 0);
        assertEquals("a wedge is won once", 250, p(0, "score"));
        assertFalse(GameScreen.wedgeWon);

        game(1, 2, 1, 3);
        // Mode 1 at (1, 3): 50 points, 100 of time bonus and 100 for the wedge give 250.
        answer(2, true, 3500);
        assertEquals("half the time left is worth 100", 100, GameScreen.timeBonus);
        assertEquals("mode 1: any cell's wedge", 250, p(0, "score"));
        assertTrue(GameScreen.wedgeWon);
        // A timer of -1 and a state set at time 0 start the answer clock, which then reads only
        // gameTime.
        GameScreen.answerTimer = -1;
        GameScreen.gameTime = 0;
        Game.call("setRoundState", 4);
        GameScreen.gameTime = 6999;
        Game.call("updateQuestionScreen", 0);
        assertEquals("the answers wait 7 seconds", 4, GameScreen.questionState);
        GameScreen.gameTime = 7000;
        Game.call("updateQuestionScreen", 0);
        assertTrue("then time is up", GameScreen.timedOut && GameScreen.savedText.contains(GameScreen.texts[74]));
        assertEquals("and a life lost", 4, p(0, "lives"));
        set(0, "lives", 1);
        answer(2, false, 3500);
        assertEquals(0, p(0, "lives"));
        assertEquals("out of lives", true, p(0, "out"));

        game(2, 2, 0, 0);
        answer(5, true, 0);
        // Mode 2 counts one point per right answer and passes the turn after every answer.
        assertEquals("mode 2: a point a question", 1, p(0, "score"));
        assertEquals("and the turn passes", false, p(0, "lastCorrect"));
        answer(5, false, 0);
        assertEquals(4, p(0, "lives"));

        game(0, 2, 0, 0);
        set(0, "wedges", 63);
        // With no tokens freed, the win sets bit 0, token 6, in both pendingUnlocks and
        // options[4].
        GameScreen.options[4] = 0;
        answer(3, true, 0);
        assertEquals("the winner", true, p(0, "out"));
        assertEquals("ends the game for all", true, p(1, "out"));
        assertEquals("token 6 is freed", 1, GameScreen.pendingUnlocks);
        assertEquals(1, GameScreen.options[4]);
    }

    static void advance() {
        Game.call("advanceState");
    }

    @Test
    public void theTurnPassesToTheNextPlayerStillInAndTheGameEndsWhenNoneIs() {
        load();
        game(1, 3, 0, 0);
        // advanceState goes on from the screen it finds, here the question screen, 4.
        GameScreen.currentScreen = 4;
        set(0, "lastCorrect", true);
        advance();
        assertEquals("right: the same player rolls again", 1, GameScreen.currentScreen);
        assertEquals(0, GameScreen.currentPlayer);
        GameScreen.currentScreen = 4;
        set(0, "lastCorrect", false);
        advance();
        assertEquals("wrong: the next player's turn", 128, GameScreen.currentScreen);
        assertEquals(1, GameScreen.currentPlayer);
        set(2, "out", true);
        GameScreen.currentScreen = 4;
        advance();
        assertEquals("players out are skipped", 0, GameScreen.currentPlayer);

        set(0, "wedges", 63);
        set(0, "lastCorrect", true);
        GameScreen.currentScreen = 4;
        // State 13 ends the question; with all six wedges it clears lastCorrect, so the turn
        // passes.
        Game.call("setRoundState", 13);
        assertEquals("the sixth wedge ends the turn", false, p(0, "lastCorrect"));
        advance();
        assertEquals(133, GameScreen.currentScreen);
        advance();
        assertEquals(128, GameScreen.currentScreen);
        assertEquals(1, GameScreen.currentPlayer);

        set(1, "out", true);
        GameScreen.currentScreen = 4;
        advance();
        assertEquals("out", 138, GameScreen.currentScreen);
        advance();
        assertEquals(0, GameScreen.currentPlayer);
        set(0, "out", true);
        GameScreen.currentScreen = 4;
        // With everyone out, two steps reach the ranking, 142.
        advance();
        advance();
        assertEquals("no one left: the ranking", 142, GameScreen.currentScreen);
        // A new high score sends the ranking on to the high score table, 21.
        GameScreen.newHighScore = true;
        advance();
        assertEquals("then the high scores", 21, GameScreen.currentScreen);

        game(0, 1, 0, 0);
        GameScreen.currentScreen = 4;
        advance();
        // With one player in mode 0 a wrong answer goes straight to the roll, screen 1, with no
        // turn panel.
        assertEquals("alone in mode 0 a wrong answer needs no turn panel", 1, GameScreen.currentScreen);
        set(0, "out", true);
        // One player ends on 140 and 141 in place of the ranking.
        GameScreen.currentScreen = 138;
        advance();
        assertEquals("one player: the score table", 140, GameScreen.currentScreen);
        advance();
        assertEquals("and the statistics", 141, GameScreen.currentScreen);
        GameScreen.newHighScore = false;
        GameScreen.gameFinished = false;
        advance();
        assertTrue("no high score: back to the menu", GameScreen.gameFinished);
    }

    /** A key of the keypad reaches the name entry at the time t of the game clock. */
    static String type(int key, int t) {
        // The game clock decides whether a tap falls within a second of the last.
        GameScreen.clockMs = t;
        // 50 is added to every code passed, the arrow and select codes included.
        Game.call("handleTextInputKey", key + 50);
        return GameScreen.inputText;
    }

    @Test
    public void multiTapCyclesAKeysLettersWithinASecondAndKeepsEightAtMost() {
        load();
        // readChunk loads the keypad tables: 51 bytes of letters, then 11 offsets from byte 51.
        GameScreen.keyCharTable = (byte[]) Game.call("readChunk", 0, 0, 51, null);
        GameScreen.keyCharOffsets = (byte[]) Game.call("readChunk", 0, 51, 11, null);
        GameScreen.inputText = "";
        GameScreen.inputMaxLength = 8;
        GameScreen.multiTapDigit = -1;
        // The taps at 0, 500 and 900 ms are each under 1000 ms apart, so '2' cycles A, B, C, then
        // the digit at 1800 and A again at 2700.
        assertEquals("A", type('2', 0));
        assertEquals("B", type('2', 500));
        assertEquals("C", type('2', 900));
        assertEquals("2", type('2', 1800));
        assertEquals("round to the first letter", "A", type('2', 2700));
        // 3700 - 2700 = 1000 ms, a full second, so a new letter starts.
        assertEquals("a second later a new letter", "AA", type('2', 3700));
        assertEquals("another key, another letter", "AAD", type('3', 3800));
        assertEquals("AAE", type('3', 3900));
        // RIGHT, code -4, closes the letter, so the next '3' starts a new one although it comes
        // within a second.
        type(-4, 4000);
        assertEquals("right ends the letter", "AAED", type('3', 4100));
        assertEquals("delete", "AAE", type(-7, 4200));
        assertEquals("AAED", type('3', 4300));
        GameScreen.inputText = "ABCDEFGH";
        GameScreen.multiTapDigit = -1;
        // At the limit of eight, a new letter replaces the last one instead of lengthening the
        // text.
        assertEquals("the ninth letter takes the eighth's place", "ABCDEFGJ", type('5', 9000));
        GameScreen.inputConfirmed = false;
        type(-6, 9100);
        assertTrue("select ends the entry", GameScreen.inputConfirmed);
    }

    /**
     * The first ten fields are ints and the last four booleans.
     */
    static final String[] SAVED = {"lives", "colorIndex", "wedges", "position", "side", "score", "streak", "turns",
        "correctAnswers", "wrongAnswers", "out", "lastCorrect", "stayUsed", "lifeLost"};

    @Test
    public void theSavedGameAndTheQuestionProgressReadBackAsWritten() throws Exception {
        load();
        game(1, 2, 0, 0);
        for (int i = 0; i < 2; i++) {
            // Player i gets 20 * i + k + 1 in int field k, so player 1's score, k = 5, is 26; the
            // booleans alternate with the parity of i + k.
            for (int k = 0; k < SAVED.length; k++) set(i, SAVED[k], k < 10 ? (Object) (20 * i + k + 1) : (Object) ((i + k) % 2 == 0));
        }
        GameScreen.currentPlayer = 1;
        GameScreen.currentScreen = 128;
        Game.call("saveProgress");
        byte[] s = Game.record("s");
        // 44 bytes a player match ten 4-byte ints and four 1-byte booleans.
        assertEquals("4 bytes and 44 a player", 4 + 2 * 44, s.length);
        assertArrayEquals(new byte[] {1, 2, 1, (byte) 128}, Arrays.copyOf(s, 4));
        // shortTable[263] is 0 while Continue is shown and 2 once it is hidden.
        assertEquals("Continue shown", 0, GameScreen.shortTable[263]);
        // Fresh player records, so the values checked below can only come from the save.
        Game.call("createPlayers");
        GameScreen.currentPlayer = 0;
        GameScreen.savedGameData = s;
        Game.call("loadSave");
        assertEquals(1, GameScreen.currentPlayer);
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < SAVED.length; k++) {
                assertEquals(SAVED[k], k < 10 ? (Object) (20 * i + k + 1) : (Object) ((i + k) % 2 == 0), p(i, SAVED[k]));
            }
        }
        set(0, "out", true);
        set(1, "out", true);
        // Both players out on the out screen, 138, so the save is deleted instead of written.
        GameScreen.currentScreen = 138;
        Game.call("saveProgress");
        assertNull("the last player out ends the saved game", Game.record("s"));
        assertEquals("Continue hidden", 2, GameScreen.shortTable[263]);

        // Category 2 at difficulty 1 is cell 2 * 3 + 1 = 7.
        int cell = 2 * 3 + 1, variant = GameScreen.currentVariants[cell];
        HashSet<Integer> asked = new HashSet<Integer>();
        // Each set has five questions, so the sixth pick has to come from another set; variant * 5
        // + index keeps them distinct.
        for (int i = 0; i < 6; i++) {
            assertEquals("five questions of one set", variant, GameScreen.currentVariants[cell]);
            Game.call("pickQuestion", 2, 1);
            asked.add(GameScreen.currentVariants[cell] * 5 + GameScreen.questionIndex);
        }
        assertEquals("each once, then one of another set", 6, asked.size());
        assertNotEquals(variant, GameScreen.currentVariants[cell]);
        DataInputStream q = GameJobsTest.read("q");
        // Record "q" holds 54 ints: per cell a mask of sets used, then the set in use, then the
        // mask of its questions asked.
        int[] r = new int[54];
        for (int i = 0; i < 54; i++) r[i] = q.readInt();
        assertEquals("sets used", 1 << variant, r[cell]);
        assertEquals("the set in use", GameScreen.currentVariants[cell], r[18 + cell]);
        assertEquals("its questions asked", 1 << GameScreen.questionIndex, r[36 + cell]);
        boolean[] done = GameScreen.variantUsed.clone(), blocked = GameScreen.questionAsked.clone();
        int[] sets = GameScreen.currentVariants.clone();
        // initQuestionBank reads record "q" back into the arrays.
        Game.call("initQuestionBank");
        assertArrayEquals("a new start reads them back", done, GameScreen.variantUsed);
        assertArrayEquals(blocked, GameScreen.questionAsked);
        assertArrayEquals(sets, GameScreen.currentVariants);
        // 24 more picks make 30, six sets of five, and all 30 must differ.
        for (int i = 6; i < 30; i++) {
            Game.call("pickQuestion", 2, 1);
            asked.add(GameScreen.currentVariants[cell] * 5 + GameScreen.questionIndex);
        }
        assertEquals("every question of the six sets before any comes again", 30, asked.size());
        // 72 bytes keep only the first 18 ints; initQuestionBank must write a new record of 54 * 4
        // = 216 bytes.
        MenuJobsTest.write("q", Arrays.copyOf(Game.record("q"), 72));
        Game.call("initQuestionBank");
        assertEquals("a cut record is replaced by a fresh one", 216, Game.record("q").length);
    }

    static int token(int i) {
        return (Integer) p(i, "colorIndex");
    }

    @Test
    public void freedTokensCanBeChosenAndAPlayerAddedAgainKeepsItsToken() {
        load();
        GameScreen.playerCount = 3;
        // options[4] bit 0 frees token 6, so moving left from the first slot reaches it.
        GameScreen.options[4] = 1;
        Game.call("openPlayerSetup");
        Game.call("shiftSlotLeft", 0);
        assertEquals("token 6, freed by a win", 6, token(0));
        // All three bits freed, so two steps right reach 8.
        GameScreen.options[4] = 7;
        Game.call("openPlayerSetup");
        Game.call("shiftSlotRight", 0);
        Game.call("shiftSlotRight", 0);
        assertEquals(8, token(0));
        // Removing drops the count from 3 to 2; adding puts the third player back with the token
        // it had.
        Game.call("removePlayer");
        assertEquals(2, GameScreen.playerCount);
        Game.call("addPlayer");
        assertEquals("added again with its token", 2, token(2));
        Game.call("removePlayer");
        // Player 0 steps right past token 1 onto 2, free once the third player is removed.
        Game.call("shiftSlotRight", 0);
        Game.call("shiftSlotRight", 0);
        assertEquals("round past token 1 to 2, free again", 2, token(0));
        Game.call("addPlayer");
        assertEquals("its token taken: the first free one", 0, token(2));
    }

    @Test
    public void theEndEntersTheScoresInTheModesTableAndQueuesTheUnlockMessages() throws IOException {
        load();
        // -1 makes the score table be read from this test's store rather than the copy kept from
        // an earlier run.
        GameScreen.scoreTableSlot = -1;
        game(0, 2, 0, 0);
        set(0, "score", 20000);
        set(1, "score", 9000);
        set(1, "colorIndex", 4);
        set(0, "out", true);
        set(1, "out", true);
        GameScreen.options[4] = 0;
        // Both players out on the out screen, 138, which enters their scores in the mode's table.
        Game.call("enterState", 138);
        DataInputStream t = GameJobsTest.read("4200");
        int[] top = new int[10];
        for (int i = 0; i < 10; i++) top[i] = t.readInt();
        assertArrayEquals("both players in mode 0's table, a tie below the older score",
                new int[] {20000, 10000, 9500, 9000, 9000, 8500, 8000, 7500, 7000, 6000}, top);
        // Row 4 is the new 9000, and 4 is player 1's token.
        assertEquals("new rows in the players' colours", 4, GameScreen.scoreRowTokens[4]);
        assertTrue(GameScreen.newHighScore);
        assertEquals("a top three score frees token 7", 2, GameScreen.pendingUnlocks);
        // Bit 1 frees token 7, and bit 3 is set for a top three score in mode 0.
        assertEquals("and counts for mode 0", 2 | 1 << 3, GameScreen.options[4]);

        game(2, 2, 0, 0);
        set(0, "score", 14);
        set(1, "score", 14);
        Game.call("enterState", 138);
        t = GameJobsTest.read("4202");
        // Record "4202" is mode 2's table; only one 14 appears, between 15 and 13.
        assertEquals(15, t.readInt());
        assertEquals("mode 2: only the player going out", 14, t.readInt());
        assertEquals(13, t.readInt());

        game(0, 1, 0, 0);
        int[] right = (int[]) p(0, "correctByCategory"), wrong = (int[]) p(0, "wrongByCategory");
        // Category 0 has 1 right of 2, 50%; category 1 has 3 right of 4, 75%; the others have
        // none, 0%.
        right[0] = wrong[0] = 1;
        right[1] = 3;
        wrong[1] = 1;
        Game.call("enterState", 141);
        String stats = GameScreen.savedText;
        assertTrue(stats, stats.contains("1:50%") && stats.contains("1:75%") && stats.contains("1:0%"));
        Game.call("enterState", 140);
        Game.call("enterState", 141);
        assertEquals("the statistics again after Back", stats, GameScreen.savedText);

        // pendingUnlocks holds one bit per freed token, as 1 for token 6 and 2 for token 7 show
        // above; 5 sets two bits, so two messages come.
        GameScreen.pendingUnlocks = 5;
        GameScreen.currentScreen = 21;
        advance();
        assertEquals(150, GameScreen.currentScreen);
        assertEquals(GameScreen.texts[97], GameScreen.savedText);
        advance();
        assertEquals("one message for each token freed", GameScreen.texts[99], GameScreen.savedText);
        GameScreen.gameFinished = false;
        advance();
        assertTrue("then back to the menu", GameScreen.gameFinished);
    }
}
