/*
 * Gives the player a fatal hit in the hub and checks that the demo ends in its end screen, state 6
 * with text 222.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenFailTest {

    @Test
    void aFailedMissionEndsTheDemo() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        // a fatal hit, as an enemy gives it
        GameCanvas3.player.applyHit(1000);
        await(6, 50);
        assertEquals(222, GameCanvas3.cursorX);
        assertTrue(DemoMode.isOver());
    }
}
