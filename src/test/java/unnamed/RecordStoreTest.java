/*
 * Checks that a ranking, a setting and a round saved during one run are what the next start reads
 * back. The test saves mid-round, returns to the menu, forces the game loop to end and begin
 * again, then compares the fresh values with copies taken before the restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class RecordStoreTest {

    @Test
    public void whatOneRunStoresTheNextStartReadsBack() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        GameCanvas.state[0] = 1;
        GameCanvas.state[8] = 123450;
        // A score of 123450 in the second ranking table, chosen by state[0] of 1, enters at
        // position 1.
        assertEquals(1, Phone.canvas.insertRanking());
        int[] rankings = GameCanvas.rankings.clone();
        Phone.newRound(0);
        Phone.playUntil("a bowl served", () -> GameCanvas.state[9] > 0);
        // LEFT_SOFT then FIRE saves the round, and the copy taken next is what continuing after
        // the restart must restore.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        int[] state = GameCanvas.state.clone();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);

        // the next start: runGame's loop ends this run and begins another with initGame
        Field loopResult = GameCanvas.class.getDeclaredField("loopResult");
        loopResult.setAccessible(true);
        loopResult.set(null, 0);
        Phone.waitFor("the loading screen", () -> Phone.scene() == 30);
        Phone.start();
        assertEquals(1, GameCanvas.roundSaved);
        assertEquals(4, GameCanvas.settingValues[0]);
        assertArrayEquals(rankings, GameCanvas.rankings);
        // Two FIREs from the new menu continue the saved round.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.scene());
        assertArrayEquals(state, GameCanvas.state);
    }
}
