package unnamed;

import java.lang.reflect.Field;

/** Starts the navigation shell from GameRoot.jad; the shell's job tests extend it. */
abstract class ShellTest {

    static void start() {
        MicroEmuHarness.start("GameRoot.jad");
    }

    /** Starts the shell, skips the splash with a key and lets the menu slide in. */
    static MenuScreen startMenu() throws Exception {
        start();
        for (int i = 0; i < 100 && !(Engine.current() instanceof SplashScreen); i++) {
            Thread.sleep(50);
        }
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        Thread.sleep(600);
        return (MenuScreen) Engine.current();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
