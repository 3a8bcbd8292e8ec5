/*
 * Mode 1 is not a computer level, so computerMove must report -1 through onTurnSuccess and leave
 * the board untouched.
 */
package fmi.engineering.software.twoplay.asyncclasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest {

    @Test
    public void aModeThatIsNoComputerLevelGivesNoMove() throws Exception {
        // -2 marks that no callback has come yet, distinct from the -1 that is expected.
        final AtomicInteger position = new AtomicInteger(-2);
        int[][] board = new int[3][3];
        AsyncTasks.instance().computerMove(board, new AsyncTasks.ComputerLogic() {
            @Override
            public void onTurnSuccess(int move) {
                position.set(move);
            }

            @Override
            public void onTurnError(Exception ex) {
            }
        }, 1);
        // The result is posted back through the main looper, so await has to drive it.
        await(() -> position.get() != -2);
        assertEquals(-1, position.get());
        assertEquals(0, board[1][1]);
    }
}
