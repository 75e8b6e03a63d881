import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

/** The menu jobs, each driven through the real MIDlet by key presses. */
public class MenuJobsTest {
    /** Boots fresh, answers the sound prompt (FIRE yes, BACK no) and skips the intro. */
    static void toMenu(int answer) {
        Game.boot(false);
        Game.key(answer);
        Game.key(Game.FIRE);
        assertPage(0, 0);
    }

    static void assertPage(int level, int page) {
        assertEquals("menu depth", level, GameScreen.menuDepth);
        assertEquals("page", page, GameScreen.pageStack[level]);
    }

    static void write(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
        else rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    static int topScore(String table) {
        byte[] r = Game.record(table);
        assertNotNull("record " + table, r);
        return (r[0] << 24) | (r[1] & 255) << 16 | (r[2] & 255) << 8 | (r[3] & 255);
    }

    @Test
    public void startShowsLoadingThenAsksForSound() throws Exception {
        Game.boot(false);
        assertSame(GameMidlet.canvas, MidletRunner.current());
        assertTrue(Game.thread.isAlive());
        assertEquals("Enable sound?", GameScreen.currentMessage);
        Game.key(Game.BACK);
        assertFalse(GameScreen.confirmBoxOpen);
        assertEquals("No leaves sound off", 0, GameScreen.options[0]);

        // The next launch finds sound saved off at volume 40, on a phone slow enough to show the
        // loading screen: the store takes 500 ms to open and nothing is loaded yet.
        Game.end();
        write("ropt", new byte[] {0, 40, 0, 0, 0});
        GameScreen.texts = new String[GameScreen.texts.length];
        GameScreen.spriteFrames = new short[GameScreen.spriteFrames.length][];
        GameScreen.palettesLoaded = false;
        GameScreen.spinnerStep = 0;
        MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener() {
            public void recordStoreEvent(int type, long time, String name) {
                if (type == RECORDSTORE_OPEN && Thread.currentThread() == GameScreen.gameThread && !GameScreen.initialized) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            public void recordEvent(int type, long time, RecordStore rs, int id) { }
            public void recordAdded(RecordStore rs, int id) { }
            public void recordChanged(RecordStore rs, int id) { }
            public void recordDeleted(RecordStore rs, int id) { }
        });
        try {
            Game.boot(true);
        } finally {
            MIDletBridge.getRecordStoreManager().setRecordListener(null);
        }
        assertTrue("the spinner was drawn while loading", GameScreen.spinnerStep > 0);
        assertEquals("sound is held off until answered", 0, GameScreen.options[0]);
        Game.key(Game.FIRE);
        assertEquals("Yes turns sound on", 1, GameScreen.options[0]);
        assertEquals("at the saved volume", 40, GameScreen.options[1]);
    }

    @Test
    public void introSkipsOnItsKeysAndEndsAfterTenSeconds() throws Exception {
        Game.boot(false);
        Game.key(Game.FIRE);
        assertTrue("the intro plays", GameScreen.startupActive && GameScreen.introStarted);
        Game.key(Game.DOWN);
        assertTrue("DOWN is no intro key", GameScreen.startupActive);
        long t = System.currentTimeMillis();
        MidletRunner.waitUntil("the end of the intro", () -> !GameScreen.startupActive, 12000);
        assertTrue("ended by itself", System.currentTimeMillis() - t > 9000);
        MidletRunner.waitUntil("the main menu", () -> GameScreen.menuDepth == 0 && GameScreen.menuItemCount > 0, 2000);
        assertPage(0, 0);

        Game.boot(false);
        Game.key(Game.BACK);
        Game.key('0');
        assertFalse(GameScreen.startupActive);
        assertPage(0, 0);
    }

    @Test
    public void mainMenuMovesWrapsOpensAndGoesBack() throws Exception {
        toMenu(Game.FIRE);
        assertArrayEquals("Continue hidden without a saved game", new int[] {1, 2, 3, 4, 6, 5},
                Arrays.copyOf(GameScreen.pageItems, GameScreen.menuItemCount));
        assertEquals(0, GameScreen.menuCursor);
        Game.key(Game.UP);
        assertEquals("wraps to the last item", 5, GameScreen.menuCursor);
        Game.key(Game.DOWN);
        assertEquals("wraps to the first item", 0, GameScreen.menuCursor);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 4);
        assertEquals(0, GameScreen.menuCursor);
        Game.key(Game.BACK);
        assertPage(0, 0);
        assertEquals("cursor kept", 2, GameScreen.menuCursor);
    }

    @Test
    public void optionsSaveSoundAndVolumeAtOnceAndKeepThemOverARestart() throws Exception {
        toMenu(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 4);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("select mutes", 0, GameScreen.options[1]);
        Game.key(Game.FIRE);
        assertEquals("select gives full volume", 64, GameScreen.options[1]);
        Game.key(Game.LEFT);
        assertEquals(56, GameScreen.options[1]);
        assertEquals("volume saved at once", 56, Game.record("ropt")[1]);
        Game.key(Game.UP);
        assertEquals(1, GameScreen.options[0]);
        Game.key(Game.FIRE);
        assertEquals("sound Off", 0, GameScreen.options[0]);
        assertArrayEquals("saved at once", new byte[] {0, 56, 0, 0, 0}, Game.record("ropt"));

        Game.boot(true);
        assertArrayEquals(new byte[] {0, 56, 0, 0, 0}, Game.record("ropt"));
        Game.key(Game.FIRE);
        assertEquals(1, GameScreen.options[0]);
        assertEquals(56, GameScreen.options[1]);
    }

    @Test
    public void helpScrollsWithinItsTextAndAboutShowsItsExtraLine() throws Exception {
        toMenu(Game.FIRE);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 6);
        int last = GameScreen.menuTextMaxLine;
        assertTrue("Help is longer than a page", last > 0 && GameScreen.lineCount > last);
        Game.key(Game.UP);
        assertEquals(0, GameScreen.menuTextLine);
        for (int i = 0; i <= last; i++) Game.key(Game.DOWN);
        assertEquals("stops at the last page", last, GameScreen.menuTextLine);
        Game.key(Game.UP);
        assertEquals(last - 1, GameScreen.menuTextLine);
        Game.key(Game.BACK);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 3);
        assertTrue(GameScreen.laidOutText.startsWith(GameScreen.texts[41]));
        assertTrue(GameScreen.laidOutText.endsWith("\n\n" + GameScreen.texts[54]));
        Game.key(Game.DOWN);
        assertEquals("About fits one page", 0, GameScreen.menuTextLine);
    }

    @Test
    public void highScoresShowEachTableAndResetWritesDefaults() throws Exception {
        toMenu(Game.FIRE);
        assertNull(Game.record("4200"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 5);
        assertEquals(0, GameScreen.scoreListMode);
        assertEquals("defaults written at once", 10000, topScore("4200"));
        Game.key(Game.RIGHT);
        assertEquals(1, GameScreen.scoreListMode);
        assertEquals(14000, topScore("4201"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals("wraps", 2, GameScreen.scoreListMode);
        assertEquals(15, topScore("4202"));
        assertEquals(15, GameScreen.scoreTableValues[0]);
        Game.key(Game.DOWN);
        assertEquals("the ten rows fit: no scrolling", 0, GameScreen.scoreListScroll);
        Game.key(Game.BACK);
        assertPage(0, 0);

        byte[] changed = Game.record("4200");
        changed[3] = 0;
        write("4200", changed);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("asks first", GameScreen.confirmBoxOpen);
        assertNotEquals(10000, topScore("4200"));
        Game.key(Game.FIRE);
        assertFalse(GameScreen.confirmBoxOpen);
        assertEquals(10000, topScore("4200"));
    }

    @Test
    public void exitAsksThenSavesOptionsAndEnds() throws Exception {
        toMenu(Game.FIRE);
        assertNull(Game.record("ropt"));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals("Exit?", GameScreen.currentMessage);
        assertTrue(GameScreen.confirmBoxOpen);
        Game.key(Game.BACK);
        assertFalse(GameScreen.confirmBoxOpen);
        Game.key(Game.BACK);
        assertTrue("right soft asks too", GameScreen.confirmBoxOpen);
        MidletRunner.press(Game.FIRE);
        MidletRunner.waitUntil("the MIDlet ended", MidletRunner::isDestroyed, 3000);
        assertArrayEquals(new byte[] {1, 64, 0, 0, 0}, Game.record("ropt"));
    }

    @Test
    public void pauseKeepsTheGameAndQuitKeepsTheSave() throws Exception {
        toMenu(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertPage(2, 7);
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the game", () -> GameScreen.playing, 3000);
        assertNotNull("saved game", Game.record("s"));
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the die rolled", () -> GameScreen.currentScreen == 2, 3000);

        Game.key(Game.BACK);
        assertFalse(GameScreen.playing);
        assertTrue("game kept", GameScreen.sessionActive);
        assertPage(0, 2);
        Game.key(Game.FIRE);
        assertTrue(GameScreen.playing);
        assertEquals("same point", 2, GameScreen.currentScreen);

        Display d = Display.getDisplay(MidletRunner.midlet());
        d.callSerially(GameMidlet.canvas::hideNotify);
        MidletRunner.settle();
        assertFalse(GameScreen.playing);
        assertPage(0, 2);
        d.callSerially(GameMidlet.canvas::showNotify);
        MidletRunner.settle();
        Game.key(Game.FIRE);
        assertTrue(GameScreen.playing);
        assertEquals(2, GameScreen.currentScreen);

        Game.key(Game.BACK);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the main menu", () -> !GameScreen.sessionActive, 3000);
        Game.frames();
        assertPage(0, 0);
        assertEquals("Continue shown", 0, GameScreen.pageItems[0]);
        assertNotNull(Game.record("s"));

        Game.boot(true);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals("Continue shown after a restart", 0, GameScreen.pageItems[GameScreen.menuCursor]);
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the saved game", () -> GameScreen.playing && GameScreen.sessionActive, 3000);
    }
}
