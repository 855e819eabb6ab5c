package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import shell.core.Main;

class LoaderScreenTest {

    /** paint drives some state changes; the harness paints only on capture. */
    private static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            MicroEmuHarness.capture();
            Thread.sleep(100);
        }
    }

    private static void hold(int key, int ms) throws InterruptedException {
        MicroEmuHarness.display().keyPressed(key);
        frames(ms / 100);
        MicroEmuHarness.display().keyReleased(key);
    }

    @Test
    void loadsTheDataEntersTheHubWithTheCameraOnTheMapPausesAndHopsOffTheBoard() throws Exception {
        MicroEmuHarness.start("LoaderScreen.jad");
        new Main();
        Thread.sleep(4000);
        MicroEmuHarness.key(MicroEmuHarness.FIRE); // the language chooser: the first language
        Thread.sleep(1500);
        assertSame(LoaderScreen.game, MicroEmuHarness.current());
        // initGame read every /bin.all section and opened the sound question
        assertEquals(6, GameCanvas3.bonusTimer2);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        GameCanvas3.elapsedMs = 12000; // the intro's end
        frames(5);
        // menu, mission, story: fire on each enters the hub level
        for (int i = 0; i < 5 && GameCanvas3.bonusTimer2 != 9; i++) {
            MicroEmuHarness.key(MicroEmuHarness.FIRE);
            frames(20);
        }
        assertEquals(9, GameCanvas3.bonusTimer2);
        assertEquals(-1, GameCanvas3.currentState);
        assertEquals(12, GameCanvas3.levelIndex2);
        int left = -GameCanvas3.getCameraOffsetX(), top = -GameCanvas3.getCameraOffsetY();
        assertTrue(left >= GameCanvas3.bgScrollX && left + 240 <= GameCanvas3.bgScrollX + GameCanvas3.lastKey * GameCanvas3.ammo2);
        assertTrue(top >= GameCanvas3.animBase && top + 305 <= GameCanvas3.animBase + GameCanvas3.mapRows * GameCanvas3.animIndex);
        // the in-game pause shows its menu (state 13) and keeps the loop running; the first item resumes
        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        frames(3);
        assertEquals(13, GameCanvas3.bonusTimer2);
        assertTrue(GameCanvas3.muted);
        assertFalse(GameCanvas3.paused);
        MicroEmuHarness.key(MicroEmuHarness.SOFT1);
        frames(3);
        assertEquals(9, GameCanvas3.bonusTimer2);
        assertFalse(GameCanvas3.muted);
        // the code-9 tile below starts route hopping; a hop to the left leaves the board and normal play
        hold(MicroEmuHarness.DOWN, 1300);
        assertEquals(0, GameCanvas3.currentState);
        hold(MicroEmuHarness.LEFT, 300);
        frames(10);
        assertEquals(-1, GameCanvas3.currentState);
    }
}
