/*
 * Plays day 1 of main menu item 0 from its story pages to its close. The round opens with a
 * countdown, after which the first customer comes and is selected, and the order scrolls in a
 * dialog. Right answers given by arrows and by digits serve bowls that earn money and experience.
 * Select moves between customers, and unserved customers lose patience and leave until the clock
 * runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OwnerDayTest {

    /**
     * cards[slot][0] at -1 marks an empty slot, which never matches.
     */
    static boolean anyCard(int field, int value) {
        for (int slot = 0; slot < 3; slot++) {
            if (GameCanvas.cards[slot][0] != -1 && GameCanvas.cards[slot][field] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dayOneServesAndLosesCustomersAndClosesAtThreeMinutes() {
        Phone.start();
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.scene());
        assertEquals(4, Phone.track());
        // The story turns its first page by itself after about three seconds; select then turns
        // pages up to block 3.
        Phone.waitFor("the next story page after 3 s", () -> GameCanvas.pageBlock == 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.pageBlock);
        Phone.press(Phone.FIRE);
        Phone.waitFor("day 1", () -> Phone.scene() == 8);
        assertEquals(1, GameCanvas.state[3]);
        assertEquals(1, GameCanvas.state[2]);
        assertEquals(100, GameCanvas.state[4]);
        // The clock in state[1] starts at 1084 and is 0 when the day closes.
        assertEquals(1084, GameCanvas.state[1]);
        // counters[0] is 0 during the countdown, 1 while the round runs and 2 once it closes.
        assertEquals(0, GameCanvas.counters[0]);
        Phone.waitFor("the countdown to end with 暫停 on the left", () -> GameCanvas.counters[0] == 1
                && GameCanvas.leftLabel == GameCanvas.pauseLabel);
        // the first customer comes alone to slot 1; select keeps it, at the normal patience rate
        Phone.waitFor("a customer selected", () -> GameCanvas.cardState[0] == 1);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.cardState[1]);
        assertEquals(0, GameCanvas.cards[1][19]);

        // dialogState[0] non-negative with dialogState[1] above 5 means the order's text is
        // showing and has moved on.
        Phone.waitFor("an order to scroll", () -> GameCanvas.dialogState[0] >= 0 && GameCanvas.dialogState[1] > 5);
        assertTrue(GameCanvas.dialogText.indexOf(TextTable.texts[46]) > 0);
        assertTrue(GameCanvas.dialogState[2] > 240);

        // right answers, by arrows and by digits, serve bowls that earn money
        boolean[] digits = {false};
        // digits flips after each press, so the answers alternate arrows and digits.
        Phone.waitFor("three bowls served", () -> {
            digits[0] ^= Phone.answer(true, digits[0]);
            return GameCanvas.state[9] >= 3 && GameCanvas.state[8] > 0;
        });
        assertTrue(GameCanvas.state[7] > 0);

        // At least two occupied slots and cardState[3] at 0 are needed before select moves the
        // selection to another customer.
        Phone.waitFor("two customers", () -> (GameCanvas.cards[0][0] == -1 ? 0 : 1) + (GameCanvas.cards[1][0] == -1 ? 0 : 1)
                + (GameCanvas.cards[2][0] == -1 ? 0 : 1) >= 2 && GameCanvas.cardState[3] == 0);
        int selected = GameCanvas.cardState[1];
        Phone.press(Phone.FIRE);
        assertNotEquals(selected, GameCanvas.cardState[1]);

        // left alone, customers lose patience and leave; at 3:00 the day closes
        boolean[] seen = new boolean[2];
        Phone.waitFor("the day to close", () -> {
            seen[0] |= anyCard(16, 3);
            seen[1] |= anyCard(5, 11);
            return GameCanvas.counters[0] == 2;
        });
        assertTrue("patience ran down", seen[0]);
        assertTrue("a customer left", seen[1]);
        assertEquals(0, GameCanvas.state[1]);
        Phone.waitFor("the day's result", () -> Phone.scene() == 10);
    }
}
