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

    @Test
    void lockedPortalsStayShutAFinishedChapterOpensTheNextWithANoticeAndItsBonusScene() throws Exception {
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
        await(11, 30);
        press(YES);
        press(YES);
        await(6, 30);
        assertEquals(2, GameCanvas3.spawnTable[2]);
        press(YES);
        assertEquals(12, GameCanvas3.levelIndex2);
        hold(MicroEmuHarness.LEFT, 500);
        walkTo(UP, 101);
        press(FIRE);
        await(9, 30);
        assertEquals(9, GameCanvas3.levelIndex2);
        assertEquals(2, GameCanvas3.currentState);
        // the bonus scene: a soldier comes after 3 s; fire sends it, and 3 s later the next comes
        frames(35);
        assertEquals(1, GameCanvas3.bonusState);
        press(FIRE);
        assertEquals(0, GameCanvas3.bonusState);
        frames(35);
        assertEquals(1, GameCanvas3.bonusState);
    }
}
