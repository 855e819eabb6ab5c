/*
 * Starts a level from the title, hides its canvas by making another Form current, and checks the
 * game drops to state 4 with the pause menu (kind 5, first item 12). Showing the canvas again and
 * pressing FIRE resumes state 7.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

class GameAppPauseTest extends GameAppTest {

    @Test
    void hidingPausesTheLevelAndResumeReturnsToIt() throws Exception {
        startTitle();
        key(FIRE);
        waitState(7);
        Thread.sleep(500);
        // The canvas is kept so it can be made current again after the interruption.
        Displayable canvas = current();
        Display.getDisplay(shell.core.Main.midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        assertEquals(4, game().state);
        assertEquals(5, pages().currentPage.menuKind);
        assertEquals(12, pages().currentPage.itemIds[0]);
        Display.getDisplay(shell.core.Main.midlet).setCurrent(canvas);
        Thread.sleep(2000);
        key(FIRE);
        Thread.sleep(300);
        assertEquals(7, game().state);
    }
}
