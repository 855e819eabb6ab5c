/*
 * Walks the help menu: item 53 lists three entries, item 51 opens its page, two SOFT2 presses go
 * back through pages 6 and 5, and item 54 opens the About page.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppHelpTest extends GameAppTest {

    @Test
    void helpPagesAndAboutWithTheVersion() throws Exception {
        startMenu();
        choose(53);
        assertArrayEquals(new short[] {45, 51, 133}, pages().currentPage.itemIds);
        choose(51);
        assertEquals(51, pages().currentPage.captionId);
        key(SOFT2);
        waitPage(6);
        key(SOFT2);
        waitPage(5);
        choose(54);
        assertEquals(54, pages().currentPage.captionId);
        // The About text, string 55, carries the version.
        assertTrue(game().strings[55].contains("1.0.0"));
    }
}
