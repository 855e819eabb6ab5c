package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GameAppLevelTest extends GameAppTest {

    /** Starts the cell game from the title page and waits for the level's intro (state 7). */
    static GameCanvas2 startLevel() throws Exception {
        startTitle();
        choose(45);
        waitState(7);
        Thread.sleep(500);
        return game();
    }

    /** Starts the level and answers its intro and hints with FIRE until play (state 5). */
    static GameCanvas2 startPlay() throws Exception {
        GameCanvas2 g = startLevel();
        for (int i = 0; i < 12 && g.state != 5; i++) {
            key(FIRE);
            Thread.sleep(300);
        }
        return g;
    }

    static void hold(int code, int ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    static Unit first(GameCanvas2 g, int kind) {
        for (int i = 0; i < g.sprites.size(); i++) {
            Unit u = (Unit) g.sprites.elementAt(i);
            if (u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    /** Puts the unit the given pixels ahead of the player. */
    static Unit near(GameCanvas2 g, Unit u, int d) {
        u.position.x = g.player.position.x + d * GameCanvas2.sinFixed(g.player.angle);
        u.position.y = g.player.position.y + d * GameCanvas2.cosFixed(g.player.angle);
        return u;
    }

    @Test
    void aLevelRunsFromItsIntroThroughPlayToItsResultsAndTheEditorWhereTheDemoEnds() throws Exception {
        GameCanvas2 g = startLevel();
        key(FIRE);
        waitState(8);
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < 10 && g.state == 8; i++) {
            shown.add(g.activeSprite.kind);
            key(FIRE);
            Thread.sleep(300);
        }
        assertTrue(shown.containsAll(Arrays.asList(0, 1, 2, 13, 24)), shown.toString());
        waitState(5);
        int y = g.player.position.y;
        hold(UP, 1500);
        assertTrue(g.player.position.y < y);
        Thread.sleep(1500);

        // The last unit to eat also fills the coin bar: FIRE chases it, the player grows by 14,
        // the end chase runs and the results page follows.
        int size = g.player.size;
        g.frameCount3 = FrameListener.levelLimits[2] - 1;
        g.coins = size - 1;
        Unit food = first(g, 1);
        for (int i = 0; i < g.sprites.size(); i++) {
            Unit u = (Unit) g.sprites.elementAt(i);
            u.position.x += u == g.player ? 0 : GameCanvas2.toFixed(300);
        }
        near(g, food, 30);
        // Watched from the press on: the chase can end within the key's hold.
        display().keyPressed(FIRE);
        boolean chased = false;
        for (int i = 0; i < 1200 && g.frameCount3 < FrameListener.levelLimits[2]; i++) {
            chased |= g.player.target == food;
            Thread.sleep(5);
        }
        display().keyReleased(FIRE);
        assertTrue(chased);
        assertEquals(size + 14, g.player.size, g.frameCount3 + " eaten, coins " + g.coins);
        waitState(10);
        assertTrue(g.chaseActive);
        waitState(4);
        assertEquals(22, pages().currentPage.menuKind);
        key(FIRE);
        key(FIRE);
        waitState(6);
        assertEquals(3, g.mode);
        // The demo ends when the editor is left: FIRE closes its panels, SOFT1 steps its phases.
        for (int i = 0; i < 24 && GameApp.canvas != null; i++) {
            key(i % 2 == 0 ? FIRE : SOFT1);
            Thread.sleep(300);
        }
        for (int i = 0; i < 50 && !shell.core.Main.destroyed; i++) {
            Thread.sleep(100);
        }
        assertTrue(shell.core.Main.destroyed);
    }
}
