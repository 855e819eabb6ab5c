package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenHubTest {
    /** Short steps until the player stands on the tile with that code. */
    static void walkTo(int key, int code) throws InterruptedException {
        for (int i = 0; i < 30 && GameCanvas3.player.lastTile != code; i++) {
            hold(key, 100);
        }
        assertEquals(code, GameCanvas3.player.lastTile);
    }

    /** Chapter 1's level as a user plays it: its shooting, then up to its exit. */
    static void playChapter1() throws InterruptedException {
        for (int i = 0; i < 10 && GameCanvas3.currentState == 1; i++) {
            press(FIRE);
            frames(8);
        }
        assertEquals(-1, GameCanvas3.currentState);
        for (int i = 0; i < 20 && state() == 9; i++) {
            hold(UP, 300);
        }
    }

    /** Through the mission-complete, chapter-complete and notice screens back to the hub, spawnTable[2] then at opened. */
    static void backToHub(int opened) throws InterruptedException {
        await(11, 30);
        press(YES);
        press(YES);
        await(6, 30);
        assertEquals(opened, GameCanvas3.spawnTable[2]);
        press(YES);
        assertEquals(12, GameCanvas3.levelIndex2);
    }

    @Test
    void lockedPortalsStayShutAFinishedChapterOpensTheNextWithANoticeAndItsBonusSceneEndsChapter2() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        // chapter 2's portal, two cells left of chapter 1's, is locked: fire keeps the hub
        hold(MicroEmuHarness.LEFT, 500);
        walkTo(UP, 101);
        press(FIRE);
        frames(10);
        assertEquals(12, GameCanvas3.levelIndex2);
        walkTo(MicroEmuHarness.RIGHT, 102);
        press(FIRE);
        await(9, 30);
        assertEquals(24, GameCanvas3.levelIndex2);
        assertEquals(1, GameCanvas3.getCurrentSetting());
        playChapter1();
        // mission complete, chapter complete, then the hub's notice of chapter 2
        backToHub(2);
        hold(MicroEmuHarness.LEFT, 500);
        walkTo(UP, 101);
        press(FIRE);
        await(9, 30);
        assertEquals(9, GameCanvas3.levelIndex2);
        assertEquals(2, GameCanvas3.currentState);
        // the bonus scene: a soldier comes 3 s after each send; fire sends it at the chain under the
        // cursor until the chain is gone and the level ends
        for (int i = 0; i < 500 && state() == 9; i++) {
            if (GameCanvas3.bonusState == 1) {
                press(FIRE);
            }
            frames(1);
        }
        assertEquals(-1, GameCanvas3.currentState);
        // mission and chapter complete, the notice of chapter 3, and the player walks in the hub
        backToHub(3);
        int x = GameCanvas3.player.pos[0];
        hold(MicroEmuHarness.LEFT, 300);
        assertTrue(GameCanvas3.player.pos[0] < x);
    }
}
