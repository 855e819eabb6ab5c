package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenModesTest {
    @Test
    void chapter1sShootingKillsItsChainScoresItsShotsAndEndsInNormalPlay() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        LoaderScreenHubTest.walkTo(UP, 102);
        // FIRE enters; its release does not shoot in the level
        press(FIRE);
        await(9, 30);
        assertEquals(1, GameCanvas3.currentState);
        // the crosshair's shot kills the first pair and, pair by pair, the script's chain of 18
        frames(10);
        assertEquals(0, GameCanvas3.shotsFired);
        press(FIRE);
        // a second shot within the 1 s cooldown is thrown away
        press(FIRE);
        assertEquals(1, GameCanvas3.shotsFired);
        frames(15);
        assertEquals(0, GameCanvas3.actors[19].hitPoints);
        // then normal play: 100 * target 1 / 1 shot, and the arrows walk the player again
        assertEquals(-1, GameCanvas3.currentState);
        assertEquals(100, GameCanvas3.scoreStats[4]);
        int y = GameCanvas3.player.pos[1];
        hold(UP, 500);
        assertTrue(GameCanvas3.player.pos[1] < y);
    }
}
