/*
 * Checks that the right soft key on the main menu ends the MIDlet, leaving no track playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void theRightSoftKeyLeavesThroughExitGame() {
        Phone.start();
        Phone.pressToEnd(Phone.RIGHT_SOFT);
        assertEquals(-1, Phone.track());
    }
}
