/*
 * Checks the title page: items 182 and, once hasVibration is set, 47 both open page 76, and SOFT2
 * returns to page 0, while 45 starts the game in mode 0 on level 2.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppTitleTest extends GameAppTest {

    @Test
    void onlineAndUnlockedSurvivalOpenTheUpsellAndCellGameStartsTheDemoLevel() throws Exception {
        startTitle();
        assertArrayEquals(new short[] {45, 182}, pages().currentPage.itemIds);
        choose(182);
        assertEquals(76, pages().currentPage.menuKind);
        key(SOFT2);
        waitPage(0);
        game().display2.hasVibration = true;
        // The page is rebuilt and reset so the changed flag shows as item 47 between 45 and 182.
        pages().buildTitlePage();
        pages().resetToPage(0);
        assertArrayEquals(new short[] {45, 47, 182}, pages().currentPage.itemIds);
        choose(47);
        assertEquals(76, pages().currentPage.menuKind);
        key(SOFT2);
        waitPage(0);
        choose(45);
        waitState(7);
        assertEquals(0, game().mode);
        assertEquals(2, game().level);
    }
}
