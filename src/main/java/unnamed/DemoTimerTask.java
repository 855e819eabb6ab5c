/*
 * Runs once a second on the demo timer thread: counts down unless paused, and at zero or below
 * clamps the countdown to 0 and ends the demo.
 */
package unnamed;

import java.util.TimerTask;

public final class DemoTimerTask extends TimerTask {

    public final void run() {
        try {
            if (!DemoMode.isPaused()) {
                DemoMode.tick();
            }

            if (DemoMode.getCountdown() <= 0) {
                DemoMode.setCountdown(0);
                DemoMode.end();
            }

        } catch (Exception _ex) {
        }
    }
}
