/*
 * Lets day 1 of main menu item 0 run with nobody served until the level falls to 0. The result
 * then leads to the game-over scene 18 with track 3, and back to the main menu with no ranking
 * entry added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void levelZeroWithNoExperienceLeftEndsOnTheGameOverScreen() {
        Phone.start();
        // A copy taken before the round, compared element by element at the end.
        int[] rankings = GameCanvas.rankings.clone();
        Phone.newRound(0);
        // nobody is served: every customer leaves, 20 experience each, from the 100 of level 1
        Phone.waitFor("下一步", () -> Phone.scene() == 10 && GameCanvas.leftLabel == GameCanvas.nextLabel);
        assertEquals(0, GameCanvas.state[2]);
        assertEquals(0, GameCanvas.displayExp);
        Phone.press(Phone.FIRE);
        assertEquals(18, Phone.scene());
        assertEquals(3, Phone.track());
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());
        assertEquals(java.util.Arrays.toString(rankings), java.util.Arrays.toString(GameCanvas.rankings));
    }
}
