/*
 * Sets up and tears down the game: startGame builds a GameCanvas2, shows it on the display and
 * runs it on its own thread. stopGame and shutdownGame stop the loop by clearing canvas.running,
 * and shutdownGame also releases the canvas's audio. The canvas and display are held in static
 * fields, so the static shutdownGame can reach them without an instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class GameApp extends AppBase {

    public static Display display;
    public static GameCanvas2 canvas;
    public Thread thread;
    public boolean started;

    public static boolean demoMode = false;

    /**
     * Each construction forces demoMode to true, whatever value the static field had before.
     */
    public GameApp() {
        demoMode = true;
        System.out.println("IS demo in Spore :" + demoMode);
    }

    /**
     * started is never cleared in this class, so the body runs at most once per instance, even
     * after stopGame.
     */
    public final void startGame() {
        if (started) {
            return;
        }

        display = AppBase.getDisplay();
        canvas  = new GameCanvas2(this);
        started = true;

        // Cleared before the thread starts, because ItemQueue's worker exits on its next job while
        // needsRestart is set.
        canvas.needsRestart = false;
        display.setCurrent(canvas);

        thread = new Thread(canvas);
        thread.start();
    }

    public final void pauseGame() {
    }

    public final void stopGame() {
        if (canvas != null) {
            canvas.running = false;
            canvas = null;
        }

        thread = null;
    }

    /**
     * Unlike stopGame, this also releases the audio controller's items before dropping the canvas
     * reference.
     */
    public static void shutdownGame() {
        if (canvas != null) {
            canvas.running = false;

            if (canvas.audioController != null) {
                canvas.audioController.releaseAll();
            }

            canvas = null;
        }
    }
}
