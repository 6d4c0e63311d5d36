/*
 * Hides the canvas behind a Form, as a call would, and checks that only a running round reacts.
 * The round opens the pause menu with no music and plays the menu track once shown again. The main
 * menu and the day's result stay as they were.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {

    /**
     * Waits for hideNotify and showNotify through CanvasBase.visibility, with three updates after
     * each, so any scene change they cause has happened before the caller asserts.
     */
    static void hideAndShow() {
        Display display = Display.getDisplay(Joymaster.midlet);
        display.setCurrent(new Form("call"));
        Phone.waitFor("the canvas to hide", () -> CanvasBase.visibility == 2);
        Phone.updates(3);
        display.setCurrent(Phone.canvas);
        Phone.waitFor("the canvas to show", () -> CanvasBase.visibility == 1);
        Phone.updates(3);
    }

    @Test
    public void hidingDuringARoundPausesItAndOnlyThen() {
        Phone.start();
        Phone.newRound(0);
        Display display = Display.getDisplay(Joymaster.midlet);
        display.setCurrent(new Form("call"));
        Phone.waitFor("the canvas to hide", () -> CanvasBase.visibility == 2);
        Phone.waitFor("the pause menu", () -> Phone.scene() == 14);
        // No track plays while the canvas is hidden; track 1 starts only once it shows again.
        assertEquals(-1, Phone.track());
        display.setCurrent(Phone.canvas);
        Phone.waitFor("the menu track", () -> Phone.track() == 1);
        // The left soft key leaves the pause menu back into the round, scene 8.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, Phone.scene());

        // left through the pause menu or over, a round no longer pauses
        Phone.press(Phone.LEFT_SOFT);
        // Up wraps the pause menu's cursor to its last item, which returns to the main menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        hideAndShow();
        assertEquals(4, Phone.scene());

        Phone.newRound(0);
        Phone.waitFor("the day's result", () -> Phone.scene() == 10);
        hideAndShow();
        assertEquals(10, Phone.scene());
    }
}
