/*
 * Choosing item 11 from the main menu and confirming it with FIRE ends the MIDlet and clears
 * GameApp's canvas.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppExitTest extends GameAppTest {

    @Test
    void exitConfirmedEndsTheMidlet() throws Exception {
        startMenu();
        choose(11);
        key(FIRE);
        waitEnd();
        assertTrue(shell.core.Main.destroyed);
        assertNull(GameApp.canvas);
    }
}
