package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameAppStageTest extends GameAppTest {

    @Test
    @Order(1)
    void survivalOnceUnlockedLeadsToTheDemosUpsell() throws Exception {
        if (game() == null) start();
        answerFirstPages();
        // finishing the last level unlocks survival (LevelScreen); the demo never gets there
        game().display2.hasVibration = true;
        key(FIRE);
        waitPage(0);
        assertEquals(47, pages().currentPage.itemIds[1]);
        choose(47);
        assertEquals(76, pages().currentPage.menuKind);
        assertEquals(4, game().mode);
    }

    @Test
    void aGroupComesWavesTimesThenTheNextAfterThirtySeconds() throws Exception {
        if (game() == null) start();
        StageScreen s = new StageScreen(game());
        Vector menuSprites = game().sprites;
        game().sprites = new Vector();
        s.spawnIndex = 2;
        s.waves = 2;
        game().bonusPoints = 0;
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
        s.handleEvent(0x20, 25);
        assertEquals(26, pages().currentPage.menuKind);
        s.handleEvent(0x20, 26);
        assertEquals("ANNA", d.topTimeNames[game().rankIndex]);
        assertEquals(500, d.topTimes[game().rankIndex]);
        assertEquals(13, pages().currentPage.menuKind);
    }
}
