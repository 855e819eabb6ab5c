/*
 * Opens the options screen from the main menu and presses FIRE on the sound item four times,
 * checking its label and the two sound flags at each step.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenOptionsTest {

    @Test
    void theSoundItemCyclesMusicEffectsAndOff() throws Exception {
        start("LoaderScreen.jad");
        toMenu(FIRE);
        choose(1);
        assertEquals(5, state());
        // the item names the current choice; choosing it moves to the next
        int[] labels = {219, 218, 220, 219};
        // Label 219 goes with music only, 218 with effects only and 220 with neither, so the cycle
        // ends back on 219.
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], GameCanvas3.cacheBuffer[0]);
            assertEquals(labels[i] == 219, GameCanvas3.musicEnabled);
            assertEquals(labels[i] == 218, GameCanvas3.effectsEnabled);
            press(FIRE);
        }
        press(BACK);
        assertEquals(3, state());
    }
}
