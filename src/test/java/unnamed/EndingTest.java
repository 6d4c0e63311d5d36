/*
 * Pushes experience past the level 9 cap during day 1 of main menu item 0 and follows the result
 * into the ending scene. That scene has eight pages turned one per select. Another select then
 * shows the new first entry in ranking table 0, and a last select returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void levelNineEndsTheGameWithEightPagesThenTheNewRankingEntry() {
        Phone.start();
        Phone.newRound(0);
        Phone.playUntil("a bowl served", () -> GameCanvas.state[9] > 0);
        // more than the 1085 experience from level 1 to the cap at level 9
        GameCanvas.state[7] = 2000;
        Phone.waitFor("the day to close", () -> GameCanvas.counters[0] == 2);
        // no perfect bowl and no patience left: accuracy and service rank 1, the third ending
        GameCanvas.state[10] = 0;
        GameCanvas.state[11] = 0;
        Phone.waitFor("下一步", () -> Phone.scene() == 10 && GameCanvas.leftLabel == GameCanvas.nextLabel);
        assertEquals(9, GameCanvas.state[2]);
        // displayExp stops at EXP_LIMIT_MODE0 rather than at the larger total set above.
        assertEquals(GameCanvas.EXP_LIMIT_MODE0, GameCanvas.displayExp);

        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.scene());
        assertEquals(2, GameCanvas.endingKind);
        // The ending plays track 0.
        assertEquals(0, Phone.track());
        // Each select turns one page, so seven presses take endingPage from 0 to 7, the eighth
        // page.
        for (int page = 1; page < 8; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, GameCanvas.endingPage);
        }
        Phone.waitFor("下一步", () -> GameCanvas.leftLabel == GameCanvas.nextLabel);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.scene());
        assertEquals(0, GameCanvas.rankIndex);
        assertEquals(0, GameCanvas.modeFlag);
        // The entry holds 1 at bit 16 and at bit 20, level 9 from bit 24, and 1 in the low bits.
        assertEquals(1 << 16 | 1 << 20 | 9 << 24 | 1, GameCanvas.rankings[0]);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());
    }
}
