package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenPauseTest {

    @Test
    void thePauseMenuOpensItsScreensReturnsToTheHubAndQuitsAfterAsking() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        press(BACK);
        assertEquals(13, state());
        // in the hub: no "return to hub"; the demo quits the game instead of going to the menu
        assertArrayEquals(new int[] {39, 57, 40, 52, 38}, GameCanvas3.cacheBuffer);
        assertTrue(DemoMode.isPaused());
        choose(2);
        assertEquals(5, state());
        press(BACK);
        assertEquals(13, state());
        choose(1);
        assertEquals(4, state());
        press(BACK);
        assertEquals(13, state());
        press(BACK);
        assertEquals(9, state());
        assertFalse(DemoMode.isPaused());
        // the portal above the start leads to chapter 1; its pause menu returns to the hub
        walk(UP, 1, 104);
        press(FIRE);
        inLevel(24);
        press(BACK);
        assertArrayEquals(new int[] {39, 60, 40, 52, 38}, GameCanvas3.cacheBuffer);
        choose(1);
        assertEquals(73, GameCanvas3.cursorX);
        press(YES);
        inLevel(12);
        press(BACK);
        choose(4);
        assertEquals(65, GameCanvas3.cursorX);
        press(BACK);
        assertEquals(13, state());
        choose(4);
        press(YES);
        assertEquals(222, GameCanvas3.cursorX);
        assertTrue(DemoMode.isOver());
    }
}
