/*
 * From the title page, choosing items 182 then 167 makes exactly one platform request, for the
 * full-game link, and leaves a page of kind 76.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.MicroEmuHarness.*;

import org.junit.jupiter.api.Test;

class GameAppFullGameTest extends GameAppTest {

    @Test
    void buyOnTheUpsellOpensTheFullGameLink() throws Exception {
        startTitle();
        choose(182);
        choose(167);
        assertEquals(java.util.List.of("http://example.com/full"), platformRequests);
        assertEquals(76, pages().currentPage.menuKind);
    }
}
