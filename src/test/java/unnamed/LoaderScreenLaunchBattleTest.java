package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLaunchBattleTest {
    /** Level 17's battle: FIRE grabs the unit in the aim, FIRE throws it along the aim; the kill chain
     * on the line ends the battle in normal play. The launch's end: LoaderScreenLaunchTest. */
    @Test
    void cheatsGoOnToChapter4sBattleWhichEndsInNormalPlay() throws Exception {
        launch();
        press('#');
        inLevel(17);
        assertEquals(4, GameCanvas3.currentState);
        for (int k = 0; k < 100 && GameCanvas3.cooldown != 3; k++) {
            frames(1);
        }
        assertEquals(3, GameCanvas3.cooldown);
        press(FIRE);
        for (int k = 0; k < 50 && GameCanvas3.bombCount != 2; k++) {
            frames(1);
        }
        press(FIRE);
        assertEquals(1, GameCanvas3.bonusTotal);
        for (int k = 0; k < 100 && GameCanvas3.currentState != -1; k++) {
            frames(1);
        }
        assertEquals(-1, GameCanvas3.currentState);
        // two chosen units of one level still queue each unit of that level once: no -1 slot is left
        GameCanvas3.fallTimer = GameCanvas3.jumpTimer = GameCanvas3.backupActor;
        call("buildQueue", new Class<?>[0]);
        assertArrayEquals(new int[] {9}, GameCanvas3.bulletXs);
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
        // each FIRE first closes the step's hint (clips 1 and 2); then the power swing starts, then the launch
        frames(5);
        assertNotNull(GameCanvas3.cachedObjects);
        press(FIRE);
        assertNull(GameCanvas3.cachedObjects);
        press(FIRE);
        assertEquals(4, GameCanvas3.difficulty);
        press(FIRE);
        press(FIRE);
        assertEquals(5, GameCanvas3.difficulty);
        assertEquals(11, GameCanvas3.player.mode);
    }
}
