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
        assertEquals("menu depth", level, GameScreen.currentLevel);
        assertEquals("page", page, GameScreen.getNoneIndex[level]);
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
        assertFalse(GameScreen.dialogOpen2);
        assertEquals("No leaves sound off", 0, GameScreen.saveData[0]);

        // The next launch finds sound saved off at volume 40, on a phone slow enough to show the
        // loading screen: the store takes 500 ms to open and nothing is loaded yet.
        Game.end();
        write("ropt", new byte[] {0, 40, 0, 0, 0});
        GameScreen.texts = new String[GameScreen.texts.length];
        GameScreen.spriteFrames = new short[GameScreen.spriteFrames.length][];
        GameScreen.headerLoaded = false;
        GameScreen.keyRepeat = 0;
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
        assertTrue("the spinner was drawn while loading", GameScreen.keyRepeat > 0);
        assertEquals("sound is held off until answered", 0, GameScreen.saveData[0]);
        Game.key(Game.FIRE);
        assertEquals("Yes turns sound on", 1, GameScreen.saveData[0]);
        assertEquals("at the saved volume", 40, GameScreen.saveData[1]);
    }

    @Test
    public void introSkipsOnItsKeysAndEndsAfterTenSeconds() throws Exception {
        Game.boot(false);
        Game.key(Game.FIRE);
        assertTrue("the intro plays", GameScreen.dialogOpen && GameScreen.dialogDismissable);
        Game.key(Game.DOWN);
        assertTrue("DOWN is no intro key", GameScreen.dialogOpen);
        long t = System.currentTimeMillis();
        MidletRunner.waitUntil("the end of the intro", () -> !GameScreen.dialogOpen, 12000);
        assertTrue("ended by itself", System.currentTimeMillis() - t > 9000);
        MidletRunner.waitUntil("the main menu", () -> GameScreen.currentLevel == 0 && GameScreen.dragX > 0, 2000);
        assertPage(0, 0);

        Game.boot(false);
        Game.key(Game.BACK);
        Game.key('0');
        assertFalse(GameScreen.dialogOpen);
        assertPage(0, 0);
    }

    @Test
    public void mainMenuMovesWrapsOpensAndGoesBack() throws Exception {
        toMenu(Game.FIRE);
        assertArrayEquals("Continue hidden without a saved game", new int[] {1, 2, 3, 4, 6, 5},
                Arrays.copyOf(GameScreen.bonusSlots, GameScreen.dragX));
        assertEquals(0, GameScreen.coins);
        Game.key(Game.UP);
        assertEquals("wraps to the last item", 5, GameScreen.coins);
        Game.key(Game.DOWN);
        assertEquals("wraps to the first item", 0, GameScreen.coins);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 4);
        assertEquals(0, GameScreen.coins);
        Game.key(Game.BACK);
        assertPage(0, 0);
        assertEquals("cursor kept", 2, GameScreen.coins);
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
        assertEquals("select mutes", 0, GameScreen.saveData[1]);
        Game.key(Game.FIRE);
        assertEquals("select gives full volume", 64, GameScreen.saveData[1]);
        Game.key(Game.LEFT);
        assertEquals(56, GameScreen.saveData[1]);
        assertEquals("volume saved at once", 56, Game.record("ropt")[1]);
        Game.key(Game.UP);
        assertEquals(1, GameScreen.saveData[0]);
        Game.key(Game.FIRE);
        assertEquals("sound Off", 0, GameScreen.saveData[0]);
        assertArrayEquals("saved at once", new byte[] {0, 56, 0, 0, 0}, Game.record("ropt"));

        Game.boot(true);
        assertArrayEquals(new byte[] {0, 56, 0, 0, 0}, Game.record("ropt"));
        Game.key(Game.FIRE);
        assertEquals(1, GameScreen.saveData[0]);
        assertEquals(56, GameScreen.saveData[1]);
    }

    @Test
    public void helpScrollsWithinItsTextAndAboutShowsItsExtraLine() throws Exception {
        toMenu(Game.FIRE);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 6);
        int last = GameScreen.hitY;
        assertTrue("Help is longer than a page", last > 0 && GameScreen.lineCount > last);
        Game.key(Game.UP);
        assertEquals(0, GameScreen.fadeTimer);
        for (int i = 0; i <= last; i++) Game.key(Game.DOWN);
        assertEquals("stops at the last page", last, GameScreen.fadeTimer);
        Game.key(Game.UP);
        assertEquals(last - 1, GameScreen.fadeTimer);
        Game.key(Game.BACK);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 3);
        assertTrue(GameScreen.menuTitle.startsWith(GameScreen.texts[41]));
        assertTrue(GameScreen.menuTitle.endsWith("\n\n" + GameScreen.texts[54]));
        Game.key(Game.DOWN);
        assertEquals("About fits one page", 0, GameScreen.fadeTimer);
    }

    @Test
    public void highScoresShowEachTableAndResetWritesDefaults() throws Exception {
        toMenu(Game.FIRE);
        assertNull(Game.record("4200"));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertPage(1, 5);
        assertEquals(0, GameScreen.menuChoice);
        assertEquals("defaults written at once", 10000, topScore("4200"));
        Game.key(Game.RIGHT);
        assertEquals(1, GameScreen.menuChoice);
        assertEquals(14000, topScore("4201"));
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        assertEquals("wraps", 2, GameScreen.menuChoice);
        assertEquals(15, topScore("4202"));
        assertEquals(15, GameScreen.colorBuffer[0]);
        Game.key(Game.DOWN);
        assertEquals("the ten rows fit: no scrolling", 0, GameScreen.optionIndex);
        Game.key(Game.BACK);
        assertPage(0, 0);

        byte[] changed = Game.record("4200");
        changed[3] = 0;
        write("4200", changed);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("asks first", GameScreen.dialogOpen2);
        assertNotEquals(10000, topScore("4200"));
        Game.key(Game.FIRE);
        assertFalse(GameScreen.dialogOpen2);
        assertEquals(10000, topScore("4200"));
    }

    @Test
    public void exitAsksThenSavesOptionsAndEnds() throws Exception {
        toMenu(Game.FIRE);
        assertNull(Game.record("ropt"));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals("Exit?", GameScreen.currentMessage);
        assertTrue(GameScreen.dialogOpen2);
        Game.key(Game.BACK);
        assertFalse(GameScreen.dialogOpen2);
        Game.key(Game.BACK);
        assertTrue("right soft asks too", GameScreen.dialogOpen2);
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
        MidletRunner.waitUntil("the game", () -> GameScreen.gameOver, 3000);
        assertNotNull("saved game", Game.record("s"));
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the die rolled", () -> GameScreen.currentScreen == 2, 3000);

        Game.key(Game.BACK);
        assertFalse(GameScreen.gameOver);
        assertTrue("game kept", GameScreen.advancedMode);
        assertPage(0, 2);
        Game.key(Game.FIRE);
        assertTrue(GameScreen.gameOver);
        assertEquals("same point", 2, GameScreen.currentScreen);

        Display d = Display.getDisplay(MidletRunner.midlet());
        d.callSerially(GameMidlet.canvas::hideNotify);
        MidletRunner.settle();
        assertFalse(GameScreen.gameOver);
        assertPage(0, 2);
        d.callSerially(GameMidlet.canvas::showNotify);
        MidletRunner.settle();
        Game.key(Game.FIRE);
        assertTrue(GameScreen.gameOver);
        assertEquals(2, GameScreen.currentScreen);

        Game.key(Game.BACK);
        for (int i = 0; i < 3; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the main menu", () -> !GameScreen.advancedMode, 3000);
        Game.frames();
        assertPage(0, 0);
        assertEquals("Continue shown", 0, GameScreen.bonusSlots[0]);
        assertNotNull(Game.record("s"));

        Game.boot(true);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals("Continue shown after a restart", 0, GameScreen.bonusSlots[GameScreen.coins]);
        Game.key(Game.FIRE);
        MidletRunner.waitUntil("the saved game", () -> GameScreen.gameOver && GameScreen.advancedMode, 3000);
    }
}
