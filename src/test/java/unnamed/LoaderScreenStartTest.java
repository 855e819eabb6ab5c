package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import org.junit.jupiter.api.Test;

class LoaderScreenStartTest {

    @Test
    void withOneLanguageTheSoundQuestionComesFirstAndNoTurnsAllSoundOff() throws Exception {
        start("LoaderScreen.jad");
        assertEquals(6, state());
        assertEquals(72, GameCanvas3.cursorX);
        press(BACK);
        assertFalse(GameCanvas3.musicEnabled);
        assertFalse(GameCanvas3.effectsEnabled);
        assertEquals(18, state());
    }
}
