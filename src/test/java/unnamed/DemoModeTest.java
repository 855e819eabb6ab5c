/*
 * Runs the demo countdown through the emulator harness: while paused it stays at 2 for 2.5 s and
 * the demo is not over, and once unpaused it reaches 0 within another 2.5 s and the demo is over.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import shell.core.Main;

class DemoModeTest {

    @Test
    void countdownTicksOnlyWhileRunningAndEndsTheDemoAtZero() throws Exception {
        MicroEmuHarness.start(null);
        new Main();
        // A non-null label is set first, so the null checked at the end can only come from the
        // demo ending.
        DemoMode.label = "stale";
        DemoMode.enable(Main.midlet);
        DemoMode.setCountdown(2);
        DemoMode.setPaused(true);
        DemoMode.startTimer();
        Thread.sleep(2500);
        assertEquals(2, DemoMode.getCountdown());
        assertFalse(DemoMode.isOver());

        // The same countdown, now let run, must reach zero within the same wait.
        DemoMode.setPaused(false);
        Thread.sleep(2500);
        assertEquals(0, DemoMode.getCountdown());
        assertTrue(DemoMode.isOver());
        // onDemoOver re-read the buy link from the MIDlet, which has none here
        assertNull(DemoMode.label);
    }
}
