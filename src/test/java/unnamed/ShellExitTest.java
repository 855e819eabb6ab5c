/*
 * Checks that UP from the first banner wraps to the Exit item, whose screen is still up at 2.5
 * seconds and has ended the program by 3.5.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import shell.core.Main;

class ShellExitTest extends ShellTest {

    @Test
    void lastItemShowsTheExitScreenThenLeaves() throws Exception {
        startMenu();
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertTrue(Engine.current() instanceof ExitScreen);
        Thread.sleep(2500);
        assertFalse(Main.destroyed);
        Thread.sleep(1000);
        assertNull(Engine.current());
        assertTrue(Main.destroyed);
    }
}
