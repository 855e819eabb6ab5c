package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the cell level, run on its world with the program's own loop stopped. */
class GameAppUnitsTest extends GameAppTest {

    static GameCanvas2 g;

    @BeforeAll
    static void startLevelAndStopItsLoop() throws Exception {
        g = GameAppLevelTest.startPlay();
        g.state = 13;
        Thread.sleep(500);
    }

    /** Empties the level, keeping the player only if asked, and adds units dx pixels right of it. */
    static Unit[] units(boolean player, int... kindAndDx) {
        g.sprites.removeAllElements();
        g.freezeUntil = 0;
        g.player.hitCooldown = 0;
        java.util.Arrays.fill(g.player.timers, 0);
        if (player) {
            g.sprites.addElement(g.player);
        }
        Unit[] units = new Unit[kindAndDx.length / 2];
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit(g, kindAndDx[2 * i], GameCanvas2.fromFixed(g.player.position.x) + kindAndDx[2 * i + 1],
                    GameCanvas2.fromFixed(g.player.position.y));
            g.sprites.addElement(units[i]);
        }
        return units;
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < g.sprites.size(); i++) {
            n += ((Unit) g.sprites.elementAt(i)).kind == kind ? 1 : 0;
        }
        return n;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            g.currentTime += 100;
            g.updateGame();
        }
    }

    @Test
    void thePlayerEatsSmallerUnitsAndGrowsWhenItsCoinsFillItsSize() {
        g.player.size = 23;
        g.coins = 20;
        g.frameCount3 = 0;
        Unit food = units(true, 1, 5)[0];
        frames(1);
        assertTrue(food.removable);
        assertEquals(1, g.frameCount3);
        assertEquals(37, g.player.size);
        assertEquals(0, g.coins);

        g.player.size = 60;
        g.coins = 60;
        units(true, 1, 5);
        frames(1);
        assertEquals(65, g.player.size);

        // With FIRE's chase on, the player turns to the nearest smaller unit in reach.
        g.player.size = 40;
        g.coins = 0;
        Unit[] chain = units(true, 1, 5, 1, 45);
        g.exitRequested = true;
        g.chaseUntil = g.currentTime + 5000;
        frames(1);
        assertTrue(chain[0].removable);
        assertSame(chain[1], g.player.target);

        // Units of the same kind only bounce apart.
        Unit[] two = units(false, 1, 100, 1, 102);
        frames(1);
        assertFalse(two[0].removable || two[1].removable);
    }

    @Test
    void biggerUnitsCostThePlayerCoinsThenSizeAndDeadUnitsLeaveDebrisWhileFoodRespawns() {
        g.player.size = 23;
        g.coins = 10;
        units(true, 8, 5);
        frames(1);
        // size 30 hits for 30 / 9 = 3 after the coins are halved
        assertEquals(2, g.coins);
        assertEquals(23, g.player.size);
        frames(10);
        assertEquals(16, g.player.size);
        assertEquals(8, g.coins);

        Unit[] units = units(false, 7, 100, 1, 200);
        units[0].takeHit(15);
        assertTrue(units[0].removable);
        assertEquals(3, count(1));
        units[1].removable = true;
        frames(1);
        assertEquals(0, count(7));
        assertEquals(3, count(1));
        assertEquals(-1, g.sprites.indexOf(units[1]));
        // A ring of 10 is 10 pieces, 25 steps apart.
        units(false, 7, 100)[0].spawnRing(10, -1);
        assertEquals(10, count(1));
    }

    @Test
    void unitsRunTheirBehaviours() {
        // Plankton (pursue) flees from a bigger unit.
        Unit[] u = units(false, 1, 40, 3, 0);
        int dx = u[0].position.x - u[1].position.x;
        frames(20);
        assertTrue(u[0].position.x - u[1].position.x > dx);

        // Ambush: it aims at the smaller player, holds, waits and charges at twice its top speed.
        g.player.size = 23;
        g.coins = 10;
        u = units(true, 2, -60);
        u[0].angle = 0;
        Set<Integer> modes = new HashSet<>();
        int top = 0;
        for (int i = 0; i < 60 && g.coins == 10; i++) {
            frames(1);
            modes.add(u[0].mode);
            top = Math.max(top, u[0].speed);
        }
        assertTrue(modes.containsAll(java.util.Arrays.asList(5, 6, 2)), modes.toString());
        assertTrue(top >= u[0].maxSpeed << 1);
        assertTrue(g.coins < 10);

        // Flank: facing a unit bigger than itself it turns active, triples its top speed and grows.
        u = units(false, 16, -60, 3, 0);
        u[0].angle = 0;
        frames(3);
        assertTrue(u[0].active);
        assertEquals(3 * u[0].stats[0], u[0].maxSpeed);
        assertTrue(u[0].size > u[0].stats[3]);

        // Shield: its spokes (flag 0x10) come and go every 2 s.
        u = units(false, 29, 0);
        frames(1);
        int flag = u[0].flags & 0x10;
        frames(21);
        assertNotEquals(flag, u[0].flags & 0x10);
    }

    @Test
    void thePartAbilityFreezesTheLevelAndADoubleTapDefends() {
        Unit big = units(true, 8, 5)[0];
        g.chaseActive = false;
        g.player.hasDesiredAngle = false;
        g.player.angle = 0;
        g.player.actionTime = 0;
        g.player.flags = 0x100 | 2;
        g.coins = 10;
        g.controller.onPress(0x20000, 0);
        assertEquals(g.currentTime + 6000, g.freezeUntil);
        assertEquals(g.currentTime + 10000, g.player.actionTime);
        // UP released, then held again within 800 ms
        g.controller.onPress(2, 0);
        g.controller.onPress(0, 2);
        assertEquals(g.currentTime + 1500, g.player.timers[7]);
        // The bigger unit runs into the defence: it takes 10 and the player nothing.
        frames(1);
        assertEquals(20, big.health);
        assertEquals(10, g.coins);
    }
}
