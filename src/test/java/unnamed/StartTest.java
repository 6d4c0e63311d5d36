/*
 * Checks that after start the loading has counted all 127 steps and ended, the soft keys show the
 * exit and more labels, and track 1 plays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingCountsToFullThenTheMenuOpensWithTheMenuTrack() {
        Phone.start();
        assertEquals(127, GameCanvas.progressTotal);
        assertEquals(GameCanvas.progressTotal, GameCanvas.progressDone);
        assertFalse(GameCanvas.loading);
        assertEquals(GameCanvas.exitLabel, GameCanvas.leftLabel);
        assertEquals(GameCanvas.moreLabel, GameCanvas.rightLabel);
        assertEquals(1, Phone.track());
    }
}
