/*
 * Holds an offset grid of 8 rows of colored balls and applies moves to it. placeBall sets a ball
 * and flood-fills its same-colored group through markConnected, findNeighbors and addNeighbor,
 * using the 0x10 visit bit and counting in chainLength. A group of three or more is cleared. The
 * fill is then run again from the top row through any color, and balls left unreached are dropped
 * into outbox. shootColumn adds incoming balls to empty cells, and advanceRows pushes every row
 * down. Results use 0 for nothing popped, 1 for popped, 2 for an occupied cell and 4 when a ball
 * ends in row 7.
 */
package unnamed;

import java.util.Random;

public final class Board {

    /*
     Each cell holds 0 when empty, otherwise a color 1..7 in the low four bits;
     bit 0x10 marks a cell visited during a connectivity search.
     Even rows have 9 cells and odd rows 10, or the other way round after a shift.
     */
    public byte[][] cells;
    /**
     * Gets one move from dropDetached for each removed ball; getOutbox hands it out as a
     * Transferable.
     */
    public Play outbox;
    /**
     * Size of the group being flood-filled: one for the placed ball plus one for each ball that
     * addNeighbor marks. It is reset to zero after every placement.
     */
    private byte chainLength;
    private Random random;
    public byte currentBall;
    public byte nextBall;
    /**
     * Placed balls minus the balls cleared by removeMatching; dropDetached leaves it unchanged.
     */
    private short ballTotal;
    /**
     * Holds the count last given to shootColumn.
     */
    public short shotColumn;
    /**
     * Counts balls removed by dropDetached; the popped group itself is not counted here.
     */
    public short poppedTotal;
    /**
     * True only while shootColumn is filling cells, which takes 300 ms per ball.
     */
    public boolean shooting;

    public Board() {
        cells = new byte[8][];
        chainLength = 0;
        random = new Random(System.currentTimeMillis());
        currentBall = randomColor();
        nextBall = randomColor();
        ballTotal = 0;
        shotColumn = 0;
        poppedTotal = 0;
        outbox = new Play();
        initCells();
    }

    /**
     * Starts with 9-cell even rows and 10-cell odd rows, all empty.
     */
    private void initCells() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            cells[i] = i % 2 == 0 ? new byte[9] : new byte[10];
        }
    }

    /**
     * Fills rows 0 to n-1, top down and left to right. pickColor avoids the color of any cell
     * already placed next to it, so no two touching balls start with the same color.
     */
    public final void fillRows(int n) {
        for (byte i = 0; i < n; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                cells[i][j] = pickColor(i, j);
            }
        }
    }

    /**
     * Pushes every row down by one. The old row 7 is discarded, and row lengths swap so the offset
     * pattern still alternates. The new top row gets balls only in even columns (0, 2, 4...).
     * Returns 4 when the new bottom row holds any ball, else 0.
     */
    public final byte advanceRows() {
        byte[][] newRows = new byte[8][];
        // Example: if row 0 had 9 cells, the new row 0 gets 10, and the new row 1 gets 9 so it can
        // take the old row 0.
        if (cells[0].length == 9) {
            for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
                newRows[i] = i % 2 == 0 ? new byte[10] : new byte[9];
            }
        } else {
            for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
                newRows[i] = i % 2 == 0 ? new byte[9] : new byte[10];
            }
        }
        for (byte i = 0; i < cells.length - 1; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                newRows[i + 1][j] = cells[i][j];
            }
        }
        for (byte j = 0; j < newRows[0].length; j = (byte) (j + 2)) {
            newRows[0][j] = pickColor((byte) 0, j);
        }
        cells = newRows;
        System.gc();
        for (byte j = 0; j < cells[7].length; j = (byte) (j + 1)) {
            if (cells[7][j] != 0) {
                return 4;
            }
        }

        return 0;
    }

    /**
     * Synchronized on the board, so two handleInput calls never run together. With selected 0, x
     * is a ball count for shootColumn; otherwise x is a color, y a row and n a column for
     * placeBall.
     */
    public final synchronized byte handleInput(byte selected, byte x, byte y, byte n) throws IllegalMoveException {
        if (selected == 0) {
            return this.shootColumn(x);
        }
        return this.placeBall(x, y, n);
    }

    /**
     * Returns 0 when the ball stays and 1 when a group popped. It returns 2 when the cell is
     * already taken, and 4 instead of 0 or 2 when row is 7. Throws IllegalMoveException off the
     * grid.
     */
    private byte placeBall(byte color, byte row, byte column) throws IllegalMoveException {
        if (!inBounds(row, column)) {
            throw new IllegalMoveException();
        }
        byte outcome;
        if (cells[row][column] == 0) {
            byte popped = 0;
            // place
            color |= 0x10;
            ++chainLength;
            cells[row][column] = color;
            ++ballTotal;
            // Example: a 3 placed next to a 3 that touches one more 3 ends with chainLength 3 (1 +
            // 2 marked) and pops all three.
            markConnected(row, column, true);
            if (chainLength >= 3) {
                popped = 1;
                // At this point the marked cells are exactly the same-colored group, so clearing
                // every marked cell pops it.
                removeMatching((byte) 16, true);
                // Re-marks through any color from each top-row ball; whatever stays unmarked no
                // longer hangs from the top.
                for (byte j = 0; j < cells[0].length; ++j) {
                    if (cells[0][j] != 0) {
                        cells[0][j] |= (byte) 16;
                        markConnected((byte) 0, j, false);
                    }
                }

                // clear unconnected
                dropDetached();
            }
            // isMatch skips marked cells, so the bits must be cleared before the next search.
            clearMarks();
            chainLength = 0;
            outcome = popped;
        } else {
            outcome = 2;
        }
        // A placement in the last row that does not pop reports 4, even when the cell was taken.
        if (row == 7 && outcome != 1) {
            return 4;
        } else {
            return outcome;
        }
    }

    /**
     * Fills the first n empty cells in reading order, top row first, pausing 300 ms before each.
     * Returns 4 if any filled cell is in row 7. With fewer than n empty cells, all of them are
     * filled. An n of 0 or less never reaches zero within the 76 cells, so it also fills every
     * empty cell.
     */
    private byte shootColumn(byte n) {
        shooting = true;
        byte outcome = 0;
        shotColumn = (short) n;
        for (byte i = 0; i < cells.length; ++i) {
            for (byte j = 0; j < cells[i].length; ++j) {
                if (cells[i][j] == 0) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }
                    cells[i][j] = pickColor(i, j);
                    if (i == 7) {
                        outcome = 4;
                    }
                    if (0 == --n) {
                        shooting = false;
                        return outcome;
                    }
                }
            }
        }
        shooting = false;
        return outcome;
    }

    /**
     * Records the colors of occupied, unvisited neighbors in used[] at index color-1, then draws
     * until it gets an unused color. Example: neighbors 2 and 5 set used[1] and used[4], so draws
     * of 2 or 5 are rejected. At most six neighbors leave at least one of the seven colors free,
     * so the loop ends.
     */
    private byte pickColor(byte row, byte column) {
        boolean used[] = new boolean[7];
        byte neighbors[][] = findNeighbors(row, column, false, false);
        for (byte k = 0; k < neighbors.length; k = (byte) (k + 1)) {
            try {
                if (neighbors[k] != null) {
                    used[(getCell(neighbors[k][0], neighbors[k][1]) & 0xf) - 1] = true;
                }
            } catch (IllegalMoveException e) {
            }
        }
        byte color;
        do {
            color = randomColor();
        } while (used[color - 1]);
        return color;
    }

    /**
     * Removes every occupied cell without the visit bit, meaning one not reached from the top row,
     * and records it as a move with its color and position.
     */
    private void dropDetached() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                byte cell;
                if ((cell = cells[i][j]) != 0 && (cell & 0x10) == 0) {
                    ++poppedTotal;
                    outbox.addMove((byte) 0, cell, i, j);
                    cells[i][j] = 0;
                }
            }
        }
    }

    private void clearMarks() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                byte cell;
                if ((cell = cells[i][j]) != 0) {
                    // -17 is ~0x10, so only the visit bit is cleared and the color is kept.
                    cells[i][j] = (byte) (cell & -17);
                }
            }
        }
    }

    /**
     * With matching true, clears cells that have every bit of mask; with false, cells that have
     * none of them. Each clear lowers ballTotal.
     */
    private void removeMatching(byte mask, boolean matching) {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                if (cells[i][j] != 0) {
                    if (matching) {
                        if ((byte) (cells[i][j] & mask) == mask) {
                            cells[i][j] = 0;
                            --ballTotal;
                        }
                    } else if ((byte) (cells[i][j] & mask) == 0) {
                        cells[i][j] = 0;
                        --ballTotal;
                    }
                }
            }
        }
    }

    /**
     * Depth-first recursion over the cells findNeighbors returns with marking on. Each cell is
     * marked as soon as it is found, so none is entered twice and the depth is bounded by the ball
     * count.
     */
    private void markConnected(byte row, byte column, boolean sameColor) {
        byte neighbors[][] = findNeighbors(row, column, sameColor, true);
        for (byte k = 0; k < neighbors.length; k = (byte) (k + 1)) {
            if (neighbors[k] != null && neighbors[k].length != 0) {
                markConnected(neighbors[k][0], neighbors[k][1], sameColor);
            }
        }
    }

    /**
     * Returns six slots holding {row, column} of matching neighbors, with unused slots left null.
     * A 9-cell row sits offset between 10-cell rows, so its cell j touches j and j+1 above and
     * below; in a 10-cell row, cell j touches j-1 and j. Example: (2,4) in a 9-cell row checks
     * (2,3), (2,5), (1,4), (1,5), (3,4) and (3,5).
     */
    private byte[][] findNeighbors(byte row, byte column, boolean sameColor, boolean mark) {
        byte color = 0;
        try {
            color = getCell(row, column);
        } catch (IllegalMoveException e) {
        }
        byte neighbors[][] = new byte[6][];
        byte count = 0;
        if (column > 0 && isMatch(color, row, (byte) (column - 1), sameColor)) {
            count = 1;
            addNeighbor(neighbors, (byte) 0, row, (byte) (column - 1), mark);
        }
        if (column < cells[row].length - 1 && isMatch(color, row, (byte) (column + 1), sameColor)) {
            addNeighbor(neighbors, count++, row, (byte) (column + 1), mark);
        }
        if (cells[row].length == 9) {
            if (row < cells.length - 1) {
                if (isMatch(color, (byte) (row + 1), column, sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row + 1), column, mark);
                }
                if (isMatch(color, (byte) (row + 1), (byte) (column + 1), sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row + 1), (byte) (column + 1), mark);
                }
            }
            if (row > 0) {
                if (isMatch(color, (byte) (row - 1), column, sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row - 1), column, mark);
                }
                if (isMatch(color, (byte) (row - 1), (byte) (column + 1), sameColor)) {
                    addNeighbor(neighbors, count, (byte) (row - 1), (byte) (column + 1), mark);
                }
            }
        } else {
            if (row < cells.length - 1) {
                if (isMatch(color, (byte) (row + 1), (byte) (column - 1), sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row + 1), (byte) (column - 1), mark);
                }
                if (isMatch(color, (byte) (row + 1), column, sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row + 1), column, mark);
                }
            }
            if (row > 0) {
                if (isMatch(color, (byte) (row - 1), (byte) (column - 1), sameColor)) {
                    addNeighbor(neighbors, count++, (byte) (row - 1), (byte) (column - 1), mark);
                }
                if (isMatch(color, (byte) (row - 1), column, sameColor)) {
                    addNeighbor(neighbors, count, (byte) (row - 1), column, mark);
                }
            }
        }
        return neighbors;
    }

    private boolean isMatch(byte color, byte row, byte column, boolean sameColor) {
        byte cell;
        // Occupied cells not yet visited can match. When sameColor is set, the low four color bits must
        // also be equal.
        if (inBounds(row, column) && (cell = cells[row][column]) != 0 && (cell & 0x10) != 16) {
            if (sameColor && (cell & 0xf) != (color & 0xf)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * With mark set, the cell is flagged at once and chainLength grows, so another branch of the
     * same search cannot add it again.
     */
    private void addNeighbor(byte[][] neighbors, byte index, byte row, byte column, boolean mark) {
        neighbors[index] = new byte[2];
        neighbors[index][0] = row;
        neighbors[index][1] = column;
        if (mark) {
            cells[row][column] = (byte) (cells[row][column] | 0x10);
            ++chainLength;
        }
    }

    private byte randomColor() {
        // The remainder lies in -6..6, so abs gives 0..6 and the color is 1..7.
        return (byte) (Math.abs(random.nextInt() % 7) + 1);
    }

    /**
     * Returns the ball to shoot now, moves the preview ball up to current, and draws a new
     * preview.
     */
    public final byte advanceQueue() {
        byte color = currentBall;
        currentBall = nextBall;
        nextBall = randomColor();
        return color;
    }

    public final Transferable getOutbox() {
        return this.outbox;
    }

    public final byte getCell(byte row, byte column) throws IllegalMoveException {
        if (!inBounds(row, column)) {
            throw new IllegalMoveException();
        } else {
            return cells[row][column];
        }
    }

    private boolean inBounds(byte row, byte column) {
        // row is tested first, so cells[row] is read only for a valid row.
        if (row < 0 || row >= 8 || column < 0 || column >= cells[row].length) {
            return false;
        } else {
            return true;
        }
    }
}
