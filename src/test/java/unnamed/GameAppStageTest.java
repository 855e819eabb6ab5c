/*
 * Builds a StageScreen on the running game and calls its handlers directly: onHide adds a group of
 * units to the sprite vector and sets the next spawn time in bonusPoints, and handleEvent steps
 * through the pages that store a ranking score.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The demo stops survival at the title (GameAppTitleTest); these check the stage's own rules. */
class GameAppStageTest extends GameAppTest {

    @Test
    void aGroupComesWavesTimesThenTheNextAfterThirtySeconds() throws Exception {
        if (game() == null) start();
        StageScreen s = new StageScreen(game());
        Vector menuSprites = game().sprites;
        // The menu's sprites are swapped for an empty vector so the counts see only spawned units,
        // and they are put back at the end.
        game().sprites = new Vector();
        s.spawnIndex = 2;
        s.waves = 2;
        game().bonusPoints = 0;
        // With waves 2 and spawnIndex 2, the first call adds two sprites, keeps spawnIndex and
        // sets the next spawn at most 1.5 s ahead. The second call moves spawnIndex to 4 and sets
        // it more than 20 s ahead.
        s.onHide();
        assertEquals(2, game().sprites.size());
        assertEquals(2, s.spawnIndex);
        assertTrue(game().bonusPoints - game().currentTime <= 1500);
        game().bonusPoints = 0;
        s.onHide();
        assertEquals(4, game().sprites.size());
        assertEquals(4, s.spawnIndex);
        assertTrue(game().bonusPoints - game().currentTime > 20000);
        game().sprites = menuSprites;
    }

    @Test
    void aRankingScoreAsksForTheNameThatGoesIntoTheStageTable() throws Exception {
        if (game() == null) start();
        StageScreen s = new StageScreen(game());
        GameData d = game().display2;
        d.profileName = "ANNA";
        game().rankIndex = d.insertScore(500, 1);
        // Event 0x20 on page 25 opens name page 26; the same event on 26 writes profileName and
        // 500 into the row insertScore returned and shows page 13.
        s.handleEvent(0x20, 25);
        assertEquals(26, pages().currentPage.menuKind);
        s.handleEvent(0x20, 26);
        assertEquals("ANNA", d.topTimeNames[game().rankIndex]);
        assertEquals(500, d.topTimes[game().rankIndex]);
        assertEquals(13, pages().currentPage.menuKind);
    }
}
