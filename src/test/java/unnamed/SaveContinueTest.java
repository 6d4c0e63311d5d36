/*
 * Plays a round until a bowl is served and an order is on show, saves it, returns to the menu and
 * continues it. It then checks that state, the three card slots, the dialog arrays and the dialog
 * text come back unchanged and that play goes on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveContinueTest {

    /**
     * Flattens the first 21 ints of each slot into one array so all three slots compare in one
     * assertion.
     */
    static int[] copy(int[][] cards) {
        int[] all = new int[63];
        for (int slot = 0; slot < 3; slot++) {
            System.arraycopy(cards[slot], 0, all, slot * 21, 21);
        }
        return all;
    }

    @Test
    public void aSavedRoundComesBackThroughContinueAndPlaysOn() {
        Phone.start();
        Phone.newRound(0);
        Phone.playUntil("a bowl served", () -> GameCanvas.state[9] > 0);
        // The save waits for dialogState[0] to name a slot whose card[5] is below 9, the value
        // that ends a stage chain.
        Phone.waitFor("an order on show", () -> GameCanvas.dialogState[0] >= 0 && GameCanvas.dialogState[1] > 0
                && GameCanvas.cards[GameCanvas.dialogState[0]][5] < 9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.savedNotice);
        assertEquals(1, GameCanvas.roundSaved);
        int[] state = GameCanvas.state.clone();
        int[] cards = copy(GameCanvas.cards);
        int[] dialog = GameCanvas.dialogState.clone();
        String text = GameCanvas.dialogText;

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.subMenu);
        assertEquals(1, GameCanvas.subCursor);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.scene());
        assertEquals(3, GameCanvas.counters[0]);
        assertArrayEquals(state, GameCanvas.state);
        assertArrayEquals(cards, copy(GameCanvas.cards));
        assertArrayEquals(dialog, GameCanvas.dialogState);
        assertEquals(text, GameCanvas.dialogText);
        Phone.waitFor("play to go on", () -> GameCanvas.counters[0] == 1 && GameCanvas.state[1] < state[1]);
    }
}
