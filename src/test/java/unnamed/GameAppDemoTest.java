package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppDemoTest extends GameAppTest {

    @Test
    void theDemoStartsAtItsLevelAndEndsWhenThePlayerDies() throws Exception {
        GameCanvas2 g = GameAppLevelTest.startPlay();
        assertEquals(2, g.level);
        // One more hit from the big boss shrinks the player to plankton size: game over.
        g.player.size = 12;
        g.coins = 0;
        GameAppLevelTest.near(g, GameAppLevelTest.first(g, 20), 0);
        waitState(11);
        for (int i = 0; i < 100 && !shell.core.Main.destroyed; i++) {
            Thread.sleep(100);
        }
        assertTrue(shell.core.Main.destroyed);
    }
}
