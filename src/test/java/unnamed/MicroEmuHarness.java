/*
 * Boots MicroEmulator without a window so JUnit tests can run a MIDlet at 240x320 and drive it.
 * start builds an emulator context and command-line arguments. key sends a press and a release
 * through the current DisplayAccess, and capture paints the current Displayable into an offscreen
 * image. Links the program asks the platform to open are recorded, not followed, so tests can
 * check them. The static displayComponent is shared by every start, and display, current, key and
 * capture all reach the screen through the MIDlet that start launched.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

/** Starts shell.core.Main with a program's JAD in MicroEmulator, headless, at 240x320. */
public final class MicroEmuHarness {
    /**
     * Negative key codes, passed straight to keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * Collects every URL passed to platformRequest, in call order; nothing here clears it, so
     * tests read the last entry.
     */
    public static final List<String> platformRequests = new ArrayList<>();

    private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();

    /** Sets up the device only; with a JAD, also starts shell.core.Main with it. */
    public static void start(String jad) {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources resolve against the running MIDlet's class, so the program finds its data
            // through that class's loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // Returning false tells the MIDlet it need not exit before the request is handled.
                return false;
            }
        };
        Common common = new Common(ctx);
        // Keeps record stores in memory instead of files, loads the program from the system class
        // loader, and fixes a resizable device at 240 by 320.
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320"));
        if (jad != null) {
            // Names the MIDlet class to run and the JAD whose properties it reads.
            args.addAll(Arrays.asList("shell.core.Main", "--propertiesjad", jad));
        }
        DeviceEntry dev = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, dev, J2SEDevice.class);
        if (jad != null) {
            common.initMIDlet(true);
        }
    }

    public static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    public static Displayable current() { return display().getCurrent(); }

    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        // The pauses give the emulator time to deliver each event before the next one arrives.
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(120);
    }

    /** The current screen as the phone shows it. */
    public static BufferedImage capture() {
        Displayable d = current();
        int w = d.getWidth(), h = d.getHeight();
        Image img = Image.createImage(w, h);
        // Painting here also runs whatever per-frame work the program does in paint, which tests
        // depend on to move between states.
        display().paint(img.getGraphics());
        int[] rgb = new int[w * h];
        // Copies the pixels as packed ARGB ints with scan length w, the layout setRGB expects
        // below.
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, w, h, rgb, 0, w);
        return bi;
    }
}
