/*
 * Opens shop page 14 from the main menu, which has six product items, and moves its choice with
 * RIGHT and LEFT. It checks that buying sends the first product's link as the last platform
 * request and ends the MIDlet without setting purchased.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppShopTest extends GameAppTest {

    @Test
    void productPagesFromTheJadAndBuyingOpensTheLinkAndLeavesTheGame() throws Exception {
        startMenu();
        GameCanvas2 game = game();
        choose(95);
        assertEquals(14, pages().currentPage.menuKind);
        assertArrayEquals(new short[] {153, 154, 155, 156, 157, 158}, pages().currentPage.itemIds);
        key(RIGHT);
        assertEquals(1, pages().currentPage.choiceIndex);
        key(LEFT);
        assertEquals(0, pages().currentPage.choiceIndex);
        // SOFT1 goes to confirmation page 15 with variant 152, where FIRE carries out the buy.
        key(SOFT1);
        assertEquals(15, pages().currentPage.menuKind);
        assertEquals(152, pages().currentPage.variant);
        key(FIRE);
        waitEnd();
        assertTrue(shell.core.Main.destroyed);
        assertEquals(game.productTable[0][0], platformRequests.get(platformRequests.size() - 1));
        assertFalse(game.purchased);
    }
}
