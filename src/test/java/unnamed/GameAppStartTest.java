/*
 * Runs a first start from the language page through the sound question and intro to the title and
 * main menu, checking the language, the soft key bar's colour and the options page's music value.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppStartTest extends GameAppTest {

    @Test
    void firstStartAsksLanguageThenSoundThenShowsIntroTitleAndMainMenu() throws Exception {
        start();
        assertEquals(17, pages().currentPage.menuKind);
        key(FIRE);
        waitPage(19);
        assertEquals("pl", game().display2.language);
        // No to the sound question
        key(SOFT2);
        assertEquals(2, game().state);
        waitState(3);
        key(FIRE);
        waitPage(0);
        // the soft key bar, slid up onto the screen's bottom edge
        Thread.sleep(500);
        assertEquals(0xFFB85868, capture().getRGB(120, 315));
        key(SOFT2);
        waitPage(5);
        assertEquals(5, pages().currentPage.menuKind);
        choose(56);
        // Music shows 0 because the sound question was answered No.
        assertEquals(0, pages().currentPage.itemValues[0]);
    }
}
