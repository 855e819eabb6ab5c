package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs LoaderScreen's JAD through shell.core.Main for the job tests, with keys. */
final class LoaderScreenRun {
    static final int FIRE = MicroEmuHarness.FIRE, UP = MicroEmuHarness.UP, DOWN = MicroEmuHarness.DOWN,
            YES = MicroEmuHarness.SOFT1, BACK = MicroEmuHarness.SOFT2;

    /** Starts the program; FIRE picks the first language in the chooser, then it asks the sound question (state 6). */
    static void start(String jad) throws InterruptedException {
        MicroEmuHarness.start(jad);
        Thread.sleep(4000);
        press(FIRE);
        await(6, 30);
    }

    /** Runs one of GameCanvas3's private static methods, as its callers in the program do. */
    static void call(String method, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = GameCanvas3.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    static int state() {
        return GameCanvas3.bonusTimer2;
    }

    /** paint drives some state changes; the harness paints only on capture. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            MicroEmuHarness.capture();
            Thread.sleep(100);
        }
    }

    /** Frames until the state is reached, at most n. */
    static void await(int state, int n) throws InterruptedException {
        for (int i = 0; i < n && state() != state; i++) {
            frames(1);
        }
        assertEquals(state, state());
    }

    /** Frames until a level runs (state 9), then checks it is level. */
    static void inLevel(int level) throws InterruptedException {
        await(9, 30);
        assertEquals(level, GameCanvas3.levelIndex2);
    }

    static void press(int key) throws InterruptedException {
        MicroEmuHarness.key(key);
        frames(4);
    }

    static void hold(int key, int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        MicroEmuHarness.display().keyPressed(key);
        while (System.currentTimeMillis() < end) {
            frames(1);
        }
        MicroEmuHarness.display().keyReleased(key);
        frames(2);
    }

    /** Walks with an arrow until the player's x (axis 0) or y (axis 1) in pixels passes to. */
    static void walk(int key, int axis, int to) throws InterruptedException {
        int sign = key == UP || key == MicroEmuHarness.LEFT ? -1 : 1;
        MicroEmuHarness.display().keyPressed(key);
        for (int i = 0; i < 100 && sign * ((GameCanvas3.player.pos[axis] >> 16) - to) < 0; i++) {
            Thread.sleep(20);
        }
        MicroEmuHarness.display().keyReleased(key);
        frames(2);
    }

    /** Focus moves down n rows of the current list, then FIRE chooses. */
    static void choose(int down) throws InterruptedException {
        for (int i = 0; i < down; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Answers the sound question and ends the intro: the main menu with its splash skipped. */
    static void toMenu(int answer) throws InterruptedException {
        press(answer);
        GameCanvas3.elapsedMs = 12000;
        frames(5);
        assertEquals(3, state());
        press(FIRE);
    }

    /** Play, New game, through the story into the hub level (state 9). */
    static void toHub(int answer) throws InterruptedException {
        toMenu(answer);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        await(9, 30);
        frames(10); // the camera settles on the player
    }
}
