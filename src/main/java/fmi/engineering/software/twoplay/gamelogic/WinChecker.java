/*
 * Decides whether one player holds a complete line on a 3×3 int board.
 */
package fmi.engineering.software.twoplay.gamelogic;

public class WinChecker {

    /**
     * Checks all eight lines (three rows, three columns and both diagonals) for the given value.
     * Only indices 0–2 are read, so the array needs at least three rows of three.
     */
    public static boolean isWinning(int arr[][], int player) {
        return ((arr[0][0] == player && arr[0][1] == player && arr[0][2] == player)
                || (arr[1][0] == player && arr[1][1] == player && arr[1][2] == player)
                || (arr[2][0] == player && arr[2][1] == player && arr[2][2] == player)
                || (arr[0][0] == player && arr[1][0] == player && arr[2][0] == player)
                || (arr[0][1] == player && arr[1][1] == player && arr[2][1] == player)
                || (arr[0][2] == player && arr[1][2] == player && arr[2][2] == player)
                || (arr[0][0] == player && arr[1][1] == player && arr[2][2] == player)
                || (arr[0][2] == player && arr[1][1] == player && arr[2][0] == player));

    }
}
