/*
 * Checks that pausing the MIDlet inside the hub level sets the paused flag and the pause-menu
 * state 13, and that the demo countdown holds still for 25 frames. Resuming clears the flag but
 * keeps state 13 until BACK returns to play (state 9).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

class LoaderScreenSuspendTest {

    @Test
    void aSuspendInALevelStopsTheLoopAndTheDemoClockAndResumesInThePauseMenu() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        frames(3);
        assertTrue(GameCanvas3.paused);
        assertEquals(13, state());
        int left = DemoMode.getCountdown();
        frames(25);
        assertEquals(left, DemoMode.getCountdown());
        midlet.startApp();
        frames(3);
        assertFalse(GameCanvas3.paused);
        assertEquals(13, state());
        press(BACK);
        assertEquals(9, state());
    }
}
