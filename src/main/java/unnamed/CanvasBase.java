package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The phone side of the game: the full-screen canvas with its keys, soft key commands, repaints
 * and notifications, and the way out of the MIDlet. GameCanvas holds the game itself.
 */
public abstract class CanvasBase extends Canvas implements Runnable, ProgressView, CommandListener {

    // the canvas in use; GameCanvas reads its size right after super()
    public static CanvasBase displayable;
    // 1 after showNotify, 2 after hideNotify, and whatever initCanvas set before the first of them
    public static int visibility;

    private Command leftCommand;
    private Command rightCommand;

    public CanvasBase() {
        displayable = this;
        this.setFullScreenMode(true);
    }

    public abstract void render(Graphics g);

    public abstract void onKey(int keyCode, int gameAction);

    public abstract CanvasBase runGame() throws Exception;

    public abstract void onVisibilityChange();

    public void initCanvas(int visibility) {
        CanvasBase.visibility = visibility;
        this.setCommandListener(this);
    }

    protected void paint(Graphics g) {
        this.render(g);
    }

    protected void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Codes such as the soft keys have no game action.
        }
        this.onKey(keyCode, gameAction);
    }

    protected void showNotify() {
        visibility = 1;
        this.onVisibilityChange();
    }

    protected void hideNotify() {
        visibility = 2;
        this.onVisibilityChange();
    }

    public void run() {
        try {
            this.runGame();
        } catch (Exception e) {
            reportError(e.toString());
        }
    }

    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    // The game's only pacing: each update waits for its paint, then for delay milliseconds.
    public static void scheduleRepaint(int delay) {
        displayable.refresh();
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A phone that keeps its soft keys for Commands shows these labels on them; " " is no label.
     */
    public void setCommandLabels(String left, String right) {
        this.leftCommand = this.replaceCommand(this.leftCommand, left, Command.SCREEN);
        this.rightCommand = this.replaceCommand(this.rightCommand, right, Command.BACK);
    }

    private Command replaceCommand(Command command, String label, int type) {
        if (command != null) {
            this.removeCommand(command);
        }
        if (label.equals(" ")) {
            return null;
        }
        command = new Command(label, type, 1);
        this.addCommand(command);
        return command;
    }

    // A Command stands for the soft key that carries its label, -6 left and -7 right.
    public void commandAction(Command command, Displayable d) {
        this.onKey(command == this.leftCommand ? -6 : -7, 0);
    }

    public static void quit() {
        Joymaster.midlet.destroyApp(true);
        Joymaster.midlet.notifyDestroyed();
    }

    public static void notifyExit(int code, String url) {
        if (url != null) {
            try {
                Joymaster.midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
                reportError(e.toString());
            }
        }
        quit();
    }

    public static void reportError(String message) {
        System.err.println(message);
    }

    // the colour the display shows for rgb: rgb itself on a colour display, its grey otherwise
    public static int mapColor(int rgb) {
        if (Display.getDisplay(Joymaster.midlet).isColor()) {
            return rgb;
        }
        int grey = ((rgb >> 16 & 255) * 30 + (rgb >> 8 & 255) * 59 + (rgb & 255) * 11) / 100;
        return grey << 16 | grey << 8 | grey;
    }

    public static int getScreenWidth() {
        return displayable.getWidth();
    }

    public static int getScreenHeight() {
        return displayable.getHeight();
    }
}
