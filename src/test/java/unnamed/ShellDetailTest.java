package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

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
        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        assertSame(menu, Engine.current());

        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals("http://example.com/more", urls.get(urls.size() - 1));
        assertSame(menu, Engine.current());

        MicroEmuHarness.key(MicroEmuHarness.SOFT2);
        assertNull(Engine.current());
        assertTrue(Main.destroyed);
    }
}
