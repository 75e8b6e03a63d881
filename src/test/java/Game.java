import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.microemu.device.DeviceFactory;

/**
 * Drives GameMidlet by key presses for the job tests; calls a private static method of GameScreen
 * by name, for a rule best tested directly, and reads and sets the fields of its private records
 * (the players).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    /** The game thread of the MIDlet started last. */
    static Thread thread;

    private Game() { }

    /**
     * Stops the MIDlet. All runs share GameScreen's statics, and a stopped game thread may still
     * wait for a paint that never comes; the one remembered and the current gameThread are woken
     * until they see gameThread cleared and end.
     */
    static void end() {
        Thread[] old = {thread, GameScreen.gameThread};
        MidletRunner.stop();
        for (Thread t : old) {
            while (t != null && t.isAlive()) {
                GameScreen.frameReady = true;
                synchronized (GameScreen.lock) {
                    GameScreen.lock.notifyAll();
                }
                t.interrupt();
                try {
                    t.join(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        thread = null;
    }

    /**
     * Ends the MIDlet left running, then starts GameMidlet (an empty record store unless keep) and
     * returns once the game loop shows the sound prompt and has run on.
     */
    static void boot(boolean keep) {
        end();
        GameScreen.confirmBoxOpen = false;
        if (keep) {
            MidletRunner.restart();
        } else {
            if (DeviceFactory.getDevice() == null) MidletRunner.screen(176, 208);
            MidletRunner.start("GameMidlet");
        }
        thread = GameScreen.gameThread;
        until("the sound prompt", () -> GameScreen.confirmBoxOpen && GameScreen.itemToConfirm == 9);
        frames();
    }

    static void until(String what, BooleanSupplier done) {
        MidletRunner.waitUntil(what, done, 10000);
    }

    static void frames() {
        for (int i = 0; i < 2; i++) {
            int f = GameScreen.frameCounter;
            until("a frame", () -> GameScreen.frameCounter != f);
        }
    }

    /** Presses a key and waits until the game loop has handled it. */
    static void key(int code) {
        MidletRunner.press(code);
        until("the key handled", () -> GameScreen.keyQueueLength == 0);
        frames();
    }

    /** Record 1 of the record store, null when there is none. */
    static byte[] record(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static Object call(String method, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(method + " threw", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("GameScreen has no method " + method + " with " + args.length + " arguments");
    }

    /** A field of an object of a class private to GameScreen, e.g. field(GameScreen.players[0], "score"). */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
