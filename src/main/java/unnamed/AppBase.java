package unnamed;

import javax.microedition.lcdui.Display;

import shell.core.Main;

/**
 * ConfigReader under the hook names that GameApp uses.
 */
public abstract class AppBase extends ConfigReader {

    public abstract void startGame();

    public abstract void pauseGame();

    public abstract void stopGame();

    public final void onStart() {
        startGame();
    }

    public final void onPause() {
        pauseGame();
    }

    public final void onDestroy() {
        stopGame();
    }

    public static Display getDisplay() {
        return Display.getDisplay(getMidlet());
    }

    public static String getConfig(String key) {
        return get(key);
    }

    public static String getAttribute(String key) {
        return get(key);
    }

    public static void reportError() {
        System.out.println("Error while loading");
    }

    /** Where the GameApp program's loop ends: ends the MIDlet, unless the phone destroyed it already. */
    public static void saveConfig() {
        if (!Main.destroyed) {
            Main.destroyed = true;
            getMidlet().notifyDestroyed();
        }
    }
}
