/*
 * Keeps a small key model on top of MIDP's GameCanvas, with single-bit codes. enabledKeys masks
 * which codes may register, pressedBits and lastPressed hold current presses, and lastReleased
 * keeps the last code consumed. pollKeys reads the hardware key states and feeds codes through
 * pressKey. In queue mode a code is consumed once: its enable bit is cleared as it registers.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class InputCanvas extends GameCanvas implements FrameListener {

    public int pressedBits;
    public int lastPressed;
    public boolean queueMode;
    public int enabledKeys;
    public int lastReleased;

    public InputCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Disables every enabled code that is currently pressed, e.g. enabledKeys 6 and pressedBits 2
     * leave enabledKeys 4, then moves lastPressed into lastReleased and clears the press state.
     */
    public final void releaseKeys() {
        if ((enabledKeys & pressedBits) != 0) {
            enabledKeys &= ~pressedBits;

            if (lastPressed != 0) {
                lastReleased = lastPressed;
            }

            lastPressed = 0;
            pressedBits = 0;
        }
    }

    /**
     * Codes whose bit is not in enabledKeys are ignored, so a code consumed in queue mode stays
     * dead until it is set in enabledKeys again.
     */
    public final void pressKey(int key) {
        if ((enabledKeys & key) == 0) {
            return;
        }

        if (queueMode) {
            enabledKeys &= ~key;
            lastReleased = key;
        }
        else {
            pressedBits |= key;
            lastPressed = key;
        }
    }

    /**
     * A code pair is sent for each direction whose bit is clear in getKeyStates. Since each
     * accepted call overwrites lastPressed, the second code of a pair (512 for up) wins when both
     * are enabled.
     */
    public final void pollKeys() {
        int keyStates = getKeyStates();

        if ((keyStates & GameCanvas.UP_PRESSED) == 0) {
            pressKey(2);
            pressKey(512);
        }
        if ((keyStates & GameCanvas.DOWN_PRESSED) == 0) {
            pressKey(4);
            pressKey(32768);
        }
        if ((keyStates & GameCanvas.LEFT_PRESSED) == 0) {
            pressKey(8);
            pressKey(2048);
        }
        if ((keyStates & GameCanvas.RIGHT_PRESSED) == 0) {
            pressKey(16);
            pressKey(8192);
        }
        if ((keyStates & GameCanvas.FIRE_PRESSED) == 0) {
            pressKey(32);
            pressKey(4096);
        }
    }
}
