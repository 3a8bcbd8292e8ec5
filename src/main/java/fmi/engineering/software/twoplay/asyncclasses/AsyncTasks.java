/*
 * Runs the computer's move and the win check on new background threads and returns the results
 * through callback interfaces on the thread that made the call. Each method creates a Handler on
 * the calling thread, so that thread must have a Looper, such as the UI thread, and the worker
 * posts success or error back to it. Both workers read the passed board, and computerMove also
 * writes the computer's mark into it. The caller should therefore leave the array alone until the
 * callback fires.
 */
package fmi.engineering.software.twoplay.asyncclasses;

import android.os.Handler;

import fmi.engineering.software.twoplay.gamelogic.AI;
import fmi.engineering.software.twoplay.gamelogic.WinChecker;

import static fmi.engineering.software.twoplay.constants.Constants.PVC_EASY;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_HARD;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_MEDIUM;

public class AsyncTasks {

    /**
     * Created on the first call to instance() and reused after that.
     */
    private static  AsyncTasks myInstance = null;

    public static AsyncTasks instance() {
        if (myInstance == null) {
            myInstance = new AsyncTasks();
        }
        return myInstance;
    }

    public interface WinnerChecker {
        void onCheckSuccess (boolean isWinnerFound,int player);
        void onCheckError(Exception ex);
    }

    public interface ComputerLogic {
        void onTurnSuccess (int position);
        void onTurnError(Exception ex);
    }

    /**
     * Picks the AI level from mode, and any other mode value gives -1 without touching the board.
     * A move index (row * 3 + column) reaches onTurnSuccess 750 ms later. An exception is posted
     * with no delay and is skipped when callBack is null.
     */
    public void computerMove (final int[][] board, final AsyncTasks.ComputerLogic callBack, final int mode){
        final Handler callerThreadHandler = new Handler();
        new Thread(){
            @Override
            public void run(){
                try {
                    int computerMove;
                    switch (mode) {
                        case PVC_EASY:computerMove = AI.getPositionEasyMode(board);
                            break;
                        case PVC_MEDIUM:computerMove = AI.getPositionMediumMode(board);
                            break;
                        case PVC_HARD:computerMove = AI.getPositionHardMode(board);
                            break;
                        default:computerMove = -1;
                            break;
                    }
                    final int move = computerMove;
                    callerThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onTurnSuccess (move);
                        }
                    }, 750);
                } catch (final Exception ex){
                    callerThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onTurnError(ex);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reports whether player holds a full line on board. player is passed back with the result, so
     * one callback can serve both sides, and the result is posted with no delay.
     */
    public void checkForWinner(final int[][] board, final int player, final AsyncTasks.WinnerChecker callBack){
        final Handler callerThreadHandler = new Handler();
        new Thread(){
            @Override
            public void run(){
                try {
                    final boolean winning = WinChecker.isWinning(board, player);
                    callerThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onCheckSuccess(winning, player);
                        }
                    });
                } catch (final Exception ex){
                    callerThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onCheckError(ex);
                            }
                        }
                    });
                }
            }
        }.start();
    }
}
