package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The shell's static service: images from /nav/, settings through ConfigReader.get, the keys of
 * the current frame as the shell's key ids, and the stack of screens that GameScreen shows.
 */
public final class Engine {

    /** Bit i is set when shell key id i was pressed since the last frame. */
    static int keys;

    private static final Vector screens = new Vector();

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name.charAt(0) == '/' ? name : "/nav/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image emptyImage() {
        return Image.createRGBImage(new int[1], 1, 1, true);
    }

    /** The lines of a UTF-8 text resource; a missing resource gives none. */
    static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(Engine.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Cannot read " + name);
        }
        return lines;
    }

    /** A setting, or null when it is not set. */
    public static String getString(String key) {
        return ConfigReader.get(key);
    }

    public static int getIntSetting(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isKeyPressed(int id) {
        return (keys & 1 << id) != 0;
    }

    static BaseScreen current() {
        return screens.isEmpty() ? null : (BaseScreen) screens.lastElement();
    }

    private static void drop() {
        current().release();
        screens.removeElementAt(screens.size() - 1);
    }

    /** Replaces the current screen. */
    public static void showScreen(BaseScreen screen) {
        if (!screens.isEmpty()) {
            drop();
        }
        pushScreen(screen);
    }

    /** Shows a screen over the current one, which back() returns to. */
    public static void pushScreen(BaseScreen screen) {
        screens.addElement(screen);
        screen.buildMenu();
        screen.redraw = true;
    }

    /** Returns to the screen below, or leaves the shell when there is none. */
    public static void back() {
        drop();
        if (screens.isEmpty()) {
            exit();
        } else {
            // The screen shows again as it was before its select key went down.
            current().setSelectPressed(false);
            current().redraw = true;
        }
    }

    /** The phone may ask the MIDlet to end before it opens the link. */
    public static void openUrl(String url) {
        try {
            if (ConfigReader.getMidlet().platformRequest(url)) {
                exit();
            }
        } catch (Exception e) {
            System.out.println("Cannot open " + url);
        }
    }

    private static void exit() {
        GameScreen.destroy();
        AppBase.saveConfig();
    }
}
