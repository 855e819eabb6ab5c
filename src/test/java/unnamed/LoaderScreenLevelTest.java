package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLevelTest {
    @Test
    void theHubWalksToTheMapsEdgeAndHopsTwoCellsOnTheBoard() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        int y = GameCanvas3.player.pos[1];
        hold(UP, 500);
        assertTrue(GameCanvas3.player.pos[1] < y);
        // the map's left edge stops the walk
        hold(MicroEmuHarness.LEFT, 3000);
        int x = GameCanvas3.player.pos[0];
        hold(MicroEmuHarness.LEFT, 500);
        assertEquals(x, GameCanvas3.player.pos[0]);
        // onto the hop board (mode 0), whose hops go two cells
        hold(MicroEmuHarness.RIGHT, 1900);
        for (int i = 0; i < 40 && GameCanvas3.currentState != 0; i++) {
            hold(MicroEmuHarness.DOWN, 100);
        }
        frames(10);
        x = GameCanvas3.player.pos[0];
        press(MicroEmuHarness.RIGHT);
        frames(30);
        assertEquals(x + (32 << 16), GameCanvas3.player.pos[0]);
        assertEquals(0, GameCanvas3.currentState);
    }
}
