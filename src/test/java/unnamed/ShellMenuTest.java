/*
 * Reads MenuScreen's private fields to check its eight items: two banners, four games, a More
 * games link and Exit, each with a type from 0 to 3. It also checks where the first sprites sit,
 * and how the visible page and the scroll thumb follow the selection as it wraps in both
 * directions.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.game.Layer;

import org.junit.jupiter.api.Test;

class ShellMenuTest extends ShellTest {

    @Test
    void bannersThenGamesLinkAndHelpFourAPageWrappingRound() throws Exception {
        MenuScreen menu = startMenu();
        MenuItem[] items = (MenuItem[]) field(menu, "menuItems");
        AnimatedSprite[] sprites = (AnimatedSprite[]) field(menu, "items");
        AnimatedSprite thumb = (AnimatedSprite) field(menu, "scrollThumb");
        int[] types = {0, 0, 1, 1, 1, 1, 2, 3};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], items[i].type);
        }
        assertEquals("Game A", items[0].label);
        assertEquals("More games", items[6].label);
        assertEquals("Exit", items[7].label);
        assertEquals(64, sprites[0].currentY());
        assertEquals(138, sprites[1].currentY());
        assertEquals(213, thumb.currentY());
        // On the first page items 2 to 5 show and item 6 is hidden.
        assertTrue(visible(sprites[2]) && visible(sprites[5]) && !visible(sprites[6]));

        // up from the first banner wraps to the help item on the last page
        MicroEmuHarness.key(MicroEmuHarness.UP);
        assertEquals(7, field(menu, "selectedIndex"));
        // On the last page the thumb sits at 274, that is 213 + 81 - 20.
        assertEquals(213 + 81 - 20, thumb.currentY());
        // The window now holds items 4 to 7, so item 3 is hidden.
        assertTrue(!visible(sprites[3]) && visible(sprites[4]) && visible(sprites[7]));

        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        // DOWN from the last item wraps back to the first banner.
        assertEquals(0, field(menu, "selectedIndex"));
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals(2, field(menu, "selectedIndex"));
        // Returning to item 2 brings back the first page and the thumb's place at 213.
        assertEquals(213, thumb.currentY());
        assertTrue(visible(sprites[2]) && !visible(sprites[6]));
    }

    private static boolean visible(AnimatedSprite s) throws Exception {
        // Visibility is read from the Layer held in AnimatedSprite's private sprite field.
        return ((Layer) field(s, "sprite")).isVisible();
    }
}
