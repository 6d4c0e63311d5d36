/*
 * Plays day 1 of main menu item 0 up to its result scene and checks the count-up there. Sales,
 * shown in tens, and bowls climb from 0 and experience from 100 to their final values, with
 * samples taken halfway, and changed ranks blink. Select then starts day 2 with the day's totals
 * carried into state[4] and state[5].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayResultTest {

    @Test
    public void salesBowlsAndReputationCountUpThenTheNextDayStarts() {
        Phone.start();
        Phone.newRound(0);
        Phone.playUntil("a bowl sold", () -> GameCanvas.state[8] > 0);
        // as if the day had earned 150 more experience: level 1 (100) climbs past 220 to level 2
        GameCanvas.state[7] += 150;
        Phone.playUntil("the day's result", () -> Phone.scene() == 10);
        // Read when the result scene opens; experience is the day's starting total state[4] plus
        // the day's state[7].
        int sales = GameCanvas.state[8];
        int bowls = GameCanvas.state[9];
        int experience = GameCanvas.state[4] + GameCanvas.state[7];
        assertEquals(0, GameCanvas.displayScore);
        assertEquals(100, GameCanvas.displayExp);

        // Values read at resultStep 20 must lie strictly between start and end, so the count
        // climbs in steps.
        int[] halfway = new int[3];
        Phone.waitFor("the count to reach half", () -> GameCanvas.resultStep >= 20);
        // displayScore counts in tens, so it is multiplied by 10 to compare with sales.
        halfway[0] = GameCanvas.displayScore * 10;
        halfway[1] = GameCanvas.displayExp;
        Phone.waitFor("the changed ranks to blink", () -> GameCanvas.resultStep > 36 && GameCanvas.resultStep < 45);
        assertTrue(GameCanvas.previousRanks[0] != GameCanvas.state[12] || GameCanvas.previousRanks[1] != GameCanvas.state[13]);
        Phone.waitFor("下一步", () -> GameCanvas.leftLabel == GameCanvas.nextLabel);
        assertTrue(halfway[0] > 0 && halfway[0] < sales);
        assertTrue(halfway[1] > 100 && halfway[1] < experience);
        assertEquals(sales, GameCanvas.displayScore * 10);
        assertEquals(bowls, GameCanvas.displayCards);
        assertEquals(experience, GameCanvas.displayExp);
        // At least 250 experience passes the 220 of level 2; 350 or more would reach level 3.
        assertEquals(experience >= 350 ? 3 : 2, GameCanvas.state[2]);

        Phone.press(Phone.FIRE);
        Phone.waitFor("day 2", () -> Phone.scene() == 8);
        assertEquals(2, GameCanvas.state[3]);
        assertEquals(experience, GameCanvas.state[4]);
        assertEquals(sales, GameCanvas.state[5]);
        // Day 2 counts its experience in state[7] again from 0.
        assertEquals(0, GameCanvas.state[7]);
    }
}
