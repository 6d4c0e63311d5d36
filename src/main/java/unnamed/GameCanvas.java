/*
 * Runs a complete card-order game on a MIDP canvas as a scene state machine. runGame repeats
 * runLoop, which calls initGame and then update until loopResult leaves 1. Each update turns a key
 * queued by onKey into currentKey, runs the handler for the current scene and requests a repaint
 * when dirtyFlags is non-zero. render, paintFrame and drawScene paint that scene into a 240x240
 * area centred by offsetX and offsetY, redrawing only the parts whose dirty bits are set. Round
 * progress lives in the shared arrays state, cards, cardState, dialogState and counters. Settings,
 * rankings and a saved round persist as big-endian ints in four RecordStore records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends CanvasBase implements TextTable {

    /**
     * Zero until runGame sets it to 1. render paints nothing while it is zero, so no frame is
     * drawn before the game loop has started.
     */
    private static int loopState;

    /**
     * Written by the loop thread and by render, hence volatile. runLoop sets it to 1 after
     * initGame and keeps calling update while it stays 1. The value -2 marks an exception caught
     * in runLoop or render: it stops the update loop and makes render skip painting until the next
     * initGame has finished.
     */
    private static volatile int loopResult;
    private static boolean loopStarted;
    /**
     * Passed to CanvasBase.scheduleRepaint by requestRepaint. initGame sets it to 2 for the
     * loading phase, when showProgress asks for a repaint after every image, and sets it back to
     * 100 once loading is done.
     */
    public static int frameDelay = 100;
    /**
     * The exception that ended runLoop or a render call; runGame hands it to onError before
     * starting the loop again.
     */
    private static Exception lastError;
    /**
     * Size of the displayable, read once in the constructor. The bottom bar, the soft keys and the
     * border blanking use it in screen coordinates.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Translation that centres the 240x240 game area. The constructor sets offsetX to half the
     * extra width and offsetY to half the extra height minus 9, and leaves both at 0 when the
     * screen is not larger. Example: a 240x320 screen gives offsetX 0 and offsetY 80 / 2 - 9 = 31.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Set by initGame when no Graphics has been seen yet. The next paintFrame clears it, blanks
     * the screen and starts the transitionStep countdown.
     */
    private static boolean running;

    private static int priority;
    private static volatile String pendingLeft = " ";
    private static volatile String pendingRight = " ";
    /**
     * False while applyLabels is replacing the label pair and true once it has finished.
     */
    private static boolean labelBusy;
    // ring buffer of mapped key codes
    private volatile int[] keyBuffer = new int[32];
    /**
     * pollKey reads at keyHead and pushKey writes at keyTail, both wrapping with & 31. The queue
     * is empty when the two are equal, and clearKeys empties it by moving keyHead up to keyTail.
     */
    private volatile int keyHead;
    private volatile int keyTail;

    /**
     * Cumulative experience needed to reach each level index; state[2] indexes it from 0 to 19.
     * Example: level index 3 starts at 350 and level index 4 at 485.
     */
    public static final int[] EXP_TABLE;

    static {
        EXP_TABLE = new int[] {
            0, 100, 220, 350, 485, 625, 765, 905, 1045, 1185,
            1325, 1460, 1590, 1720, 1850, 1980, 2100, 2220, 2340, 2460
        };
    }
    public static final int EXP_LIMIT_MODE0;

    static {
        // EXP_LIMIT_MODE0 is EXP_TABLE[9] = 1185, the experience cap for mode 0, where level 9 ends
        // the game.
        EXP_LIMIT_MODE0 = EXP_TABLE[9];
    }
    public static final int EXP_LIMIT_MODE1;

    static {
        // EXP_LIMIT_MODE1 is EXP_TABLE[19] = 2460, the cap used when state[0] is 1 and the level
        // can climb to 19.
        EXP_LIMIT_MODE1 = EXP_TABLE[19];
    }
    /**
     * Experience between consecutive levels 0 to 9. It is the divisor that turns experience within
     * the current level into pixels of the result bar, which gives 13 pixels to each level.
     */
    public static final int[] EXP_STEP;

    static {
        // The first nine entries work out to 100, 120, 130, 135 and then 140 five times. The final
        // 1 keeps the divisor non-zero at level index 9. Mode 0 experience is capped at
        // EXP_TABLE[9], so the fraction added there is 0 and the bar stays at 9 * 13 = 117 pixels.
        EXP_STEP = new int[] {
            EXP_TABLE[1] - EXP_TABLE[0],
            EXP_TABLE[2] - EXP_TABLE[1],
            EXP_TABLE[3] - EXP_TABLE[2],
            EXP_TABLE[4] - EXP_TABLE[3],
            EXP_TABLE[5] - EXP_TABLE[4],
            EXP_TABLE[6] - EXP_TABLE[5],
            EXP_TABLE[7] - EXP_TABLE[6],
            EXP_TABLE[8] - EXP_TABLE[7],
            EXP_TABLE[9] - EXP_TABLE[8],
            1
        };
    }
    // first half: text offset of each info page, second half: line count of each page
    public static final int[] INFO_PAGES;

    static {
        // The first 11 entries are running sums of the last 11 (0+6=6, 6+6=12, ... 51+6=57), so
        // page p starts at texts[145 + INFO_PAGES[p]]. Changing a line count means shifting every
        // later offset.
        INFO_PAGES = new int[] {
            0, 6, 12, 18, 24, 29, 35, 41, 46, 51, 57, 6, 6, 6, 6, 5, 6, 6, 5, 5, 6, 6
        };
    }
    /**
     * The Graphics last handed to paintFrame; every draw helper paints through it. It is null
     * until the first paint, which is how initGame decides to request the blanking frame.
     */
    public static Graphics canvasGraphics = null;

    /**
     * Selects the handler in update and the painter in drawScene. Handlers assign it to move
     * between scenes.
     */
    private int scene;
    // bit flags of the screen parts to redraw; 12543 redraws everything
    private int dirtyFlags;
    /**
     * Counts the frames after the blanking frame. paintFrame sets it to 2, the next paint lowers
     * it to 1 without drawing, and the paint after that redraws everything with force true and
     * sets it to 0. From then on frames draw incrementally.
     */
    private int transitionStep;
    private Font font;
    /**
     * Width of the digit 8, used as a fixed character width when sizing the dialog margin and when
     * placing the day count on the pause screen.
     */
    private int digitWidth;
    /**
     * Used to centre strings vertically on their rows and to space lines of text.
     */
    private int fontHeight;
    /**
     * Spaces that initGame grows until they are at least 120 pixels wide. buildDialogText starts
     * each order text with them, so the text scrolls in from blank space.
     */
    private String padText = "";
    /**
     * 114 images read from image.jah by loadImages; entries 61, 62 and 113 are then replaced by
     * separate PNG files. Code refers to them only by index.
     */
    private Image[] images;
    /**
     * Full-screen picture for the opening or the ending. It is loaded on demand and set back to
     * null afterwards so its memory can be collected.
     */
    private Image bgImage;
    /**
     * 657 bytes read from byte.bin. Code reads fixed regions of it by level (for example 515 +
     * level for the deal threshold), by order type (535 + 8 * type for the stage chain) and by
     * card id (583 + 7 * id for the gauge base and the text choices).
     */
    private byte[] gameData;
    /**
     * Counts update calls. Drawing code derives blinking and animation frames from its low bits.
     */
    private int tick;
    /**
     * Shared loop index used by several update and draw loops. The helpers called inside those
     * loops do not use it.
     */
    private int slotCounter;
    /**
     * Inner loop index for the rows of the mode 1 allowance icons in drawRound.
     */
    private int rowCounter;
    /**
     * Update calls spent in scene 30; after more than 5 the game moves on to scene 3.
     */
    private int idleTicks;
    /**
     * Seeded with a fixed value in initGame, so the sequence repeats on every start. Because
     * update draws one value per tick, the moment keys are pressed changes what gets dealt.
     */
    private Random random;
    /**
     * Stored alone in record 1. It is set to 1 when the pause menu saves a round, which makes the
     * main menu offer the new/continue choice.
     */
    public static byte roundSaved;
    /**
     * Read only by scene 31, where the value 0 also lets the right soft key exit the game.
     */
    private int menuMode = 0;
    /**
     * Holds one entry, the volume level 0 to 5. It is stored in record 2 and passed to setVolume.
     */
    public static int[] settingValues;
    /**
     * Cursor of the settings list, 0 to 3, wrapping at both ends.
     */
    public static int menuIndex;
    /**
     * Scene the settings screen returns to: 4 when opened from the main menu, 13 when opened from
     * the pause menu.
     */
    public static int returnScene;
    /**
     * Cursor of the pause menu: 0 saves, 1 opens settings, 2 quits to the main menu. In mode 1 it
     * stays between 1 and 2, so the save item cannot be chosen there.
     */
    public static int menuCursor;
    /**
     * Set to 1 while the saved confirmation replaces the stats on the pause screen. updateSaveMenu
     * clears it 16 ticks after saving.
     */
    public static int savedNotice;
    /**
     * Ticks spent in the pause menu. Its bit 4 alternates the stats panel and the ranks panel
     * every 16 ticks.
     */
    public static int blinkCounter;
    /**
     * Bit mask of held keys from pollKeyState. readKeys compares it with lastKeyState to detect a
     * mask held over consecutive ticks.
     */
    public static int keyState;
    /**
     * Key code of this tick, or -1 when there is none. mapKey's codes are 0-9 for the digits, 10
     * star, 11 pound, 12 up, 13 left, 14 right, 15 down, 16 fire, and 17 and 18 for the two soft
     * keys. Handlers accept both a direction and its digit twin, such as 12 or 2 for up.
     */
    public static int currentKey;
    /**
     * Like currentKey, but readKeys also sets it from auto-repeat.
     */
    public static int currentAction;
    /**
     * Ticks the same key mask has been held. It resets when a queued key arrives or the mask
     * changes.
     */
    public static int repeatCount = 0;
    public static int lastKeyState = 0;
    /**
     * Ticks left before new soft key labels take effect; handlers ignore keys 17 and 18 until it
     * reaches 0.
     */
    public static int labelTimer;
    /**
     * A single space, the blank label; drawSoftKey draws nothing for it.
     */
    public static String leftKey = " ";
    /**
     * Label strings are compared by reference elsewhere, for example currentLeft == pauseLabel, so
     * these same objects must be passed around. drawSoftKey recognises them by content to pick a
     * row of keyImage.
     */
    public static String pauseLabel = "\u66ab\u505c";
    public static String backLabel = "\u8fd4\u56de";
    public static String nextLabel = "\u4e0b\u4e00\u6b65";
    public static String rightKey = " ";
    public static String moreLabel = "\u73a9\u66f4\u591a";
    public static String linkLabel = "\u9023\u7d50";
    public static String exitLabel = "\u9000\u51fa";
    /**
     * Labels most recently requested through setSoftKeys. updateRound and updateEnding compare
     * currentLeft with pauseLabel or nextLabel by reference to tell what the left soft key means
     * right now.
     */
    public static String currentLeft = " ";
    public static String currentRight = " ";
    /**
     * True while loadImages is reporting progress; drawScene then paints the progress screen over
     * the scene.
     */
    public static boolean loading;
    public static int progressDone;
    public static int progressTotal;
    /**
     * 0 shows the three main menu items, 1 the two-item new/continue choice.
     */
    public static int subMenu;
    /**
     * Main menu cursor 0 to 2, wrapping at both ends.
     */
    public static int mainCursor;
    /**
     * New/continue cursor; it holds only 0 or 1, and openMenu starts it at 1.
     */
    public static int subCursor;
    /**
     * Eight packed entries. Entries 0 to 3 form the mode 0 table, kept in ascending order of the
     * day count in the low 16 bits, with state[12], state[13] and state[14] in bits 16, 20 and 24.
     * Entries 4 to 7 are mode 1 scores in descending order. Stored as record 3. Example: ranks 3,
     * 4 and 9 after 25 days pack to (3 << 16) | (4 << 20) | (9 << 24) | 25.
     */
    public static int[] rankings;
    /**
     * Table shown by the ranking screen: 0 is the day table, 1 the score table. Left and right
     * toggle it while browsing.
     */
    public static int modeFlag;
    /**
     * Set to 1 while the ranking screen shows the three ranks of the selected day-table entry.
     */
    public static int detailView;
    /**
     * Selected row, 0 to 3, of the day table.
     */
    public static int selectedRank;
    /**
     * Fifteen ints of game progress, saved with the round in record 4. Index 0 is the mode, 1 the
     * remaining round ticks in mode 0, 2 the level index and 3 the day count. Indexes 4 to 6 hold
     * the totals of experience, score and completed cards, and 7 to 9 this round's gains of the
     * same three. Index 10 counts exact orders, 11 sums the gauge left at completion, and 12 to 14
     * are the accuracy, service and level ranks.
     */
    public static int[] state;
    /**
     * Three slots of 21 ints each. Index 0 is the card id 0 to 9, or -1 when empty; 1 is a sprite
     * offset (10 after a failed order); 2 the level at deal; 3 a random text variant bit; 4 the
     * order type; 5 the stage (0 new, 1 to 8 pad steps, 9 to 11 finishing states); 6 ticks in the
     * stage, or the deal countdown while empty. Indexes 7 and 8 hold the wanted fields, 9 and 10
     * the picked ones, 11 turns on the byte-field drawing, 12 to 15 are the pad choices for up,
     * down, right and left, 16 the gauge from 7 to 0, 17 its period, 18 its accumulator, 19 a
     * marker set once focus has left the slot, and 20 the slot's score.
     */
    public static int[][] cards;
    /**
     * Focus and pad press state. Index 0 says whether a slot has focus, 1 is the focused slot, 2
     * counts ticks since a pad press, 3 marks a press waiting to resolve, 4 is the text base for
     * the pad labels, and 5 the pressed direction 12 to 15 (up, down, right, left).
     */
    public static int[] cardState;
    /**
     * State of the scrolling text strip. Index 0 is the slot it points at, or -1 when hidden; 1
     * its tick counter, where a negative value delays it; 2 the text width in pixels; 3 the colour
     * style; 4 whether it repeats; 5 an x value; 6 the scroll speed in pixels per tick.
     */
    public static int[] dialogState;
    /**
     * Index 0 is the round phase (0 opening banner, 1 play, 2 closing banner, 3 continue or
     * level-up banner) and 1 counts ticks in that phase. Index 2 is the mode 1 allowance, which
     * starts at 16 and ends the round when it reaches 0.
     */
    public static int[] counters;
    public static String dialogText;
    /**
     * Row that insertRanking filled, or -1. The ranking screen highlights it, and the ending and
     * game over scenes use it to decide whether to show the rankings.
     */
    public static int rankIndex;
    /**
     * Animation step of the result screen. Counting runs from 5 to 35, rank changes blink from 35
     * to 45, and input can proceed after 45.
     */
    public static int resultStep;
    /**
     * Kept divided by 10 and drawn multiplied by 10.
     */
    public static int displayScore;
    /**
     * Completed cards shown while the result counts up from the old total.
     */
    public static int displayCards;
    /**
     * Experience shown while counting; it also decides the level shown and the bar width.
     */
    public static int displayExp;
    /**
     * Width in pixels of the experience bar: 13 per level plus the fraction of the current level.
     */
    public static int barWidth;
    /**
     * Ranks from before this round's updateStats, so the result screen can blink the ones that
     * changed.
     */
    public static int[] previousRanks;
    /**
     * Info page 0 to 10. It is static and startInfo does not reset it, so the screen reopens on
     * the last page viewed.
     */
    public static int pageIndex;
    /**
     * Opening page: mode 0 steps through pages 0 to 3, while mode 1 shows page 4 only.
     */
    public static int pageBlock;
    /**
     * Clock readings for the timed opening, ending and game over pages.
     */
    public static long nowTime;
    public static long lastTime;
    /**
     * Ending page 0 to 7.
     */
    public static int endingPage;
    /**
     * Picks one of three sets of 48 ending lines.
     */
    public static int endingKind;
    /**
     * Loaded by loadImages. Index 0 plays on the ending, 1 in the menus, 2 during rounds, 3 on
     * game over and 4 on the opening.
     */
    public SoundPlayer[] sounds = null;
    public static boolean volumeSupported = SoundPlayer.hasVolumeControl();
    /**
     * True while a round is being played; updateRound sets it every tick, and onHide then switches
     * to the pause menu. openMenu, startResult and onHide clear it.
     */
    public static boolean inRound = false;
    /**
     * Lines drawn by drawAbout, 30 pixels apart.
     */
    public String[] contactLines = {"\u5ba2\u6236\u670d\u52d9:", "Sample Games",
            "Studio", "\u5ba2\u670d\u96fb\u8a71:", "(00)0000-0000",
            "\u4e0a\u73ed\u65e5:\u9031\u4e00\u5230\u9031\u4e94", "AM10:00-PM7:00"};
    /**
     * Height of one label row in keyImage. drawSoftKey also uses it as the width per character of
     * a label's clip.
     */
    public static int labelHeight = 18;
    /**
     * Sheet with one row per soft key label, drawn clipped by drawSoftKey and drawSaveMenu.
     */
    public static Image keyImage;
    /**
     * Labels currently drawn in the bottom bar; only applyLabels sets them.
     */
    public static String leftLabel = " ";
    public static String rightLabel = " ";
    /**
     * Set by onHide so that onShow restarts the music once the canvas reappears.
     */
    public boolean soundPending = false;

    /**
     * Sets up a fresh game: font metrics, data tables, defaults that stored records then override,
     * images and sounds, and finally scene 30. runLoop calls it again after every failure, so a
     * restart resets everything it assigns.
     */
    public void initGame() {
        // Every progress repaint during loading uses this short delay; the last line restores 100.
        this.frameDelay = 2;
        // Face 32, style 0 and size 8 are the MIDP constants for a proportional, plain, large
        // font.
        this.font = Font.getFont(32, 0, 8);
        this.fontHeight = this.font.getHeight();
        this.digitWidth = this.font.stringWidth("8");
        // Before the first paint there is no Graphics yet. Setting running makes that first
        // paintFrame blank the screen.
        if (this.canvasGraphics == null) {
            this.setRunning(true);
            this.requestRepaint();
        }
        // 114 slots, one for each entry in image.jah.
        this.images = new Image[114];
        this.gameData = new byte[657];
        this.loadBytes("byte.bin", this.gameData);
        // The fixed seed gives the same sequence on every start; the per-tick draw in update then
        // makes deals depend on timing.
        this.random = new Random(19820315L);
        this.counters = new int[3];
        this.state = new int[15];
        this.cards = new int[3][21];
        this.cardState = new int[6];
        this.dialogState = new int[7];
        // Defaults shown until a stored table is read: four packed mode 0 entries and four
        // descending mode 1 scores. loadRecordStore replaces them when record 3 exists.
        this.rankings = new int[8];
        this.rankings[0] = 158793738;
        this.rankings[1] = 157679628;
        this.rankings[2] = 156565518;
        this.rankings[3] = 155451408;
        this.rankings[4] = 200000;
        this.rankings[5] = 100000;
        this.rankings[6] = 50000;
        this.rankings[7] = 10000;
        this.settingValues = new int[1];
        this.settingValues[0] = 5;
        this.roundSaved = 0;
        // createRecordStore writes these defaults only into an empty store, and loadRecordStore
        // then reads whatever is stored. A first start therefore round-trips the defaults, and
        // later starts restore saved values. Creating must come first, because loadRecordStore
        // opens the store without creating it.
        this.createRecordStore();
        this.loadRecordStore();
        // resetLabels also blanks both soft keys.
        this.resetLabels();
        this.dirtyFlags = 12543;
        // loadImages requests a progress repaint after every entry, using the short frameDelay set
        // above.
        this.loadImages();
        this.idleTicks = 0;
        // Scene 30 shows the progress screen and after a few idle ticks opens the main menu.
        this.scene = 30;
        // Adds one space at a time. Example: with 4-pixel spaces the loop stops at 30 spaces.
        while (this.font.stringWidth(this.padText) < 120) {
            this.padText = new StringBuffer().append(this.padText).append(" ").toString();
        }
        this.frameDelay = 100;
    }

    public void update() {
        // One draw per tick keeps the sequence moving even when nothing is dealt, so deals depend
        // on when things happen.
        this.random.nextInt();
        // Auto-repeat starts after a key has been held 2 ticks and then fires every tick.
        this.readKeys(2, 1);
        // Runs before the scene handler, so handlers see labelTimer already lowered for this tick.
        this.tickTimer();
        // Start scenes (odd numbers 3 to 21, and 32) prepare state and switch to the following
        // number, whose handler then runs every tick; drawScene paints only the latter.
        switch (this.scene) {
            case 3: {
                this.openMenu();
                break;
            }
            case 4: {
                this.handleMainMenu();
                break;
            }
            case 5: {
                this.startOpening();
                break;
            }
            case 6: {
                this.updateOpening();
                break;
            }
            case 7: {
                this.startRound();
                break;
            }
            case 8: {
                this.updateRound();
                break;
            }
            case 9: {
                this.startResult();
                break;
            }
            case 10: {
                this.updateResult();
                break;
            }
            case 11: {
                this.openSettings();
                break;
            }
            case 12: {
                this.updateSettings();
                break;
            }
            case 13: {
                this.openSaveMenu();
                break;
            }
            case 14: {
                this.updateSaveMenu();
                break;
            }
            case 15: {
                this.startEnding();
                break;
            }
            case 16: {
                this.updateEnding();
                break;
            }
            case 17: {
                this.startGameOver();
                break;
            }
            case 18: {
                this.updateGameOver();
                break;
            }
            case 19: {
                this.startRanking();
                break;
            }
            case 20: {
                this.updateRanking();
                break;
            }
            case 21: {
                this.startInfo();
                break;
            }
            case 22: {
                this.updateInfo();
                break;
            }
            case 30: {
                // Counts ticks while loading finishes; resetInput throws away keys pressed in the
                // meantime.
                this.idleTicks++;
                this.resetInput();
                if (5 < this.idleTicks) {
                    this.scene = 3;
                }
                break;
            }
            case 31: {
                // With menuMode 0 the left soft key starts the menu music and opens scene 4, and
                // the right soft key exits. Otherwise only the left soft key works. Each branch
                // waits for labelTimer to reach 0.
                if (this.menuMode == 0) {
                    if (this.currentKey == 17 && this.labelTimer == 0) {
                        this.dirtyFlags = 12543;
                        this.playMusic(1);
                        this.scene = 4;
                        this.setSoftKeys(exitLabel, moreLabel);
                    }
                    if (this.currentKey == 18 && this.labelTimer == 0) {
                        this.dirtyFlags = 12543;
                        this.exitGame();
                    }
                } else if (this.currentKey == 17 && this.labelTimer == 0) {
                    this.dirtyFlags = 12543;
                    this.scene = 4;
                    this.setSoftKeys(exitLabel, moreLabel);
                }
                this.dirtyFlags = 12543;
                break;
            }
            case 32: {
                this.startAbout();
                break;
            }
            case 33: {
                this.updateAbout();
                break;
            }
            default:
                break;
        }
        // Advances once per update, after the handler has run.
        ++this.tick;
        // Handlers clear or set dirtyFlags each tick; with no bits set nothing changed, so no
        // repaint is requested.
        if (this.dirtyFlags != 0) {
            this.requestRepaint();
        }
    }

    /**
     * Paints one frame in three stages: a black frame after initGame, one skipped frame, then a
     * forced full redraw. After that, scenes draw only their dirty parts. The bottom bar is drawn
     * afterwards in screen coordinates on every call.
     */
    public void paintFrame(Graphics g) {
        synchronized(g) {
            // Keeps the Graphics for the draw helpers, which all paint through canvasGraphics.
            if (this.canvasGraphics != g) {
                this.canvasGraphics = g;
            }

            this.canvasGraphics.setFont(this.font);
            // The frame after initGame clears running, discards keys, fills the whole screen and
            // starts the countdown at 2.
            if (this.isRunning()) {
                this.setRunning(false);
                this.resetInput();
                this.canvasGraphics.translate(0, 0);
                this.canvasGraphics.setColor(0);
                this.canvasGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.transitionStep = 2;
            } else if (this.transitionStep == 0) {
                // Translates so that scene code draws in 0..239 coordinates.
                this.canvasGraphics.translate(this.offsetX, this.offsetY);
                this.drawScene(false);
            } else if (this.transitionStep == 1) {
                this.canvasGraphics.translate(this.offsetX, this.offsetY);
                this.drawScene(true);
                this.transitionStep = 0;
            } else {
                // The skipped frame: transitionStep goes from 2 to 1 and nothing is drawn.
                --this.transitionStep;
            }
        }

        // Undoes the scene translation, so the bottom bar is drawn in screen coordinates.
        this.canvasGraphics.translate(-this.offsetX, -this.offsetY);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawBottomBar(g);
    }

    /**
     * Calls the painter of the current scene; scenes without a case draw nothing new. It then adds
     * the loading overlay and blanks the borders around the game area.
     */
    public void drawScene(boolean force) {
        switch (this.scene) {
            case 4: {
                this.drawMainMenu();
                break;
            }
            case 6: {
                this.drawOpening();
                break;
            }
            case 8: {
                this.drawRound(force);
                break;
            }
            case 10: {
                this.drawResult(force);
                break;
            }
            case 12: {
                this.drawSettings();
                break;
            }
            case 14: {
                this.drawSaveMenu(force);
                break;
            }
            case 16: {
                this.drawEnding();
                break;
            }
            case 18: {
                this.drawGameOver();
                break;
            }
            case 20: {
                this.drawRanking(force);
                break;
            }
            case 22: {
                this.drawInfo(force);
                break;
            }
            case 30: {
                this.drawProgress(this.progressDone, this.progressTotal);
                break;
            }
            case 33: {
                this.drawAbout(force);
                break;
            }
            default:
                break;
        }

        // The progress overlay covers whatever the scene drew while loadImages runs.
        if (this.loading) {
            this.drawProgress(this.progressDone, this.progressTotal);
        }

        // blank the borders around the centered 240x240 area
        if ((this.dirtyFlags & 4096) != 0 || force) {
            this.canvasGraphics.setColor(0);
            // With the translation active, -offsetX is screen x 0. The right strip starts at 240
            // and is offsetX + 1 wide, so an odd extra width is also covered. Example: width 251
            // gives offsetX 5, and the strips cover screen columns 0 to 4 and 245 to 250.
            if (this.offsetX != 0) {
                this.canvasGraphics.fillRect(-this.offsetX, -this.offsetY, this.offsetX, this.screenHeight);
                this.canvasGraphics.fillRect(240, -this.offsetY, this.offsetX + 1, this.screenHeight);
            }

            if (this.offsetY != 0) {
                // The top strip covers the rows above the area, and the second strip covers
                // everything from row 240 down, sized with the displayable height.
                this.canvasGraphics.fillRect(-this.offsetX, -this.offsetY, this.screenWidth, this.offsetY);
                this.canvasGraphics.fillRect(-this.offsetX, 240, this.screenWidth,
                        CanvasBase.displayable.getHeight());
            }
        }

        // Bits set by several updates accumulate until a frame has drawn them.
        this.dirtyFlags = 0;
    }

    /**
     * Fills the 240x240 game area, not the whole screen, because callers draw with the centring
     * translation active.
     */
    public void fillScreen(int c) {
        this.canvasGraphics.setColor(c);
        this.canvasGraphics.fillRect(0, 0, 240, 240);
    }

    /**
     * Called by runGame with the stored exception after a failed loop, just before the loop
     * restarts; it does nothing.
     */
    public void onError(Exception e) {
    }

    // records: 1 saved-round flag, 2 volume, 3 rankings, 4 saved game
    public boolean createRecordStore() {
        // Opening with create true makes the store if it does not exist.
        try {
            RecordStore rs = RecordStore.openRecordStore("raamen_Ph3_rec", true);
            // Only an empty store gets default records. They are added in order, so a new store
            // numbers them 1 to 4, the IDs every other method uses.
            if (rs.getNumRecords() == 0) {
                // One 364-byte buffer serves all four records; each is written from index 0 and
                // added with its own length.
                byte[] rec = new byte[364];
                rec[0] = this.roundSaved;
                rs.addRecord(rec, 0, 1);
                int offset = 0;

                // Each int is split into four bytes, most significant first; the loaders join them
                // in the same order.
                for (int i = 0; i < 1; ++i) {
                    rec[offset + 0] = (byte) (this.settingValues[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.settingValues[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.settingValues[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.settingValues[i] >>> 0 & 255);
                    offset += 4;
                }

                rs.addRecord(rec, 0, 4);
                int dataOffset = 0;

                for (int i = 0; i < 8; ++i) {
                    rec[dataOffset + 0] = (byte) (this.rankings[i] >>> 24 & 255);
                    rec[dataOffset + 1] = (byte) (this.rankings[i] >>> 16 & 255);
                    rec[dataOffset + 2] = (byte) (this.rankings[i] >>> 8 & 255);
                    rec[dataOffset + 3] = (byte) (this.rankings[i] >>> 0 & 255);
                    dataOffset += 4;
                }

                rs.addRecord(rec, 0, 32);
                int zeroOffset = 0;

                // 91 zero ints fill all 364 bytes, the size of a saved round: 15 state ints, 63
                // card ints, and 6 plus 7 focus and dialog ints.
                for (int i = 0; i < 91; ++i) {
                    rec[zeroOffset + 0] = 0;
                    rec[zeroOffset + 1] = 0;
                    rec[zeroOffset + 2] = 0;
                    rec[zeroOffset + 3] = 0;
                    zeroOffset += 4;
                }

                rs.addRecord(rec, 0, 364);
                rs.closeRecordStore();

                rec = null;
                return true;
            }

            // An existing store is closed untouched and the method reports false.
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            CanvasBase.reportError(e.toString());
        }

        return false;
    }

    /**
     * Reads records 1 to 3 into roundSaved, settingValues and rankings. It returns false when the
     * store is missing or a record is larger than expected; fields read before that point keep
     * their new values.
     */
    public boolean loadRecordStore() {
        try {
            // create false: a missing store throws, and the catch returns false, leaving the
            // defaults from initGame.
            RecordStore rs = RecordStore.openRecordStore("raamen_Ph3_rec", false);
            byte[] rec = new byte[364];
            if (rs.getRecordSize(1) > 1) {
                return false;
            }

            rs.getRecord(1, rec, 0);
            this.roundSaved = rec[0];
            if (rs.getRecordSize(2) > 4) {
                return false;
            }

            rs.getRecord(2, rec, 0);
            int offset = 0;

            for (int i = 0; i < 1; ++i) {
                // & 255 undoes sign extension of each byte before shifting. Example: bytes 00 00
                // 01 2C give 300, and a byte 0x80 adds 128 rather than -128.
                this.settingValues[i] = (rec[offset + 0] & 255) << 24 | (rec[offset + 1] & 255) << 16 | (rec[offset + 2] & 255) << 8 | rec[offset + 3] & 255;
                offset += 4;
            }

            if (rs.getRecordSize(3) > 32) {
                return false;
            }

            rs.getRecord(3, rec, 0);
            int dataOffset = 0;

            for (int i = 0; i < 8; ++i) {
                this.rankings[i] = (rec[dataOffset + 0] & 255) << 24 | (rec[dataOffset + 1] & 255) << 16 | (rec[dataOffset + 2] & 255) << 8 | rec[dataOffset + 3] & 255;
                dataOffset += 4;
            }

            rs.closeRecordStore();

            rec = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Restores a saved round from record 4 into state, cards, cardState and dialogState. It then
     * rebuilds dialogText, which is not stored, from the focused slot's stage.
     */
    public boolean loadCardRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("raamen_Ph3_rec", false);
            byte[] rec = new byte[364];
            // A larger record would not fit the 364-byte layout, so loading stops with false.
            if (rs.getRecordSize(4) > 364) {
                return false;
            }

            rs.getRecord(4, rec, 0);
            int offset = 0;

            // The read order must match the write order in saveRecord: 15 state ints, 3 by 21 card
            // ints, 6 cardState ints, then 7 dialogState ints, 364 bytes in all.
            for (int i = 0; i < 15; ++i) {
                this.state[i] = (rec[offset + 0] & 255) << 24 | (rec[offset + 1] & 255) << 16 | (rec[offset + 2] & 255) << 8 | rec[offset + 3] & 255;
                offset += 4;
            }

            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 21; ++j) {
                    this.cards[i][j] = (rec[offset + 0] & 255) << 24 | (rec[offset + 1] & 255) << 16 | (rec[offset + 2] & 255) << 8 | rec[offset + 3] & 255;
                    offset += 4;
                }
            }

            for (int i = 0; i < 6; ++i) {
                this.cardState[i] = (rec[offset + 0] & 255) << 24 | (rec[offset + 1] & 255) << 16 | (rec[offset + 2] & 255) << 8 | rec[offset + 3] & 255;
                offset += 4;
            }

            for (int i = 0; i < 7; ++i) {
                this.dialogState[i] = (rec[offset + 0] & 255) << 24 | (rec[offset + 1] & 255) << 16 | (rec[offset + 2] & 255) << 8 | rec[offset + 3] & 255;
                offset += 4;
            }

            rs.closeRecordStore();

            rec = null;
            // dialogState[0] is the slot the strip points at, or -1 when the strip is hidden.
            if (0 <= this.dialogState[0]) {
                // Slots in a pad stage get the full order text, the same text selectCard builds.
                if (this.cards[this.dialogState[0]][5] != 9 && this.cards[this.dialogState[0]][5] != 10 && this.cards[this.dialogState[0]][5] != 11) {
                    this.dialogText = this.buildDialogText(this.cards[this.dialogState[0]][4], this.cards[this.dialogState[0]][7], this.cards[this.dialogState[0]][8]);
                } else if (this.cards[this.dialogState[0]][5] == 10) {
                    if (this.cards[this.dialogState[0]][7] == this.cards[this.dialogState[0]][9] && this.cards[this.dialogState[0]][8] == this.cards[this.dialogState[0]][10]) {
                        this.dialogText = new StringBuffer().append(" ").append(TextTable.texts[47 + this.gameData[583 + this.cards[this.dialogState[0]][0] * 7 + 1 + this.cards[this.dialogState[0]][3]] - 1]).append(" ").toString();
                    } else {
                        this.dialogText = new StringBuffer().append(" ").append(TextTable.texts[58 + this.gameData[583 + this.cards[this.dialogState[0]][0] * 7 + 3 + this.cards[this.dialogState[0]][3]] - 1]).append(" ").toString();
                    }
                } else if (this.cards[this.dialogState[0]][5] == 11) {
                    // Stage 11 uses the third pair of bytes in the same row, with texts from 69
                    // on.
                    this.dialogText = new StringBuffer().append(" ").append(TextTable.texts[69 + this.gameData[583 + this.cards[this.dialogState[0]][0] * 7 + 5 + this.cards[this.dialogState[0]][3]] - 1]).append(" ").toString();
                } else {
                    // Stage 9 shows no text.
                    this.dialogText = "";
                }
            } else {
                this.dialogText = "";
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes one record in the layout the loaders read: 1 is roundSaved, 2 the volume, 3 the
     * rankings, and any other number writes the whole round into record 4. Returns false on any
     * failure.
     */
    public boolean saveRecord(int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore("raamen_Ph3_rec", false);
            byte[] rec = new byte[364];
            int offset = 0;
            // setRecord replaces the record's whole contents with the given length.
            if (recordId == 1) {
                rec[offset] = this.roundSaved;
                rs.setRecord(1, rec, 0, 1);
            } else if (recordId == 2) {
                for (int i = 0; i < 1; ++i) {
                    rec[offset + 0] = (byte) (this.settingValues[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.settingValues[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.settingValues[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.settingValues[i] >>> 0 & 255);
                    offset += 4;
                }

                rs.setRecord(2, rec, 0, 4);
            } else if (recordId == 3) {
                for (int i = 0; i < 8; ++i) {
                    rec[offset + 0] = (byte) (this.rankings[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.rankings[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.rankings[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.rankings[i] >>> 0 & 255);
                    offset += 4;
                }

                rs.setRecord(3, rec, 0, 32);
            } else {
                // Callers pass 4 for this branch; the layout matches loadCardRecord field for
                // field.
                for (int i = 0; i < 15; ++i) {
                    rec[offset + 0] = (byte) (this.state[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.state[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.state[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.state[i] >>> 0 & 255);
                    offset += 4;
                }

                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 21; ++j) {
                        rec[offset + 0] = (byte) (this.cards[i][j] >>> 24 & 255);
                        rec[offset + 1] = (byte) (this.cards[i][j] >>> 16 & 255);
                        rec[offset + 2] = (byte) (this.cards[i][j] >>> 8 & 255);
                        rec[offset + 3] = (byte) (this.cards[i][j] >>> 0 & 255);
                        offset += 4;
                    }
                }

                for (int i = 0; i < 6; ++i) {
                    rec[offset + 0] = (byte) (this.cardState[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.cardState[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.cardState[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.cardState[i] >>> 0 & 255);
                    offset += 4;
                }

                for (int i = 0; i < 7; ++i) {
                    rec[offset + 0] = (byte) (this.dialogState[i] >>> 24 & 255);
                    rec[offset + 1] = (byte) (this.dialogState[i] >>> 16 & 255);
                    rec[offset + 2] = (byte) (this.dialogState[i] >>> 8 & 255);
                    rec[offset + 3] = (byte) (this.dialogState[i] >>> 0 & 255);
                    offset += 4;
                }

                rs.setRecord(4, rec, 0, 364);
            }

            rs.closeRecordStore();

            rec = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Enters the main menu. It resets the cursors and all per-game stats, clears rankIndex, and
     * restores the menu labels and music.
     */
    public void openMenu() {
        this.subMenu = 0;
        this.mainCursor = 0;
        this.subCursor = 1;
        this.rankIndex = -1;
        // resetStats keeps state[0] and state[1]; the mode is chosen again from the menu.
        this.resetStats();
        this.resetInput();
        this.setSoftKeys(exitLabel, moreLabel);
        // Nothing is drawn this tick; handleMainMenu requests a full redraw on the next one.
        this.dirtyFlags = 0;
        this.scene = 4;
        // The round is left for good, so hiding the canvas no longer opens the pause menu.
        inRound = false;
        this.playMusic(1);
    }

    /**
     * Runs both the main menu and the new/continue choice. Keys 16 and 5 select, 12/2 and 15/8
     * move the cursor, and the soft keys leave.
     */
    public void handleMainMenu() {
        if (this.subMenu == 0) {
            // Item 0 plays mode 0, item 1 plays mode 1, and item 2 opens settings.
            if (this.currentKey == 16 || this.currentKey == 5) {
                if (this.mainCursor == 0) {
                    // roundSaved is set only by saving a round, so before the first save the first
                    // item starts a new game directly instead of opening the new/continue choice.
                    if (this.roundSaved == 0) {
                        this.setSoftKeys(leftKey, rightKey);
                        this.scene = 5;
                    } else {
                        this.setSoftKeys(backLabel, rightKey);
                        this.subMenu = 1;
                    }

                    // Both branches of item 0 set mode 0, so the opening path and the continue
                    // path both run in mode 0.
                    this.state[0] = 0;
                } else if (this.mainCursor == 1) {
                    this.setSoftKeys(leftKey, rightKey);
                    this.scene = 5;
                    // Mode 1 goes straight to its opening; it has no continue.
                    this.state[0] = 1;
                } else if (this.mainCursor == 2) {
                    this.setSoftKeys(leftKey, rightKey);
                    // Settings returns to scene 4 when left.
                    this.returnScene = 4;
                    this.scene = 11;
                }
            }

            if (this.currentKey == 12 || this.currentKey == 2) {
                // Up from the first item wraps to the last item (2); down from the last wraps to
                // 0.
                if (0 < this.mainCursor) {
                    --this.mainCursor;
                } else {
                    this.mainCursor = 2;
                }
            }

            if (this.currentKey == 15 || this.currentKey == 8) {
                if (this.mainCursor < 2) {
                    ++this.mainCursor;
                } else {
                    this.mainCursor = 0;
                }
            }

            // Key 18 goes with the right label and 17 with the left; both wait for labelTimer to
            // reach 0.
            if (this.currentKey == 18 && this.labelTimer == 0) {
                // stopSound silences the music before exitGame, which stops sound again and
                // notifies CanvasBase.
                this.stopSound();
                this.exitGame();
            }

            if (this.currentKey == 17 && this.labelTimer == 0) {
                // Quits through CanvasBase.quit rather than exitGame.
                CanvasBase.quit();
            }
        } else {
            if (this.currentKey == 16 || this.currentKey == 5) {
                // subCursor 0 starts a new mode 0 game through the opening.
                if (this.subCursor == 0) {
                    this.setSoftKeys(leftKey, rightKey);
                    this.scene = 5;
                } else {
                    // Continue restores record 4 and jumps straight to scene 8, skipping
                    // startRound so the saved cards and totals stay. Phase 3 with its counter at 0
                    // shows the mode 0 resume banner, and play resumes after 32 ticks or a fire
                    // press.
                    this.loadCardRecord();
                    this.dirtyFlags = 12543;
                    this.scene = 8;
                    this.counters[0] = 3;
                    this.counters[1] = 0;
                    this.setSoftKeys(leftKey, rightKey);
                    this.playMusic(2);
                }
            }

            if (this.currentKey == 12 || this.currentKey == 15 || this.currentKey == 2 || this.currentKey == 8) {
                // Any up or down key flips between the two items.
                this.subCursor ^= 1;
            }

            if (this.currentKey == 17 && this.labelTimer == 0) {
                this.setSoftKeys(exitLabel, moreLabel);
                this.subMenu = 0;
            }
        }

        // The menu is redrawn completely every tick.
        this.dirtyFlags = 12543;
    }

    /**
     * Paints the fixed menu layout, six sprites whose frames follow tick, the title image and the
     * current item list. In MIDP Graphics, anchor 20 is TOP|LEFT and anchor 36 is BOTTOM|LEFT.
     */
    public void drawMainMenu() {
        this.canvasGraphics.setColor(13940846);
        this.canvasGraphics.fillRect(0, 0, 240, 48);
        this.canvasGraphics.drawImage(this.images[94], 0, 52, 20);
        this.canvasGraphics.drawImage(this.images[94], 0, 188, 20);
        this.canvasGraphics.setColor(12845081);
        this.canvasGraphics.fillRect(0, 82, 240, 108);
        this.canvasGraphics.setColor(7077902);
        this.canvasGraphics.fillRect(0, 48, 240, 4);
        this.canvasGraphics.fillRect(0, 204, 240, 36);
        this.canvasGraphics.drawImage(this.images[91], 64, 204, 20);
        this.canvasGraphics.drawImage(this.images[4], 0, 4, 20);
        this.canvasGraphics.drawImage(this.images[7], 50, 4, 20);
        this.canvasGraphics.drawImage(this.images[8], 88, 4, 20);
        this.canvasGraphics.drawImage(this.images[5], 126, 4, 20);
        this.canvasGraphics.drawImage(this.images[2], 164, 4, 20);
        this.canvasGraphics.drawImage(this.images[1], 202, 4, 20);
        // (tick >> 2) % 8 picks bit p of a mask, changing every 4 ticks; shifting the masked bit
        // back down gives 0 or 1, which is added to a base image index. Example: with mask 0x70,
        // ticks 16 to 27 (p from 4 to 6) show frame 1 and the rest of each 32-tick cycle shows
        // frame 0.
        this.canvasGraphics.drawImage(this.images[36 + ((0x70 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], -2, 32, 20);
        // The complement of 0x35 has bits 1, 3, 6 and 7 set among the low eight, so this sprite
        // switches frames on a different rhythm.
        this.canvasGraphics.drawImage(this.images[38 + ((~0x35 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], 48, 32, 20);
        this.canvasGraphics.drawImage(this.images[36 + ((0x70 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], 86, 32, 20);
        this.canvasGraphics.drawImage(this.images[40 + ((~0x35 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], 124, 32, 20);
        this.canvasGraphics.drawImage(this.images[38 + ((0x70 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], 162, 32, 20);
        this.canvasGraphics.drawImage(this.images[42 + ((~0x35 & 1 << (this.tick >> 2) % 8) >> (this.tick >> 2) % 8)], 200, 32, 20);
        this.canvasGraphics.drawImage(this.images[113], 6, 0, 20);
        if (this.subMenu == 0) {
            for (int i = 0; i < 3; ++i) {
                this.canvasGraphics.setColor(7077902);
                // Each item is drawn twice: first one pixel lower in a dark colour, then in place
                // in a brighter colour, with white for the selected item, which gives a shadow.
                this.canvasGraphics.drawString(TextTable.texts[121 + i], 152 - this.font.stringWidth(TextTable.texts[121 + i]) / 2, 114 + 30 * i + 1, 36);
                if (this.mainCursor == i) {
                    // drawSelector computes the row position from the cursor value it is given.
                    this.drawSelector(this.mainCursor, 152, 140, 114, 30);
                    this.canvasGraphics.setColor(-1);
                } else {
                    this.canvasGraphics.setColor(16031643);
                }

                this.canvasGraphics.drawString(TextTable.texts[121 + i], 152 - this.font.stringWidth(TextTable.texts[121 + i]) / 2, 114 + 30 * i, 36);
            }
        } else {
            // Same two-pass drawing for the two new/continue items, texts 124 and 125, using the
            // shared slotCounter as the index.
            slotCounter = 0;
            while (slotCounter < 2) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[124 + slotCounter], 152 - this.font.stringWidth(TextTable.texts[124 + slotCounter]) / 2, 114 + 30 * slotCounter + 1, 36);
                if (this.subCursor == slotCounter) {
                    this.drawSelector(this.subCursor, 152, 140, 114, 30);
                    this.canvasGraphics.setColor(-1);
                } else {
                    this.canvasGraphics.setColor(16031643);
                }

                this.canvasGraphics.drawString(TextTable.texts[124 + slotCounter], 152 - this.font.stringWidth(TextTable.texts[124 + slotCounter]) / 2, 114 + 30 * slotCounter, 36);
                ++slotCounter;
            }
        }
    }

    /**
     * Puts ">>" left of a centred column at centreX - columnWidth/2 - arrowWidth/2, at y top +
     * row*rowHeight.
     */
    public void drawSelector(int row, int centreX, int columnWidth, int top, int rowHeight) {
        // The arrow also gets the dark copy one pixel lower before the white one.
        this.canvasGraphics.setColor(7077902);
        this.canvasGraphics.drawString(">>", centreX - columnWidth / 2 - this.font.stringWidth(">>") / 2, top + 1 + row * rowHeight, 36);
        this.canvasGraphics.setColor(-1);
        this.canvasGraphics.drawString(">>", centreX - columnWidth / 2 - this.font.stringWidth(">>") / 2, top + row * rowHeight, 36);
    }

    /**
     * Prepares the opening pages. Mode 0 loads the picture and starts at page 0, mode 1 starts at
     * page 4 without a picture, and both start the opening music.
     */
    public void startOpening() {
        if (this.state[0] == 0) {
            // retry until the opening picture is loaded
            this.bgImage = null;
            while (this.bgImage == null) {
                try {
                    this.bgImage = Image.createImage("/op.png");
                } catch (Exception e) {
                    this.bgImage = null;
                    CanvasBase.reportError(e.toString());
                    e.printStackTrace();
                }
            }
        }

        // Discards queued keys so the press that chose the game does not count on the first page.
        this.resetInput();
        this.nowTime = System.currentTimeMillis();
        this.lastTime = System.currentTimeMillis();
        // Mode 1's page 4 reads texts 232 to 235, because drawOpening indexes texts 208 + line +
        // page * 6.
        if (this.state[0] == 0) {
            this.pageBlock = 0;
        } else {
            this.pageBlock = 4;
        }

        // Nothing is drawn this tick; updateOpening requests full redraws.
        this.dirtyFlags = 0;
        this.scene = 6;
        this.playMusic(4);
    }

    /**
     * Advances the opening pages and then starts the round by switching to scene 7.
     */
    public void updateOpening() {
        if (this.state[0] == 0) {
            this.nowTime = System.currentTimeMillis();
            // A page ends after 3 seconds or on fire; lastTime restarts only when the page
            // changes.
            if (3000L <= this.nowTime - this.lastTime || this.currentKey == 16 || this.currentKey == 5) {
                if (this.pageBlock < 3) {
                    ++this.pageBlock;
                    this.lastTime = this.nowTime;
                } else {
                    // After page 3 the picture is dropped and a collection requested before the
                    // round starts.
                    this.scene = 7;
                    this.bgImage = null;
                    System.gc();
                }
            }
        } else {
            this.nowTime = System.currentTimeMillis();
            // The single mode 1 page stays up to 12 seconds.
            if (12000L <= this.nowTime - this.lastTime || this.currentKey == 16 || this.currentKey == 5) {
                this.scene = 7;
            }
        }

        this.dirtyFlags = 12543;
    }

    /**
     * Draws each line five times: black copies shifted one pixel left, right, up and down, then
     * white on top, which outlines the text.
     */
    public void drawOpening() {
        if (this.state[0] == 0) {
            this.fillScreen(0);
            this.canvasGraphics.drawImage(this.bgImage, 0, 36, 20);
        } else {
            this.fillScreen(12845081);
        }

        // Strips from images[94] frame the top and bottom edges.
        this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        this.canvasGraphics.drawImage(this.images[94], 0, -16, 20);
        int i;
        if (this.state[0] == 0) {
            // Mode 0 draws six lines, spaced fontHeight + 4 apart, from y 60.
            for (i = 0; i < 6; ++i) {
                this.canvasGraphics.setColor(0);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2 - 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2 + 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 60 + i * (this.fontHeight + 4) - 1, 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 60 + i * (this.fontHeight + 4) + 1, 36);
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 60 + i * (this.fontHeight + 4), 36);
            }
        } else {
            // Mode 1 draws four lines, 30 pixels apart, from y 80.
            for (i = 0; i < 4; ++i) {
                this.canvasGraphics.setColor(0);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2 - 1, 80 + i * 30, 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2 + 1, 80 + i * 30, 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 80 + i * 30 - 1, 36);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 80 + i * 30 + 1, 36);
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawString(TextTable.texts[208 + i + this.pageBlock * 6], 120 - this.font.stringWidth(TextTable.texts[208 + i + this.pageBlock * 6]) / 2, 80 + i * 30, 36);
            }
        }
    }

    /**
     * Prepares a new round: clears the slots, sets up the mode's totals, primes the deal
     * countdowns and enters scene 8 in phase 0.
     */
    public void startRound() {
        this.resetInput();
        this.setSoftKeys(leftKey, rightKey);
        this.counters[0] = 0;
        this.counters[1] = 0;
        this.resetCards();
        if (this.state[0] == 0) {
            // The first day (day count 0) starts at level index 1 with experience EXP_TABLE[1] =
            // 100.
            if (this.state[3] == 0) {
                this.state[2] = 1;
                this.state[4] = EXP_TABLE[this.state[2]];
                this.state[14] = this.state[2];
            }

            // 1084 ticks: drawRound shows (state[1] + 1) / 6 seconds, and 1085 / 6 = 180 seconds,
            // shown as 3:00.
            this.state[1] = 1084;
            // The previous round's gains are added to the totals here and then zeroed, so the
            // result screen can count from the total to the total plus this round's gain.
            this.state[4] += this.state[7];
            this.state[5] += this.state[8];
            this.state[6] += this.state[9];
            this.state[7] = 0;
            this.state[8] = 0;
            this.state[9] = 0;
        } else {
            // Mode 1 allowance; each 2 points show as one icon.
            this.counters[2] = 16;
        }

        // While a slot is empty, cards[6] counts up each play tick, and a deal happens once it
        // reaches gameData[515 + level]. Example: with a threshold of 20, slot 1 starts at 19 and
        // deals after one tick, slot 0 starts at 10, and slot 2 starts at -30 and waits 50 ticks.
        this.cards[0][6] = this.gameData[515 + this.state[2]] / 2;
        this.cards[1][6] = this.gameData[515 + this.state[2]] - 1;
        this.cards[2][6] = -30;
        // The day count stops at 999.
        ++this.state[3];
        if (999 < this.state[3]) {
            this.state[3] = 999;
        }

        this.setDialog(-1, 0, 0, 0, 0, 0, "");
        this.dirtyFlags = 12543;
        this.scene = 8;
        this.playMusic(2);
    }

    /**
     * One tick of a round. Phase 1 runs the timer, the gauges, the deals and the order stages for
     * all three slots and resolves pad presses; the other phases show banners and wait. The dirty
     * bits set here tell drawRound what changed.
     */
    public void updateRound() {
        // Marks the round as active, so hiding the canvas pauses it.
        inRound = true;
        this.dirtyFlags = 0;
        ++this.counters[1];
        if (this.counters[0] == 1) {
            if (this.state[0] == 0) {
                // Mode 0: the clock runs down first; once it reaches 0, the round ends only after
                // all three slots are empty.
                if (0 < this.state[1]) {
                    --this.state[1];
                } else if (this.cards[0][0] == -1 && this.cards[1][0] == -1 && this.cards[2][0] == -1) {
                    this.counters[0] = 2;
                    this.counters[1] = 0;
                    this.setSoftKeys(leftKey, rightKey);
                    this.dirtyFlags |= 12543;
                    // Caps the gain so the total stays between 0 and EXP_LIMIT_MODE0. Example: a
                    // total of 1150 and a gain of 60 make 1210, so the gain becomes 1185 - 1150 =
                    // 35.
                    if (EXP_LIMIT_MODE0 < this.state[4] + this.state[7]) {
                        this.state[7] = EXP_LIMIT_MODE0 - this.state[4];
                    }

                    if (this.state[4] + this.state[7] < 0) {
                        this.state[7] = -this.state[4];
                    }
                }
            } else {
                // Mode 1 levels up when this round's experience reaches the next threshold;
                // state[4] stays 0 in mode 1 from resetStats, so the gain is the whole total. The
                // round switches to phase 3 for the level-up banner.
                if (this.state[2] != 19 && EXP_TABLE[this.state[2] + 1] <= this.state[7]) {
                    ++this.state[2];
                    this.counters[0] = 3;
                    this.counters[1] = 0;
                    this.setSoftKeys(leftKey, rightKey);
                    this.dirtyFlags |= 12543;
                }

                // An empty allowance ends the round; the gain is capped to EXP_LIMIT_MODE1 in the
                // same way.
                if (this.counters[2] == 0) {
                    this.counters[0] = 2;
                    this.counters[1] = 0;
                    this.setSoftKeys(leftKey, rightKey);
                    this.dirtyFlags |= 12543;
                    if (EXP_LIMIT_MODE1 < this.state[4] + this.state[7]) {
                        this.state[7] = EXP_LIMIT_MODE1 - this.state[4];
                    }

                    if (this.state[4] + this.state[7] < 0) {
                        this.state[7] = -this.state[4];
                    }
                }
            }

            // Per-tick counters: the dialog tick, the press timer, and each slot's stage tick or
            // deal countdown.
            ++this.dialogState[1];
            ++this.cardState[2];
            ++this.cards[0][6];
            ++this.cards[1][6];
            ++this.cards[2][6];
            // The gauge accumulator gains 5 per tick, or 10 once focus has left the slot. Example:
            // a period of 300 means 60 ticks per gauge point while the slot is untouched and 30
            // afterwards.
            if (this.cards[0][19] == 0) {
                this.cards[0][18] += 5;
            } else {
                this.cards[0][18] += 10;
            }

            if (this.cards[1][19] == 0) {
                this.cards[1][18] += 5;
            } else {
                this.cards[1][18] += 10;
            }

            if (this.cards[2][19] == 0) {
                this.cards[2][18] += 5;
            } else {
                this.cards[2][18] += 10;
            }

            this.dirtyFlags |= 128;
        } else if (this.counters[0] == 0) {
            // 0x10C3 sets the values 1, 2, 64, 128 and 4096: in drawRound 64 draws the banner, 128
            // the gauges and timer, and 4096 blanks the borders.
            this.dirtyFlags |= 0x10C3;
            // The phase 0 banner lasts 32 ticks, then play starts with the pause label.
            if (32 < this.counters[1]) {
                this.counters[0] = 1;
                this.counters[1] = 0;
                this.setSoftKeys(pauseLabel, rightKey);
                this.dirtyFlags |= 12543;
            }
        } else if (this.counters[0] == 2) {
            // Phase 2 redraws the banner and the gauges (bits 64 and 128) and after 16 ticks opens
            // the result.
            this.dirtyFlags |= 192;
            if (16 < this.counters[1]) {
                this.scene = 9;
            }
        } else {
            this.dirtyFlags |= 0x10C3;
            // Phase 3: mode 0 resumes by itself after 32 ticks, while mode 1 waits for fire below.
            if (this.state[0] == 0 && 32 < this.counters[1]) {
                this.counters[0] = 1;
                this.counters[1] = 0;
                this.setSoftKeys(pauseLabel, rightKey);
                this.dirtyFlags |= 12543;
            }
        }

        if (this.currentKey == 16 || this.currentKey == 5) {
            if (this.counters[0] == 1) {
                // Fire moves focus to the next occupied slot after the current one, trying current
                // + 1, current + 2 and finally the current slot itself. It is ignored while a
                // press is pending.
                if (this.cardState[0] != 0 && this.cardState[3] == 0) {
                    slotCounter = 0;
                    while (slotCounter < 3) {
                        if (this.cards[(this.cardState[1] + slotCounter + 1) % 3][0] != -1) {
                            this.selectCard((this.cardState[1] + slotCounter + 1) % 3);
                            break;
                        }
                        ++slotCounter;
                    }

                    this.updatePadTextBase();
                    // 4106 is 4096 + 8 + 2: it redraws the pad, the panels and the borders.
                    this.dirtyFlags |= 4106;
                }
            } else if (this.counters[0] == 3 || this.counters[0] == 0) {
                // The mode 1 level-up banner accepts fire only after 8 ticks; in the other cases
                // fire starts play at once.
                if (this.state[0] == 1 && this.counters[0] == 3) {
                    if (8 <= this.counters[1]) {
                        this.counters[0] = 1;
                        this.counters[1] = 0;
                        this.dirtyFlags |= 12543;
                        this.setSoftKeys(pauseLabel, rightKey);
                    }
                } else {
                    this.counters[0] = 1;
                    this.counters[1] = 0;
                    this.dirtyFlags |= 12543;
                    this.setSoftKeys(pauseLabel, rightKey);
                }
            }
        }

        // A direction key during play, with no press pending and the focused slot in a pad stage
        // (1 to 8), records the direction and starts a press. The press resolves at the end of the
        // next tick, which raises cardState[2] to 1, so for one tick drawRound shows the
        // highlighted arrow and the result mark.
        if ((this.currentKey == 12 || this.currentKey == 13 || this.currentKey == 14 || this.currentKey == 15 || this.currentKey == 2 || this.currentKey == 4 || this.currentKey == 6 || this.currentKey == 8) && this.cardState[3] == 0 && this.counters[0] == 1 && this.cards[this.cardState[1]][5] != 0 && this.cards[this.cardState[1]][5] != 9 && this.cards[this.cardState[1]][5] != 10 && this.cards[this.cardState[1]][5] != 11) {
            this.cardState[2] = 0;
            this.cardState[3] = 1;
            // Up maps to 12, down to 13, right to 14 and left to 15, the same numbers that index
            // cards[slot][12..15].
            if (this.currentKey == 12 || this.currentKey == 2) {
                this.cardState[5] = 12;
            } else if (this.currentKey == 15 || this.currentKey == 8) {
                this.cardState[5] = 13;
            } else if (this.currentKey == 14 || this.currentKey == 6) {
                this.cardState[5] = 14;
            } else if (this.currentKey == 13 || this.currentKey == 4) {
                this.cardState[5] = 15;
            }

            this.dirtyFlags |= 8;
        }

        // Pausing works only while the left label is pauseLabel, which holds during play.
        if (this.currentKey == 17 && this.labelTimer == 0 && this.currentLeft == pauseLabel) {
            this.setSoftKeys(backLabel, rightKey);
            this.scene = 13;
            this.savedNotice = 0;
            this.playMusic(1);
        }

        if (this.counters[0] == 1) {
            slotCounter = 0;
            while (slotCounter < 3) {
                // An empty slot deals when time remains in mode 0 (or at any time in mode 1) and
                // its countdown has reached the level's threshold.
                if (this.cards[slotCounter][0] == -1 && (0 < this.state[1] || this.state[0] != 0) && this.gameData[515 + this.state[2]] <= this.cards[slotCounter][6]) {
                    this.dealCard(slotCounter);
                    this.dirtyFlags |= 14;
                }

                if (this.cards[slotCounter][0] != -1) {
                    // A fresh card enters stage 1 with its pad choices filled in.
                    if (this.cards[slotCounter][5] == 0) {
                        this.cards[slotCounter][5] = 1;
                        this.cards[slotCounter][6] = 0;
                        this.setupCardSlots(slotCounter);
                        this.dirtyFlags |= 2;
                    } else if (this.cards[slotCounter][5] == 9) {
                        // Stage 9 lasts 9 ticks, then becomes stage 10, and the slot's score is
                        // computed from the picked fields.
                        if (this.cards[slotCounter][6] == 9) {
                            this.cards[slotCounter][5] = 10;
                            this.cards[slotCounter][6] = 0;
                            this.dirtyFlags |= 2;
                            this.cards[slotCounter][20] = this.calcScore(this.cards[slotCounter][9], this.cards[slotCounter][10]);
                        }

                        this.dirtyFlags |= 12;
                    } else if (this.cards[slotCounter][5] == 10) {
                        // First tick of stage 10: a picked order that differs from the wanted one
                        // costs 1 allowance point in mode 1 and switches the sprite offset.
                        // Experience changes by scoreCard, and the count of completed cards rises,
                        // kept so the total stays at most 99999.
                        if (this.cards[slotCounter][6] == 1) {
                            if (this.cards[slotCounter][7] != this.cards[slotCounter][9] || this.cards[slotCounter][8] != this.cards[slotCounter][10]) {
                                if (this.state[0] != 0) {
                                    --this.counters[2];
                                    if (this.counters[2] < 0) {
                                        this.counters[2] = 0;
                                    }
                                }

                                this.cards[slotCounter][1] = 10;
                            }

                            this.state[7] += this.scoreCard(slotCounter);
                            ++this.state[9];
                            if (99999 < this.state[6] + this.state[9]) {
                                this.state[9] = 99999 - this.state[6];
                            }

                            ++this.cards[slotCounter][6];
                        } else if (this.cards[slotCounter][6] == 5) {
                            if (slotCounter == this.cardState[1]) {
                                if (this.cards[slotCounter][7] == this.cards[slotCounter][9] && this.cards[slotCounter][8] == this.cards[slotCounter][10]) {
                                    this.setDialog(slotCounter, 0, 0, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[47 + this.gameData[583 + this.cards[slotCounter][0] * 7 + 1 + this.cards[slotCounter][3]] - 1]).append(" ").toString());
                                } else {
                                    this.setDialog(slotCounter, 0, 0, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[58 + this.gameData[583 + this.cards[slotCounter][0] * 7 + 3 + this.cards[slotCounter][3]] - 1]).append(" ").toString());
                                }
                            }
                        } else if (this.cards[slotCounter][6] == 60) {
                            // At tick 60 the score is banked, with the total capped at 9999990; an
                            // exact match counts toward accuracy, and the remaining gauge counts
                            // toward service.
                            this.state[8] += this.cards[slotCounter][20];
                            if (9999990 < this.state[5] + this.state[8]) {
                                this.state[8] = 9999990 - this.state[5];
                            }

                            if (this.cards[slotCounter][7] == this.cards[slotCounter][9] && this.cards[slotCounter][8] == this.cards[slotCounter][10]) {
                                ++this.state[10];
                            }

                            this.state[11] += this.cards[slotCounter][16];
                            ++this.cards[slotCounter][6];
                            this.dirtyFlags |= 15;
                        } else if (this.cards[slotCounter][6] == 80) {
                            this.cards[slotCounter][0] = -1;
                            this.cards[slotCounter][5] = 0;
                            this.cards[slotCounter][6] = -((this.random.nextInt() & Integer.MAX_VALUE) % 6);
                            this.dirtyFlags |= 14;
                        }
                    } else if (this.cards[slotCounter][5] == 11) {
                        // Timed out: tick 1 costs 2 allowance points in mode 1 and switches the
                        // sprite offset; tick 30 applies scoreCard and empties the slot.
                        if (this.cards[slotCounter][6] == 1) {
                            if (this.state[0] != 0) {
                                this.counters[2] -= 2;
                                if (this.counters[2] < 0) {
                                    this.counters[2] = 0;
                                }
                            }

                            this.cards[slotCounter][1] = 10;
                        } else if (this.cards[slotCounter][6] == 30) {
                            this.state[7] += this.scoreCard(slotCounter);
                            this.cards[slotCounter][0] = -1;
                            this.cards[slotCounter][5] = 0;
                            this.cards[slotCounter][6] = -((this.random.nextInt() & Integer.MAX_VALUE) % 6);
                            this.dirtyFlags |= 15;
                        }
                    } else if (this.cards[slotCounter][17] <= this.cards[slotCounter][18]) {
                        // With the gauge at 0 the order times out. It shows the timeout text in
                        // the second style and cancels a press pending on this slot.
                        if (this.cards[slotCounter][16] == 0) {
                            this.cards[slotCounter][5] = 11;
                            this.cards[slotCounter][6] = 0;
                            this.setDialog(slotCounter, 0, 1, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[69 + this.gameData[583 + this.cards[slotCounter][0] * 7 + 5 + this.cards[slotCounter][3]] - 1]).append(" ").toString());
                            if (this.cardState[1] == slotCounter && this.cardState[3] == 1) {
                                this.cardState[3] = 0;
                            }

                            this.dirtyFlags |= 8;
                        } else {
                            this.cards[slotCounter][18] -= this.cards[slotCounter][17];
                            --this.cards[slotCounter][16];
                        }
                    }
                }

                ++slotCounter;
            }

            // With no focus, the first occupied slot takes it.
            if (this.cardState[0] == 0) {
                slotCounter = 0;
                while (slotCounter < 3) {
                    if (this.cards[slotCounter][0] != -1) {
                        this.selectCard(slotCounter);
                        this.updatePadTextBase();
                        this.dirtyFlags |= 4106;
                        break;
                    }

                    ++slotCounter;
                }
            } else if (this.cards[this.cardState[1]][0] == -1) {
                if (this.cards[(this.cardState[1] + 1) % 3][0] != -1) {
                    this.selectCard((this.cardState[1] + 1) % 3);
                } else if (this.cards[(this.cardState[1] + 2) % 3][0] != -1) {
                    this.selectCard((this.cardState[1] + 2) % 3);
                } else {
                    this.cardState[0] = 0;
                    this.setDialog(-1, 0, 0, 0, 0, 0, "");
                }

                this.dirtyFlags |= 4110;
                this.updatePadTextBase();
            }

            this.updateDialogScroll();
            // Resolves the press started on the previous tick.
            if (this.cardState[3] == 1 && this.cardState[2] == 1) {
                this.cardState[3] = 0;
                // The choice under the pressed direction is ORed into the picked field at the
                // position dealCard used for the wanted value: nibbles at bits 12, 8, 4 and 0 of
                // cards[9] for stages 1 to 4, and bytes at bits 0, 8, 16 and 24 of cards[10] for
                // stages 5 to 8. Stage 1 also adds 16 when the order's third chain byte is -1, as
                // dealCard does for the wanted field, so an exact comparison can still succeed.
                if (this.cards[this.cardState[1]][5] == 1) {
                    this.cards[this.cardState[1]][9] |= this.cards[this.cardState[1]][this.cardState[5]] << 12;
                    if (this.gameData[535 + 8 * this.cards[this.cardState[1]][4] + 2] == -1) {
                        this.cards[this.cardState[1]][9] |= 16;
                    }
                } else if (this.cards[this.cardState[1]][5] == 2) {
                    this.cards[this.cardState[1]][9] |= this.cards[this.cardState[1]][this.cardState[5]] << 8;
                } else if (this.cards[this.cardState[1]][5] == 3) {
                    this.cards[this.cardState[1]][9] |= this.cards[this.cardState[1]][this.cardState[5]] << 4;
                } else if (this.cards[this.cardState[1]][5] == 4) {
                    this.cards[this.cardState[1]][9] |= this.cards[this.cardState[1]][this.cardState[5]];
                } else if (this.cards[this.cardState[1]][5] == 5) {
                    this.cards[this.cardState[1]][10] |= this.cards[this.cardState[1]][this.cardState[5]];
                } else if (this.cards[this.cardState[1]][5] == 6) {
                    this.cards[this.cardState[1]][10] |= this.cards[this.cardState[1]][this.cardState[5]] << 8;
                } else if (this.cards[this.cardState[1]][5] == 7) {
                    this.cards[this.cardState[1]][10] |= this.cards[this.cardState[1]][this.cardState[5]] << 16;
                } else if (this.cards[this.cardState[1]][5] == 8) {
                    this.cards[this.cardState[1]][10] |= this.cards[this.cardState[1]][this.cardState[5]] << 24;
                }

                // The next stage comes from the order's chain, the same walk dealCard and
                // buildDialogText use.
                this.cards[this.cardState[1]][5] = this.gameData[535 + 8 * this.cards[this.cardState[1]][4] + (this.cards[this.cardState[1]][5] - 1)];
                // Reaching stage 5 turns on the drawing of the byte fields in the slot panel;
                // reaching 9 hides the order text.
                if (this.cards[this.cardState[1]][5] == 5) {
                    this.cards[this.cardState[1]][11] = 1;
                } else if (this.cards[this.cardState[1]][5] == 9) {
                    this.setDialog(-1, 0, 0, 0, 0, 0, "");
                }

                // The new stage starts at tick 0 with fresh pad choices and the matching text
                // base.
                this.cards[this.cardState[1]][6] = 0;
                this.setupCardSlots(this.cardState[1]);
                this.updatePadTextBase();
                this.dirtyFlags |= 12;
            }

        }
    }

    /**
     * Paints the round by dirty bit: 4 for the slot panels, 8 for the pad and score, 128 for the
     * gauges, marks, focus arrows and clock, and 64 for the phase banners. The background, sprites
     * and text strip are drawn on every call.
     */
    public void drawRound(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        // Only a full redraw clears the area first.
        if (this.dirtyFlags == 12543) {
            this.fillScreen(0);
        }

        this.canvasGraphics.drawImage(this.images[0], 0, 0, 20);
        slotCounter = 0;
        while (slotCounter < 3) {
            if (this.cards[slotCounter][0] != -1) {
                // Sprite index is 1 + card id + cards[1], so a failed order shows the sprite 10
                // further on.
                this.canvasGraphics.drawImage(this.images[1 + this.cards[slotCounter][0] + this.cards[slotCounter][1]], 18 + slotCounter * 80, 42, 20);
            }

            ++slotCounter;
        }

        this.drawDialog();
        if ((this.dirtyFlags & 4) != 0) {
            slotCounter = 0;
            while (slotCounter < 3) {
                if (this.cards[slotCounter][0] == -1) {
                    this.canvasGraphics.drawImage(this.images[111], 0 + slotCounter * 80, 86, 20);
                } else if (this.cards[slotCounter][5] != 10) {
                    this.canvasGraphics.drawImage(this.images[112], 0 + slotCounter * 80, 86, 20);
                    // Until stage 5 only bits 8 to 15 of the picked base go to drawCardIcon, so
                    // the icon takes the stage 1 value and 0 for bits 4 to 7. Example: 0x2130
                    // becomes 0x2100.
                    if (this.cards[slotCounter][11] == 0) {
                        this.drawCardIcon(8 + slotCounter * 80, 97, this.cards[slotCounter][9] & 0xFF00);
                    } else {
                        this.drawCardIcon(8 + slotCounter * 80, 97, this.cards[slotCounter][9]);
                        this.drawToppings(0 + slotCounter * 80, 86, this.cards[slotCounter][10]);
                    }
                } else if (this.cards[slotCounter][5] == 10) {
                    this.canvasGraphics.drawImage(this.images[111], 0 + slotCounter * 80, 86, 20);
                    // A completed slot shows its score from tick 60, when the score is banked.
                    if (60 <= this.cards[slotCounter][6]) {
                        this.canvasGraphics.drawImage(this.images[97], 8 + slotCounter * 80, 110, 20);
                        this.drawNumber(this.cards[slotCounter][20], 56 + slotCounter * 80, 114);
                    }
                }
                ++slotCounter;
            }
        }

        if ((this.dirtyFlags & 8) != 0) {
            // Idle pad: redraws its background, the four arrows and the stage hint image indexed
            // by gameData[24 + stage - 1].
            if (this.cardState[3] == 0) {
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawLine(0, 148, 239, 148);
                this.canvasGraphics.setColor(16711680);
                this.canvasGraphics.fillRect(0, 149, 240, 65);
                this.canvasGraphics.setColor(8388608);
                this.canvasGraphics.drawLine(0, 214, 239, 214);
                this.canvasGraphics.drawImage(this.images[95], 0, 170, 20);
                this.canvasGraphics.drawImage(this.images[95], 136, 170, 20);
                this.canvasGraphics.drawImage(this.images[95], 69, 136, 20);
                this.canvasGraphics.drawImage(this.images[95], 68, 204, 20);
                if (this.cards[this.cardState[1]][5] != 0 && this.cards[this.cardState[1]][5] != 9 && this.cards[this.cardState[1]][5] != 10 && this.cards[this.cardState[1]][5] != 11) {
                    this.canvasGraphics.drawImage(this.images[24 + this.gameData[24 + this.cards[this.cardState[1]][5] - 1]], 0, 150, 20);
                }
            } else {
                // Pressed pad: the pressed arrow is highlighted with images[96].
                this.canvasGraphics.drawImage(this.images[95], 69, 136, 20);
                this.canvasGraphics.drawImage(this.images[95], 68, 204, 20);
                this.canvasGraphics.drawImage(this.images[95], 0, 170, 20);
                this.canvasGraphics.drawImage(this.images[95], 136, 170, 20);
                if (this.cardState[5] == 12) {
                    this.canvasGraphics.drawImage(this.images[96], 69, 136, 20);
                } else if (this.cardState[5] == 13) {
                    this.canvasGraphics.drawImage(this.images[96], 68, 204, 20);
                } else if (this.cardState[5] == 15) {
                    this.canvasGraphics.drawImage(this.images[96], 0, 170, 20);
                } else if (this.cardState[5] == 14) {
                    this.canvasGraphics.drawImage(this.images[96], 136, 170, 20);
                }
            }

            this.canvasGraphics.setColor(16031643);
            // The centre square marks the pressed side with a white bar.
            this.canvasGraphics.fillRect(104, 172, 32, 32);
            if (this.cardState[3] != 0) {
                this.canvasGraphics.setColor(-1);
                if (this.cardState[5] == 12) {
                    this.canvasGraphics.fillRect(114, 172, 12, 6);
                } else if (this.cardState[5] == 13) {
                    this.canvasGraphics.fillRect(114, 198, 12, 6);
                } else if (this.cardState[5] == 14) {
                    this.canvasGraphics.fillRect(130, 182, 6, 12);
                } else if (this.cardState[5] == 15) {
                    this.canvasGraphics.fillRect(104, 182, 6, 12);
                }
            }

            this.canvasGraphics.drawImage(this.images[31], 102, 170, 20);
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(172, 216, 68, 24);
            // The score total is capped at 9999990 in updateRound, which fits the 7 digits
            // drawNumber shows.
            this.drawNumber(this.state[5] + this.state[8], 228, 220);
            this.canvasGraphics.drawImage(this.images[58], 230, 220, 20);
            if (this.cards[this.cardState[1]][5] != 0 && this.cards[this.cardState[1]][5] != 9 && this.cards[this.cardState[1]][5] != 10 && this.cards[this.cardState[1]][5] != 11) {
                this.canvasGraphics.setColor(0);
                // Idle: each direction shows texts[cardState[4] + choice] at its side. During a
                // press, the pressed side instead shows one of two fixed glyphs, chosen by
                // cardMatches.
                if (this.cardState[3] == 0) {
                    this.canvasGraphics.drawString(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][15]], 52 - this.font.stringWidth(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][15]]) / 2, 190 + this.fontHeight / 2 - 1, 36);
                    this.canvasGraphics.drawString(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][14]], 188 - this.font.stringWidth(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][14]]) / 2, 190 + this.fontHeight / 2 - 1, 36);
                    this.canvasGraphics.drawString(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][12]], 120 - this.font.stringWidth(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][12]]) / 2, 156 + this.fontHeight / 2 - 1, 36);
                    this.canvasGraphics.drawString(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][13]], 120 - this.font.stringWidth(TextTable.texts[this.cardState[4] + this.cards[this.cardState[1]][13]]) / 2, 224 + this.fontHeight / 2 - 1, 36);
                } else if (this.cardMatches() != 0) {
                    if (this.cardState[5] == 12) {
                        this.canvasGraphics.drawString("\u5c0d", 120 - this.font.stringWidth("\u5c0d") / 2, 156 + this.fontHeight / 2 - 1, 36);
                    } else if (this.cardState[5] == 13) {
                        this.canvasGraphics.drawString("\u5c0d", 120 - this.font.stringWidth("\u5c0d") / 2, 224 + this.fontHeight / 2 - 1, 36);
                    } else if (this.cardState[5] == 14) {
                        this.canvasGraphics.drawString("\u5c0d", 188 - this.font.stringWidth("\u5c0d") / 2, 190 + this.fontHeight / 2 - 1, 36);
                    } else if (this.cardState[5] == 15) {
                        this.canvasGraphics.drawString("\u5c0d", 52 - this.font.stringWidth("\u5c0d") / 2, 190 + this.fontHeight / 2 - 1, 36);
                    }
                } else if (this.cardState[5] == 12) {
                    this.canvasGraphics.drawString("\u932f", 120 - this.font.stringWidth("\u932f") / 2, 156 + this.fontHeight / 2 - 1, 36);
                } else if (this.cardState[5] == 13) {
                    this.canvasGraphics.drawString("\u932f", 120 - this.font.stringWidth("\u932f") / 2, 224 + this.fontHeight / 2 - 1, 36);
                } else if (this.cardState[5] == 14) {
                    this.canvasGraphics.drawString("\u932f", 188 - this.font.stringWidth("\u932f") / 2, 190 + this.fontHeight / 2 - 1, 36);
                } else if (this.cardState[5] == 15) {
                    this.canvasGraphics.drawString("\u932f", 52 - this.font.stringWidth("\u932f") / 2, 190 + this.fontHeight / 2 - 1, 36);
                }
            }
        }

        if ((this.dirtyFlags & 128) != 0) {
            slotCounter = 0;
            while (slotCounter < 3) {
                if (this.cards[slotCounter][0] != -1) {
                    this.drawGauge(60 + slotCounter * 80, 64, this.cards[slotCounter][16]);
                    if (this.cards[slotCounter][5] == 10) {
                        // The stage 1 value v picks a pair of frames at (v - 1) * 2, and bit 2 of
                        // the stage tick adds 0 or 1, so the frame flips every 4 ticks. Example: v
                        // = 3 alternates images 40 and 41.
                        int frameOffset = (((this.cards[slotCounter][9] & 0xF000) >> 12) - 1) * 2;
                        this.canvasGraphics.drawImage(this.images[36 + ((this.cards[slotCounter][6] & 7) >> 2) + frameOffset], 16 + slotCounter * 80, 72, 20);
                    }
                }
                ++slotCounter;
            }

            if (this.cardState[0] != 0) {
                this.canvasGraphics.setColor(13940846);
                // The arrows on either side of the focused slot move 2 pixels outwards on odd
                // ticks.
                this.canvasGraphics.drawImage(this.images[32], 2 + this.cardState[1] * 80 - (this.tick & 1) * 2, 44, 20);
                this.canvasGraphics.drawImage(this.images[33], 58 + this.cardState[1] * 80 + (this.tick & 1) * 2, 44, 20);
            }

            slotCounter = 0;
            while (slotCounter < 3) {
                if (this.cards[slotCounter][0] != -1) {
                    // From tick 5 of stage 9, images 61 and 62 alternate each tick at offsets read
                    // from gameData[653..656].
                    if (this.cards[slotCounter][5] == 9 && 5 <= this.cards[slotCounter][6]) {
                        int blink = this.cards[slotCounter][6] & 1;
                        this.canvasGraphics.drawImage(this.images[61 + blink], this.gameData[653 + blink * 2] + slotCounter * 80, this.gameData[653 + blink * 2 + 1] + 24, 20);
                    } else if (this.cards[slotCounter][5] == 10 && 5 <= this.cards[slotCounter][6] && this.cards[slotCounter][6] < 60) {
                        // Until tick 60, completed slots show images[47] for an exact match and
                        // images[46] otherwise; timed-out slots show images[46].
                        if (this.cards[slotCounter][7] == this.cards[slotCounter][9] && this.cards[slotCounter][8] == this.cards[slotCounter][10]) {
                            this.canvasGraphics.drawImage(this.images[47], 54 + slotCounter * 80, 38, 20);
                        } else {
                            this.canvasGraphics.drawImage(this.images[46], 54 + slotCounter * 80, 38, 20);
                        }
                    } else if (this.cards[slotCounter][5] == 11) {
                        this.canvasGraphics.drawImage(this.images[46], 54 + slotCounter * 80, 38, 20);
                    }
                }
                ++slotCounter;
            }

            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(0, 216, 68, 24);
            if (this.state[0] == 0) {
                this.canvasGraphics.drawImage(this.images[90], 8, 220, 20);
                // Mode 0 clock, which shows 3:00 when a round starts.
                this.drawTime((this.state[1] + 1) / 6, 28, 220);
            } else {
                // Mode 1 allowance as up to 8 icons, 4 columns by 2 rows, each worth 2 points.
                // Icon k = column * 2 + row is drawn full when 2k < counters[2] - 1 and half when
                // 2k + 1 equals counters[2]. Example: 5 points give two full icons and a half one;
                // 16 give eight full icons.
                slotCounter = 0;
                while (slotCounter < 4) {
                    rowCounter = 1;
                    while (0 <= rowCounter) {
                        if ((slotCounter * 2 + rowCounter) * 2 < this.counters[2] - 1) {
                            this.canvasGraphics.drawImage(this.images[44], 0 + slotCounter * 16, 218 + (1 - rowCounter) * 12, 20);
                        } else if ((slotCounter * 2 + rowCounter) * 2 + 1 == this.counters[2]) {
                            this.canvasGraphics.drawImage(this.images[45], 0 + slotCounter * 16, 218 + (1 - rowCounter) * 12, 20);
                        }

                        --rowCounter;
                    }

                    ++slotCounter;
                }
            }
        }

        // Banners for the non-play phases. The opening banner shows the day text for 8 ticks, then
        // images 23, 22 and 21 for 8 ticks each.
        if ((this.dirtyFlags & 64) != 0 && this.counters[0] != 1) {
            if (this.counters[0] != 3) {
                if (this.counters[0] == 0) {
                    this.canvasGraphics.drawImage(this.images[110], 20, 88, 20);
                    if (this.counters[1] < 8) {
                        this.canvasGraphics.setColor(0);
                        this.canvasGraphics.fillRect(28, 28, 184, 50);
                        this.canvasGraphics.setColor(16777215);
                        this.canvasGraphics.drawRect(30, 30, 178, 44);
                        this.canvasGraphics.setColor(16744192);
                        if (this.state[0] == 0) {
                            // Mode 0 builds the banner from the day count and fixed text; mode 1
                            // uses a fixed string.
                            this.canvasGraphics.drawString(new StringBuffer().append(this.state[3]).append("\u5929\u958b\u59cb").toString(), 120, 54 + this.fontHeight / 2 - 1, 33);
                        } else {
                            this.canvasGraphics.drawString("\u958b\u59cb\u71df\u696d", 120, 54 + this.fontHeight / 2 - 1, 33);
                        }
                    } else if (this.counters[1] < 16) {
                        this.canvasGraphics.drawImage(this.images[23], 112, 36, 20);
                    } else if (this.counters[1] < 24) {
                        this.canvasGraphics.drawImage(this.images[22], 112, 36, 20);
                    } else {
                        this.canvasGraphics.drawImage(this.images[21], 112, 36, 20);
                    }
                } else {
                    // Phase 2 shows the closing banner.
                    this.canvasGraphics.setColor(0);
                    this.canvasGraphics.fillRect(28, 28, 184, 50);
                    this.canvasGraphics.setColor(16777215);
                    this.canvasGraphics.drawRect(30, 30, 178, 44);
                    this.canvasGraphics.setColor(16744192);
                    if (this.state[0] == 0) {
                        this.canvasGraphics.drawString(new StringBuffer().append("\u7b2c").append(this.state[3]).append("\u5929\u7d50\u675f").toString(), 120, 54 + this.fontHeight / 2 - 1, 33);
                    } else {
                        this.canvasGraphics.drawString("\u71df\u696d\u7d50\u675f", 120, 54 + this.fontHeight / 2 - 1, 33);
                    }
                }
            } else if (this.state[0] == 0) {
                // Phase 3 in mode 0 shows the resume banner texts[12] and the same image sequence;
                // mode 1 shows images[93].
                if (this.counters[1] < 8) {
                    this.canvasGraphics.setColor(0);
                    this.canvasGraphics.fillRect(28, 28, 184, 50);
                    this.canvasGraphics.setColor(16777215);
                    this.canvasGraphics.drawRect(30, 30, 178, 44);
                    this.canvasGraphics.setColor(16744192);
                    this.canvasGraphics.drawString(TextTable.texts[12], 120 - this.font.stringWidth(TextTable.texts[12]) / 2, 54 + this.fontHeight / 2 - 1, 36);
                } else if (this.counters[1] < 16) {
                    this.canvasGraphics.drawImage(this.images[23], 112, 36, 20);
                } else if (this.counters[1] < 24) {
                    this.canvasGraphics.drawImage(this.images[22], 112, 36, 20);
                } else {
                    this.canvasGraphics.drawImage(this.images[21], 112, 36, 20);
                }
            } else {
                this.canvasGraphics.drawImage(this.images[93], 40, 66, 20);
            }
        }

    }

    /**
     * Zeros every state entry except 0 (the mode) and 1 (the clock), which the menu and startRound
     * set.
     */
    public void resetStats() {
        this.state[2] = 0;
        this.state[4] = 0;
        this.state[5] = 0;
        this.state[6] = 0;
        this.state[3] = 0;
        this.state[7] = 0;
        this.state[8] = 0;
        this.state[9] = 0;
        this.state[10] = 0;
        this.state[11] = 0;
        this.state[12] = 0;
        this.state[13] = 0;
        this.state[14] = 0;
    }

    /**
     * Empties all three slots and drops focus before a round. cards[19] is not reset here;
     * dealCard clears it.
     */
    public void resetCards() {
        for(int i = 0; i < 3; ++i) {
            this.cards[i][0] = -1;
            this.cards[i][2] = 0;
            this.cards[i][3] = 0;
            this.cards[i][4] = 0;
            this.cards[i][5] = 0;
            this.cards[i][6] = 0;
            this.cards[i][7] = 0;
            this.cards[i][8] = 0;
            this.cards[i][9] = 0;
            this.cards[i][10] = 0;
            this.cards[i][11] = 0;
            this.cards[i][12] = 0;
            this.cards[i][13] = 0;
            this.cards[i][14] = 0;
            this.cards[i][15] = 0;
            this.cards[i][16] = 0;
            this.cards[i][17] = 0;
            this.cards[i][18] = 0;
            this.cards[i][20] = 0;
            this.cards[i][1] = 0;
        }

        this.cardState[0] = 0;
        this.cardState[1] = 0;
        this.cardState[2] = 0;
        this.cardState[3] = 0;
    }

    /**
     * Fills an empty slot with a new order. It chooses a card id different from the other slots'
     * ids, sets up the gauge and an order type for the level, then draws one wanted value per
     * stage of the type's chain from weighted tables in gameData.
     */
    public void dealCard(int slot) {
        // Tables indexed by cards[2] later use the level at deal time, even if the level changes
        // afterwards.
        this.cards[slot][2] = this.state[2];
        this.cards[slot][3] = this.random.nextInt() & 1;
        this.cards[slot][5] = 0;
        this.cards[slot][6] = 0;
        this.cards[slot][7] = 0;
        this.cards[slot][8] = 0;
        this.cards[slot][9] = 0;
        this.cards[slot][10] = 0;
        this.cards[slot][11] = 0;
        this.cards[slot][20] = 0;
        this.cards[slot][1] = 0;

        int id;
        // Draws ids 0 to 9 until it finds one no slot uses. The slot being filled holds -1, and
        // ten ids for three slots always leave a choice.
        do {
            id = (this.random.nextInt() & Integer.MAX_VALUE) % 10;
        } while (id == this.cards[0][0] || id == this.cards[1][0] || id == this.cards[2][0]);

        this.cards[slot][0] = id;
        this.cards[slot][16] = 7;
        // Period = (gameData[583 + 7 * id] - gameData[495 + level]), minus 5 with chance (level +
        // 1) / 100, then times 10. Example: 40 - 10 = 30, and at level 3 a 4% chance of 25, giving
        // 300 or 250.
        this.cards[slot][17] = this.gameData[583 + this.cards[slot][0] * 7] - this.gameData[495 + this.cards[slot][2]];
        this.cards[slot][18] = 0;
        this.cards[slot][19] = 0;
        if ((this.random.nextInt() & Integer.MAX_VALUE) % 100 <= this.cards[slot][2]) {
            this.cards[slot][17] -= 5;
        }

        this.cards[slot][17] *= 10;
        // Order type is drawn uniformly from gameData[155 + level] - 1 to gameData[175 + level] -
        // 1. Example: bounds 3 and 5 give type 2, 3 or 4.
        this.cards[slot][4] = (this.random.nextInt() & Integer.MAX_VALUE) % (1 + this.gameData[175 + this.cards[slot][2]] - this.gameData[155 + this.cards[slot][2]]) + this.gameData[155 + this.cards[slot][2]] - 1;
        // walk the order's steps (gameData chain) until the end marker 9
        for(byte stage = 1; stage != 9; stage = this.gameData[535 + 8 * this.cards[slot][4] + (stage - 1)]) {
            int v;
            int step;
            byte type;
            // Stage 1 draws v below the total gameData[73 + count] and takes the first step from 1
            // whose cumulative weight gameData[73 + step] exceeds v. This gives a 1-based value
            // stored in bits 12 to 15. Example: weights 4, 7, 10 with count 3 and v = 5 pick 2.
            if (stage == 1) {
                type = this.gameData[195 + this.cards[slot][2]];
                v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[73 + type];

                for(step = 1; this.gameData[73 + step] <= v; ++step) {
                }

                this.cards[slot][7] |= step << 12;
            } else if (stage == 2) {
                type = this.gameData[215 + this.cards[slot][2]];
                v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[78 + type - 1];

                for(step = 0; this.gameData[78 + step] <= v; ++step) {
                }

                this.cards[slot][7] |= step << 8;
            } else if (stage == 3) {
                type = this.gameData[235 + this.cards[slot][2]];
                v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[83 + type];

                for(step = 1; this.gameData[83 + step] <= v; ++step) {
                }

                this.cards[slot][7] |= step << 4;
            } else if (stage == 4) {
                type = this.gameData[255 + this.cards[slot][2]];
                v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[86 + type - 1];

                for(step = 0; this.gameData[86 + step] <= v; ++step) {
                }

                this.cards[slot][7] |= step;
            } else {
                // Stages 5 to 8 share the table at 91 and the count at 275 + level.
                type = this.gameData[275 + this.cards[slot][2]];
                v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[91 + type];
                // Stage 6 draws again until its value differs from the one stage 5 stored in the
                // low byte.
                if (stage == 6) {
                    do {
                        for(step = 1; this.gameData[91 + step] <= v; ++step) {
                        }

                        v = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[91 + type];
                    } while((this.cards[slot][8] & 255) == step);
                } else {
                    for(step = 1; this.gameData[91 + step] <= v; ++step) {
                    }
                }

                // Each of stages 5 to 8 owns one byte of cards[8], lowest byte first.
                if (stage == 5) {
                    this.cards[slot][8] |= step;
                } else if (stage == 6) {
                    this.cards[slot][8] |= step << 8;
                } else if (stage == 7) {
                    this.cards[slot][8] |= step << 16;
                } else if (stage == 8) {
                    this.cards[slot][8] |= step << 24;
                }
            }
        }

        // A third chain byte of -1 adds 16, which is a 1 in bits 4 to 7; the press handler adds
        // the same to the picked field.
        if (this.gameData[535 + 8 * this.cards[slot][4] + 2] == -1) {
            this.cards[slot][7] |= 16;
        }

    }

    /**
     * Fills the four pad choices cards[12..15] for the slot's current stage. choices[0] is the
     * wanted value, followed by up to three other distinct values. The wanted value is placed at a
     * number of random positions given by one gameData table; the remaining positions take the
     * other choices in turn, and the index stops at a limit read from a second table.
     */
    public void setupCardSlots(int slot) {
        int[] choices = new int[4];
        // -1 marks a free position for the placement loops.
        this.cards[slot][12] = -1;
        this.cards[slot][13] = -1;
        this.cards[slot][14] = -1;
        this.cards[slot][15] = -1;
        choices[0] = -1;
        choices[1] = -1;
        choices[2] = -1;
        choices[3] = -1;
        int count = 0;
        int value = 0;
        // Stage 1: the other values run from 1 to the level's option count, and the loop stops
        // early when there are fewer than four options. Example: wanted 2, one copy, limit 3 and
        // choices 2, 4, 1, 3: one random position gets 2 and the others get 4, 1 and 3.
        if (this.cards[slot][5] == 1) {
            choices[count] = (this.cards[slot][7] & 0xF000) >> 12;
            ++count;

            while(count < 4) {
                value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[195 + this.cards[slot][2]] + 1;
                if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value) {
                    choices[count] = value;
                    ++count;
                }

                if (this.gameData[195 + this.cards[slot][2]] == count) {
                    break;
                }
            }

            int index = 0;
            int placed = 0;

            // Places choices[0] until gameData[295 + level] positions hold it.
            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    ++placed;
                }
            } while(placed != this.gameData[295 + this.cards[slot][2]]);

            ++index;

            // Fills each remaining free position with choices[index]. The index advances after
            // each placement but stops at gameData[395 + level], so later positions repeat that
            // choice.
            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    if (index < this.gameData[395 + this.cards[slot][2]]) {
                        ++index;
                    }
                }
            } while(this.cards[slot][12] == -1 || this.cards[slot][13] == -1 || this.cards[slot][14] == -1 || this.cards[slot][15] == -1);
        } else if (this.cards[slot][5] == 2) {
            // Stage 2 mirrors stage 1 with zero-based values and the tables at 215, 315 and 415.
            choices[count] = (this.cards[slot][7] & 3840) >> 8;
            ++count;

            while(count < 4) {
                value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[215 + this.cards[slot][2]];
                if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value) {
                    choices[count] = value;
                    ++count;
                }

                if (this.gameData[215 + this.cards[slot][2]] == count) {
                    break;
                }
            }

            int index = 0;
            int placed = 0;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    ++placed;
                }
            } while(placed != this.gameData[315 + this.cards[slot][2]]);

            ++index;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    if (index < this.gameData[415 + this.cards[slot][2]]) {
                        ++index;
                    }
                }
            } while(this.cards[slot][12] == -1 || this.cards[slot][13] == -1 || this.cards[slot][14] == -1 || this.cards[slot][15] == -1);
        } else if (this.cards[slot][5] == 3) {
            // Stage 3 uses 1-based values and the tables at 235, 335 and 435.
            choices[count] = (this.cards[slot][7] & 240) >> 4;
            ++count;

            while(count < 4) {
                value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[235 + this.cards[slot][2]] + 1;
                if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value) {
                    choices[count] = value;
                    ++count;
                }

                if (this.gameData[235 + this.cards[slot][2]] == count) {
                    break;
                }
            }

            int index = 0;
            int placed = 0;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    ++placed;
                }
            } while(placed != this.gameData[335 + this.cards[slot][2]]);

            ++index;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    if (index < this.gameData[435 + this.cards[slot][2]]) {
                        ++index;
                    }
                }
            } while(this.cards[slot][12] == -1 || this.cards[slot][13] == -1 || this.cards[slot][14] == -1 || this.cards[slot][15] == -1);
        } else if (this.cards[slot][5] == 4) {
            // Stage 4 uses zero-based values and the tables at 255, 355 and 455.
            choices[count] = this.cards[slot][7] & 15;
            ++count;

            while(count < 4) {
                value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[255 + this.cards[slot][2]];
                if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value) {
                    choices[count] = value;
                    ++count;
                }

                if (this.gameData[255 + this.cards[slot][2]] == count) {
                    break;
                }
            }

            int index = 0;
            int placed = 0;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    ++placed;
                }
            } while(placed != this.gameData[355 + this.cards[slot][2]]);

            ++index;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    if (index < this.gameData[455 + this.cards[slot][2]]) {
                        ++index;
                    }
                }
            } while(this.cards[slot][12] == -1 || this.cards[slot][13] == -1 || this.cards[slot][14] == -1 || this.cards[slot][15] == -1);
        } else if (this.cards[slot][5] == 5 || this.cards[slot][5] == 6 || this.cards[slot][5] == 7 || this.cards[slot][5] == 8) {
            // Byte stages: the other values run from 1 to the count at 275 + level and must also
            // differ from the other three wanted bytes, so a wrong choice is never another part of
            // the same order. These loops stop only once three such values are found.
            if (this.cards[slot][5] == 5) {
                choices[count] = this.cards[slot][8] & 255;
                ++count;

                while(count < 4) {
                    value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[275 + this.cards[slot][2]] + 1;
                    if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value && (this.cards[slot][8] & 0xFF00) >> 8 != value && (this.cards[slot][8] & 16711680) >> 16 != value && (this.cards[slot][8] & -16777216) >> 24 != value) {
                        choices[count] = value;
                        ++count;
                    }
                }
            } else if (this.cards[slot][5] == 6) {
                choices[count] = (this.cards[slot][8] & 0xFF00) >> 8;
                ++count;

                while(count < 4) {
                    value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[275 + this.cards[slot][2]] + 1;
                    if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value && (this.cards[slot][8] & 255) >> 0 != value && (this.cards[slot][8] & 16711680) >> 16 != value && (this.cards[slot][8] & -16777216) >> 24 != value) {
                        choices[count] = value;
                        ++count;
                    }
                }
            } else if (this.cards[slot][5] == 7) {
                choices[count] = (this.cards[slot][8] & 16711680) >> 16;
                ++count;

                while(count < 4) {
                    value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[275 + this.cards[slot][2]] + 1;
                    if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value && (this.cards[slot][8] & 255) >> 0 != value && (this.cards[slot][8] & 0xFF00) >> 8 != value && (this.cards[slot][8] & -16777216) >> 24 != value) {
                        choices[count] = value;
                        ++count;
                    }
                }
            } else {
                choices[count] = (this.cards[slot][8] & -16777216) >> 24;
                ++count;

                while(count < 4) {
                    value = (this.random.nextInt() & Integer.MAX_VALUE) % this.gameData[275 + this.cards[slot][2]] + 1;
                    if (choices[0] != value && choices[1] != value && choices[2] != value && choices[3] != value && (this.cards[slot][8] & 255) >> 0 != value && (this.cards[slot][8] & 0xFF00) >> 8 != value && (this.cards[slot][8] & 16711680) >> 16 != value) {
                        choices[count] = value;
                        ++count;
                    }
                }
            }

            int index = 0;
            int placed = 0;

            // Placement for the byte stages uses the tables at 375 and 475.
            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    ++placed;
                }
            } while(placed != this.gameData[375 + this.cards[slot][2]]);

            ++index;

            do {
                int pos = (this.random.nextInt() & Integer.MAX_VALUE) % 4;
                if (this.cards[slot][12 + pos] == -1) {
                    this.cards[slot][12 + pos] = choices[index];
                    if (index < this.gameData[475 + this.cards[slot][2]]) {
                        ++index;
                    }
                }
            } while(this.cards[slot][12] == -1 || this.cards[slot][13] == -1 || this.cards[slot][14] == -1 || this.cards[slot][15] == -1);
        }

        choices = null;
    }

    /**
     * Scores the picked fields by summing one gameData value per field, then multiplying by 10.
     * The nibbles index tables at 32, 37, 42 and 45, and each byte indexes the table at 50; a
     * field of 0 still adds its table's first entry. Example: entries summing to 17 give 170.
     */
    public int calcScore(int v, int w) {
        int score = 0;
        score += this.gameData[32 + ((v & 0xF000) >> 12)];
        score += this.gameData[37 + ((v & 3840) >> 8)];
        score += this.gameData[42 + ((v & 240) >> 4)];
        score += this.gameData[45 + ((v & 15) >> 0)];
        score += this.gameData[50 + ((w & 255) >> 0)];
        score += this.gameData[50 + ((w & 0xFF00) >> 8)];
        score += this.gameData[50 + ((w & 16711680) >> 16)];
        score += this.gameData[50 + ((w & -16777216) >> 24)];
        score *= 10;
        return score;
    }

    /**
     * Experience change for a finished slot. A completed order earns 4, plus 2 if exact, or minus
     * 3 for each of the eight fields that differ, and minus 4 more when the gauge is below 2. A
     * timed-out order loses 20. Card id 2 multiplies the result by 5 and adds 12 for an exact
     * match. Examples: exact with gauge 5 gives 6; one wrong field with gauge 1 gives -3; id 2
     * exact gives 42; id 2 timed out gives -100.
     */
    public int scoreCard(int i) {
        int score = 0;
        if (this.cards[i][5] == 10) {
            score += 4;
            if (this.cards[i][7] == this.cards[i][9] && this.cards[i][8] == this.cards[i][10]) {
                score += 2;
            } else {
                if ((this.cards[i][7] & 0xF000) != (this.cards[i][9] & 0xF000)) {
                    score -= 3;
                }

                if ((this.cards[i][7] & 3840) != (this.cards[i][9] & 3840)) {
                    score -= 3;
                }

                if ((this.cards[i][7] & 240) != (this.cards[i][9] & 240)) {
                    score -= 3;
                }

                if ((this.cards[i][7] & 15) != (this.cards[i][9] & 15)) {
                    score -= 3;
                }

                if ((this.cards[i][8] & 255) != (this.cards[i][10] & 255)) {
                    score -= 3;
                }

                if ((this.cards[i][8] & 0xFF00) != (this.cards[i][10] & 0xFF00)) {
                    score -= 3;
                }

                if ((this.cards[i][8] & 16711680) != (this.cards[i][10] & 16711680)) {
                    score -= 3;
                }

                if ((this.cards[i][8] & -16777216) != (this.cards[i][10] & -16777216)) {
                    score -= 3;
                }
            }

            if (this.cards[i][16] < 2) {
                score -= 4;
            }
        } else {
            score -= 20;
        }

        if (this.cards[i][0] == 2) {
            score *= 5;
            if (this.cards[i][7] == this.cards[i][9] && this.cards[i][8] == this.cards[i][10]) {
                score += 12;
            }
        }

        return score;
    }

    // draws a right-aligned number of up to 7 digits ending at x
    public void drawNumber(int value, int x, int y) {
        int divisor = 1000000;
        int digits = 7;
        // Counts digits by shrinking the divisor until it no longer exceeds the value. Example:
        // 345 stops at divisor 100 with 3 digits; 0 and any negative value end with 0 digits.
        for (; 0 < digits && divisor > value; divisor /= 10, digits--) {
        }
        if (digits == 0) {
            // With zero digits a single 0 is drawn.
            this.canvasGraphics.drawImage(this.images[48], x + 2 - 8, y, 20);
        }
        for (; 0 < digits; digits--) {
            if (value == 0) {
                // Digits are 8 pixels apart, and the leftmost of n digits sits at x + 2 - 8n.
                // Example: 345 draws 3 at x - 22, 4 at x - 14 and 5 at x - 6.
                this.canvasGraphics.drawImage(this.images[48], x + 2 - digits * 8, y, 20);
            } else {
                this.canvasGraphics.drawImage(this.images[48 + value / divisor], x + 2 - digits * 8, y, 20);
            }
            // Removes the drawn digit: 345 becomes 45 and the divisor becomes 10.
            value -= value / divisor * divisor;
            divisor /= 10;
        }
    }

    // draws the remaining time as m:ss
    public void drawTime(int seconds, int x, int y) {
        // Minutes as one digit image, then the separator images[59], then two second digits.
        // Example: 95 shows 1, separator, 3, 5; 180 shows 3, separator, 0, 0.
        this.canvasGraphics.drawImage(this.images[48 + seconds / 60], x, y, 20);
        this.canvasGraphics.drawImage(this.images[59], x + 10, y + 2, 20);
        if (seconds % 60 == 0) {
            this.canvasGraphics.drawImage(this.images[48], x + 16, y, 20);
            this.canvasGraphics.drawImage(this.images[48], x + 24, y, 20);
        } else {
            this.canvasGraphics.drawImage(this.images[48 + seconds % 60 / 10], x + 16, y, 20);
            this.canvasGraphics.drawImage(this.images[48 + seconds % 60 % 10], x + 24, y, 20);
        }
    }

    /**
     * Draws the frame image, then a bar of level * 2 - 2 pixels ending at y + 28, then a line on
     * top. Example: the full level 7 is 12 pixels high starting at y + 14; levels 0 and 1 show no
     * bar.
     */
    public void drawGauge(int x, int y, int level) {
        this.canvasGraphics.drawImage(this.images[30], x, y + 5, 20);
        if (1 < level) {
            this.canvasGraphics.setColor(65535);
            this.canvasGraphics.fillRect(x + 5, y + 28 - level * 2, 8, level * 2 - 2);
        }
        this.canvasGraphics.setColor(CanvasBase.mapColor(16777215));
        this.canvasGraphics.drawLine(x + 10, y + 8, x + 10, y + 25);
    }

    /**
     * Lays the order out as margin, opening text, one entry per stage in chain order with
     * separators, then the closing string and margin, so it scrolls in from and out to blank
     * space. Text bases 80, 85, 90, 93 and 98 match updatePadTextBase, so the pad names the same
     * values.
     */
    public String buildDialogText(int orderType, int baseFlags, int toppingFlags) {
        byte stage = 1;
        // Example: a digitWidth of 12 adds 240 / 12 + 1 = 21 copies of texts[44] after the
        // padding.
        String margin = new StringBuffer().append("").append(this.padText).toString();
        for (int i = 0; i < 240 / this.digitWidth + 1; i++) {
            margin = new StringBuffer().append(margin).append(TextTable.texts[44]).toString();
        }
        String text = new StringBuffer().append(margin).append(TextTable.texts[46]).toString();
        // Same chain walk as dealCard. Each stage appends the text for its wanted value, using the
        // stage's text base and the value from the matching nibble or byte.
        for (; stage != 9; stage = this.gameData[535 + 8 * orderType + (stage - 1)]) {
            if (stage == 1) {
                text = new StringBuffer().append(text).append(TextTable.texts[80 + ((baseFlags & 0xf000) >> 12)]).toString();
            } else if (stage == 2) {
                text = new StringBuffer().append(text).append(TextTable.texts[85 + ((baseFlags & 0xf00) >> 8)]).toString();
            } else if (stage == 3) {
                text = new StringBuffer().append(text).append(TextTable.texts[90 + ((baseFlags & 0xf0) >> 4)]).toString();
            } else if (stage == 4) {
                text = new StringBuffer().append(text).append(TextTable.texts[93 + ((baseFlags & 0xf) >> 0)]).toString();
            } else if (stage == 5) {
                text = new StringBuffer().append(text).append(TextTable.texts[98 + ((toppingFlags & 0xff) >> 0)]).toString();
            } else if (stage == 6) {
                text = new StringBuffer().append(text).append(TextTable.texts[98 + ((toppingFlags & 0xff00) >> 8)]).toString();
            } else if (stage == 7) {
                text = new StringBuffer().append(text).append(TextTable.texts[98 + ((toppingFlags & 0xff0000) >> 16)]).toString();
            } else if (stage == 8) {
                text = new StringBuffer().append(text).append(TextTable.texts[98 + ((toppingFlags & ~0xffffff) >> 24)]).toString();
            }
            // After the last stage the text ends with a fixed closing character and the margin;
            // the other stages are followed by the separator texts[45].
            if (this.gameData[535 + 8 * orderType + (stage - 1)] == 9) {
                text = new StringBuffer().append(text).append("\uff01").append(margin).toString();
            } else {
                text = new StringBuffer().append(text).append(TextTable.texts[45]).toString();
            }
        }
        return text;
    }

    /**
     * Gives focus to a slot and sets the text strip to match its stage: the order text for pad
     * stages, a match or mismatch line for completed orders past tick 5, a timeout line in the
     * second style, and otherwise nothing.
     */
    public void selectCard(int slot) {
        int offset = 0;
        // Leaving an occupied slot marks it, which doubles its gauge rate from then on.
        if (this.cards[this.cardState[1]][0] != -1 && this.cardState[1] != slot) {
            this.cards[this.cardState[1]][19] = 1;
        }
        this.cardState[0] = 1;
        this.cardState[1] = slot;
        this.cardState[2] = 0;
        this.cardState[3] = 0;
        if (this.cards[slot][5] != 9 && this.cards[slot][5] != 10 && this.cards[slot][5] != 11) {
            // A card within its first 5 ticks of stage 1 starts the strip counter at cards[6] - 5,
            // and drawDialog shows nothing while the counter is negative. Example: tick 2 gives
            // -3, so the text appears 3 ticks later, 5 ticks after the card entered stage 1.
            if (this.cards[slot][5] == 1 && this.cards[slot][6] < 5) {
                offset = this.cards[slot][6] - 5;
            }
            // Order text scrolls at 12 pixels per tick and does not repeat.
            this.setDialog(slot, offset, 0, 0, 0, 12, this.buildDialogText(this.cards[slot][4], this.cards[slot][7], this.cards[slot][8]));
        } else if (this.cards[slot][5] == 10 && 5 <= this.cards[slot][6]) {
            if (this.cards[slot][7] == this.cards[slot][9] && this.cards[slot][8] == this.cards[slot][10]) {
                this.setDialog(slot, 0, 0, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[47 + this.gameData[583 + this.cards[slot][0] * 7 + 1 + this.cards[slot][3]] - 1]).append(" ").toString());
            } else {
                this.setDialog(slot, 0, 0, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[58 + this.gameData[583 + this.cards[slot][0] * 7 + 3 + this.cards[slot][3]] - 1]).append(" ").toString());
            }
        } else if (this.cards[slot][5] == 11) {
            this.setDialog(slot, 0, 1, 0, 5, 10, new StringBuffer().append(" ").append(TextTable.texts[69 + this.gameData[583 + this.cards[slot][0] * 7 + 5 + this.cards[slot][3]] - 1]).append(" ").toString());
        } else {
            this.setDialog(-1, 0, 0, 0, 0, 0, "");
        }
    }

    /**
     * Sets all seven strip values at once. The width measured here is what updateDialogScroll and
     * drawDialog use to choose between fixed and scrolling text.
     */
    public void setDialog(int slot, int counter, int style, int repeat, int x, int speed, String text) {
        this.dialogState[0] = slot;
        this.dialogState[1] = counter;
        this.dialogState[2] = this.font.stringWidth(text);
        this.dialogState[3] = style;
        this.dialogState[4] = repeat;
        this.dialogState[5] = x;
        this.dialogState[6] = speed;
        this.dialogText = text;
    }

    /**
     * Picks the texts base for the pad labels from the focused slot's stage. The bases match
     * buildDialogText, so the labels and the order text name values the same way. Stages 0 and 9
     * to 11 keep the previous base.
     */
    public void updatePadTextBase() {
        if (this.cards[this.cardState[1]][5] == 1) {
            this.cardState[4] = 80;
        } else if (this.cards[this.cardState[1]][5] == 2) {
            this.cardState[4] = 85;
        } else if (this.cards[this.cardState[1]][5] == 3) {
            this.cardState[4] = 90;
        } else if (this.cards[this.cardState[1]][5] == 4) {
            this.cardState[4] = 93;
        } else if (5 <= this.cards[this.cardState[1]][5] && this.cards[this.cardState[1]][5] <= 8) {
            this.cardState[4] = 98;
        }

    }

    /**
     * Returns 1 when the choice under the pressed direction equals the wanted value of the focused
     * slot's current stage, and 0 otherwise.
     */
    public int cardMatches() {
        int v = -1;
        int match = 0;
        if (this.cardState[5] == 12) {
            v = this.cards[this.cardState[1]][12];
        } else if (this.cardState[5] == 13) {
            v = this.cards[this.cardState[1]][13];
        } else if (this.cardState[5] == 14) {
            v = this.cards[this.cardState[1]][14];
        } else if (this.cardState[5] == 15) {
            v = this.cards[this.cardState[1]][15];
        }

        if (this.cards[this.cardState[1]][5] == 1) {
            if (v == (this.cards[this.cardState[1]][7] & 0xF000) >> 12) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 2) {
            if (v == (this.cards[this.cardState[1]][7] & 3840) >> 8) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 3) {
            if (v == (this.cards[this.cardState[1]][7] & 240) >> 4) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 4) {
            if (v == (this.cards[this.cardState[1]][7] & 15) >> 0) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 5) {
            if (v == (this.cards[this.cardState[1]][8] & 255) >> 0) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 6) {
            if (v == (this.cards[this.cardState[1]][8] & 0xFF00) >> 8) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 7) {
            if (v == (this.cards[this.cardState[1]][8] & 16711680) >> 16) {
                match = 1;
            }
        } else if (this.cards[this.cardState[1]][5] == 8 && v == (this.cards[this.cardState[1]][8] & -16777216) >> 24) {
            match = 1;
        }

        return match;
    }

    /**
     * Turns the game totals into three ranks from 1 to 9, stored in state[12] to state[14].
     */
    public void updateStats() {
        int accuracy;
        if (this.state[10] == 0) {
            accuracy = 0;
        } else {
            // Exact orders per 1000 completed. Every exact order was already counted in state[9]
            // (or folded into state[6]), so the divisor is not zero here. Example: 40 exact out of
            // 50 gives 800, rank 4.
            accuracy = this.state[10] * 1000 / (this.state[6] + this.state[9]);
        }

        if (accuracy <= 700) {
            this.state[12] = 1;
        } else if (accuracy <= 740) {
            this.state[12] = 2;
        } else if (accuracy <= 780) {
            this.state[12] = 3;
        } else if (accuracy <= 820) {
            this.state[12] = 4;
        } else if (accuracy <= 860) {
            this.state[12] = 5;
        } else if (accuracy <= 910) {
            this.state[12] = 6;
        } else if (accuracy <= 940) {
            this.state[12] = 7;
        } else if (accuracy <= 980) {
            this.state[12] = 8;
        } else {
            this.state[12] = 9;
        }

        int service;
        if (this.state[11] == 0) {
            service = 0;
        } else {
            // Average gauge left at completion, times 10. Example: 250 points over 50 cards gives
            // 50, rank 4.
            service = this.state[11] * 10 / (this.state[6] + this.state[9]);
        }

        if (service <= 35) {
            this.state[13] = 1;
        } else if (service <= 40) {
            this.state[13] = 2;
        } else if (service <= 45) {
            this.state[13] = 3;
        } else if (service <= 51) {
            this.state[13] = 4;
        } else if (service <= 56) {
            this.state[13] = 5;
        } else if (service <= 59) {
            this.state[13] = 6;
        } else if (service <= 62) {
            this.state[13] = 7;
        } else if (service <= 65) {
            this.state[13] = 8;
        } else {
            this.state[13] = 9;
        }

        // The level rank is the level index itself.
        this.state[14] = this.state[2];
    }

    /**
     * Decides each tick whether the strip needs a redraw and when it ends. Text up to 240 pixels
     * wide stays for 10 ticks. Wider text takes (width - 240) / speed + 10 ticks: 5 still, then
     * scrolling, then 5 held at its end. Example: width 480 at speed 12 gives 30 ticks, with
     * scrolling during ticks 5 to 24.
     */
    public void updateDialogScroll() {
        if (this.dialogState[1] == 0) {
            if (this.dialogState[0] < 0) {
                this.dirtyFlags |= 1;
            } else {
                // 4097 is 4096 | 1, adding the border blank to the strip redraw.
                this.dirtyFlags |= 4097;
            }
        } else if (0 <= this.dialogState[0]) {
            if (this.dialogState[2] <= 240) {
                if (this.dialogState[1] == 10) {
                    this.dirtyFlags |= 4097;
                    this.dialogState[0] = -1;
                }
            } else if (this.dialogState[1] <= (this.dialogState[2] - 240) / this.dialogState[6] + 10) {
                this.dirtyFlags |= 4097;
                if (this.dialogState[1] == (this.dialogState[2] - 240) / this.dialogState[6] + 10) {
                    // Repeating strips restart at tick 0; the others hide.
                    if (this.dialogState[4] == 0) {
                        this.dialogState[0] = -1;
                    } else {
                        this.dialogState[1] = 0;
                    }
                }
            }
        }

    }

    /**
     * Paints the strip along the top 34 pixels, with a pointer under the slot at x 34 + slot * 80,
     * in one of two colour styles. It draws only while the strip points at a slot and its counter
     * is not negative.
     */
    public void drawDialog() {
        int borderColor;
        int bgColor;
        if (this.dialogState[3] == 0) {
            borderColor = 6965691;
            bgColor = 4002171;
        } else {
            borderColor = 15925255;
            bgColor = 8588544;
        }

        if (this.dialogState[0] >= 0 && this.dialogState[1] >= 0) {
            this.canvasGraphics.setColor(borderColor);
            this.canvasGraphics.fillRect(0, 0, 240, 32);
            this.canvasGraphics.setColor(bgColor);
            this.canvasGraphics.fillRect(0, 0, 240, 2);
            this.canvasGraphics.fillRect(0, 32, 240, 2);
            if (this.dialogState[3] == 0) {
                this.canvasGraphics.drawImage(this.images[63], 34 + this.dialogState[0] * 80, 32, 20);
            } else {
                this.canvasGraphics.drawImage(this.images[64], 34 + this.dialogState[0] * 80, 32, 20);
            }

            this.canvasGraphics.setColor(-1);
            if (this.dialogState[2] <= 240) {
                // Text that fits is drawn at x 0 for 10 ticks.
                if (this.dialogState[1] < 10 && 0 <= this.font.stringWidth(this.dialogText)) {
                    this.canvasGraphics.drawString(this.dialogText, 0, 18 + this.fontHeight / 2 - 1, 36);
                }
            } else if (this.dialogState[1] < (this.dialogState[2] - 240) / this.dialogState[6] + 10) {
                // Wider text stays at x 0 for 5 ticks, then moves left by speed pixels per tick,
                // then holds at -(width - 240), where its end meets the right edge.
                if (this.dialogState[1] < 5) {
                    if (0 <= this.font.stringWidth(this.dialogText)) {
                        this.canvasGraphics.drawString(this.dialogText, 0, 18 + this.fontHeight / 2 - 1, 36);
                    }
                } else if ((this.dialogState[1] - 5) * this.dialogState[6] < this.dialogState[2] - 240) {
                    if ((this.dialogState[1] - 5) * this.dialogState[6] <= this.font.stringWidth(this.dialogText)) {
                        this.canvasGraphics.drawString(this.dialogText, -((this.dialogState[1] - 5) * this.dialogState[6]), 18 + this.fontHeight / 2 - 1, 36);
                    }
                } else if (this.dialogState[2] - 240 <= this.font.stringWidth(this.dialogText)) {
                    this.canvasGraphics.drawString(this.dialogText, -(this.dialogState[2] - 240), 18 + this.fontHeight / 2 - 1, 36);
                }
            }
        }

    }

    /**
     * Draws one image picked through two gameData tables by the stage 1 value (bits 12 to 15) and
     * the stage 3 value (bits 4 to 7); nothing is drawn when all flags are 0.
     */
    public void drawCardIcon(int x, int y, int baseFlags) {
        if (baseFlags != 0) {
            this.canvasGraphics.drawImage(this.images[98 + this.gameData[114 + ((baseFlags & 0xF000) >> 12)] + this.gameData[124 + ((baseFlags & 240) >> 4)]], x, y, 20);
        }

    }

    /**
     * For each non-zero byte k of the picked bytes, gameData[132 + k] gives an image (its low 6
     * bits, counted from images[65]) and a layout row (its top 2 bits) in the first 32 bytes of
     * gameData. Byte position j reads its x and y at row * 8 + j * 2. Example: 0x45 at position 1
     * uses images[70] and the offsets gameData[10] and gameData[11].
     */
    public void drawToppings(int x, int y, int toppings) {
        for(int j = 0; j < 4; ++j) {
            int k = (toppings & 255 << j * 8) >> j * 8;
            if (k != 0) {
                this.canvasGraphics.drawImage(this.images[65 + (this.gameData[132 + k] & 63)], x + this.gameData[0 + j * 2 + ((this.gameData[132 + k] & 192) >>> 6) * 8], y + this.gameData[0 + j * 2 + ((this.gameData[132 + k] & 192) >>> 6) * 8 + 1], 20);
            }
        }

    }

    /**
     * previousRanks keeps the ranks from before this round so changed ranks can blink.
     */
    public void startResult() {
        inRound = false;
        this.resetInput();
        this.setSoftKeys(leftKey, rightKey);
        this.resultStep = 0;
        this.previousRanks = new int[3];
        int i = 2;

        // Copies the three ranks as they stand before updateStats runs at step 35.
        do {
            this.previousRanks[i] = this.state[12 + i];
        } while(--i >= 0);

        // The score is kept divided by 10 and drawn multiplied by 10.
        this.displayScore = this.state[5] / 10;
        this.displayCards = this.state[6];
        this.displayExp = this.state[4];
        if (this.state[0] == 0) {
            // Mode 0 bar: 13 pixels per level plus the fraction of the current level. Example:
            // level 3 with 420 experience gives 39 + 70 * 13 / 135 = 39 + 6 = 45.
            this.barWidth = this.state[2] * 13;
            this.barWidth += (this.displayExp - EXP_TABLE[this.state[2]]) * 13 / EXP_STEP[this.state[2]];
        }

        this.playMusic(1);
        this.dirtyFlags = 12543;
        this.scene = 10;
    }

    /**
     * Advances the result screen one step per tick. It counts the round's gains into the displayed
     * totals, recomputes the level and ranks, blinks the rank changes, then leaves for the ending,
     * game over or the next day.
     */
    public void updateResult() {
        this.dirtyFlags = 1;
        boolean proceed = false;
        if (this.currentKey == 16 || this.currentKey == 5) {
            // Fire proceeds after step 45; during steps 6 to 34 it skips straight to the end of
            // the count.
            if (this.resultStep > 45) {
                proceed = true;
            }

            if (this.resultStep > 5 && this.resultStep < 35) {
                this.resultStep = 35;
            }
        }

        if (this.currentKey == 17 && this.labelTimer == 0 && this.resultStep > 45) {
            proceed = true;
        }

        // With nothing gained, the counting and rank steps are skipped.
        if (this.resultStep == 5) {
            if (this.state[0] == 0) {
                if (this.state[8] == 0 && this.state[9] == 0 && this.state[7] == 0) {
                    this.resultStep = 45;
                }
            } else if (this.state[8] == 0 && this.state[9] == 0) {
                this.resultStep = 45;
            }
        }

        if (this.resultStep >= 5 && this.resultStep <= 35) {
            // Linear count over 30 steps. Example: a gain of 300 shows 150 of it at step 20.
            this.displayScore = this.state[5] + (this.resultStep - 5) * this.state[8] / 30;
            this.displayCards = this.state[6] + (this.resultStep - 5) * this.state[9] / 30;
            this.displayScore /= 10;
            if (this.state[0] == 0 && this.state[2] < 9) {
                this.displayExp = this.state[4] + (this.resultStep - 5) * this.state[7] / 30;
                // When the displayed experience leaves the current level's range, the level is
                // found by scanning down from 9 for the first threshold reached.
                if (this.displayExp >= EXP_TABLE[this.state[2] + 1] || this.displayExp < EXP_TABLE[this.state[2]]) {
                    int level = 9;

                    do {
                        if (this.displayExp >= EXP_TABLE[level]) {
                            this.state[2] = level;
                            break;
                        }
                    } while(--level >= 0);

                    this.dirtyFlags |= 2;
                }

                this.barWidth = this.state[2] * 13;
                this.barWidth += (this.displayExp - EXP_TABLE[this.state[2]]) * 13 / EXP_STEP[this.state[2]];
                // Experience of 0 or less shows level 0.
                if (this.displayExp <= 0) {
                    this.dirtyFlags |= 2;
                }
            }
        }

        if (this.resultStep == 35) {
            if (this.state[0] == 0) {
                // Ranks are computed once, at step 35; if none changed, the blink steps are
                // skipped.
                this.updateStats();
                int changed = 0;
                int index = 2;

                do {
                    if (this.previousRanks[index] != this.state[12 + index]) {
                        changed = 1;
                        break;
                    }
                } while(--index >= 0);

                if (changed == 0) {
                    this.resultStep = 45;
                }
            } else {
                this.resultStep = 45;
            }
        }

        if (this.resultStep >= 35 && this.resultStep <= 45) {
            this.dirtyFlags |= 4;
        }

        if (this.resultStep == 45) {
            this.setSoftKeys(nextLabel, rightKey);
        }

        if (proceed) {
            this.setSoftKeys(leftKey, rightKey);
            if (this.state[0] == 0) {
                // Mode 0: level index 9 finishes the game with the ending and a ranking attempt;
                // level index 0 with no experience ends it with game over; otherwise the next day
                // starts. Mode 1 always goes to game over with a ranking attempt.
                if (this.state[2] == 9) {
                    this.scene = 15;
                    this.rankIndex = this.insertRanking();
                } else if (this.state[2] + this.displayExp == 0) {
                    this.scene = 17;
                } else {
                    this.scene = 7;
                }
            } else {
                this.scene = 17;
                this.rankIndex = this.insertRanking();
            }
        }

        ++this.resultStep;
    }

    /**
     * Redraws the result screen by dirty bit: a full redraw draws the layout, bit 1 the counted
     * numbers and the bar, bit 2 the level number and bit 4 the rank lines.
     */
    public void drawResult(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        if (this.dirtyFlags == 12543) {
            this.drawTitleBar();
            this.canvasGraphics.setColor(16777215);
            if (this.state[0] == 0) {
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[133]).append(this.formatText(String.valueOf(this.state[3]), TextTable.texts[8])).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[133]).append(this.formatText(String.valueOf(this.state[3]), TextTable.texts[8])).toString()) / 2, 20 + this.fontHeight / 2, 36);
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[6]).append(TextTable.texts[135]).toString(), 10, 69, 36);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[7]).append(TextTable.texts[135]).toString(), 10, 99, 36);
                this.canvasGraphics.drawString(TextTable.texts[136], 10, 129, 36);
                this.canvasGraphics.setColor(16777215);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[6]).append(TextTable.texts[135]).toString(), 10, 68, 36);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[7]).append(TextTable.texts[135]).toString(), 10, 98, 36);
                this.canvasGraphics.drawString(TextTable.texts[136], 10, 128, 36);
                this.canvasGraphics.drawImage(this.images[58], 224, 46, 20);
                this.canvasGraphics.drawImage(this.images[92], 224, 106, 20);
            } else {
                this.canvasGraphics.drawString(TextTable.texts[134], 120 - this.font.stringWidth(TextTable.texts[134]) / 2, 20 + this.fontHeight / 2, 36);
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[6]).append(TextTable.texts[135]).toString(), 10, 91, 36);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[7]).append(TextTable.texts[135]).toString(), 10, 139, 36);
                this.canvasGraphics.drawString(TextTable.texts[137], 10, 185, 36);
                this.canvasGraphics.setColor(16777215);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[6]).append(TextTable.texts[135]).toString(), 10, 90, 36);
                this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[7]).append(TextTable.texts[135]).toString(), 10, 138, 36);
                this.canvasGraphics.drawString(TextTable.texts[137], 10, 184, 36);
                this.canvasGraphics.drawImage(this.images[58], 224, 70, 20);
                // Mode 1 shows the level as index + 1.
                this.drawNumber(this.state[2] + 1, 218, 168);
                this.canvasGraphics.drawImage(this.images[92], 224, 168, 20);
            }

            this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        }

        if ((this.dirtyFlags & 1) != 0) {
            if (this.state[0] == 0) {
                this.canvasGraphics.setColor(12845081);
                this.canvasGraphics.fillRect(164, 46, 58, 18);
                this.canvasGraphics.fillRect(180, 76, 42, 18);
                // Numbers are right-aligned at x 218.
                this.drawNumber(this.displayScore * 10, 218, 46);
                this.drawNumber(this.displayCards, 218, 76);
                this.canvasGraphics.setColor(255);
                this.canvasGraphics.fillRect(76, 108, 120, 18);
                this.canvasGraphics.setColor(16736000);
                this.canvasGraphics.fillRect(78, 110, 116, 14);
                this.canvasGraphics.setColor(16776960);
                // The bar grows leftwards from x 194.
                this.canvasGraphics.fillRect(194 - this.barWidth, 110, this.barWidth, 14);
                this.canvasGraphics.setColor(255);
                int i = 9;

                // Draws level marks every 13 pixels, from level 9 down to just above the current
                // level; the do loop always draws at least the level 9 mark.
                do {
                    this.canvasGraphics.drawLine(194 - i * 13, 110, 194 - i * 13, 124);
                    --i;
                } while(i > this.state[2]);
            } else {
                this.canvasGraphics.setColor(12845081);
                this.canvasGraphics.fillRect(164, 70, 58, 18);
                this.canvasGraphics.fillRect(180, 120, 42, 18);
                this.drawNumber(this.displayScore * 10, 218, 70);
                this.drawNumber(this.displayCards, 218, 120);
            }
        }

        if ((this.dirtyFlags & 2) != 0 && this.state[0] == 0) {
            this.canvasGraphics.setColor(12845081);
            this.canvasGraphics.fillRect(200, 106, 20, 18);
            int level = 0;
            if (this.displayExp > 0) {
                level = this.state[2] + 1;
            }

            this.drawNumber(level, 218, 106);
        }

        if ((this.dirtyFlags & 4) != 0 && this.state[0] == 0) {
            this.canvasGraphics.setColor(12845081);
            this.canvasGraphics.fillRect(0, 160 - this.fontHeight, 240, 60 + this.fontHeight + 1);
            // During steps 35 to 45 the old ranks are shown; unchanged ones keep one colour and
            // changed ones alternate colour with the step's parity.
            if (this.resultStep >= 35 && this.resultStep <= 45) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[14 + this.previousRanks[0]], 120 - this.font.stringWidth(TextTable.texts[14 + this.previousRanks[0]]) / 2, 161, 36);
                this.canvasGraphics.drawString(TextTable.texts[24 + this.previousRanks[1]], 120 - this.font.stringWidth(TextTable.texts[24 + this.previousRanks[1]]) / 2, 191, 36);
                this.canvasGraphics.drawString(TextTable.texts[34 + this.previousRanks[2]], 120 - this.font.stringWidth(TextTable.texts[34 + this.previousRanks[2]]) / 2, 221, 36);
                int blinkColor = 16777215;
                if ((this.resultStep & 1) == 0) {
                    blinkColor = 16776960;
                }

                if (this.previousRanks[0] == this.state[12]) {
                    this.canvasGraphics.setColor(16776960);
                } else {
                    this.canvasGraphics.setColor(blinkColor);
                }

                this.canvasGraphics.drawString(TextTable.texts[14 + this.previousRanks[0]], 120 - this.font.stringWidth(TextTable.texts[14 + this.previousRanks[0]]) / 2, 160, 36);
                if (this.previousRanks[1] == this.state[13]) {
                    this.canvasGraphics.setColor(16776960);
                } else {
                    this.canvasGraphics.setColor(blinkColor);
                }

                this.canvasGraphics.drawString(TextTable.texts[24 + this.previousRanks[1]], 120 - this.font.stringWidth(TextTable.texts[24 + this.previousRanks[1]]) / 2, 190, 36);
                if (this.previousRanks[2] == this.state[14]) {
                    this.canvasGraphics.setColor(16776960);
                } else {
                    this.canvasGraphics.setColor(blinkColor);
                }

                this.canvasGraphics.drawString(TextTable.texts[34 + this.previousRanks[2]], 120 - this.font.stringWidth(TextTable.texts[34 + this.previousRanks[2]]) / 2, 220, 36);
            } else if (this.resultStep < 35 || this.resultStep > 45) {
                // Outside those steps the current ranks are drawn.
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[14 + this.state[12]], 120 - this.font.stringWidth(TextTable.texts[14 + this.state[12]]) / 2, 161, 36);
                this.canvasGraphics.drawString(TextTable.texts[24 + this.state[13]], 120 - this.font.stringWidth(TextTable.texts[24 + this.state[13]]) / 2, 191, 36);
                this.canvasGraphics.drawString(TextTable.texts[34 + this.state[14]], 120 - this.font.stringWidth(TextTable.texts[34 + this.state[14]]) / 2, 221, 36);
                this.canvasGraphics.setColor(16776960);
                this.canvasGraphics.drawString(TextTable.texts[14 + this.state[12]], 120 - this.font.stringWidth(TextTable.texts[14 + this.state[12]]) / 2, 160, 36);
                this.canvasGraphics.drawString(TextTable.texts[24 + this.state[13]], 120 - this.font.stringWidth(TextTable.texts[24 + this.state[13]]) / 2, 190, 36);
                this.canvasGraphics.drawString(TextTable.texts[34 + this.state[14]], 120 - this.font.stringWidth(TextTable.texts[34 + this.state[14]]) / 2, 220, 36);
            }
        }

    }

    /**
     * Starts the settings list at the volume item with the back label.
     */
    public void openSettings() {
        this.resetInput();
        this.setSoftKeys(backLabel, rightKey);
        this.menuIndex = 0;
        this.dirtyFlags = 0;
        this.scene = 12;
    }

    /**
     * Item 0 is volume, 1 ranking (scene 19), 2 info (21) and 3 about (32). With volume control,
     * the volume moves in steps of 0-5; without it, it toggles between 0 and 5. The level is saved
     * when leaving.
     */
    public void updateSettings() {
        // Fire opens items 1 to 3; the volume item reacts only to left and right.
        if ((this.currentKey == 16 || this.currentKey == 5) && this.menuIndex != 0) {
            if (this.menuIndex == 1) {
                this.scene = 19;
            } else if (this.menuIndex == 2) {
                this.scene = 21;
            } else if (this.menuIndex == 3) {
                this.scene = 32;
            }
        }

        if (this.currentKey == 12 || this.currentKey == 2) {
            if (0 < this.menuIndex) {
                --this.menuIndex;
            } else {
                this.menuIndex = 3;
            }
        }

        if (this.currentKey == 15 || this.currentKey == 8) {
            if (this.menuIndex < 3) {
                ++this.menuIndex;
            } else {
                this.menuIndex = 0;
            }
        }

        if ((this.currentKey == 14 || this.currentKey == 6) && this.menuIndex == 0) {
            if (SoundPlayer.hasVolumeControl()) {
                if (this.settingValues[0] < 5) {
                    ++this.settingValues[0];
                }
            } else {
                this.settingValues[0] = this.settingValues[0] == 0 ? 5 : 0;
            }

            // The new level is applied at once, so the change is heard immediately.
            this.setVolume(this.settingValues[0]);
        }

        if ((this.currentKey == 13 || this.currentKey == 4) && this.menuIndex == 0) {
            if (SoundPlayer.hasVolumeControl()) {
                if (0 < this.settingValues[0]) {
                    --this.settingValues[0];
                }
            } else {
                this.settingValues[0] = this.settingValues[0] == 0 ? 5 : 0;
            }

            this.setVolume(this.settingValues[0]);
        }

        if (this.currentKey == 17 && this.labelTimer == 0) {
            // Going back to the main menu restores its labels; going back to the pause menu keeps
            // the back label.
            if (this.returnScene == 4) {
                this.setSoftKeys(exitLabel, moreLabel);
            }

            this.scene = this.returnScene;
            // The volume is written to record 2 on every exit.
            this.saveRecord(2);
        }

        this.dirtyFlags = 12543;
    }

    public void drawSettings() {
        this.drawTitleBar();
        this.canvasGraphics.setColor(16777215);
        this.canvasGraphics.drawString(TextTable.texts[126], 120 - this.font.stringWidth(TextTable.texts[126]) / 2, 20 + this.fontHeight / 2, 36);
        for (int i = 0; i < 4; ++i) {
            this.canvasGraphics.setColor(7077902);
            if (i == 0) {
                // With volume control the item shows the level number. Without it, the item shows
                // one of two texts for 0 and 5, the only values the toggle produces.
                if (SoundPlayer.hasVolumeControl()) {
                    this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("    ").append(this.settingValues[0]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(this.settingValues[0]).toString()) / 2, 92 + i * 30 + 1, 36);
                } else {
                    if (this.settingValues[0] == 0) {
                        this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[131]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[131 + this.settingValues[0]]).toString()) / 2, 92 + i * 30 + 1, 36);
                    }

                    if (this.settingValues[0] == 5) {
                        this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("    ").append(TextTable.texts[132]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[132]).toString()) / 2 + 10, 92 + i * 30 + 1, 36);
                    }
                }
            } else if (i == 3) {
                // Item 3 uses a fixed string centred on the screen width with anchor 33,
                // BOTTOM|HCENTER.
                this.canvasGraphics.drawString("\u95dc\u65bc", CanvasBase.getScreenWidth() / 2, 92 + i * 30 + 1, 33);
            } else {
                this.canvasGraphics.drawString(TextTable.texts[127 + i + 1], 120 - this.font.stringWidth(TextTable.texts[127 + i + 1]) / 2, 92 + i * 30 + 1, 36);
            }

            if (this.menuIndex == i) {
                this.drawSelector(this.menuIndex, 120, 200, 92, 30);
                this.canvasGraphics.setColor(-1);
            } else {
                this.canvasGraphics.setColor(16031643);
            }

            if (i == 0) {
                if (SoundPlayer.hasVolumeControl()) {
                    this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("    ").append(this.settingValues[0]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(this.settingValues[0]).toString()) / 2, 92 + i * 30, 36);
                } else {
                    if (this.settingValues[0] == 0) {
                        this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[131]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[131 + this.settingValues[0]]).toString()) / 2, 92 + i * 30, 36);
                    }

                    if (this.settingValues[0] == 5) {
                        this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[127]).append("    ").append(TextTable.texts[132]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("  ").append(TextTable.texts[132]).toString()) / 2 + 10, 92 + i * 30, 36);
                    }
                }
            } else if (i == 3) {
                this.canvasGraphics.drawString("\u95dc\u65bc", CanvasBase.getScreenWidth() / 2, 92 + i * 30, 33);
            } else {
                this.canvasGraphics.drawString(TextTable.texts[127 + i + 1], 120 - this.font.stringWidth(TextTable.texts[127 + i + 1]) / 2, 92 + i * 30, 36);
            }
        }

        // On the volume item, arrows show which way the level can still move: images[35] unless it
        // is at 0, images[34] unless it is at 5.
        if (this.menuIndex == 0) {
            if (this.settingValues[0] != 0) {
                this.canvasGraphics.drawImage(this.images[35], 120 + this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("      ").append(this.settingValues[0]).toString()) / 2 - this.font.stringWidth(new StringBuffer().append("").append(this.settingValues[0]).toString()) - 2, 92 - this.fontHeight / 2 - 10, 24);
            }

            if (this.settingValues[0] != 5) {
                this.canvasGraphics.drawImage(this.images[34], 120 + this.font.stringWidth(new StringBuffer().append(TextTable.texts[127]).append("      ").append(this.settingValues[0]).toString()) / 2 + 2, 92 - this.fontHeight / 2 - 10, 20);
            }
        }

        this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
    }

    /**
     * Clears the area and draws the dark title band over rows 4 to 35.
     */
    public void drawTitleBar() {
        this.fillScreen(12845081);
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 4, 240, 32);
    }

    /**
     * Opens the pause menu; mode 1 starts the cursor at 1 because its save item is hidden.
     */
    public void openSaveMenu() {
        this.resetInput();
        this.dirtyFlags = 12543;
        this.scene = 14;
        if (this.state[0] == 0) {
            this.menuCursor = 0;
        } else {
            this.menuCursor = 1;
        }

        blinkCounter = 0;
    }

    public void updateSaveMenu() {
        ++blinkCounter;
        this.dirtyFlags = 1;
        // The saved notice stays up for 16 ticks.
        if (savedNotice != 0 && 16 <= blinkCounter) {
            savedNotice = 0;
            blinkCounter = 0;
            this.dirtyFlags |= 2;
        }

        if (this.currentKey == 16 || this.currentKey == 5) {
            // Saving writes the round and sets roundSaved, so the main menu then offers continue.
            if (this.menuCursor == 0) {
                this.roundSaved = 1;
                // The round data is written first and the flag second, so roundSaved is written
                // only after the round itself has been saved.
                this.saveRecord(4);
                this.saveRecord(1);
                savedNotice = 1;
                blinkCounter = 0;
                this.dirtyFlags |= 2;
            } else if (this.menuCursor == 1) {
                this.returnScene = 13;
                this.scene = 11;
            } else {
                // Quitting goes through scene 3, which resets stats and opens the main menu.
                this.setSoftKeys(leftKey, rightKey);
                this.scene = 3;
            }
        }

        if (this.currentKey == 12 || this.currentKey == 2) {
            // Mode 0 cycles the cursor through 0 to 2, mode 1 through 1 to 2.
            --this.menuCursor;
            if (this.state[0] == 0) {
                if (this.menuCursor < 0) {
                    this.menuCursor = 2;
                }
            } else if (this.menuCursor < 1) {
                this.menuCursor = 2;
            }

            this.dirtyFlags |= 1;
        }

        if (this.currentKey == 15 || this.currentKey == 8) {
            ++this.menuCursor;
            if (this.state[0] == 0) {
                if (2 < this.menuCursor) {
                    this.menuCursor = 0;
                }
            } else if (2 < this.menuCursor) {
                this.menuCursor = 1;
            }

            this.dirtyFlags |= 1;
        }

        if (this.currentKey == 17 && this.labelTimer == 0) {
            // The left soft key resumes the round where it was, with the pause label and the round
            // music.
            this.setSoftKeys(pauseLabel, rightKey);
            this.scene = 8;
            this.dirtyFlags = 12543;
            this.playMusic(2);
        }

        // Every 16 ticks the panel switches between stats and ranks.
        if ((blinkCounter & 15) == 0) {
            this.dirtyFlags |= 2;
        }

    }

    /**
     * Draws the whole pause menu each frame: title, menu items, an info panel that alternates
     * between stats and ranks in mode 0, and a copy of the back label drawn directly in screen
     * coordinates.
     */
    public void drawSaveMenu(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        this.fillScreen(12845081);
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 4, 240, 32);
        this.canvasGraphics.setColor(16777215);
        this.canvasGraphics.drawString(TextTable.texts[1], 120 - this.font.stringWidth(TextTable.texts[1]) / 2, 20 + this.fontHeight / 2, 36);
        this.canvasGraphics.setColor(12845081);
        this.canvasGraphics.fillRect(0, 36, 240, 96);
        if (this.state[0] == 0) {
            slotCounter = 0;
            while (slotCounter < 3) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[2 + slotCounter], 120 - this.font.stringWidth(TextTable.texts[2 + slotCounter]) / 2, 30 * slotCounter + 65 + 1, 36);
                if (this.menuCursor == slotCounter) {
                    this.drawSelector(slotCounter, 120, 172, 65, 30);
                } else {
                    this.canvasGraphics.setColor(16031643);
                }

                this.canvasGraphics.drawString(TextTable.texts[2 + slotCounter], 120 - this.font.stringWidth(TextTable.texts[2 + slotCounter]) / 2, 30 * slotCounter + 65, 36);
                ++slotCounter;
            }
        } else {
            slotCounter = 1;
            while (slotCounter < 3) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[2 + slotCounter], 120 - this.font.stringWidth(TextTable.texts[2 + slotCounter]) / 2, 30 * slotCounter + 50 + 1, 36);
                if (this.menuCursor == slotCounter) {
                    this.drawSelector(slotCounter, 120, 172, 50, 30);
                } else {
                    this.canvasGraphics.setColor(16031643);
                }

                this.canvasGraphics.drawString(TextTable.texts[2 + slotCounter], 120 - this.font.stringWidth(TextTable.texts[2 + slotCounter]) / 2, 30 * slotCounter + 50, 36);
                ++slotCounter;
            }
        }

        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 134, 240, 102);
        if (savedNotice == 0) {
            if ((blinkCounter & 16) != 0 && this.state[0] == 0) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[14 + this.state[12]], 120 - this.font.stringWidth(TextTable.texts[14 + this.state[12]]) / 2, 167, 36);
                this.canvasGraphics.drawString(TextTable.texts[24 + this.state[13]], 120 - this.font.stringWidth(TextTable.texts[24 + this.state[13]]) / 2, 199, 36);
                this.canvasGraphics.drawString(TextTable.texts[34 + this.state[14]], 120 - this.font.stringWidth(TextTable.texts[34 + this.state[14]]) / 2, 231, 36);
                this.canvasGraphics.setColor(16031643);
                this.canvasGraphics.drawString(TextTable.texts[14 + this.state[12]], 120 - this.font.stringWidth(TextTable.texts[14 + this.state[12]]) / 2, 166, 36);
                this.canvasGraphics.drawString(TextTable.texts[24 + this.state[13]], 120 - this.font.stringWidth(TextTable.texts[24 + this.state[13]]) / 2, 198, 36);
                this.canvasGraphics.drawString(TextTable.texts[34 + this.state[14]], 120 - this.font.stringWidth(TextTable.texts[34 + this.state[14]]) / 2, 230, 36);
            } else if (this.state[0] == 0) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[5], 36, 167, 36);
                this.canvasGraphics.drawString(TextTable.texts[6], 36, 199, 36);
                this.canvasGraphics.drawString(TextTable.texts[7], 36, 231, 36);
                this.canvasGraphics.drawString(this.formatText(new StringBuffer().append("").append(this.state[3]).toString(), TextTable.texts[8]), 204 - this.digitWidth * 4, 167, 36);
                this.canvasGraphics.setColor(16777215);
                this.canvasGraphics.drawString(TextTable.texts[5], 36, 166, 36);
                this.canvasGraphics.drawString(TextTable.texts[6], 36, 198, 36);
                this.canvasGraphics.drawString(TextTable.texts[7], 36, 230, 36);
                this.canvasGraphics.drawString(this.formatText(new StringBuffer().append("").append(this.state[3]).toString(), TextTable.texts[8]), 204 - this.digitWidth * 4, 166, 36);
                this.drawNumber(this.state[8], 192, 180);
                this.drawNumber(this.state[9], 192, 212);
                this.canvasGraphics.drawImage(this.images[58], 196, 180, 20);
            } else {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[6], 36, 167, 36);
                this.canvasGraphics.drawString(TextTable.texts[7], 36, 199, 36);
                this.canvasGraphics.drawString(TextTable.texts[13], 36, 231, 36);
                this.canvasGraphics.setColor(16777215);
                this.canvasGraphics.drawString(TextTable.texts[6], 36, 166, 36);
                this.canvasGraphics.drawString(TextTable.texts[7], 36, 198, 36);
                this.canvasGraphics.drawString(TextTable.texts[13], 36, 230, 36);
                this.drawNumber(this.state[8], 192, 148);
                this.drawNumber(this.state[9], 192, 180);
                this.drawNumber(this.state[2] + 1, 192, 212);
                this.canvasGraphics.drawImage(this.images[58], 196, 148, 20);
                this.canvasGraphics.drawImage(this.images[92], 196, 212, 20);
            }
        } else if (savedNotice == 1) {
            this.canvasGraphics.setColor(16777215);
            this.canvasGraphics.drawString(TextTable.texts[11], 120 - this.font.stringWidth(TextTable.texts[11]) / 2, 188, 36);
        }

        // Leaves the game translation to draw in screen coordinates, clipped to the bottom 19
        // rows.
        this.canvasGraphics.translate(-this.offsetX, -this.offsetY);

        this.canvasGraphics.setColor(0);
        this.canvasGraphics.setClip(0, CanvasBase.getScreenHeight() - 19, CanvasBase.getScreenWidth(), 19);
        this.canvasGraphics.fillRect(0, CanvasBase.getScreenHeight() - 19, CanvasBase.getScreenWidth(), 19);
        // The sheet is shifted up one row, the same offset drawSoftKey uses for backLabel, so that
        // label shows at the left.
        this.canvasGraphics.drawImage(keyImage, 1 - 0 * labelHeight, this.screenHeight - labelHeight - 1 - 1 * labelHeight, 20);
        // Restores the translation and the full clip for the rest of the frame.
        this.canvasGraphics.translate(offsetX, offsetY);
        this.canvasGraphics.setClip(0, 0, CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight());
    }

    /**
     * Picks one of three endings from the sum of the accuracy and service ranks plus 2: 18 or more
     * gives kind 0, less than 10 gives kind 2, and anything else kind 1. Example: ranks 9 and 8
     * give 19, kind 0; ranks 3 and 4 give 9, kind 2.
     */
    public void startEnding() {
        this.resetInput();
        this.setSoftKeys(leftKey, rightKey);
        endingPage = 0;
        nowTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
        if (18 <= this.state[12] + this.state[13] + 2) {
            endingKind = 0;
        } else if (this.state[12] + this.state[13] + 2 < 10) {
            endingKind = 2;
        } else {
            endingKind = 1;
        }

        // retry until the ending picture is loaded
        this.bgImage = null;
        // Retries until the picture loads; a failed attempt only clears bgImage.
        while (this.bgImage == null) {
            try {
                if (endingKind == 0) {
                    this.bgImage = Image.createImage("/ed2.png");
                } else {
                    this.bgImage = Image.createImage("/ed.png");
                }
            } catch (Exception e) {
                this.bgImage = null;
            }
        }

        this.playMusic(0);
        this.dirtyFlags = 0;
        this.scene = 16;
    }

    public void updateEnding() {
        nowTime = System.currentTimeMillis();
        // Leaving needs the last page and the next label in place. This test runs before the page
        // advance, so the press that reaches page 7 does not also leave.
        if ((this.currentKey == 16 || this.currentKey == 5 || this.currentKey == 17 && this.labelTimer == 0) && endingPage == 7 && this.currentLeft == nextLabel) {
            this.scene = 3;
            // Mode 0 with a ranking entry shows the rankings; otherwise the game returns to the
            // main menu.
            if (this.state[0] == 0 && this.rankIndex != -1) {
                this.scene = 19;
            }

            this.bgImage = null;
            System.gc();
        }

        // Pages advance every 3 seconds or on fire until page 7, which sets the next label.
        if ((3000L <= nowTime - lastTime || this.currentKey == 16 || this.currentKey == 5) && endingPage < 7) {
            ++endingPage;
            lastTime = nowTime;
            if (endingPage == 7) {
                this.setSoftKeys(nextLabel, rightKey);
            }
        }

        this.dirtyFlags = 12543;
    }

    /**
     * The three text sets start at 236, 284 and 332, each with 48 lines: 8 pages of 6.
     */
    public void drawEnding() {
        this.fillScreen(0);
        if (endingKind == 0) {
            this.canvasGraphics.drawImage(this.bgImage, 0, 51, 20);
        } else {
            this.canvasGraphics.drawImage(this.bgImage, 9, 46, 20);
        }

        this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        this.canvasGraphics.drawImage(this.images[94], 0, -16, 20);

        for(int i = 0; i < 6; ++i) {
            this.canvasGraphics.setColor(0);
            if (endingKind == 0) {
                this.canvasGraphics.drawString(TextTable.texts[236 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[236 + i + endingPage * 6]) / 2 - 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[236 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[236 + i + endingPage * 6]) / 2 + 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[236 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[236 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) - 1, 36);
                this.canvasGraphics.drawString(TextTable.texts[236 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[236 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) + 1, 36);
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawString(TextTable.texts[236 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[236 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4), 36);
            } else if (endingKind == 1) {
                this.canvasGraphics.drawString(TextTable.texts[284 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[284 + i + endingPage * 6]) / 2 - 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[284 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[284 + i + endingPage * 6]) / 2 + 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[284 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[284 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) - 1, 36);
                this.canvasGraphics.drawString(TextTable.texts[284 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[284 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) + 1, 36);
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawString(TextTable.texts[284 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[284 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4), 36);
            } else {
                this.canvasGraphics.drawString(TextTable.texts[332 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[332 + i + endingPage * 6]) / 2 - 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[332 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[332 + i + endingPage * 6]) / 2 + 1, 60 + i * (this.fontHeight + 4), 36);
                this.canvasGraphics.drawString(TextTable.texts[332 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[332 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) - 1, 36);
                this.canvasGraphics.drawString(TextTable.texts[332 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[332 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4) + 1, 36);
                this.canvasGraphics.setColor(-1);
                this.canvasGraphics.drawString(TextTable.texts[332 + i + endingPage * 6], 120 - this.font.stringWidth(TextTable.texts[332 + i + endingPage * 6]) / 2, 60 + i * (this.fontHeight + 4), 36);
            }
        }

    }

    public void startGameOver() {
        this.resetInput();
        this.setSoftKeys(nextLabel, rightKey);
        this.dirtyFlags = 0;
        this.scene = 18;
        // The game over sound goes through playSound, which passes 1 to play; playMusic passes 0.
        this.playSound(3);
        nowTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Leaves after 5 seconds, on fire or on the left soft key; a mode 1 game with a ranking entry
     * goes to the rankings.
     */
    public void updateGameOver() {
        nowTime = System.currentTimeMillis();
        if (5000L <= nowTime - lastTime || this.currentKey == 16 || this.currentKey == 5 || this.currentKey == 17 && this.labelTimer == 0) {
            this.scene = 3;
            if (this.state[0] == 1 && this.rankIndex != -1) {
                this.scene = 19;
            }
        }

        this.dirtyFlags = 12543;
    }

    public void drawGameOver() {
        this.fillScreen(14209197);
        this.canvasGraphics.drawImage(this.images[89], -22, -4, 20);
        this.canvasGraphics.drawImage(this.images[89], 126, -4, 20);
        this.canvasGraphics.drawImage(this.images[89], -22, 154, 20);
        this.canvasGraphics.drawImage(this.images[89], 126, 154, 20);
        this.canvasGraphics.drawImage(this.images[94], 0, 120, 20);
        this.canvasGraphics.drawImage(this.images[88], 66, 14, 20);
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.fillRect(0, 210 - this.fontHeight - 2, 240, this.fontHeight + 4);
        this.canvasGraphics.setColor(-1);
        this.canvasGraphics.drawString("\u904a\u6232\u7d50\u675f", 120, 210, 33);
    }

    /**
     * After a game that placed an entry, shows that mode's table with the next label; otherwise
     * opens browsing on the day table with the back label.
     */
    public void startRanking() {
        this.resetInput();
        modeFlag = 0;
        detailView = 0;
        selectedRank = 0;
        if (this.rankIndex != -1) {
            modeFlag = this.state[0];
            this.setSoftKeys(nextLabel, rightKey);
        } else {
            this.setSoftKeys(backLabel, rightKey);
        }

        this.dirtyFlags = 12543;
        this.scene = 20;
    }

    public void updateRanking() {
        this.dirtyFlags = 1;
        // Browsing only: up and down move the selection in the day table, and left or right switch
        // tables.
        if (this.rankIndex == -1) {
            if ((this.currentKey == 12 || this.currentKey == 2) && modeFlag == 0 && detailView == 0) {
                // (x + 3) % 4 steps back one row, wrapping from 0 to 3.
                selectedRank = (selectedRank + 3) % 4;
                this.dirtyFlags |= 2;
            }

            if ((this.currentKey == 15 || this.currentKey == 8) && modeFlag == 0 && detailView == 0) {
                selectedRank = (selectedRank + 1) % 4;
                this.dirtyFlags |= 2;
            }

            if ((this.currentKey == 14 || this.currentKey == 6) && detailView == 0) {
                modeFlag ^= 1;
                this.dirtyFlags = 12543;
            }

            if ((this.currentKey == 13 || this.currentKey == 4) && detailView == 0) {
                modeFlag ^= 1;
                this.dirtyFlags = 12543;
            }
        }

        if (this.currentKey == 16 || this.currentKey == 5) {
            // After a game, any confirm returns to the main menu; while browsing, fire toggles
            // detail on the day table.
            if (this.rankIndex != -1) {
                this.scene = 3;
            } else if (modeFlag == 0) {
                detailView ^= 1;
                this.dirtyFlags = 12543;
            }
        }

        // The left soft key closes the detail view first, and otherwise returns to settings.
        if (this.currentKey == 17 && this.labelTimer == 0) {
            if (this.rankIndex != -1) {
                this.scene = 3;
            } else if (detailView == 1) {
                detailView = 0;
                this.dirtyFlags = 12543;
            } else {
                this.scene = 11;
            }
        }

    }

    /**
     * Redraws the ranking screen by dirty bit: a full redraw draws the table, bit 1 the header and
     * the blinking new entry, and bit 2 the selection marker.
     */
    public void drawRanking(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        if (this.dirtyFlags == 12543) {
            this.fillScreen(12845081);
            if (modeFlag == 0) {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[142], 120 - this.font.stringWidth(TextTable.texts[142]) / 2, 73, 36);
                this.canvasGraphics.setColor(16776960);
                this.canvasGraphics.drawString(TextTable.texts[142], 120 - this.font.stringWidth(TextTable.texts[142]) / 2, 72, 36);
                if (detailView == 0) {
                    // Rows are drawn bottom up, and only the low 16 bits, the day count, are
                    // shown.
                    int rank = 3;
                    do {
                        this.canvasGraphics.setColor(7077902);
                        this.canvasGraphics.drawString(this.formatText(String.valueOf(rank + 1), TextTable.texts[143]), 48, 113 + rank * (this.fontHeight + 2), 36);
                        this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[0 + rank] & 0xffff)).append(TextTable.texts[144]).toString(), 192 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[0 + rank] & 0xffff)).append(TextTable.texts[144]).toString()), 113 + rank * (this.fontHeight + 2), 36);
                        this.canvasGraphics.setColor(16777215);
                        this.canvasGraphics.drawString(this.formatText(String.valueOf(rank + 1), TextTable.texts[143]), 48, 112 + rank * (this.fontHeight + 2), 36);
                        this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[0 + rank] & 0xffff)).append(TextTable.texts[144]).toString(), 192 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[0 + rank] & 0xffff)).append(TextTable.texts[144]).toString()), 112 + rank * (this.fontHeight + 2), 36);
                    } while (--rank >= 0);
                } else if (detailView == 1) {
                    // ranks are packed above the day count in bits 16-27
                    int accuracyRank = (this.rankings[0 + selectedRank] & 0xf0000) >> 16;
                    int serviceRank = (this.rankings[0 + selectedRank] & 0xf00000) >> 20;
                    int levelRank = (this.rankings[0 + selectedRank] & 0xf000000) >> 24;
                    this.canvasGraphics.setColor(7077902);
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(selectedRank + 1), TextTable.texts[143]), 48, 113, 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[0 + selectedRank] & 0xffff)).append(TextTable.texts[144]).toString(), 192 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[0 + selectedRank] & 0xffff)).append(TextTable.texts[144]).toString()), 113, 36);
                    this.canvasGraphics.drawString(TextTable.texts[14 + accuracyRank], 120 - this.font.stringWidth(TextTable.texts[14 + accuracyRank]) / 2, 159, 36);
                    this.canvasGraphics.drawString(TextTable.texts[24 + serviceRank], 120 - this.font.stringWidth(TextTable.texts[24 + serviceRank]) / 2, 189, 36);
                    this.canvasGraphics.drawString(TextTable.texts[34 + levelRank], 120 - this.font.stringWidth(TextTable.texts[34 + levelRank]) / 2, 219, 36);
                    this.canvasGraphics.setColor(16777215);
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(selectedRank + 1), TextTable.texts[143]), 48, 112, 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[0 + selectedRank] & 0xffff)).append(TextTable.texts[144]).toString(), 192 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[0 + selectedRank] & 0xffff)).append(TextTable.texts[144]).toString()), 112, 36);
                    this.canvasGraphics.setColor(16776960);
                    this.canvasGraphics.drawString(TextTable.texts[14 + accuracyRank], 120 - this.font.stringWidth(TextTable.texts[14 + accuracyRank]) / 2, 158, 36);
                    this.canvasGraphics.drawString(TextTable.texts[24 + serviceRank], 120 - this.font.stringWidth(TextTable.texts[24 + serviceRank]) / 2, 188, 36);
                    this.canvasGraphics.drawString(TextTable.texts[34 + levelRank], 120 - this.font.stringWidth(TextTable.texts[34 + levelRank]) / 2, 218, 36);
                }
            } else {
                this.canvasGraphics.setColor(7077902);
                this.canvasGraphics.drawString(TextTable.texts[6], 120 - this.font.stringWidth(TextTable.texts[6]) / 2, 73, 36);
                this.canvasGraphics.setColor(16776960);
                this.canvasGraphics.drawString(TextTable.texts[6], 120 - this.font.stringWidth(TextTable.texts[6]) / 2, 72, 36);
                int rank = 3;
                do {
                    this.canvasGraphics.setColor(7077902);
                    // Score table rows are right-aligned at x 222.
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(rank + 1), TextTable.texts[143]), 18, 113 + rank * (this.fontHeight + 2), 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[4 + rank])).append(TextTable.texts[9]).toString(), 222 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[4 + rank])).append(TextTable.texts[9]).toString()), 113 + rank * (this.fontHeight + 2), 36);
                    this.canvasGraphics.setColor(16777215);
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(rank + 1), TextTable.texts[143]), 18, 112 + rank * (this.fontHeight + 2), 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[4 + rank])).append(TextTable.texts[9]).toString(), 222 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[4 + rank])).append(TextTable.texts[9]).toString()), 112 + rank * (this.fontHeight + 2), 36);
                } while (--rank >= 0);
            }
            this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        }

        if ((this.dirtyFlags & 1) != 0) {
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(0, 4, 240, 32);
            // The browsing arrows bounce with the tick's parity.
            if (detailView == 0 && this.rankIndex == -1) {
                this.canvasGraphics.drawImage(this.images[32], 220 + (this.tick & 1) * 2, 12, 20);
                this.canvasGraphics.drawImage(this.images[33], 4 - (this.tick & 1) * 2, 12, 20);
            }

            // The new entry blinks by being drawn over in a colour chosen by the tick's parity.
            if (this.rankIndex != -1) {
                this.canvasGraphics.setColor(16777215);
                if ((this.tick & 1) == 1) {
                    this.canvasGraphics.setColor(16776960);
                }

                if (this.state[0] == 0) {
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(this.rankIndex + 1), TextTable.texts[143]), 48, 112 + this.rankIndex * (this.fontHeight + 2), 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[0 + this.rankIndex] & 0xFFFF)).append(TextTable.texts[144]).toString(), 192 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[0 + this.rankIndex] & 0xFFFF)).append(TextTable.texts[144]).toString()), 112 + this.rankIndex * (this.fontHeight + 2), 36);
                } else {
                    this.canvasGraphics.drawString(this.formatText(String.valueOf(this.rankIndex + 1), TextTable.texts[143]), 18, 112 + this.rankIndex * (this.fontHeight + 2), 36);
                    this.canvasGraphics.drawString(new StringBuffer().append(String.valueOf(this.rankings[4 + this.rankIndex])).append(TextTable.texts[9]).toString(), 222 - this.font.stringWidth(new StringBuffer().append(String.valueOf(this.rankings[4 + this.rankIndex])).append(TextTable.texts[9]).toString()), 112 + this.rankIndex * (this.fontHeight + 2), 36);
                }
            }

            this.canvasGraphics.setColor(-1);
            // The title is built from texts 140, 138 + modeFlag and 141.
            this.canvasGraphics.drawString(new StringBuffer().append(TextTable.texts[140]).append(TextTable.texts[138 + modeFlag]).append(TextTable.texts[141]).toString(), 120 - this.font.stringWidth(new StringBuffer().append(TextTable.texts[140]).append(TextTable.texts[138 + modeFlag]).append(TextTable.texts[141]).toString()) / 2, 20 + this.fontHeight / 2, 36);
        }

        // Clears both side columns, then draws the >> marker at the selected row.
        if ((this.dirtyFlags & 2) != 0 && this.rankIndex == -1 && detailView == 0 && modeFlag == 0) {
            this.canvasGraphics.setColor(12845081);
            this.canvasGraphics.fillRect(0, 112 - this.fontHeight, 48, 240 - (112 - this.fontHeight) - 16);
            this.canvasGraphics.fillRect(192, 112 - this.fontHeight, 48, 240 - (112 - this.fontHeight) - 16);
            this.canvasGraphics.setColor(7077902);
            this.canvasGraphics.drawString(">>", 16, 113 + (this.fontHeight + 2) * selectedRank, 36);
            this.canvasGraphics.setColor(-1);
            this.canvasGraphics.drawString(">>", 16, 112 + (this.fontHeight + 2) * selectedRank, 36);
        }

    }

    /**
     * Inserts the finished game into its mode's table, saves record 3 and returns the row, or -1.
     * Mode 0 places it above the first entry with at least as many days, so fewer days rank higher
     * and ties go above. Mode 1 places the round's score state[8] above the first entry it equals
     * or beats. Lower entries shift down and the last drops out. Example: days 10, 12, 15, 20 and
     * a game of 14 days give row 2 and the table 10, 12, 14, 15.
     */
    public int insertRanking() {
        int i = -1;
        if (this.state[0] == 0) {
            for(int pos = 0; pos < 4; ++pos) {
                if (this.state[3] <= (this.rankings[0 + pos] & 0xFFFF)) {
                    int k = 2;

                    while(k >= pos) {
                        this.rankings[0 + k + 1] = this.rankings[0 + k];
                        --k;
                    }

                    // Packs the three ranks into bits 16, 20 and 24 above the day count.
                    this.rankings[0 + pos] = this.state[12] << 16 | this.state[13] << 20 | this.state[14] << 24 | this.state[3];
                    this.saveRecord(3);
                    i = pos;
                    break;
                }
            }
        } else {
            for(int pos = 0; pos < 4; ++pos) {
                if (this.state[8] >= this.rankings[4 + pos]) {
                    int k = 2;

                    while(k >= pos) {
                        this.rankings[4 + k + 1] = this.rankings[4 + k];
                        --k;
                    }

                    this.rankings[4 + pos] = this.state[8];
                    this.saveRecord(3);
                    i = pos;
                    break;
                }
            }
        }

        return i;
    }

    /**
     * The page index is kept from the last visit.
     */
    public void startInfo() {
        this.resetInput();
        this.dirtyFlags = 12543;
        this.scene = 22;
    }

    public void startAbout() {
        this.resetInput();
        this.dirtyFlags = 12543;
        this.scene = 33;
    }

    /**
     * Right, 6 and fire go forward and left and 4 go back, wrapping in both directions; every
     * change redraws the page.
     */
    public void updateInfo() {
        this.dirtyFlags = 1;
        if (this.currentKey == 17 && this.labelTimer == 0) {
            this.dirtyFlags = 12543;
            this.scene = 11;
        }

        if (this.currentKey == 14 || this.currentKey == 6 || this.currentKey == 16 || this.currentKey == 5) {
            this.dirtyFlags = 12543;
            // 11 pages, 0-10, matching INFO_PAGES.
            if (pageIndex < 10) {
                ++pageIndex;
            } else {
                pageIndex = 0;
            }
        }

        if (this.currentKey == 13 || this.currentKey == 4) {
            this.dirtyFlags = 12543;
            if (0 < pageIndex) {
                --pageIndex;
            } else {
                pageIndex = 10;
            }
        }

    }

    /**
     * Only the left soft key acts, returning to settings.
     */
    public void updateAbout() {
        this.dirtyFlags = 1;
        if (this.currentKey == 17 && this.labelTimer == 0) {
            this.dirtyFlags = 12543;
            this.scene = 11;
        }

    }

    public void drawInfo(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        if (this.dirtyFlags == 12543) {
            this.fillScreen(12845081);
            this.canvasGraphics.setColor(7077902);
            // INFO_PAGES.length / 2 = 11 skips to the line counts in the second half.
            for(int i = 1; i < INFO_PAGES[INFO_PAGES.length / 2 + pageIndex]; ++i) {
                this.canvasGraphics.drawString(TextTable.texts[145 + i + INFO_PAGES[pageIndex]], 120 - this.font.stringWidth(TextTable.texts[145 + i + INFO_PAGES[pageIndex]]) / 2, 46 + i * 30 + 1, 36);
            }

            this.canvasGraphics.setColor(16777215);
            for(int i = 1; i < INFO_PAGES[INFO_PAGES.length / 2 + pageIndex]; ++i) {
                this.canvasGraphics.drawString(TextTable.texts[145 + i + INFO_PAGES[pageIndex]], 120 - this.font.stringWidth(TextTable.texts[145 + i + INFO_PAGES[pageIndex]]) / 2, 46 + i * 30, 36);
            }

            this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        }

        // updateInfo sets bit 1 every tick, so the header and its bouncing arrows are redrawn each
        // tick.
        if ((this.dirtyFlags & 1) != 0) {
            this.canvasGraphics.setColor(0);
            this.canvasGraphics.fillRect(0, 4, 240, 32);
            this.canvasGraphics.drawImage(this.images[32], 220 + (this.tick & 1) * 2, 12, 20);
            this.canvasGraphics.drawImage(this.images[33], 4 - (this.tick & 1) * 2, 12, 20);
            this.canvasGraphics.setColor(16777215);
            this.canvasGraphics.drawString(TextTable.texts[145 + INFO_PAGES[pageIndex]], 120 - this.font.stringWidth(TextTable.texts[145 + INFO_PAGES[pageIndex]]) / 2, 20 + this.fontHeight / 2, 36);
        }

    }

    /**
     * Draws the contact lines with anchor 17, TOP|HCENTER, centred on the screen width, dark copy
     * first for a shadow.
     */
    public void drawAbout(boolean force) {
        if (force) {
            this.dirtyFlags = 12543;
        }

        if (this.dirtyFlags == 12543) {
            this.fillScreen(12845081);
            this.canvasGraphics.setColor(7077902);
            for (int i = 0; i < this.contactLines.length; i++) {
                this.canvasGraphics.drawString(this.contactLines[i], this.screenWidth / 2, 15 + i * 30 + 1, 17);
            }

            this.canvasGraphics.setColor(16777215);
            for (int i = 0; i < this.contactLines.length; i++) {
                this.canvasGraphics.drawString(this.contactLines[i], this.screenWidth / 2, 15 + i * 30, 17);
            }

            this.canvasGraphics.drawImage(this.images[94], 0, 224, 20);
        }
    }

    // turns the raw key queue and held key state into currentKey / currentAction with auto-repeat
    public void readKeys(int delay, int interval) {
        int key = this.pollKey();
        keyState = this.pollKeyState();
        currentAction = -1;
        currentKey = -1;
        // A queued key wins and restarts the repeat count.
        if (key != -1) {
            currentAction = key;
            currentKey = key;
            repeatCount = 0;
        } else if (keyState != 0 && keyState == lastKeyState) {
            repeatCount++;
            if (interval == 0) {
                interval = 1;
            }
            if (repeatCount >= delay && (repeatCount - delay) % interval == 0) {
                // Later tests overwrite earlier ones, so the highest held bit decides. Repeats set
                // only currentAction; currentKey stays -1.
                if ((keyState & 1) != 0) {
                    currentAction = 0;
                }
                if ((keyState & 2) != 0) {
                    currentAction = 1;
                }
                if ((keyState & 4) != 0) {
                    currentAction = 2;
                }
                if ((keyState & 8) != 0) {
                    currentAction = 3;
                }
                if ((keyState & 0x10) != 0) {
                    currentAction = 4;
                }
                if ((keyState & 0x20) != 0) {
                    currentAction = 5;
                }
                if ((keyState & 0x40) != 0) {
                    currentAction = 6;
                }
                if ((keyState & 0x80) != 0) {
                    currentAction = 7;
                }
                if ((keyState & 0x100) != 0) {
                    currentAction = 8;
                }
                if ((keyState & 0x200) != 0) {
                    currentAction = 9;
                }
                if ((keyState & 0x400) != 0) {
                    currentAction = 10;
                }
                if ((keyState & 0x800) != 0) {
                    currentAction = 11;
                }
                if ((keyState & 0x1000) != 0) {
                    currentAction = 12;
                }
                if ((keyState & 0x2000) != 0) {
                    currentAction = 13;
                }
                if ((keyState & 0x4000) != 0) {
                    currentAction = 14;
                }
                if ((keyState & 0x8000) != 0) {
                    currentAction = 15;
                }
                if ((keyState & 0x10000) != 0) {
                    currentAction = 16;
                }
                if ((keyState & 0x20000) != 0) {
                    currentAction = 17;
                }
                if ((keyState & 0x40000) != 0) {
                    currentAction = 18;
                }
            }
        } else {
            repeatCount = 0;
        }
        lastKeyState = keyState;
    }

    /**
     * Sets currentKey to 0 rather than -1; no handler reacts to code 0. It also empties the queue,
     * so keys pressed before a scene change are dropped.
     */
    public void resetInput() {
        currentKey = 0;
        currentAction = 0;
        repeatCount = 0;
        this.clearKeys();
    }

    /**
     * Restores the label strings to their fixed values and blanks both soft keys.
     */
    public void resetLabels() {
        leftKey = " ";
        pauseLabel = "\u66ab\u505c";
        backLabel = "\u8fd4\u56de";
        nextLabel = "\u4e0b\u4e00\u6b65";
        rightKey = " ";
        moreLabel = "\u73a9\u66f4\u591a";
        linkLabel = "\u9023\u7d50";
        this.setSoftKeys(leftKey, rightKey);
    }

    /**
     * setSoftKeys shows blanks and sets the timer to 2. The next tick lowers it to 1 and shows the
     * real labels, and the tick after that reaches 0, when the soft keys work again.
     */
    public void tickTimer() {
        if (labelTimer > 0) {
            labelTimer--;
            if (labelTimer == 1) {
                this.applyLabels(currentLeft, currentRight);
            }
        }
    }

    // draws one soft key label cut out of the key label sheet
    public static void drawSoftKey(Graphics graphics, String label, int x, int y) {
        int column = 0;
        int row = 0;
        // The blank label draws nothing.
        if (label.equals(" ")) {
            return;
        }
        if (label.equals("\u66ab\u505c")) {
            column = 0;
            row = 0;
        } else if (label.equals("\u8fd4\u56de")) {
            column = 0;
            row = 1;
        } else if (label.equals("\u4e0b\u4e00\u6b65")) {
            column = 0;
            row = 2;
        } else if (label.equals("\u73a9\u66f4\u591a")) {
            column = 0;
            row = 3;
        } else if (label.equals("\u9023\u7d50")) {
            column = 0;
            row = 4;
        } else if (label.equals("\u9000\u51fa")) {
            column = 0;
            row = 5;
        }
        // Clips to one label row, label.length() characters of labelHeight pixels each, then
        // shifts the sheet so the label's row lands at y.
        graphics.setClip(x, y, label.length() * labelHeight, labelHeight);
        graphics.drawImage(keyImage, x - column * labelHeight, y - row * labelHeight, 20);
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // blanks the labels for a moment before showing new ones
    public void setSoftKeys(String left, String right) {
        // Labels are compared by reference, which works only because callers always pass the
        // shared static strings. A change arms labelTimer; scenes ignore keys 17 and 18 while it
        // is non-zero, so the press that changed the labels is not read again as the new label's
        // action.
        if (currentLeft != left || currentRight != right) {
            labelTimer = 2;
            currentLeft = left;
            currentRight = right;
            this.applyLabels(leftKey, rightKey);
        } else {
            this.applyLabels(left, right);
        }
    }

    public void loadImages() {
        int loaded = 0;
        // 114 images plus 13 steps for the later PNG and sound loading make 127.
        int total = 127;
        byte[] buffer = new byte[5000];
        try {
            while (true) {
                // Any failure restarts reading image.jah from the start. Images already created
                // are skipped, because the index must reach loaded before another image is
                // created.
                int ok = 1;
                InputStream in = this.getClass().getResourceAsStream("image.jah");
                // each entry: 2-byte offset, 2-byte length, then the image bytes
                for (int i = 0; i < 114; i++) {
                    try {
                        // Each entry starts with two big-endian 16-bit values: where in the buffer
                        // its bytes go and how many follow. Bytes before the offset are whatever
                        // earlier entries left there, so an entry can reuse a prefix already in
                        // the 5000-byte buffer.
                        int offset = (in.read() << 8) + in.read();
                        int length = (in.read() << 8) + in.read();
                        new DataInputStream(in).readFully(buffer, offset, length);
                        if (i >= loaded) {
                            // The image is built from buffer[0 .. offset + length).
                            this.images[i] = Image.createImage(buffer, 0, offset + length);
                            loaded++;
                        }
                        this.showProgress(loaded, total);
                    } catch (Exception e) {
                        ok = 0;
                    }
                    if (ok == 0) {
                        break;
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                // The three replacement images and the sounds are loaded only after all 114
                // entries have loaded.
                if (ok == 1) {
                    this.images[61] = Image.createImage("/fk.png");
                    this.images[62] = Image.createImage("/fk2.png");
                    this.images[113] = Image.createImage("/tit.png");
                    System.gc();
                    try {
                        this.sounds = ResourceLoader.loadSounds("mid", null);
                    } catch (IOException e) {
                        CanvasBase.reportError(e.toString());
                        e.printStackTrace();
                    }
                    // Moves the progress count up to the total.
                    for (int i = 0; i < 13; i++) {
                        loaded++;
                        this.showProgress(loaded, total);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            CanvasBase.reportError(e.toString());
            e.printStackTrace();
        }
        // Ends the overlay whether loading succeeded or not.
        this.hideProgress();
        System.gc();
    }

    /**
     * Records the progress and requests a repaint; drawScene shows it while loading is true.
     */
    public void showProgress(int done, int total) {
        progressDone = done;
        progressTotal = total;
        loading = true;
        this.requestRepaint();
    }

    public void hideProgress() {
        loading = false;
    }

    /**
     * Eleven 8-pixel blocks from x 66 to 173 are drawn dark, then those with i * 10 at most the
     * percentage are coloured. Example: 57% colours 6 blocks, and 0% still colours 1.
     */
    public void drawProgress(int done, int total) {
        int[] widths = {this.font.stringWidth("\u8acb\u7a0d\u5019... "), this.font.stringWidth("100\uff05")};
        this.fillScreen(0);
        this.canvasGraphics.setColor(16777215);
        this.canvasGraphics.fillRect(0, 100 - this.fontHeight, 240, 40 + 2 * this.fontHeight);
        this.canvasGraphics.setColor(9293812);
        this.canvasGraphics.drawLine(0, 100 - this.fontHeight, 239, 100 - this.fontHeight);
        this.canvasGraphics.drawLine(0, 140 + this.fontHeight, 239, 140 + this.fontHeight);
        this.canvasGraphics.setColor(0);
        this.canvasGraphics.drawString("\u8acb\u7a0d\u5019... ", 120 - (widths[0] + widths[1]) / 2, 104, 36);
        this.canvasGraphics.drawString("(C)Sample Games", 120, 136, 1 | 0x10);

        for (int i = 0; i <= 10; ++i) {
            this.canvasGraphics.fillRect(120 + (i - 5) * 10 - 4, 112, 8, 16);
        }

        int percent = done * 100 / total;
        this.canvasGraphics.setColor(14090267);
        for (int i = 0; i * 10 <= percent; ++i) {
            this.canvasGraphics.fillRect(120 + (i - 5) * 10 - 4, 112, 8, 16);
        }

        this.canvasGraphics.setColor(0);
        String label = new StringBuffer().append(percent).append("\uff05").toString();
        // The text and the percentage are centred as one unit using the widths measured first.
        int x = 120 + (widths[0] + widths[1]) / 2;
        this.canvasGraphics.drawString(label, x, 104, 8 | 0x20);
    }

    // retries until the whole resource has been read and closed
    public void loadBytes(String path, byte[] bytes) {
        DataInputStream inStream = null;
        boolean reading = true;

        while (reading) {
            try {
                inStream = new DataInputStream(this.getClass().getResourceAsStream(path));

                // Reads exactly bytes.length bytes; a short resource throws and the loop tries
                // again.
                for(int i = 0; i < bytes.length; ++i) {
                    bytes[i] = inStream.readByte();
                }
            } catch (Exception e) {
                inStream = null;
            } finally {
                if (inStream != null) {
                    try {
                        // Only a successful close after a complete read ends the loop.
                        inStream.close();
                        reading = false;
                    } catch (Exception e) {
                    }
                }

                inStream = null;
            }
        }

    }

    public void playSound(int soundId) {
        this.sounds[soundId].play(1);
    }

    /**
     * Applies the stored volume before each start.
     */
    public void playMusic(int musicId) {
        this.setVolume(this.settingValues[0]);
        this.sounds[musicId].play(0);
    }

    /**
     * Scales the 0 to 5 setting to 0 to 100 for SoundPlayer.setLevel.
     */
    public static final void setVolume(int volume) {
        SoundPlayer.setLevel(volume * 20);
    }

    public void stopSound() {
        SoundPlayer.stopAll();
    }

    /**
     * Stops sound and notifies CanvasBase with code 0; it always returns true.
     */
    private boolean exitGame() {
        this.stopSound();
        CanvasBase.notifyExit(0, null);
        return true;
    }

    // inserts value at the '@' of the pattern, or appends the pattern
    public String formatText(String value, String pattern) {
        if (pattern.indexOf("@") < 0) {
            return new StringBuffer().append(value).append(pattern).toString();
        } else {
            return new StringBuffer().append(pattern.substring(0, pattern.indexOf("@"))).append(value).append(pattern.substring(pattern.indexOf("@") + 1)).toString();
        }
    }

    /**
     * Resets the static loop and label state, computes the centring offsets from the displayable
     * size, calls initCanvas(-1) and loads the label sheet. A failed sheet load only prints the
     * error.
     */
    public GameCanvas(Joymaster midlet) {
        loopState = 0;
        priority = 2;
        labelBusy = false;
        screenWidth = CanvasBase.displayable.getWidth();
        screenHeight = CanvasBase.displayable.getHeight();
        offsetX = 0;
        offsetY = 0;
        if (screenWidth - 240 > 0) {
            offsetX = (screenWidth - 240) / 2;
        }

        if (screenHeight - 240 > 0) {
            // Vertical centring is 9 rows above the midpoint; the bottom bar takes the last 19
            // rows.
            offsetY = (screenHeight - 240) / 2 - 9;
        }

        this.initCanvas(-1);

        try {
            keyImage = ResourceLoader.loadImage("key");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Paints only after runGame has started and while no failure is pending, which includes the
     * reinitialisation after a failure. An exception in paintFrame is stored and sets -2, which
     * ends the update loop so runGame restarts it.
     */
    public final void render(Graphics graphics) {
        if (loopState != 0) {
            if (loopResult != -2) {
                try {
                    this.paintFrame(graphics);
                } catch (Exception exception) {
                    lastError = exception;
                    loopResult = -2;
                }

            }
        }
    }

    /**
     * Every repaint request goes through CanvasBase with the current frameDelay.
     */
    public final void requestRepaint() {
        CanvasBase.scheduleRepaint(this.frameDelay);
    }

    /**
     * Stores the labels drawBottomBar draws, logs them to System.err and passes them on through
     * setCommandLabels. It is synchronized on the canvas, like onKey.
     */
    public final synchronized void applyLabels(String left, String right) {
        labelBusy = false;
        leftLabel = left;
        rightLabel = right;
        System.err.println(new StringBuffer().append("cl:").append(leftLabel).toString());
        System.err.println(new StringBuffer().append("cr:").append(rightLabel).toString());
        this.setCommandLabels(leftLabel, rightLabel);
        labelBusy = true;
    }

    /**
     * Black band over the last 19 rows, with the left label at x 1 and the right label aligned to
     * the right edge according to its length.
     */
    public void drawBottomBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, CanvasBase.displayable.getHeight() - 19, this.screenWidth, 19);

        drawSoftKey(g, leftLabel, 1, this.screenHeight - labelHeight - 1);
        drawSoftKey(g, rightLabel, this.screenWidth - labelHeight * rightLabel.length() - 1, this.screenHeight - labelHeight - 1);
    }

    /**
     * Returns the oldest queued code, or -1 when the queue is empty.
     */
    public final int pollKey() {
        if (this.keyHead == this.keyTail) {
            return -1;
        } else {
            int key = this.keyBuffer[this.keyHead];
            this.keyHead = this.keyHead + 1 & 31;
            return key;
        }
    }

    public final void clearKeys() {
        this.keyHead = this.keyTail;
    }

    /**
     * Drops the key when 30 are already waiting, so the 32-slot ring never wraps onto unread keys.
     */
    private void pushKey(int key) {
        int head = this.keyHead & 31;
        if ((this.keyTail - head & 31) < 30) {
            this.keyBuffer[this.keyTail] = key;
            this.keyTail = this.keyTail + 1 & 31;
        }

    }

    public final int pollKeyState() {
        return 0;
    }

    public static int mapKey(int keyCode, int gameAction) {
        switch (keyCode) {
            case -7:
                return 18;
            case -6:
                return 17;
            default:
                switch (gameAction) {
                    case 1:
                        return 12;
                    case 2:
                        return 13;
                    case 5:
                        return 14;
                    case 6:
                        return 15;
                    case 8:
                        return 16;
                    default:
                        switch (keyCode) {
                            case 35:
                                return 11;
                            case 42:
                                return 10;
                            case 48:
                                return 0;
                            case 49:
                                return 1;
                            case 50:
                                return 2;
                            case 51:
                                return 3;
                            case 52:
                                return 4;
                            case 53:
                                return 5;
                            case 54:
                                return 6;
                            case 55:
                                return 7;
                            case 56:
                                return 8;
                            case 57:
                                return 9;
                            default:
                                return -1;
                        }
                }
        }
    }

    public final synchronized void onKey(int keyCode, int gameAction) {
        int key = mapKey(keyCode, gameAction);
        if (key != -1) {
            this.pushKey(key);
        }

    }

    public CanvasBase runGame() throws Exception {
        if (!AppStatus.isReady()) {
            return null;
        } else {
            loopState = 1;

            loopStarted = false;

            while (true) {
                int result = this.runLoop();

                if (result == -2) {
                    this.applyLabels(" ", " ");
                    this.onError(lastError);
                    continue;
                }
                if (result == Integer.MIN_VALUE) {
                    CanvasBase.quit();
                }
            }
        }
    }

    private int runLoop() {
        try {
            this.clearKeys();
            this.initGame();
            loopResult = 1;

            while(loopResult == 1) {
                this.update();
            }
        } catch (Exception exception) {
            lastError = exception;
            loopResult = -2;
        }

        return loopResult;
    }

    public final void setRunning(boolean running) {
        GameCanvas.running = running;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Visibility 2 calls onHide and 1 calls onShow.
     */
    public void onVisibilityChange() {
        if (CanvasBase.visibility == 2) {
            this.onHide();
        } else if (CanvasBase.visibility == 1) {
            this.onShow();
        }

    }

    public void onHide() {
        if (inRound) {
            setSoftKeys(backLabel, rightKey);
            scene = 13;
            savedNotice = 0;
            inRound = false;
            soundPending = true;
            stopSound();
        }
    }

    public void onShow() {
        if (soundPending) {
            sounds[1].play(0);
            soundPending = false;
        }
    }
}
