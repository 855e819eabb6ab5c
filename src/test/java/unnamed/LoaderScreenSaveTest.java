package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class LoaderScreenSaveTest {

    @Test
    void theSoundAnswerIsSavedAndTheDemoSavesNoGame() throws Exception {
        start("LoaderScreen.jad");
        toHub(BACK);
        // two stores: the saved game and, named with "_s", the settings
        String[] stores = RecordStore.listRecordStores();
        Arrays.sort(stores);
        assertEquals(2, stores.length);
        RecordStore settings = RecordStore.openRecordStore(stores[1], false);
        // language 0, vibra on (never used), effects and music off, version 0
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, settings.getRecord(1));
        assertEquals(0, RecordStore.openRecordStore(stores[0], false).getNumRecords());
    }
}
