package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import shell.core.Main;

/**
 * The game-side base of the MIDlet shell.core.Main: the lifecycle hooks that Main forwards, and
 * the running MIDlet's app properties.
 */
public abstract class ConfigReader {

    private static Hashtable settings;

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public static MIDlet getMidlet() {
        return Main.midlet;
    }

    /**
     * An app property, else a line key=value of the bundled /settings.txt (a JAD can't hold dotted
     * names), else null.
     */
    public static String get(String key) {
        String value = Main.midlet.getAppProperty(key);
        if (value == null) {
            if (settings == null) {
                settings = new Hashtable();
                Vector lines = Engine.readLines("/settings.txt");
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.elementAt(i);
                    int eq = line.indexOf('=');
                    if (eq >= 0) {
                        settings.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            }
            value = (String) settings.get(key);
        }
        return value;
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
