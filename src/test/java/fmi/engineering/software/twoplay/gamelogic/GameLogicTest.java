/*
 * Plain JUnit tests of WinChecker and AI on 3x3 int boards where 0 is empty, 1 the player's O and
 * 2 the computer's X. Cells are numbered 0 to 8 in row-major order. The tests cover the eight
 * winning lines, every level taking a win before blocking, Hard's answers to openings, and -1 from
 * a full board.
 */
package fmi.engineering.software.twoplay.gamelogic;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameLogicTest {

    private static final int O = 1, X = 2;

    /** A board from nine cells in row-major order. */
    private static int[][] board(int... cells) {
        int[][] board = new int[3][3];
        for (int i = 0; i < 9; i++) {
            // Cell 5 goes to row 1, column 2.
            board[i / 3][i % 3] = cells[i];
        }
        return board;
    }

    /**
     * Only the listed cells get the player's value; every other cell stays 0.
     */
    private static int[][] marks(int player, int... cells) {
        int[] all = new int[9];
        for (int cell : cells) {
            all[cell] = player;
        }
        return board(all);
    }

    @Test
    public void winCheckerFindsEachOfTheEightLinesAndNothingElse() {
        int[][] lines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
        for (int[] line : lines) {
            assertTrue(WinChecker.isWinning(marks(X, line), X));
            assertFalse(WinChecker.isWinning(marks(X, line), O));
        }
        // O holds 0, 1, 5, 6, 8 and X holds 2, 3, 4, 7, so the board is full and no line is
        // complete.
        assertFalse(WinChecker.isWinning(board(O, O, X, X, X, O, O, X, O), O));
        assertFalse(WinChecker.isWinning(board(O, O, X, X, X, O, O, X, O), X));
    }

    @Test
    public void everyLevelTakesItsWinningCellBeforeBlocking() {
        // The computer (X) holds 0 and 1, the player (O) 3 and 4: 2 wins, 5 would only block.
        int[][] board = board(X, X, 0, O, O, 0, 0, 0, 0);
        assertEquals(2, AI.getPositionEasyMode(board));
        // Easy also writes its X into the board, so the other levels get fresh copies of the same
        // position.
        assertEquals(X, board[0][2]);
        assertEquals(2, AI.getPositionMediumMode(board(X, X, 0, O, O, 0, 0, 0, 0)));
        assertEquals(2, AI.getPositionHardMode(board(X, X, 0, O, O, 0, 0, 0, 0)));
    }

    @Test
    public void mediumAndHardBlockThePlayersLine() {
        assertEquals(2, AI.getPositionMediumMode(board(O, O, 0, 0, X, 0, 0, 0, 0)));
        // O holds 0 and 3, so 6 completes column 0-3-6 and has to be blocked.
        assertEquals(6, AI.getPositionHardMode(board(O, 0, 0, O, X, 0, 0, 0, 0)));
    }

    @Test
    public void hardAnswersTheOpeningsAsItsCommentsSay() {
        // A corner or an edge: the centre.
        assertEquals(4, AI.getPositionHardMode(marks(O, 0)));
        assertEquals(4, AI.getPositionHardMode(marks(O, 5)));
        // The centre: a corner.
        int corner = AI.getPositionHardMode(marks(O, 4));
        assertTrue(corner == 0 || corner == 2 || corner == 6 || corner == 8);
        // Opposite corners around its centre: an edge, not a corner.
        assertEquals(7, AI.getPositionHardMode(board(0, 0, O, 0, X, 0, O, 0, 0)));
        // An edge and a far mark around its centre: the corner between them.
        assertEquals(0, AI.getPositionHardMode(board(0, O, 0, 0, X, 0, O, 0, 0)));
        // O holds edge 3 and corner 2; the corner between them is 0.
        assertEquals(0, AI.getPositionHardMode(board(0, 0, O, O, X, 0, 0, 0, 0)));
    }

    @Test
    public void aFullBoardGivesNoMove() {
        // All nine cells are taken, so no level has a move.
        int[][] full = board(O, O, X, X, X, O, O, X, O);
        assertEquals(-1, AI.getPositionEasyMode(full));
        assertEquals(-1, AI.getPositionMediumMode(full));
        assertEquals(-1, AI.getPositionHardMode(full));
    }
}
