/*
 * Robolectric tests of the game screen in one-device and computer modes, plus static helpers that
 * the other test classes import. Cells are found by the tags "0" to "8" under the game layout. A
 * cell's mark is read from the drawable resource its background was created from, and the board
 * counts as unlocked when any cell is clickable. Moves and resets come back from worker threads,
 * so await polls its condition while advancing the main looper.
 */
package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fmi.engineering.software.twoplay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTicTacToeActivityTest {

    /** Starts the game as the menu does: its button, and the level dialog's for the computer. */
    static ActivityController<GameTicTacToeActivity> startFromMenu(int button, int... level) throws Exception {
        Activity menu = MenuActivityTest.launch();
        menu.findViewById(button).performClick();
        for (int id : level) {
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(GameTicTacToeActivity.class, intent);
    }

    /**
     * Runs the main looper, moving its clock on past AsyncTasks' delays, until the condition
     * holds: the game's work runs on threads that post back to it.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 5 ms real sleep for worker threads plus 100 ms of looper time;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    static View cell(Activity game, int index) {
        return game.findViewById(R.id.activity_tic_tac_toe_layout).findViewWithTag(String.valueOf(index));
    }

    static void tap(Activity game, int index) {
        // A tap on a locked cell fails with its index instead of reaching the game.
        assertTrue("cell " + index + " locked", cell(game, index).isClickable());
        cell(game, index).performClick();
    }

    static int mark(Activity game, int index) {
        return shadowOf(cell(game, index).getBackground()).getCreatedFromResId();
    }

    static String text(Activity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    static boolean unlocked(Activity game) {
        for (int i = 0; i < 9; i++) {
            if (cell(game, i).isClickable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when all nine cells show the given blank drawable, which checks both a reset and
     * the board's theme.
     */
    static boolean blank(Activity game, int blank) {
        for (int i = 0; i < 9; i++) {
            if (mark(game, i) != blank) {
                return false;
            }
        }
        return true;
    }

    /** Taps the cells in turn on one device: each gets its mover's mark, opener first. */
    private static void play(Activity game, int opener, int other, int... cells) throws Exception {
        for (int i = 0; i < cells.length; i++) {
            tap(game, cells[i]);
            assertEquals(i % 2 == 0 ? opener : other, mark(game, cells[i]));
            await(() -> unlocked(game));
        }
    }

    @Test
    public void oneDeviceCountsWinsLetsTheWinnerOpenAndDraws() throws Exception {
        GameTicTacToeActivity game = startFromMenu(R.id.buttonPVPoneDevice).setup().get();
        assertEquals("O: 0", text(game, R.id.playerOneScoreTextView));

        // O takes 0, 1, 2 while X takes 3 and 4, so the top row wins.
        play(game, R.drawable.o_cave, R.drawable.x_cave, 0, 3, 1, 4, 2);
        assertEquals("O wins!", ShadowToast.getTextOfLatestToast());
        assertEquals("O: 1", text(game, R.id.playerOneScoreTextView));
        assertTrue(blank(game, R.drawable.blank_cave));

        // O takes 0, 1, 8 and X takes 3, 4, 5, so the middle row gives X the win.
        play(game, R.drawable.o_cave, R.drawable.x_cave, 0, 3, 1, 4, 8, 5);
        assertEquals("X wins!", ShadowToast.getTextOfLatestToast());
        // X won, so X opens now; at four wins the knights replace the cave.
        for (int round = 3; round <= 5; round++) {
            // X now opens and wins the top row three more times, reaching four wins.
            play(game, R.drawable.x_cave, R.drawable.o_cave, 0, 3, 1, 4, 2);
        }
        assertEquals("X: 4", text(game, R.id.playerTwoScoreTextView));
        assertTrue(blank(game, R.drawable.blank_knight));
        assertEquals(R.drawable.background_knight,
                shadowOf(game.findViewById(R.id.activity_tic_tac_toe_layout).getBackground()).getCreatedFromResId());

        // X ends on 0, 2, 3, 7, 8 and O on 1, 4, 5, 6, which fills the board with no line, so
        // neither score moves.
        play(game, R.drawable.x_knight, R.drawable.o_knight, 0, 1, 2, 4, 3, 5, 7, 6, 8);
        assertEquals("Draw!", ShadowToast.getTextOfLatestToast());
        assertTrue(blank(game, R.drawable.blank_knight));
        assertEquals("O: 1", text(game, R.id.playerOneScoreTextView));
        assertEquals("X: 4", text(game, R.id.playerTwoScoreTextView));
    }

    @Test
    public void computerAnswersEachMoveAndItsWinIsCounted() throws Exception {
        // Hard is chosen through the level dialog; the computer plays X.
        final GameTicTacToeActivity game = startFromMenu(R.id.buttonPVC, R.id.buttonHard).setup().get();
        assertEquals("Opponent: 0", text(game, R.id.playerTwoScoreTextView));

        // Hard takes the centre after a corner, blocks 0-1-2 at 2, then wins 2-4-6.
        tap(game, 0);
        await(() -> unlocked(game));
        assertEquals(R.drawable.o_cave, mark(game, 0));
        assertEquals(R.drawable.x_cave, mark(game, 4));
        tap(game, 1);
        await(() -> unlocked(game));
        assertEquals(R.drawable.x_cave, mark(game, 2));
        tap(game, 3);
        await(() -> text(game, R.id.playerTwoScoreTextView).equals("Opponent: 1"));
        assertEquals(R.drawable.x_cave, mark(game, 6));
        assertEquals("Your opponent wins!", ShadowToast.getTextOfLatestToast());
        assertEquals("You: 0", text(game, R.id.playerOneScoreTextView));

        // After the computer's win the board resets and unlocks, and the player's tap still gives
        // O.
        await(() -> unlocked(game));
        assertTrue(blank(game, R.drawable.blank_cave));
        tap(game, 8);
        assertEquals(R.drawable.o_cave, mark(game, 8));
    }
}
