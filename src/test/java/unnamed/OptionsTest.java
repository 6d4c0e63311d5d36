/*
 * Walks the options scene 12 opened from main menu item 2. It covers volume steps and their copy
 * in the record store, the ranking scene 20 with its detail view and two tables, the eleven
 * wrapping pages of scene 22, and scene 33. The helpers open an item by pressing down from the
 * first and go back with the left soft key, asserting the scene each press lands on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test starts and ends at the main menu.
 */
public class OptionsTest {

    @Before
    public void openOptions() {
        Phone.start();
        // Up wraps, so this reaches item 2 from wherever an earlier test left the cursor.
        while (GameCanvas.mainCursor != 2) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.scene());
    }

    static void open(int item, int scene) {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(scene, Phone.scene());
    }

    static void back(int scene) {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(scene, Phone.scene());
    }

    @Test
    public void volumeMovesInStepsAndIsStoredWhenLeaving() throws Exception {
        // Volume starts at step 5; right at the top keeps it there, while left and the digit 4
        // each lower it by one.
        assertEquals(5, GameCanvas.settingValues[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(5, GameCanvas.settingValues[0]);
        Phone.press(Phone.LEFT);
        Phone.press('4');
        assertEquals(3, GameCanvas.settingValues[0]);
        // Each step is 20 of SoundPlayer's 0-100 level, so step 3 gives 60.
        assertEquals(60, SoundPlayer.level);
        back(4);
        // Leaving options stores the step; byte 3 of record 2 holds it.
        RecordStore store = RecordStore.openRecordStore("raamen_Ph3_rec", false);
        assertEquals(3, store.getRecord(2)[3]);
        store.closeRecordStore();
    }

    @Test
    public void rankingShowsAnEntrysRanksAndSwitchesTables() {
        open(1, 20);
        assertEquals(0, GameCanvas.modeFlag);
        // Up gives 3 and two downs then give 1, so down wraps from 3 to 0.
        Phone.press(Phone.UP);
        assertEquals(3, GameCanvas.selectedRank);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Select opens the selected entry's detail, where right leaves the table at 0.
        assertEquals(1, GameCanvas.detailView);
        assertEquals(1, GameCanvas.selectedRank);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.modeFlag);
        back(20);
        assertEquals(0, GameCanvas.detailView);
        // Outside the detail, right switches to table 1, where select opens no detail.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.modeFlag);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.detailView);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.modeFlag);
        back(12);
        back(4);
    }

    @Test
    public void howToPlayTurnsItsElevenPagesBothWays() {
        open(2, 22);
        assertEquals(0, GameCanvas.pageIndex);
        // Right and select both turn forward; three lefts from page 2 wrap to 10, and '6' from 10
        // wraps to 0.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.pageIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(10, GameCanvas.pageIndex);
        Phone.press('6');
        assertEquals(0, GameCanvas.pageIndex);
        back(12);
        back(4);
    }

    @Test
    public void aboutShowsTheContactLines() {
        open(3, 33);
        back(12);
        back(4);
    }
}
