/*
 * Calls single GameCanvas rules directly: key mapping and the thirty-entry key queue, scoring and
 * pricing of served bowls, rank bands and the two ranking tables, order text, saving and reloading
 * a round, order dealing against the byte tables in gameData, and the loading progress counter.
 * The static arrays state, cards and rankings are shared, so each test sets the entries its call
 * reads before making it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, called on the running game while its thread sleeps through a long
 * repaint at the main menu, where it touches none of the state used here.
 */
public class RulesTest {

    static GameCanvas game;

    @BeforeClass
    public static void freeze() throws Exception {
        game = Phone.start();
        // at most one more update runs before the thread sleeps for ten minutes
        GameCanvas.frameDelay = 600000;
        // The pause lets the thread reach that long sleep before any test touches shared state.
        Thread.sleep(500);
    }

    @Test
    public void keysMapToGameCodesAndQueueInOrderUpToThirty() {
        // -6 and -7 give 17 and 18; 53, the '5' key, gives 16 or 5 depending on the second
        // argument; '#' (35) and '*' (42) give 11 and 10; -8 maps to -1.
        assertEquals(17, GameCanvas.mapKey(-6, 8));
        assertEquals(18, GameCanvas.mapKey(-7, 1));
        assertEquals(16, GameCanvas.mapKey(53, 8));
        assertEquals(5, GameCanvas.mapKey(53, 0));
        assertEquals(11, GameCanvas.mapKey(35, 0));
        assertEquals(10, GameCanvas.mapKey(42, 0));
        assertEquals(-1, GameCanvas.mapKey(-8, 0));

        // The four directions, fire and the left soft key queue as 12 to 17 in press order.
        int[] codes = {Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT, '2'};
        for (int code : codes) {
            game.keyPressed(code);
        }
        for (int key : new int[] {12, 13, 14, 15, 16, 17, 2}) {
            assertEquals(key, game.pollKey());
        }
        assertEquals(-1, game.pollKey());

        // Of forty digit presses only the first thirty are kept, 0 to 9 three times; the last ten
        // are dropped.
        for (int i = 0; i < 40; i++) {
            game.keyPressed('0' + i % 10);
        }
        for (int i = 0; i < 30; i++) {
            assertEquals(i % 10, game.pollKey());
        }
        assertEquals(-1, game.pollKey());
        game.keyPressed('1');
        game.clearKeys();
        assertEquals(-1, game.pollKey());
    }

    @Test
    public void servedBowlsEarnExperienceByTheirAnswersAndPriceByTheirValues() {
        int[] card = GameCanvas.cards[0];
        Arrays.fill(card, 0);
        card[0] = 1;
        card[5] = 10;
        card[7] = card[9] = 0x2311;
        card[8] = card[10] = 0x16000501;
        card[16] = 5;
        // With card[9] and card[10] matching card[7] and card[8] the score is 6; with both pairs
        // differing it is 4 - 3 - 3.
        assertEquals(6, game.scoreCard(0));
        card[9] = 0x1311;
        card[10] = 0x16000502;
        assertEquals(4 - 3 - 3, game.scoreCard(0));
        // card[16] of 1 costs 4 more; card[5] of 11 then gives -20, and card[0] of 2 gives -100.
        card[16] = 1;
        assertEquals(4 - 3 - 3 - 4, game.scoreCard(0));
        card[5] = 11;
        assertEquals(-20, game.scoreCard(0));
        card[0] = 2;
        assertEquals(-100, game.scoreCard(0));
        card[5] = 10;
        card[9] = card[7];
        card[10] = card[8];
        // Matching pairs with card[16] at 7 give 6 * 5 + 12 = 42.
        card[16] = 7;
        assertEquals(6 * 5 + 12, game.scoreCard(0));

        // soup 2, taste 3, size 1, noodles 1, toppings 1, 5 and 22 by byte.bin's price tables
        assertEquals((55 + 3 + 0 + 5 + 15 + 10 + 10) * 10, game.calcScore(0x2311, 0x16000501));
        assertEquals(0, game.calcScore(0, 0));
    }

    @Test
    public void ranksFollowAccuracyAndServiceAndTheRankingsKeepTheirOrder() {
        int[] state = GameCanvas.state;
        // With level 4 and every count zero both ranks floor at 1, and state[14] reads 4, the
        // level in state[2].
        state[0] = 0;
        state[2] = 4;
        state[6] = 0;
        state[9] = 0;
        state[10] = 0;
        state[11] = 0;
        game.updateStats();
        assertArrayEquals(new int[] {1, 1, 4}, Arrays.copyOfRange(state, 12, 15));
        // Each pair below sits on a band edge, with state[6] at 40 and state[9] at 10: accuracy 35
        // and 36 rank 1 and 2, 49 and 50 rank 8 and 9; service 179 and 180 rank 1 and 2, 325 and
        // 330 rank 8 and 9.
        state[6] = 40;
        state[9] = 10;
        int[][] accuracy = {{35, 1}, {36, 2}, {49, 8}, {50, 9}};
        int[][] service = {{179, 1}, {180, 2}, {325, 8}, {330, 9}};
        for (int i = 0; i < 4; i++) {
            state[10] = accuracy[i][0];
            state[11] = service[i][0];
            game.updateStats();
            assertEquals(accuracy[i][1], state[12]);
            assertEquals(service[i][1], state[13]);
        }

        int[] rankings = GameCanvas.rankings;
        // With state[0] at 0, state[3] goes into rankings[0..3]: 12 enters at position 1, packed
        // with the last ranks 9 and 9 at bits 16 and 20 and level 4 at bit 24, the entries below
        // move down, and 15 is refused.
        state[3] = 12;
        assertEquals(1, game.insertRanking());
        assertEquals(9 << 16 | 9 << 20 | 4 << 24 | 12, rankings[1]);
        assertEquals(12, rankings[2] & 0xffff);
        assertEquals(14, rankings[3] & 0xffff);
        state[3] = 15;
        assertEquals(-1, game.insertRanking());

        // With state[0] at 1, state[8] goes into rankings[4..7], highest first: a 100000 tying an
        // entry still enters, while 49990, below the last 50000, is refused.
        state[0] = 1;
        state[8] = 100000;
        assertEquals(1, game.insertRanking());
        assertArrayEquals(new int[] {200000, 100000, 100000, 50000}, Arrays.copyOfRange(rankings, 4, 8));
        state[8] = 49990;
        assertEquals(-1, game.insertRanking());
    }

    @Test
    public void anOrderReadsItsStagesInChainOrder() {
        // order type 4 asks for stages 1, 2, 4, 5 and 6, with no size
        String text = game.buildDialogText(4, 0x1312, 0x0205);
        // The text is a space, t[46], the five stage texts joined by t[45], and a fullwidth
        // exclamation mark.
        String[] t = TextTable.texts;
        assertTrue(text.startsWith(" "));
        assertEquals(t[46] + t[81] + t[45] + t[88] + t[45] + t[95] + t[45] + t[103] + t[45] + t[100] + "\uff01", text.trim());
    }

    @Test
    public void aSavedRoundLoadsBackWithTheTextItsSlotShowed() {
        // i * 1000003 + phase gives each state entry a distinct value in each phase, so a swapped
        // or stale field fails a comparison after the reload.
        for (int phase : new int[] {3, 9, 10, 11}) {
            for (int i = 0; i < 15; i++) {
                GameCanvas.state[i] = i * 1000003 + phase;
            }
            for (int slot = 0; slot < 3; slot++) {
                int[] card = GameCanvas.cards[slot];
                Arrays.fill(card, slot + 1);
                card[4] = 5;
                card[5] = phase;
                card[6] = 7;
                card[7] = card[9] = 0x2212;
                card[8] = card[10] = 0x04030201;
            }
            game.selectCard(2);
            String text = GameCanvas.dialogText;
            int[] cardState = GameCanvas.cardState.clone();
            int[] dialogState = GameCanvas.dialogState.clone();
            int[] state = GameCanvas.state.clone();
            int[] slot2 = GameCanvas.cards[2].clone();
            assertTrue(game.saveRecord(4));

            Arrays.fill(GameCanvas.state, 0);
            Arrays.fill(GameCanvas.cards[2], 0);
            Arrays.fill(GameCanvas.cardState, 0);
            Arrays.fill(GameCanvas.dialogState, 0);
            GameCanvas.dialogText = null;
            assertTrue(game.loadCardRecord());
            assertArrayEquals(state, GameCanvas.state);
            assertArrayEquals(slot2, GameCanvas.cards[2]);
            assertArrayEquals(cardState, GameCanvas.cardState);
            assertArrayEquals(dialogState, GameCanvas.dialogState);
            assertEquals(text, GameCanvas.dialogText);
            // Of the four phases only 9 gives an empty text.
            assertEquals(phase == 9, text.length() == 0);
        }
    }

    /**
     * For stages 1 to 8, TEXT_BASE plus a pad value is the text index, which must lie in the range
     * starting at FIRST_TEXT.
     */
    static final int[] FIRST_TEXT = {0, 81, 85, 91, 93, 99, 99, 99, 99};
    static final int[] TEXT_BASE = {0, 80, 85, 90, 93, 98, 98, 98, 98};

    // byte.bin: at every level each stage deals all the values it offers, and its pad holds the right one
    @Test(timeout = 60000)
    public void everyLevelDealsPlayableOrders() {
        byte[] data = (byte[]) Phone.read("gameData");
        int[] card = GameCanvas.cards[0];
        for (int level = 0; level < 20; level++) {
            GameCanvas.state[2] = level;
            // counts[g] is how many values stage group g deals at this level, read from five
            // 20-entry tables.
            int[] counts = {0, data[195 + level], data[215 + level], data[235 + level], data[255 + level], data[275 + level]};
            boolean[][] dealt = new boolean[6][23];
            boolean[] reached = new boolean[6];
            for (int n = 0; n < 1000; n++) {
                game.dealCard(0);
                assertTrue(card[17] > 0);
                assertTrue(card[4] >= data[155 + level] - 1 && card[4] <= data[175 + level] - 1);
                game.buildDialogText(card[4], card[7], card[8]);
                // Stages follow the chain in gameData from 1 until it yields 9, and stages above 5
                // count as group 5.
                for (int stage = 1; stage != 9; stage = data[535 + 8 * card[4] + stage - 1]) {
                    card[5] = stage;
                    game.setupCardSlots(0);
                    int group = Math.min(stage, 5);
                    int want = Phone.wanted(card);
                    reached[group] = true;
                    dealt[group][want] = true;
                    int right = 0;
                    // Exactly the stored number of the four pads in cells 12 to 15 must hold the
                    // wanted value.
                    for (int cell = 12; cell < 16; cell++) {
                        right += card[cell] == want ? 1 : 0;
                        int text = TEXT_BASE[stage] + card[cell];
                        assertTrue(text >= FIRST_TEXT[stage] && text < FIRST_TEXT[stage] + counts[group]);
                    }
                    assertEquals(data[295 + 20 * (group - 1) + level], right);
                }
            }
            // Groups 2 and 4 deal from 0, the rest from 1; after 1000 deals every value in range
            // must have come up and none outside it.
            for (int group = 1; group < 6; group++) {
                int first = group == 2 || group == 4 ? 0 : 1;
                for (int value = 0; reached[group] && value < 23; value++) {
                    assertEquals("level " + level + " stage " + group + " value " + value,
                            value >= first && value < first + counts[group], dealt[group][value]);
                }
            }
            assertNotEquals(0, counts[1]);
        }
    }

    @Test
    public void loadingSoundsTicksAProgressCounterThatRefreshesAtEachFurtherTenPercent() throws Exception {
        ProgressCounter progress = new ProgressCounter();
        int[] refreshes = {0};
        progress.display = () -> refreshes[0]++;
        progress.total = 20;
        ProgressCounter.setEnabled(true);
        assertEquals(5, ResourceLoader.loadSounds("mid", progress).length);
        assertEquals(5, progress.count);
        // 5%, 10%, 15%, 20%, 25%: the view is refreshed at 5, 10 and 20
        assertEquals(3, refreshes[0]);
        // disabled, it crosses 30, 40 and 50 % without a redraw; with nothing to count, a tick
        // redraws nothing and does not fail
        ProgressCounter.setEnabled(false);
        ResourceLoader.loadSounds("mid", progress);
        assertEquals(3, refreshes[0]);
        ProgressCounter.setEnabled(true);
        progress.total = 0;
        progress.onTick(null);
        assertEquals(3, refreshes[0]);
    }
}
