/*
 * Follows which track plays and at what level from start, through the first menu press and a new
 * round, to stopSound, which leaves track -1; setting 0 at 2 gives level 40.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    @Test
    public void eachScreenPlaysItsTrackAtTheStoredVolumeUntilStopped() {
        Phone.start();
        assertEquals(1, Phone.track());
        assertEquals(100, SoundPlayer.level);
        GameCanvas.settingValues[0] = 2;
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.track());
        assertEquals(40, SoundPlayer.level);
        Phone.newRound(0);
        assertEquals(2, Phone.track());
        Phone.canvas.stopSound();
        assertEquals(-1, Phone.track());
    }
}
