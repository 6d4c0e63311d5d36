package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and the thread that runs the game on it.
 */
public class Joymaster extends MIDlet {

    // CanvasBase ends the MIDlet through this, since the canvas keeps no reference to it.
    static Joymaster midlet;

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet; only the first one builds the game.
        if (this.canvas == null) {
            midlet = this;
            AppStatus.ready = true;
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
        AppStatus.ready = false;
    }
}
