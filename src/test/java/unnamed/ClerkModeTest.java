/*
 * Plays a round of main menu item 1 from its story pages to the end, polling GameCanvas's static
 * arrays between the updates that Phone drives. A wrong bowl costs one of the round's 16 lives, a
 * level-up notice holds the round until select, and each customer who leaves costs two lives. Once
 * no lives are left, the day's result leads through the game-over scene to the ranking, where the
 * round's sales fill an entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClerkModeTest {

    // customers that began to leave the given number of updates ago
    static int leaving(int updates) {
        // Stage 11 in field 5 is the leaving stage that OwnerDayTest also looks for; field 6 is
        // compared with the number of updates.
        int count = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (GameCanvas.cards[slot][5] == 11 && GameCanvas.cards[slot][6] == updates) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void halfBowlLivesRunOutThenResultGameOverAndTheSalesRanking() {
        Phone.start();
        // Down then select opens item 1's story scene on block 4, and one more select starts the
        // round.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.scene());
        assertEquals(4, GameCanvas.pageBlock);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the round", () -> Phone.scene() == 8);
        // The round starts with 16 lives in counters[2] and state[2] at 0.
        assertEquals(16, GameCanvas.counters[2]);
        assertEquals(0, GameCanvas.state[2]);

        // slow enough that nobody leaves while one order is answered wrong and served
        GameCanvas.frameDelay = 20;
        // answer presses only when an order is selected and at a stage from 1 to 8, so this waits
        // for the first order that can be answered.
        Phone.waitFor("an order", () -> Phone.answer(false, false));
        // cardState[1] is the selected slot; served keeps that slot's array, so the checks below
        // follow the same card.
        int[] served = GameCanvas.cards[GameCanvas.cardState[1]];
        Phone.waitFor("the wrong bowl", () -> {
            Phone.answer(false, false);
            return served[5] >= 9;
        });
        // The lives drop from 16 to 15 only once the bowl is served, after the card reaches stage
        // 10.
        Phone.waitFor("its serving", () -> served[5] == 10 && served[6] >= 2);
        assertEquals(15, GameCanvas.counters[2]);

        // Experience one short of EXP_TABLE[1], so the next right answer raises state[2] from 0 to
        // 1 and shows the notice as counters[0] 3.
        GameCanvas.state[7] = GameCanvas.EXP_TABLE[1] - 1;
        Phone.playUntil("a level-up notice", () -> GameCanvas.counters[0] == 3);
        assertEquals(1, GameCanvas.state[2]);
        Phone.press(Phone.FIRE);
        // The notice stays through 30 updates, since only select closes it and returns counters[0]
        // to 1.
        Phone.updates(30);
        assertEquals(3, GameCanvas.counters[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.counters[0]);

        // A one-element array lets the lambda keep the lives read at the last poll before the
        // first leaving update.
        int[] lives = new int[1];
        Phone.waitFor("a customer to leave", () -> {
            lives[0] = GameCanvas.counters[2];
            return leaving(0) > 0 && leaving(1) == 0;
        });
        Phone.waitFor("its cost", () -> leaving(1) > 0);
        // Each card one update into leaving has cost two lives, so 15 lives and one such card
        // leave 13.
        assertEquals(lives[0] - 2 * leaving(1), GameCanvas.counters[2]);

        GameCanvas.frameDelay = 1;
        // rankings[7] is cleared so the assertion at the end can see the round's sales written
        // there.
        GameCanvas.rankings[7] = 0;
        Phone.waitFor("no lives left", () -> GameCanvas.counters[0] == 2);
        assertEquals(0, GameCanvas.counters[2]);
        Phone.waitFor("下一步", () -> Phone.scene() == 10 && GameCanvas.leftLabel == GameCanvas.nextLabel);
        int sales = GameCanvas.state[8];
        Phone.press(Phone.FIRE);
        // Select leads to the game-over scene 18, then to the ranking on table 1 with the new
        // entry at rankIndex 3.
        assertEquals(18, Phone.scene());
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.scene());
        assertEquals(1, GameCanvas.modeFlag);
        assertEquals(3, GameCanvas.rankIndex);
        assertEquals(sales, GameCanvas.rankings[7]);
    }
}
