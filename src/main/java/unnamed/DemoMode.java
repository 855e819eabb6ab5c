/*
 * Runs a demo countdown in static state shared by callers and the timer thread. enable turns the
 * demo on. startTimer then creates one Timer that runs DemoTimerTask every second; the task
 * decrements the countdown unless paused and calls end when it reaches zero. end sets demoOver,
 * cancels the timer and notifies ConfigReader.onDemoOver.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

public final class DemoMode {
    private static boolean demoEnabled = false;

    public static String label = null;

    private static Timer timer;
    private static DemoTimerTask task;

    /**
     * Counted down once per unpaused timer run, so the default gives roughly 120 seconds of demo
     * time.
     */
    private static int countdown = 120;
    public static boolean demoOver = false;
    private static boolean paused = false;

    public static void enable(MIDlet midlet) {
        demoEnabled = true;
        System.out.println(new StringBuffer().append("Demo Mode: ").append(demoEnabled).toString());
    }

    public static void startTimer() {
        if (demoEnabled) {

            // A cancelled timer stays non-null, so after end a later call schedules nothing.
            if (timer == null) {
                System.out.println("Starting Demo Timer");
                timer = new Timer();
                task = new DemoTimerTask();
                // counts the demo time down once per second
                timer.schedule(task, 0L, 1000L);
            }
        }
    }

    /**
     * Any exception from cancel is swallowed, so end goes on to notify ConfigReader.
     */
    private static void stopTimer() {
        if (timer != null) {
            System.out.println("Stopping Demo Timer");
            try {
                timer.cancel();
            } catch (Exception _ex) {
            }
        }
    }

    public static void setPaused(boolean p) {
        paused = p;
    }

    public static boolean isEnabled() {
        return demoEnabled;
    }

    public static void end() {
        System.out.println("Set Demo over 111");
        demoOver = true;

        stopTimer();
        System.out.println("Set Demo over 22");

        System.out.println("Set Demo over 33");

        ConfigReader.onDemoOver();

        System.out.println("Set Demo over 44");

    }

    public static boolean isOver() {
        return demoOver;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Post-decrement: returns the value held before this tick.
     */
    public static int tick() {
        return countdown--;
    }

    public static int getCountdown() {
        return countdown;
    }

    public static int setCountdown(int c) {
        countdown = c;
        return c;
    }
}
