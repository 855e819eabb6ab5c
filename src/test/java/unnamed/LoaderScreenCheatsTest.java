/*
 * Loads the cheats JAD and walks to chapter 2's portal. It checks that '*' stops a 1000 hit from
 * costing hit points and opens that locked portal, and that '#' ends the level and its chapter.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenCheatsTest {

    @Test
    void starMakesThePlayerUnhurtLockedPortalsOpenAndHashCompletesTheChapter() throws Exception {
        start("src/test/resources/LoaderScreenCheats.jad");
        toHub(FIRE);
        // to chapter 2's portal, two cells left of chapter 1's
        walk(MicroEmuHarness.LEFT, 0, 88);
        walk(UP, 1, 104);
        press('*');
        int health = GameCanvas3.player.hitPoints;
        GameCanvas3.player.applyHit(1000);
        assertEquals(health, GameCanvas3.player.hitPoints);
        frames(20);
        press(FIRE);
        inLevel(9);
        press('#');
        await(9, 30);
        // spawnTable[2] at 3 is the value the hub test reaches after chapter 2 is finished.
        assertEquals(3, GameCanvas3.spawnTable[2]);
        assertEquals(14, GameCanvas3.levelIndex2);
    }
}
