package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLaunchBattleTest {
    /** Level 17's battle only starts: nothing to grab yet (see gc3-notes, ls-launch). The launch's end:
     * LoaderScreenLaunchTest (one start per class; the end locks the keys, so '#' can't follow it). */
    @Test
    void cheatsGoOnToChapter4sBattle() throws Exception {
        launch();
        press('#');
        inLevel(17);
        assertEquals(4, GameCanvas3.currentState);
    }

    /** The cheats reach level 14 (mode 3), which swings and launches on FIRE. */
    static void launch() throws Exception {
        start("src/test/resources/LoaderScreenCheats.jad");
        toHub(FIRE);
        walk(MicroEmuHarness.LEFT, 0, 88);
        walk(UP, 1, 104);
        press('*');
        frames(20);
        press(FIRE);
        inLevel(9);
        press('#');
        inLevel(14);
        assertEquals(3, GameCanvas3.currentState);
        // each FIRE first closes the step's hint; then the power swing starts, then the launch
        press(FIRE);
        press(FIRE);
        assertEquals(4, GameCanvas3.difficulty);
        press(FIRE);
        press(FIRE);
        assertEquals(5, GameCanvas3.difficulty);
        assertEquals(11, GameCanvas3.player.mode);
    }
}
