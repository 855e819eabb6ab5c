/*
 * Tests the MixScreen editor in two ways. The first test goes from the title through the demo
 * level into the editor and presses keys phase by phase, checking parts added and removed, arm
 * shares, flipping and colours. The second test calls onPress directly to check the limits of size
 * sharing and turning. Keys go through the harness display, with sleeps so the game loop takes
 * each one before the next.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppEditorTest extends GameAppTest {

    /**
     * Keeps the key down for 400 ms, long enough for the actions that work while a key is held,
     * such as turning on LEFT or flipping on UP.
     */
    private static void hold(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(400);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    /** One key, then time for the game loop to take it before the next. */
    private static void press(int code) throws Exception {
        key(code);
        Thread.sleep(300);
    }

    @Test
    void afterTheDemoLevelEachEditorPhaseTakesItsKeys() throws Exception {
        // Starts the game only if no earlier test left one running.
        if (game() == null) start();
        answerFirstPages();
        key(FIRE);
        waitPage(0);
        key(FIRE);
        waitState(7);
        // FIRE answers the intro and hint pages until play (state 5), at most 20 times.
        for (int i = 0; i < 20 && game().state != 5; i++) key(FIRE);
        // the level's units eaten, as playing does
        game().frameCount3 = FrameListener.levelLimits[game().level];
        // With the limit reached the level ends, and state 4 with menu kind 22 is the results
        // page.
        waitState(4);
        assertEquals(22, pages().currentPage.menuKind);
        press(FIRE);
        press(FIRE);
        // Polls for up to 5 s until the editor runs, with MixScreen as controller in state 6.
        for (int i = 0; i < 50 && !(game().controller instanceof MixScreen && game().state == 6); i++) Thread.sleep(100);
        MixScreen m = (MixScreen) game().controller;
        Unit b = m.board;
        Thread.sleep(500);
        assertTrue(m.inCode);
        press(FIRE);
        assertEquals(1, m.phase);
        int parts = b.parts.size();
        // From phase 1 each FIRE adds one part to the board.
        press(FIRE);
        assertEquals(2, m.phase);
        assertEquals(parts + 1, b.parts.size());
        int angle = m.selectedPiece.angle;
        press(FIRE);
        assertEquals(parts + 2, b.parts.size());
        hold(LEFT);
        assertNotEquals(angle, m.selectedPiece.angle);
        // The '0' key takes one part off again.
        press('0');
        assertEquals(parts + 1, b.parts.size());
        // SOFT1 then RIGHT reach phase 3, where 15 units are shared among three arms and each unit
        // is five arm parts, so an arm with more than 5 units has over 25 parts.
        press(SOFT1);
        press(RIGHT);
        assertEquals(3, m.phase);
        assertEquals(15, m.counts[0] + m.counts[1] + m.counts[2]);
        assertEquals(5 * m.counts[m.focus], b.armParts[m.focus].length);
        assertTrue(m.counts[m.focus] > 5);
        press(SOFT1);
        press(FIRE);
        int scale = b.armParts[0].scale;
        hold(UP);
        assertTrue(m.flipped);
        assertNotEquals(scale, b.armParts[0].scale);
        press(SOFT1);
        press(RIGHT);
        press(FIRE);
        assertEquals(5, m.phase);
        assertEquals(1, b.style);
        // Packs the three values into one number, for example style 1, palette 2, variant 3 gives
        // 123, so a change to any of them shows.
        int colours = b.style * 100 + b.paletteIndex * 10 + b.variant;
        press('*');
        Thread.sleep(2000);
        assertNotEquals(colours, b.style * 100 + b.paletteIndex * 10 + b.variant);
        assertEquals(2, m.selector);
        // The '#' key returns to code entry with string 101 wrapped to 213 pixels.
        press('#');
        assertTrue(m.inCode);
        assertEquals(new String(game().buttonBack.wrapText(game().strings[101], 213)), m.messageText);
    }

    @Test
    void sharingSizeAndTurningKeepTheirLimits() throws Exception {
        if (game() == null) start();
        MixScreen m = new MixScreen(game());
        m.board = new Unit(game(), 0, 120, 160);
        // phase 3: shrinking gives one unit to each other arm, never below 1; the total stays
        m.phase = 3;
        m.counts = new int[] {1, 1, 13};
        m.focus = 2;
        // Key bit 0x8 shrinks arm 2 from 13 to 11 and gives one unit to each other arm, so the
        // counts are {2, 2, 11} and arm 2 has 11 * 5 = 55 parts.
        m.onPress(0x8, 0);
        assertArrayEquals(new int[] {2, 2, 11}, m.counts);
        assertEquals(55, m.board.armParts[2].length);
        m.focus = 0;
        // Key bit 0x10 grows arm 0 from 2 to 4 by taking one unit from each other arm, so the
        // total stays 15.
        m.onPress(0x10, 0);
        assertArrayEquals(new int[] {4, 1, 10}, m.counts);
        m.focus = 1;
        // Arm 1 holds 1 unit, and shrinking it would take it below 1, so nothing changes.
        m.onPress(0x8, 0);
        assertArrayEquals(new int[] {4, 1, 10}, m.counts);
        // phase 2: slot 0 turns within 208..48, across 0
        m.phase = 2;
        m.slot = 0;
        // Each row is the start angle, the key bits and the expected angle, with steps of 16: 32
        // goes up to the 48 limit, 48 stays, 0 wraps down to 240, and 208 stays.
        int[][] turns = {{32, 0x8, 48}, {48, 0x8, 48}, {0, 0x10, 240}, {208, 0x10, 208}};
        for (int[] t : turns) {
            m.selectedPiece.angle = t[0];
            m.nextShakeTime = 0;
            m.onPress(0, t[1]);
            assertEquals(t[2], m.selectedPiece.angle);
        }
    }
}
