/*
 * Sets the demo countdown to 3 and checks that it holds while the pause menu is open. It then lets
 * the countdown run out, and on the end screen (state 6, text 222) YES sends the buy link and
 * quits.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoaderScreenDemoTest {

    @Test
    void theCountdownStopsInThePauseMenuAndItsEndOffersTheBuyLink() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        DemoMode.setCountdown(3);
        press(BACK);
        frames(30);
        assertEquals(3, DemoMode.getCountdown());
        press(BACK);
        // Closing the pause menu lets the countdown run to its end screen.
        await(6, 50);
        assertEquals(222, GameCanvas3.cursorX);
        MicroEmuHarness.display().keyPressed(YES); // the answer ends the MIDlet, so no release follows
        for (int i = 0; i < 50 && !GameCanvas3.quitRequested; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("http://example.com/buy"), MicroEmuHarness.platformRequests);
        assertTrue(GameCanvas3.quitRequested);
    }
}
