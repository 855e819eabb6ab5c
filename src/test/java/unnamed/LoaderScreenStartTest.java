package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

class LoaderScreenStartTest {

    private static String soundQuestion() {
        TextBlock text = TextRenderer.getText(72, new TextBlock());
        return new String(text.chars, 0, text.length);
    }

    @Test
    void theChosenLanguageAsksTheSoundQuestionAndIsKeptForTheNextStart() throws Exception {
        MicroEmuHarness.start("LoaderScreen.jad");
        Thread.sleep(4000);
        assertEquals(2, state()); // the language chooser
        press(DOWN);
        press(FIRE);
        await(6, 30);
        assertEquals(72, GameCanvas3.cursorX);
        assertEquals("ENABLE SOUND?", soundQuestion());
        // the phone ends the program and starts it again in a new VM (fresh statics), on the same records
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(500);
        LoaderScreen.game = null;
        GameCanvas3.quitRequested = false;
        GameCanvas3.activeSlot = -1;
        shell.core.Main.destroyed = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Thread.sleep(4000);
        assertEquals(6, state());
        assertEquals("ENABLE SOUND?", soundQuestion());
        // missions group by level mod 5: mission 7 of level 6 lands in row 1
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(1);
        data.writeInt(7);
        data.writeInt(0);
        data.writeShort(0);
        data.writeInt(-1);
        data.writeShort(6);
        data.write(new byte[13]); // target, priority, not locked, no starts, events, script entries or goals
        call("loadMissions", new Class<?>[] {DataInputStream.class}, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new int[] {7}, GameCanvas3.levelLayout[1]);
    }
}
