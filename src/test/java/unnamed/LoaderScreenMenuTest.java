/*
 * Plays the intro into the main menu, opens its items and backs out of each, and checks that About
 * ends with the JAD's version. Exiting shows the end screen, where BACK quits without any platform
 * request.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenMenuTest {

    @Test
    void theIntroEndsInTheMenuWhoseItemsOpenTheirScreensAndExitEndsTheDemo() throws Exception {
        start("LoaderScreen.jad");
        press(FIRE);
        assertEquals(18, state());
        frames(100);
        assertEquals(18, state());
        await(3, 50);
        press(FIRE); // skips the splash
        // The menu's five entries are text ids 224, 40, 52, 53 and 38.
        assertArrayEquals(new int[] {224, 40, 52, 53, 38}, GameCanvas3.cacheBuffer);
        int[] screens = {5, 4, 4};
        // The three passes open screens 5, 4 and 4, and BACK returns to the menu (3) each time.
        for (int i = 0; i < 3; i++) {
            choose(1);
            assertEquals(screens[i], state());
            press(BACK);
            assertEquals(3, state());
        }
        // About shows the JAD's version in text 62
        choose(0);
        String about = new String(GameCanvas3.hintBox.chars, 0, GameCanvas3.hintBox.length);
        assertTrue(about.endsWith("Version 1.0.0"), about);
        press(BACK);
        choose(1);
        assertEquals(66, GameCanvas3.cursorX);
        press(BACK);
        assertEquals(3, state());
        // FIRE then YES reaches end screen 6 with text 222; unlike YES in the demo test, BACK here
        // opens no link.
        press(FIRE);
        press(YES);
        assertEquals(6, state());
        assertEquals(222, GameCanvas3.cursorX);
        press(BACK);
        assertTrue(GameCanvas3.quitRequested);
        assertTrue(MicroEmuHarness.platformRequests.isEmpty());
    }
}
