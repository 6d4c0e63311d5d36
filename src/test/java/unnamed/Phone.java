package unnamed;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside this JVM and plays it with the key codes the emulator
 * sends. One game per JVM (surefire forks one for each test class): its thread and GameCanvas's
 * static state outlive the MIDlet.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    // pad cells 12-15 (up, down, right, left) by direction and by digit
    static final int[] PAD_ARROWS = {UP, DOWN, RIGHT, LEFT};
    static final int[] PAD_DIGITS = {'2', '8', '6', '4'};

    static GameCanvas canvas;

    private Phone() {
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // starts the MIDlet once and waits for the main menu; the game then runs fast
    static GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", "unnamed.Joymaster"});
            waitFor("the canvas", () -> CanvasBase.displayable != null);
            canvas = (GameCanvas) CanvasBase.displayable;
        }
        waitFor("the main menu", () -> scene() == 4);
        GameCanvas.frameDelay = 1;
        // the update that opened the menu has done its work
        updates(1);
        return canvas;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " in scene " + scene());
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object read(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int scene() {
        return canvas == null ? -1 : (Integer) read("scene");
    }

    // updates completed so far
    static int tick() {
        return (Integer) read("tick");
    }

    static void updates(int count) {
        int until = tick() + count;
        waitFor(count + " updates", () -> tick() >= until);
    }

    /**
     * Presses a key and returns once an update has read it and the next one has opened the scene
     * it chose. Soft keys first wait until the game accepts them again after a label change.
     */
    static void press(int keyCode) {
        if (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) {
            waitFor("soft keys", () -> GameCanvas.labelTimer == 0);
        }
        canvas.keyPressed(keyCode);
        waitFor("the key to be read", () -> read("keyHead").equals(read("keyTail")));
        updates(2);
    }

    // presses a soft key that ends the MIDlet; the game's thread then waits for a paint for good
    static void pressToEnd(int keyCode) {
        waitFor("soft keys", () -> GameCanvas.labelTimer == 0);
        canvas.keyPressed(keyCode);
        waitFor("the MIDlet to end", () -> !AppStatus.isReady());
    }

    // the track that plays, or -1
    static int track() {
        for (int i = 0; i < canvas.sounds.length; i++) {
            if (canvas.sounds[i].player.getState() == Player.STARTED) {
                return i;
            }
        }
        return -1;
    }

    // from the main menu into play of a new round of main menu item 0 or 1
    static void newRound(int item) {
        while (GameCanvas.mainCursor != item) {
            press(DOWN);
        }
        press(FIRE);
        if (GameCanvas.subMenu == 1) {
            press(UP);
            press(FIRE);
        }
        while (scene() != 8 || GameCanvas.counters[0] != 1) {
            press(FIRE);
        }
    }

    // the value the order asks for at its current stage
    static int wanted(int[] card) {
        int stage = card[5];
        if (stage <= 4) {
            return card[7] >> (4 - stage) * 4 & 15;
        }
        return card[8] >>> (stage - 5) * 8 & 255;
    }

    /**
     * Answers the selected order's stage on the pad, right or wrong, with arrows or digits; false
     * when no order waits for an answer.
     */
    static boolean answer(boolean right, boolean digits) {
        int[] card = GameCanvas.cards[GameCanvas.cardState[1]];
        if (GameCanvas.counters[0] != 1 || GameCanvas.cardState[0] == 0 || GameCanvas.cardState[3] != 0
                || card[0] == -1 || card[5] < 1 || card[5] > 8) {
            return false;
        }
        int want = wanted(card);
        for (int cell = 0; cell < 4; cell++) {
            if ((card[12 + cell] == want) == right) {
                press(digits ? PAD_DIGITS[cell] : PAD_ARROWS[cell]);
                return true;
            }
        }
        return false;
    }

    // answers right until the condition holds
    static void playUntil(String what, Condition condition) {
        waitFor(what, () -> {
            answer(true, false);
            return condition.holds();
        });
    }
}
