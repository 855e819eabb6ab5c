/*
 * Runs a first start choosing the language two places down, turns vibration on, ends the MIDlet
 * from the menu, and writes a name record into cell_loc.sav. It then restarts in the same emulator
 * and checks that the language, vibration and name are read back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class GameAppSaveTest extends GameAppTest {

    @Test
    void languageOptionsAndCollectionAreReadBackOnTheNextStart() throws Exception {
        start();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitPage(19);
        answerFirstPages();
        key(FIRE);
        waitPage(0);
        key(SOFT2);
        waitPage(5);
        choose(56);
        key(DOWN);
        key(RIGHT);
        assertTrue(game().display2.vibrateOn);
        key(SOFT2);
        waitPage(5);
        // Item 11 followed by FIRE ends the MIDlet, and waitEnd returns once Main.destroyed is
        // set.
        choose(11);
        key(FIRE);
        waitEnd();
        RecordStore cells = RecordStore.openRecordStore("cell_loc.sav", true);
        byte[] record = {1, 0, 1, 0, 1, 'X', 0, 0, 0, 5};
        cells.setRecord(1, record, 0, record.length);
        restart();
        // The second start opens on page 19, not 17, because a language is already stored.
        assertEquals(19, pages().currentPage.menuKind);
        assertEquals("pt", game().display2.language);
        assertTrue(game().display2.vibrateOn);
        assertEquals("X", game().nameList.elementAt(0));
    }
}
