/*
 * Pins GameCanvas2's heading values for three points around the origin and Point's timed move.
 * After moveTo(10, 20, 4), status stays 0 for three steps, and the fourth sets it to 1 with y at
 * toFixed(20).
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Headings come from FrameListener's tables; popups and bars end when their Point arrives. */
class TablesAndMotionTest {

    @Test
    void headingsFollowTheTrigTables() {
        Point o = new Point(0, 0);
        assertEquals(64, GameCanvas2.angleBetween(o, new Point(0, 10)));
        assertEquals(32, GameCanvas2.angleBetween(o, new Point(10, 10)));
        assertEquals(128, GameCanvas2.angleBetween(o, new Point(-10, 0)));
        assertEquals(256, GameCanvas2.cosFixed(64));
    }

    @Test
    void stepMoveArrivesAfterItsSteps() {
        Point p = new Point(0, 0);
        p.moveTo(10, 20, 4);
        for (int i = 0; i < 3; i++) {
            p.step();
        }
        assertEquals(0, p.status);
        p.step();
        assertEquals(1, p.status);
        // On arrival y is in fixed point, toFixed(20), not the raw 20.
        assertEquals(GameCanvas2.toFixed(20), p.y);
    }
}
