package unnamed;

import static unnamed.MicroEmuHarness.*;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Starts the GameApp program from GameApp.jad; its job tests extend it. */
abstract class GameAppTest {

    static GameCanvas2 game() {
        return GameApp.canvas;
    }

    static PageNavigator pages() {
        return GameApp.canvas.gameState;
    }

    /** Waits up to 15 s until the game is in the state. */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 150 && (game() == null || game().state != state); i++) {
            Thread.sleep(100);
        }
    }

    /** Waits up to 5 s until the menu shows the page. */
    static void waitPage(int page) throws Exception {
        for (int i = 0; i < 50 && (game() == null || pages().currentPage == null || pages().currentPage.menuKind != page); i++) {
            Thread.sleep(100);
        }
    }

    /** Starts the program and waits for its first page: 17 (language) on a first run, else 19 (sound). */
    static void start() throws Exception {
        MicroEmuHarness.start("GameApp.jad");
        waitState(4);
        Thread.sleep(300);
    }

    /** Waits up to 5 s until the program has ended its MIDlet. */
    static void waitEnd() throws Exception {
        for (int i = 0; i < 50 && !shell.core.Main.destroyed; i++) {
            Thread.sleep(100);
        }
    }

    /** Starts the program again in the same emulator, on its memory RecordStores, after it ended. */
    static void restart() throws Exception {
        shell.core.Main.destroyed = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitState(4);
        Thread.sleep(300);
    }

    /** Answers the first-run pages with FIRE and waits for the title screen (state 3). */
    static void answerFirstPages() throws Exception {
        if (pages().currentPage.menuKind == 17) {
            key(FIRE);
            waitPage(19);
        }
        key(FIRE);
        waitState(3);
    }

    /** Starts the program and goes on to the title page 0 (cell game, ...). */
    static void startTitle() throws Exception {
        start();
        answerFirstPages();
        key(FIRE);
        waitPage(0);
    }

    /** Starts the program and goes on to the main menu, page 5. */
    static void startMenu() throws Exception {
        startTitle();
        key(SOFT2);
        waitPage(5);
    }

    /** Presses DOWN until the item with that string id is selected, then FIRE. */
    static void choose(int item) throws Exception {
        ListScreen page = pages().currentPage;
        for (int i = 0; i < page.itemIds.length && page.itemIds[page.selectedItem] != item; i++) {
            key(DOWN);
        }
        key(FIRE);
        Thread.sleep(300);
    }
}
