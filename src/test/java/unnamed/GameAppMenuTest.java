/*
 * Checks that the main menu has six items, that item 80 opens a page of kind 0 and item 11 an exit
 * question of kind 1, and that SOFT2 returns from each to page 5 without ending the MIDlet.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppMenuTest extends GameAppTest {

    @Test
    void mainMenuOpensPlayAndAsksBeforeExit() throws Exception {
        startMenu();
        assertArrayEquals(new short[] {80, 56, 53, 54, 95, 11}, pages().currentPage.itemIds);
        choose(80);
        assertEquals(0, pages().currentPage.menuKind);
        key(SOFT2);
        waitPage(5);
        choose(11);
        assertEquals(1, pages().currentPage.menuKind);
        key(SOFT2);
        waitPage(5);
        assertEquals(5, pages().currentPage.menuKind);
        assertFalse(shell.core.Main.destroyed);
    }
}
