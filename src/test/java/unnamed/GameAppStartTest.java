package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameAppStartTest {

    @Test
    void firstStartAsksLanguageThenSoundThenShowsTheTitle() throws Exception {
        MicroEmuHarness.start("GameApp.jad");
        for (int i = 0; i < 100 && (GameApp.canvas == null || GameApp.canvas.state != 4); i++) {
            Thread.sleep(100);
        }
        PageNavigator pages = GameApp.canvas.gameState;
        assertEquals(17, pages.currentPage.menuKind);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        Thread.sleep(500);
        assertEquals(19, pages.currentPage.menuKind);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        Thread.sleep(500);
        assertEquals(2, GameApp.canvas.state);
    }
}
