/*
 * Drives the demo from its main menu into Play, whose list has only two entries; the second
 * returns to the menu (state 3), and FIRE from there reaches state 16, then hub level 12.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenPlayTest {

    @Test
    void playOffersNewGameAndBackWithoutContinueThenTheStoryLoadsTheHub() throws Exception {
        start("LoaderScreen.jad");
        toMenu(FIRE);
        press(FIRE);
        assertEquals(12, state());
        // the demo hides Continue
        assertArrayEquals(new int[] {55, 42}, GameCanvas3.cacheBuffer);
        // Moving down one row and pressing FIRE picks the second entry.
        choose(1);
        assertEquals(3, state());
        press(FIRE);
        press(FIRE);
        assertEquals(16, state());
        press(FIRE);
        inLevel(12);
    }
}
