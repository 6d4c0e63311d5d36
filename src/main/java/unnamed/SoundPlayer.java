package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI track. Only one track plays at a time: starting one stops the one that plays.
 */
public class SoundPlayer {

    private static Vector players = new Vector();
    private static SoundPlayer playing;
    // the level every player gets, 0-100
    static int level = 100;
    private static boolean volumeControl;

    // null when the phone could not make the player; the game then runs without this sound
    Player player;

    public SoundPlayer(InputStream in) throws IOException {
        try {
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            if (this.player.getControl("VolumeControl") != null) {
                volumeControl = true;
            }
            players.addElement(this);
        } catch (MediaException e) {
            this.player = null;
            CanvasBase.reportError(e.toString());
        }
    }

    // count 0 loops the track until it is stopped, any other count plays it that many times
    public void play(int count) {
        stopAll();
        if (this.player == null) {
            return;
        }
        try {
            this.player.setMediaTime(0);
            this.player.setLoopCount(count == 0 ? -1 : count);
            this.applyLevel();
            this.player.start();
            playing = this;
        } catch (MediaException e) {
            CanvasBase.reportError(e.toString());
        }
    }

    public static void stopAll() {
        if (playing != null) {
            try {
                playing.player.stop();
            } catch (MediaException e) {
                CanvasBase.reportError(e.toString());
            }
            playing = null;
        }
    }

    // 0-100, for the loaded players and those started later
    public static void setLevel(int newLevel) {
        level = newLevel;
        for (int i = 0; i < players.size(); i++) {
            ((SoundPlayer) players.elementAt(i)).applyLevel();
        }
    }

    public static boolean hasVolumeControl() {
        return volumeControl;
    }

    private void applyLevel() {
        VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }
}
