/*
 * Checks the main menu's three items: up and down wrap, the digit 8 moves like down, and select on
 * item 2 opens options. The left soft key comes back from options; on the main menu it ends the
 * MIDlet, and no track plays afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void movesWrapSelectOpensAndTheLeftSoftKeyQuits() {
        Phone.start();
        assertEquals(0, GameCanvas.mainCursor);
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.mainCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.mainCursor);
        Phone.press('8');
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.mainCursor);
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.scene());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.scene());
        assertEquals(GameCanvas.exitLabel, GameCanvas.leftLabel);

        Phone.pressToEnd(Phone.LEFT_SOFT);
        assertEquals(-1, Phone.track());
    }
}
