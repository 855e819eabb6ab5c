package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLaunchTest {
    @Test
    void chapter3sLaunchSteersBrakesAndThePlayerWalksOnToTheLevelsEnd() throws Exception {
        LoaderScreenLaunchBattleTest.launch();
        // LEFT steers the unit in flight
        Unit2 unit = GameCanvas3.actors[GameCanvas3.bonusActor];
        for (int k = 0; k < 20 && GameCanvas3.player.mode == 11; k++) {
            frames(1);
        }
        int x = unit.pos[0];
        hold(MicroEmuHarness.LEFT, 300);
        assertTrue(unit.pos[0] < x);
        // over code 73 the unit brakes to a stop; 2 s later the script walks the player onto code 74
        for (int k = 0; k < 30 && unit.moveSpeed > 0; k++) {
            frames(1);
        }
        assertEquals(0, unit.moveSpeed);
        for (int k = 0; k < 100 && GameCanvas3.currentState != -1; k++) {
            frames(1);
        }
        assertEquals(-1, GameCanvas3.currentState);
        assertEquals(74, GameCanvas3.player.lastTile);
        // the arrows walk the player over codes 75 and 76 onto 77, which ends the level
        walk(MicroEmuHarness.LEFT, 0, 56);
        await(11, 30);
    }
}
