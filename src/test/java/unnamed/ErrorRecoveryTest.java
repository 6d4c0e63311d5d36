package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ErrorRecoveryTest {

    static void restarted() {
        Phone.waitFor("the loading screen", () -> Phone.scene() == 30);
        Phone.start();
    }

    @Test
    public void anExceptionInAnUpdateOrAPaintRestartsTheGame() {
        Phone.start();
        // the main menu's select writes state[0] during the update
        GameCanvas.state = null;
        Phone.canvas.keyPressed(Phone.FIRE);
        restarted();
        assertNotNull(GameCanvas.state);

        // the ranking table reads the rankings only when it is painted
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(20, Phone.scene());
        GameCanvas.rankings = null;
        Phone.canvas.keyPressed(Phone.RIGHT);
        restarted();
        assertEquals(8, GameCanvas.rankings.length);
    }
}
