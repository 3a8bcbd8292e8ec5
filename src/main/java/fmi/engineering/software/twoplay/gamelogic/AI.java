/*
 * Chooses the computer's tic-tac-toe move at three levels. Each public getPosition method
 * snapshots the board, lets a makeMove routine write one PLAYER_2 mark into the caller's array in
 * place, and returns the changed cell as row * 3 + column, or -1 if nothing changed. Each makeMove
 * routine tries rules in a fixed order and returns as soon as one places a mark. Randomness
 * weakens the lower levels.
 */
package fmi.engineering.software.twoplay.gamelogic;

import java.util.Random;

import static fmi.engineering.software.twoplay.constants.Constants.EMPTY_CELL;
import static fmi.engineering.software.twoplay.constants.Constants.PLAYER_1;
import static fmi.engineering.software.twoplay.constants.Constants.PLAYER_2;

public class AI {

    /**
     * The order is win, block, two fixed shape replies, a corner, then extending from its own
     * marks, then the centre, then any free cell. A later step runs only when every earlier one
     * placed nothing.
     */
    private static int[][] makeMoveHardMode(int[][] boardState) {
        if (checkForWinningPosition(boardState, PLAYER_2)) {
            return boardState;
        }
        if (checkForWinningPosition(boardState, PLAYER_1)) {
            return boardState;
        }

        // When PLAYER_1 holds both ends of a diagonal and PLAYER_2 holds the centre, an edge is
        // taken instead of a corner: (2,1) first, otherwise (0,1).
        if ((boardState[0][2] == PLAYER_1 && boardState[2][0] == PLAYER_1 && boardState[1][1] == PLAYER_2)
                || (boardState[0][0] == PLAYER_1 && boardState[2][2] == PLAYER_1 && boardState[1][1] == PLAYER_2)) {
            if (checkedForEmptyAndSetFull(boardState, 2, 1) || checkedForEmptyAndSetFull(boardState, 0, 1)) {
                return boardState;
            }
        }

        if (boardState[1][1] == PLAYER_2) {
            // The edge replies below run only when exactly three cells are taken and PLAYER_2
            // holds the centre.
            int filledCells = 0;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (boardState[i][j] != EMPTY_CELL) {
                        filledCells++;
                    }
                }
            }
            if (filledCells == 3) {
                // Example: PLAYER_1 holds (0,1) and (2,2). Row 1 holds no PLAYER_1 mark, row 2 has
                // one at (2,2), so (0,2) is taken in row 0. The other three blocks mirror this for
                // their own edge.
                if (boardState[0][1] == PLAYER_1) {
                    for (int i = 1; i < 3; i++) {
                        if (fillRowInSpecialCase(boardState, i, 0)) {
                            return boardState;
                        }
                    }
                }
                if (boardState[2][1] == PLAYER_1) {
                    for (int i = 0; i < 2; i++) {
                        if (fillRowInSpecialCase(boardState, i, 2)) {
                            return boardState;
                        }
                    }
                }
                if (boardState[1][0] == PLAYER_1) {
                    for (int j = 1; j < 3; j++) {
                        if (fillColInSpecialCase(boardState, j, 0)) {
                            return boardState;
                        }
                    }
                }
                if (boardState[1][2] == PLAYER_1) {
                    for (int j = 0; j < 2; j++) {
                        if (fillColInSpecialCase(boardState, j, 2)) {
                            return boardState;
                        }
                    }
                }
            }
        }

        Random random = new Random();
        // nextInt(8) gives 0–7, and adding 2, halving and doubling maps pairs onto 2, 4, 6 and 8
        // with a quarter chance each. Index 4 is the centre and is filtered out below, so only the
        // corners (0,2), (2,0) and (2,2) can come from this.
        int index = (random.nextInt(8) + 2) / 2 * 2;
        // Corners are tried only once the centre is occupied. Otherwise the flow reaches the row
        // and column scan, and then the centre is taken.
        if (boardState[1][1] != EMPTY_CELL) {
            if (boardState[index / 3][index % 3] == EMPTY_CELL && (index == 2 || index == 6 || index == 8)) {
                boardState[index / 3][index % 3] = PLAYER_2;
                return boardState;
            }

            if (checkedForEmptyAndSetFull(boardState, 0, 0) || checkedForEmptyAndSetFull(boardState, 0, 2) || checkedForEmptyAndSetFull(boardState, 2, 0) || checkedForEmptyAndSetFull(boardState, 2, 2)) {
                return boardState;
            }
        }

        // Uses the first PLAYER_2 mark in row-major order and fills the first empty cell of its
        // row, then of its column.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (boardState[i][j] == PLAYER_2) {
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, i, k)) {
                            return boardState;
                        }
                    }
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, k, j)) {
                            return boardState;
                        }
                    }
                }
            }
        }
        if (!checkedForEmptyAndSetFull(boardState, 1, 1)) {
            fillTheRestEmptyCell(boardState, random);
        }
        return boardState;
    }

    /**
     * Looks only at the first PLAYER_1 mark in row i and tries the cell in row placeRow of that
     * column. It returns false if that cell is taken or the row has no PLAYER_1 mark.
     */
    private static boolean fillRowInSpecialCase(int[][] boardState, int i, int placeRow) {
        for (int j = 0; j < 3; j++) {
            if (boardState[i][j] == PLAYER_1) {
                return checkedForEmptyAndSetFull(boardState, placeRow, j);
            }
        }
        return false;
    }

    private static boolean fillColInSpecialCase(int[][] boardState, int j, int placeCol) {
        for (int i = 0; i < 3; i++) {
            if (boardState[i][j] == PLAYER_1) {
                return checkedForEmptyAndSetFull(boardState, i, placeCol);
            }
        }
        return false;
    }

    /**
     * After win, block and centre, a random cell 0–7 is taken whenever it is empty. The later
     * rules therefore run only when that roll lands on an occupied cell.
     */
    private static int[][] makeMoveMediumMode(int[][] boardState) {
        if (checkForWinningPosition(boardState, PLAYER_2)) {
            return boardState;
        }
        if (checkForWinningPosition(boardState, PLAYER_1)) {
            return boardState;
        }
        if (checkedForEmptyAndSetFull(boardState, 1, 1)) {
            return boardState;
        }
        Random random = new Random();
        int index = random.nextInt(8);
        if (checkedForEmptyAndSetFull(boardState, index / 3, index % 3)) {
            return boardState;
        }
        // The chance roll only applies to the first corner pattern
        if (((random.nextInt(2) == 0) && boardState[0][2] == PLAYER_1 && boardState[2][0] == PLAYER_1 && boardState[1][1] == PLAYER_2)
                || (boardState[0][0] == PLAYER_1 && boardState[2][2] == PLAYER_1 && boardState[1][1] == PLAYER_2)) {
            if (checkedForEmptyAndSetFull(boardState, 2, 1) || checkedForEmptyAndSetFull(boardState, 0, 1)) {
                return boardState;
            }
        }
        // nextInt(9) covers all nine cells, but only 2, 6 and 8 are used. Any other roll falls to
        // the fixed corner order.
        index = random.nextInt(9);

        if (boardState[1][1] != EMPTY_CELL) {
            if (boardState[index / 3][index % 3] == EMPTY_CELL && (index == 2 || index == 6 || index == 8)) {
                boardState[index / 3][index % 3] = PLAYER_2;
                return boardState;
            }

            if (checkedForEmptyAndSetFull(boardState, 0, 0) || checkedForEmptyAndSetFull(boardState, 0, 2) || checkedForEmptyAndSetFull(boardState, 2, 0) || checkedForEmptyAndSetFull(boardState, 2, 2)) {
                return boardState;
            }
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (boardState[i][j] == PLAYER_2) {
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, i, k)) {
                            return boardState;
                        }
                    }
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, k, j)) {
                            return boardState;
                        }
                    }
                }
            }
        }

        fillTheRestEmptyCell(boardState, random);
        return boardState;
    }

    /**
     * Always takes a win, blocks only on a coin flip, and takes the centre only on a second flip.
     * Otherwise it extends from its own marks along rows, columns and diagonals, then picks any
     * free cell.
     */
    private static int[][] makeMoveEasyMode(int[][] boardState) {
        if (checkForWinningPosition(boardState, PLAYER_2)) {
            return boardState;
        }
        Random random = new Random();
        int chanceNumber = random.nextInt(2);
        if (chanceNumber == 0) {
            if (checkForWinningPosition(boardState, PLAYER_1)) {
                return boardState;
            }
        }
        if (random.nextInt(2) == 0) {
            if (checkedForEmptyAndSetFull(boardState, 1, 1)) {
                return boardState;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (boardState[i][j] == PLAYER_2) {
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, i, k)) {
                            return boardState;
                        }
                    }
                    for (int k = 0; k < 3; k++) {
                        if (checkedForEmptyAndSetFull(boardState, k, j)) {
                            return boardState;
                        }
                    }
                    // A mark on the main diagonal also tries that diagonal. The anti-diagonal
                    // branch below covers only (0,2) and (2,0), not the centre.
                    if ((i == 0 && j == 0) || (i == 1 && j == 1) || (i == 2 && j == 2)) {
                        for (int k = 0, l = 0; k < 3; k++, l++) {
                            if (checkedForEmptyAndSetFull(boardState, k, l)) {
                                return boardState;
                            }
                        }
                    }
                    if ((i == 0 && j == 2) || (i == 2 && j == 0)) {
                        for (int k = 0, l = 2; k < 3; k++, l--) {
                            if (checkedForEmptyAndSetFull(boardState, k, l)) {
                                return boardState;
                            }
                        }
                    }
                }
            }
        }

        fillTheRestEmptyCell(boardState, random);
        return boardState;
    }

    /**
     * Makes two random tries over indices 0–7. If both hit taken cells, a row-major scan takes the
     * first empty one, so (2,2) can only come from the scan. A full board is left unchanged.
     */
    private static int[][] fillTheRestEmptyCell(int[][] boardState, Random random) {
        int index;
        index = random.nextInt(8);

        if (checkedForEmptyAndSetFull(boardState, index / 3, index % 3)) {
            return boardState;
        }
        index = random.nextInt(8);
        if (checkedForEmptyAndSetFull(boardState, index / 3, index % 3)) {
            return boardState;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (checkedForEmptyAndSetFull(boardState, i, j)) {
                    return boardState;
                }
            }
        }
        return boardState;
    }

    /**
     * Returns true only when it has placed PLAYER_2, which tells the caller a move is made and it
     * should stop.
     */
    private static boolean checkedForEmptyAndSetFull(int[][] boardState, int row, int col) {
        if (boardState[row][col] == EMPTY_CELL) {
            boardState[row][col] = PLAYER_2;
            return true;
        }
        return false;
    }

    // Finds a cell that would win for the given player and takes it for the computer
    private static boolean checkForWinningPosition(int[][] boardState, int player) {
        // Puts player's mark into each empty cell in row-major order. On a win the cell is
        // overwritten with PLAYER_2, so passing PLAYER_1 makes this a block; on no win the cell is
        // reset to empty. Example: PLAYER_1 holds (0,0) and (0,1), so (0,2) becomes PLAYER_2.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (boardState[i][j] == EMPTY_CELL) {
                    boardState[i][j] = player;
                    if (WinChecker.isWinning(boardState, player)) {
                        boardState[i][j] = PLAYER_2;
                        return true;
                    } else {
                        boardState[i][j] = EMPTY_CELL;
                    }
                }
            }
        }
        return false;
    }

    public static int getPositionHardMode(int[][] boardState) {
        // The snapshot has to come before the move, since makeMove changes boardState in place.
        int[][] previousBoard = clonePreviousBoard(boardState);
        makeMoveHardMode(boardState);
        return getPositionOfDifference(boardState, previousBoard);
    }

    public static int getPositionMediumMode(int[][] boardState) {
        int[][] previousBoard = clonePreviousBoard(boardState);
        makeMoveMediumMode(boardState);
        return getPositionOfDifference(boardState, previousBoard);
    }

    public static int getPositionEasyMode(int[][] boardState) {
        int[][] previousBoard = clonePreviousBoard(boardState);
        makeMoveEasyMode(boardState);
        return getPositionOfDifference(boardState, previousBoard);
    }

    private static  int[][] clonePreviousBoard(int[][] boardState) {
        int[][] previousBoard = new int[3][3];
        for (int i = 0; i < 3; i++) {
            // Each row is cloned separately, because cloning only the outer array would share rows
            // with the live board.
            previousBoard[i] = boardState[i].clone();
        }
        return previousBoard;
    }

    /**
     * Returns the flat index of the changed cell, so (2,1) gives 7. If several cells differ, the
     * last one in row-major order is returned; if none differ, -1.
     */
    private static int getPositionOfDifference(int boardState[][], int[][] previousBoard) {
        int position = -1;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (previousBoard[i][j] != boardState[i][j]) {
                    position = i * 3 + j;
                }
            }
        }
        return position;
    }

}
