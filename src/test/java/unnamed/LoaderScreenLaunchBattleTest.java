package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenLaunchBattleTest {
    static void log(String s) {
        System.err.println("PROBE " + s + " state=" + state() + " lvl=" + GameCanvas3.levelIndex2 + " cs=" + GameCanvas3.currentState
                + " diff=" + GameCanvas3.difficulty + " pmode=" + GameCanvas3.player.mode);
    }

    @Test
    void probe() throws Exception {
        start("src/test/resources/LoaderScreenCheats.jad");
        toHub(FIRE);
        walk(MicroEmuHarness.LEFT, 0, 88);
        walk(UP, 1, 104);
        press('*');
        frames(20);
        press(FIRE);
        inLevel(9);
        press('#');
        await(9, 30);
        log("14");
        for (int i = 0; i < 10; i++) { frames(5); log("t"); }
        press(FIRE); log("f1");
        frames(5); log("f1b");
        press(FIRE); log("f2");
        for (int i = 0; i < 20; i++) { frames(5); log("t"); }
        press('#');
        await(9, 30);
        log("17");
        for (int i = 0; i < 10; i++) { frames(5); log("t"); }
        press(FIRE); log("f1");
        for (int i = 0; i < 10; i++) { frames(5); log("t"); }
        press(FIRE); log("f2");
        for (int i = 0; i < 20; i++) { frames(5); log("t"); }
    }
}
