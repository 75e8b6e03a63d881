import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** The rules the menu jobs rest on. */
public class MenuRulesTest {
    private static final int STATE = 261 + 2; // shortTable index of item 0's state; item n is 4n further

    @Test
    public void cursorStepsOverGreyedItemsAndWrapsAtBothEnds() throws Exception {
        Game.boot(false);
        Game.key(Game.FIRE);
        GameScreen.shortTable[STATE + 4 * 1] = 1; // New game, first on the page
        GameScreen.shortTable[STATE + 4 * 5] = 1; // Exit, last on the page
        Game.key(Game.FIRE);
        MenuJobsTest.assertPage(0, 0);
        assertEquals("greyed items stay listed", 6, GameScreen.menuItemCount);
        assertEquals("the cursor starts on the first selectable item", 1, GameScreen.menuCursor);
        Game.key(Game.UP);
        assertEquals("over New game, round the top, over Exit", 4, GameScreen.menuCursor);
        Game.key(Game.DOWN);
        assertEquals("over Exit, round the bottom, over New game", 1, GameScreen.menuCursor);
    }

    @Test
    public void volumeStepsByEightAndWrapsAtBothEnds() throws Exception {
        Game.boot(false);
        GameScreen.options[1] = 0;
        for (int v = 8; v <= 72; v += 8) {
            Game.call("adjustVolume", 0, 1);
            assertEquals(v % 72, GameScreen.options[1]);
            assertEquals("sound is on exactly when the volume is not 0", v < 72 ? 1 : 0, GameScreen.options[0]);
        }
        Game.call("adjustVolume", 0, -1);
        assertEquals("0 - 8 wraps to 64", 64, GameScreen.options[1]);
        assertEquals(1, GameScreen.options[0]);
    }

    private static int insert(int score, int playerId) {
        return (Integer) Game.call("insertScore", 0, "P" + playerId, score, 3, playerId, null);
    }

    private static int[] column(int c) {
        return Arrays.copyOfRange(GameScreen.scoreTableValues, c * 10, c * 10 + 10);
    }

    @Test
    public void highScoresInsertBelowEqualsKeepOneRowPerPlayerAndShareRanks() throws Exception {
        Game.boot(false);
        Game.call("loadScores", 0);
        assertEquals(1, insert(9600, 0));
        assertEquals("ties go below", 2, insert(9600, 0));
        assertArrayEquals(new int[] {10000, 9600, 9600, 9500, 9000, 8500, 8000, 7500, 7000, 6000}, column(0));
        assertEquals("no place", -1, insert(100, 0));
        assertEquals(3, insert(9550, 7));
        assertEquals("moves player 7's row up", 0, insert(15000, 7));
        assertEquals("player 7 already ranks higher", -1, insert(9000, 7));
        assertEquals(1, insert(15000, 0));
        assertEquals(2, insert(15000, 8));
        assertArrayEquals(new int[] {15000, 15000, 15000, 10000, 9600, 9600, 9500, 9000, 8500, 8000}, column(0));
        assertArrayEquals(new int[] {7, 0, 8, 0, 0, 0, 0, 0, 0, 0}, column(4));
        assertArrayEquals("known players share a rank; defaults never do",
                new int[] {1, 2, 2, 4, 5, 6, 7, 8, 9, 10}, column(1));
        assertEquals("saved at once", 15000, MenuJobsTest.topScore("4200"));

        // A reset rewrites every table; the next score goes into its own table's defaults.
        Game.call("resetAllScores");
        assertEquals(10000, MenuJobsTest.topScore("4200"));
        assertEquals(15, MenuJobsTest.topScore("4202"));
        assertEquals(-1, insert(100, 0));
        assertEquals(10000, MenuJobsTest.topScore("4200"));
    }

    @Test
    public void recordsRoundTrip() throws Exception {
        Game.boot(false);
        assertNull(Game.call("readRecord", "none"));
        Game.call("writeRecord", "t", new byte[] {1, 2});
        Game.call("writeRecord", "t", new byte[] {3});
        assertArrayEquals("record 1 rewritten", new byte[] {3}, (byte[]) Game.call("readRecord", "t"));

        MenuJobsTest.write("ropt", new byte[] {1, 40, 0, 1, 6});
        Game.call("loadOptions");
        assertArrayEquals("volume held back", new byte[] {0, 0, 0, 1, 6}, GameScreen.options);
        assertEquals(40, GameScreen.savedVolume);
        MenuJobsTest.write("ropt", new byte[] {1, 40, 0, 1});
        Game.call("loadOptions");
        assertArrayEquals("a record not 5 bytes long gives defaults", new byte[5], GameScreen.options);
        assertEquals(0, GameScreen.savedVolume);

        Game.call("loadScores", 1);
        Game.call("insertScore", 1, "Zo\u00eb", 99999, 2, 5, "x");
        Game.call("loadScores", 2);
        Game.call("loadScores", 1);
        assertEquals(99999, GameScreen.scoreTableValues[0]);
        assertEquals(2, GameScreen.scoreTableValues[20]);
        assertEquals(5, GameScreen.scoreTableValues[40]);
        assertEquals("Zo\u00eb", GameScreen.scoreTableTexts[0]);
        assertEquals("x", GameScreen.scoreTableTexts[10]);
        MenuJobsTest.write("4201", Arrays.copyOf(Game.record("4201"), 8));
        Game.call("loadScores", 1);
        assertEquals("a cut table is replaced by the defaults", 14000, MenuJobsTest.topScore("4201"));
    }
}
