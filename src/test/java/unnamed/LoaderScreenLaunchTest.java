package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLaunchTest {
    @Test
    void chapter3sLaunchSteersAndEndsInNormalPlay() throws Exception {
        LoaderScreenLaunchBattleTest.launch();
        // LEFT steers the unit in flight
        Unit2 unit = GameCanvas3.actors[GameCanvas3.bonusActor];
        for (int k = 0; k < 20 && GameCanvas3.player.mode == 11; k++) {
            frames(1);
        }
        int x = unit.pos[0];
        hold(MicroEmuHarness.LEFT, 300);
        assertTrue(unit.pos[0] < x);
        // the unit flies up over code 73; 2 s later the script walks the player onto code 74
        for (int k = 0; k < 100 && GameCanvas3.currentState != -1; k++) {
            frames(1);
        }
        assertEquals(-1, GameCanvas3.currentState);
        assertEquals(74, GameCanvas3.player.lastTile);
        // the script keeps the keys locked (inputLocked) for the rest of the level; the pause menu still opens
        assertTrue(GameCanvas3.inputLocked);
        press(BACK);
        assertEquals(13, state());
    }
}
