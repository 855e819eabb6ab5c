/*
 * Opens the options page from the main menu and checks that LEFT and RIGHT flip the music and
 * vibration flags, both in the game data and in the page's item values.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppOptionsTest extends GameAppTest {

    @Test
    void soundAndVibrationToggleWithLeftRight() throws Exception {
        startMenu();
        choose(56);
        assertArrayEquals(new short[] {2, 52}, pages().currentPage.itemIds);
        assertEquals(1, pages().currentPage.itemValues[0]);
        key(RIGHT);
        assertFalse(game().display2.musicOn);
        assertEquals(0, pages().currentPage.itemValues[0]);
        // DOWN selects the second item, so LEFT then acts on vibration rather than music.
        key(DOWN);
        key(LEFT);
        assertTrue(game().display2.vibrateOn);
        assertEquals(1, pages().currentPage.itemValues[1]);
    }
}
