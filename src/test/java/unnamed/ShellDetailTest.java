/*
 * Walks the shell menu through detail views and links. FIRE on the first banner opens a TextBox at
 * index 0, a second FIRE records its link, DOWN pages on to the next game item, and SOFT2 returns
 * to the menu. After a system Form covers and then uncovers the canvas, menu keys still work: a
 * menu game's own link and the More games link are opened, and SOFT2 from the menu ends the
 * program.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

import shell.core.Main;

class ShellDetailTest extends ShellTest {

    @Test
    void gameOpensItsDetailViewLinkOpensItsUrlBackLeaves() throws Exception {
        MenuScreen menu = startMenu();
        List<String> urls = MicroEmuHarness.platformRequests;
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        TextBox box = (TextBox) Engine.current();
        assertEquals(0, field(box, "index"));
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals("http://example.com/alpha", urls.get(urls.size() - 1));
        // opened from a banner, it pages through all game items
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals(1, field(box, "index"));
        // SOFT2 leaves the detail view for the same MenuScreen instance.
        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        assertSame(menu, Engine.current());

        // a system screen over the shell and back: the menu takes keys again
        Displayable canvas = MicroEmuHarness.current();
        AppBase.getDisplay().setCurrent(new Form(""));
        Thread.sleep(300);
        AppBase.getDisplay().setCurrent(canvas);
        Thread.sleep(300);
        // a menu game's Select opens its own link
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        // Two DOWNs from the first banner select index 2, the first game item.
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals("http://example.com/gamma", urls.get(urls.size() - 1));
        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        // Four DOWNs from index 2 reach index 6, the More games item, whose FIRE opens its link at
        // once while the menu stays current.
        for (int i = 0; i < 4; i++) {
            MicroEmuHarness.key(MicroEmuHarness.DOWN);
        }
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals("http://example.com/more", urls.get(urls.size() - 1));
        assertSame(menu, Engine.current());

        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        assertNull(Engine.current());
        assertTrue(Main.destroyed);
    }
}
