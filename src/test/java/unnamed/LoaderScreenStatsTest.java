package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenStatsTest {

    /** The cheat that ends a level: '0' held over a second. */
    private static void endLevel() throws InterruptedException {
        hold('0', 1300);
        await(11, 30);
    }

    @Test
    void missionChapterRecordAndFinalResultsAndTheSummary() throws Exception {
        start("src/test/resources/LoaderScreenCheats.jad");
        toHub(FIRE);
        walk(UP, 1, 104);
        press(FIRE);
        inLevel(24);
        endLevel();
        assertEquals(4, GameCanvas3.frameDelay);
        press(YES);
        assertEquals(1, GameCanvas3.frameDelay);
        press(YES);
        // back in the hub, the notice of the chapter it unlocked
        await(6, 30);
        press(YES);
        assertEquals(9, state());
        assertEquals(12, GameCanvas3.levelIndex2);
        // the completed chapter's portal shows its record; back stays in the hub
        frames(10);
        walk(UP, 1, 104);
        press(FIRE);
        assertEquals(3, GameCanvas3.frameDelay);
        press(BACK);
        inLevel(12);
        // the hub's pause menu: the progress summary, back to the pause menu
        press(BACK);
        choose(1);
        assertEquals(15, state());
        press(DOWN);
        press(BACK);
        assertEquals(13, state());
        press(BACK);
        // the other chapters completed by cheat: the hub's end shows the final results, then the menu
        for (int i = 0; i < 5; i++) {
            press(YES); // closes a level's opening message
            press('#');
            await(9, 30);
        }
        frames(10);
        endLevel();
        assertEquals(5, GameCanvas3.frameDelay);
        frames(85);
        assertEquals(2, GameCanvas3.frameDelay);
        press(YES);
        await(3, 60);
    }
}
