/*
 * Ties the MIDlet lifecycle to the game: the constructor builds the static GameScreen canvas and
 * starts its thread, startApp shows it, and pauseApp and destroyApp hide or stop it before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameScreen canvas;
    public static Display display;

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameScreen(this);
            // If construction throws, the exception is only printed and canvas stays null.
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // The game is stopped before the references are cleared.
            GameScreen.stopGame();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
        // hidden stays true until startApp shows the canvas again.
        GameScreen.hidden = true;
    }

    public final void startApp() {
        display.setCurrent(canvas);
        GameScreen.hidden = false;
    }
}
