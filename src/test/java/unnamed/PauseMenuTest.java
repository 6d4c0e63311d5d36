/*
 * Opens the pause menu with the left soft key during rounds of main menu items 0 and 1. The pause
 * menu stops the clock and plays track 1. Its second item leads to options and back, and the soft
 * key resumes the round with track 2. The last item returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseOffersSaveOnlyToTheOwnerAndResumesOrLeaves() {
        Phone.start();
        Phone.newRound(0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.scene());
        assertEquals(GameCanvas.backLabel, GameCanvas.leftLabel);
        assertEquals(1, Phone.track());
        // Twenty paused updates leave the clock in state[1] unchanged.
        int timeLeft = GameCanvas.state[1];
        Phone.updates(20);
        assertEquals(timeLeft, GameCanvas.state[1]);
        assertEquals(0, GameCanvas.menuCursor);
        // Down and select open options, and the left soft key returns to the pause menu, not the
        // main menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.scene());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.scene());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, Phone.scene());
        assertEquals(GameCanvas.pauseLabel, GameCanvas.leftLabel);
        assertEquals(2, Phone.track());
        Phone.waitFor("the clock to run", () -> GameCanvas.state[1] < timeLeft);

        Phone.press(Phone.LEFT_SOFT);
        // Up wraps the cursor from 0 to 2, the item that returns to the main menu.
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.menuCursor);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());

        // the clerk's pause menu has no save item: its cursor runs over 選項 and 回主畫面
        Phone.newRound(1);
        Phone.press(Phone.LEFT_SOFT);
        // The clerk's menu opens at cursor 1; two downs leave it at 1, and up then reaches the
        // item that returns to the main menu.
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.menuCursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.scene());
    }
}
