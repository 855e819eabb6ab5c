/*
 * Checks the shell's startup timing. The logo screen is still shown after four paused seconds, and
 * 2.5 seconds after resuming it shows a grey centre on white. A second later the splash is shown,
 * and a key skips straight to the menu.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ShellStartupTest extends ShellTest {

    @Test
    void logoRunsThreeSecondsExceptWhilePausedThenSplashThenMenu() throws Exception {
        start();
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(4000);
        assertEquals(TimedScreen.class, Engine.current().getClass());
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(2500);
        // The game canvas stays the phone's current Displayable while the engine switches between
        // its own screens.
        assertSame(GameRoot.gameScreen, MicroEmuHarness.current());
        assertEquals(TimedScreen.class, Engine.current().getClass());
        // the grey logo in the middle of the white screen
        assertEquals(0xFFC0C0C0, MicroEmuHarness.capture().getRGB(120, 160));
        assertEquals(0xFFFFFFFF, MicroEmuHarness.capture().getRGB(10, 10));
        Thread.sleep(1000);
        assertTrue(Engine.current() instanceof SplashScreen);
        assertEquals(0xFFC0C0C0, MicroEmuHarness.capture().getRGB(10, 10));
        // a key cuts the splash short
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertTrue(Engine.current() instanceof MenuScreen);
    }
}
