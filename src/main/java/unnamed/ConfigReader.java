package unnamed;

import javax.microedition.midlet.MIDlet;

import shell.core.Main;

/**
 * The game-side base of the MIDlet shell.core.Main: the lifecycle hooks that Main forwards, and
 * the running MIDlet's app properties.
 */
public abstract class ConfigReader {

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public static MIDlet getMidlet() {
        return Main.midlet;
    }

    public static String get(String key) {
        return Main.midlet.getAppProperty(key);
    }

    public static String getAppProperty(String key) {
        return get(key);
    }

    /**
     * Called when the demo time is up, maybe once a frame: fills in the buy link that the demo-over
     * screen opens.
     */
    public static void onDemoOver() {
        DemoMode.label = get("Demo-Buy-URL");
    }
}
