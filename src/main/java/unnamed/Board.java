package unnamed;

import java.util.Random;

public final class Board {

    /*
     Each cell holds 0 when empty, otherwise a color 1..7 in the low four bits;
     bit 0x10 marks a cell visited during a connectivity search.
     Even rows have 9 cells and odd rows 10, or the other way round after a shift.
     */
    public byte[][] cells;
    public Play outbox;
    private byte chainLength;
    private Random random;
    public byte currentBall;
    public byte nextBall;
    private short ballTotal;
    public short shotColumn;
    public short poppedTotal;
    public boolean shooting;

    public Board() {
        // Eight rows. Row 7 is the bottom, and a ball there ends the round with result 4.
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

    private void initCells() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            cells[i] = i % 2 == 0 ? new byte[9] : new byte[10];
        }
    }

    public final void fillRows(int n) {
        for (byte i = 0; i < n; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                cells[i][j] = pickColor(i, j);
            }
        }
    }

    public final byte advanceRows() {
        byte[][] newRows = new byte[8][];
        // Rows take turns between 9 and 10 cells, so each shift swaps every row's width.
        if (cells[0].length == 9) {
            for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
                newRows[i] = i % 2 == 0 ? new byte[10] : new byte[9];
            }
        } else {
            for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
                newRows[i] = i % 2 == 0 ? new byte[9] : new byte[10];
            }
        }
        // Each row moves down by one. The old row 7 is dropped.
        for (byte i = 0; i < cells.length - 1; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                newRows[i + 1][j] = cells[i][j];
            }
        }
        // Only every other cell of the new top row is filled.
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
     * Synchronized so moves don't change cells during another move. A selected value of 0 means an
     * attack of n balls in column x. Otherwise color x is placed at (y, n).
     */
    public final synchronized byte handleInput(byte selected, byte x, byte y, byte n) throws IllegalMoveException {
        if (selected == 0) {
            return this.shootColumn(x);
        }
        return this.placeBall(x, y, n);
    }

    /**
     * Returns 0 when the ball is placed, 1 when it pops, 2 when the cell is taken, and 4 when it
     * lands in row 7 without popping.
     */
    private byte placeBall(byte b0, byte b1, byte b2) throws IllegalMoveException {
        if (!inBounds(b1, b2)) {
            throw new IllegalMoveException();
        }
        byte byte0;
        if (cells[b1][b2] == 0) {
            byte flag = 0;
            // place
            b0 |= 0x10;
            // The placed ball counts toward the chain, and markConnected counts each same-colored
            // neighbor it marks.
            ++chainLength;
            cells[b1][b2] = b0;
            ++ballTotal;
            markConnected(b1, b2, true);
            if (chainLength >= 3) {
                flag = 1;
                // The chain is popped, then everything still reachable from the top row is marked,
                // and unmarked balls fall.
                removeMatching((byte) 16, true);
                for (byte b3 = 0; b3 < cells[0].length; ++b3) {
                    if (cells[0][b3] != 0) {
                        cells[0][b3] |= (byte) 16;
                        markConnected((byte) 0, b3, false);
                    }
                }

                // clear unconnected
                dropDetached();
            }
            clearMarks();
            chainLength = 0;
            byte0 = flag;
        } else {
            byte0 = 2;
        }
        if (b1 == 7 && byte0 != 1) {
            return 4;
        } else {
            return byte0;
        }
    }

    /**
     * Fills empty cells in row-major order until n balls are placed, sleeping 300 ms before each.
     * The shooting flag is true only during the fill. Returns 4 if a ball reached row 7.
     */
    private byte shootColumn(byte n) {
        shooting = true;
        byte flag = 0;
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
                        flag = 4;
                    }
                    if (0 == --n) {
                        shooting = false;
                        return flag;
                    }
                }
            }
        }
        shooting = false;
        return flag;
    }

    private byte pickColor(byte b0, byte b1) {
        // Picks a random color not used by any occupied neighbor. If all 7 colors are taken
        // nearby, this loop never ends.
        boolean aflag[] = new boolean[7];
        byte abyte1[][] = findNeighbors(b0, b1, false, false);
        for (byte b3 = 0; b3 < abyte1.length; b3 = (byte) (b3 + 1)) {
            try {
                if (abyte1[b3] != null) {
                    byte b2;
                    aflag[(byte) ((b2 = getCell(abyte1[b3][0], abyte1[b3][1])) & 0xf) - 1] = true;
                }
            } catch (IllegalMoveException illegalmoveexception) {
            }
        }
        byte b4;
        do {
            b4 = randomColor();
        } while (aflag[b4 - 1]);
        return b4;
    }

    private void dropDetached() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                byte byte0;
                // Any ball not marked from the top row is removed, counted in poppedTotal, and
                // queued in the outbox to be sent.
                if ((byte0 = cells[i][j]) != 0 && (byte0 & 0x10) == 0) {
                    ++poppedTotal;
                    outbox.addMove((byte) 0, byte0, i, j);
                    cells[i][j] = 0;
                }
            }
        }
    }

    private void clearMarks() {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                byte byte0;
                if ((byte0 = cells[i][j]) != 0) {
                    // -17 is ~0x10. It clears the visit bit and keeps the color.
                    cells[i][j] = (byte) (byte0 & -17);
                }
            }
        }
    }

    private void removeMatching(byte n, boolean flag) {
        for (byte i = 0; i < cells.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < cells[i].length; j = (byte) (j + 1)) {
                if (cells[i][j] != 0) {
                    if (flag) {
                        if ((byte) (cells[i][j] & n) == n) {
                            cells[i][j] = 0;
                            --ballTotal;
                        }
                    } else if ((byte) (cells[i][j] & n) == 0) {
                        cells[i][j] = 0;
                        --ballTotal;
                    }
                }
            }
        }
    }

    /**
     * A recursive flood fill. Each neighbor is marked before the recursion, so no cell is visited
     * twice.
     */
    private void markConnected(byte b0, byte b1, boolean flag) {
        byte abyte1[][] = findNeighbors(b0, b1, flag, true);
        for (byte b2 = 0; b2 < abyte1.length; b2 = (byte) (b2 + 1)) {
            if (abyte1[b2] != null && abyte1[b2].length != 0) {
                markConnected(abyte1[b2][0], abyte1[b2][1], flag);
            }
        }
    }

    private byte[][] findNeighbors(byte b0, byte b1, boolean flag, boolean flag1) {
        byte byte0 = 0;
        try {
            byte0 = getCell(b0, b1);
        } catch (IllegalMoveException illegalmoveexception) {
        }
        // At most six hex neighbors. Some slots may stay null.
        byte abyte1[][] = new byte[6][];
        byte byte1 = 0;
        if (b1 > 0 && isMatch(byte0, b0, (byte) (b1 - 1), flag)) {
            byte1 = 1;
            addNeighbor(abyte1, (byte) 0, b0, (byte) (b1 - 1), flag1);
        }
        if (b1 < cells[b0].length - 1 && isMatch(byte0, b0, (byte) (b1 + 1), flag)) {
            addNeighbor(abyte1, byte1++, b0, (byte) (b1 + 1), flag1);
        }
        // A row of 9 cells sits between the columns of its 10-cell neighbors, so its diagonals are
        // j and j+1. A 10-cell row uses j-1 and j.
        if (cells[b0].length == 9) {
            if (b0 < cells.length - 1) {
                if (isMatch(byte0, (byte) (b0 + 1), b1, flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 + 1), b1, flag1);
                }
                if (isMatch(byte0, (byte) (b0 + 1), (byte) (b1 + 1), flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 + 1), (byte) (b1 + 1), flag1);
                }
            }
            if (b0 > 0) {
                if (isMatch(byte0, (byte) (b0 - 1), b1, flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 - 1), b1, flag1);
                }
                if (isMatch(byte0, (byte) (b0 - 1), (byte) (b1 + 1), flag)) {
                    addNeighbor(abyte1, byte1, (byte) (b0 - 1), (byte) (b1 + 1), flag1);
                }
            }
        } else {
            if (b0 < cells.length - 1) {
                if (isMatch(byte0, (byte) (b0 + 1), (byte) (b1 - 1), flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 + 1), (byte) (b1 - 1), flag1);
                }
                if (isMatch(byte0, (byte) (b0 + 1), b1, flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 + 1), b1, flag1);
                }
            }
            if (b0 > 0) {
                if (isMatch(byte0, (byte) (b0 - 1), (byte) (b1 - 1), flag)) {
                    addNeighbor(abyte1, byte1++, (byte) (b0 - 1), (byte) (b1 - 1), flag1);
                }
                if (isMatch(byte0, (byte) (b0 - 1), b1, flag)) {
                    addNeighbor(abyte1, byte1, (byte) (b0 - 1), b1, flag1);
                }
            }
        }
        return abyte1;
    }

    private boolean isMatch(byte b0, byte b1, byte b2, boolean flag) {
        byte byte0;
        // Occupied cells not yet visited can match. When flag is set, the low four color bits must
        // also be equal.
        if (inBounds(b1, b2) && (byte0 = cells[b1][b2]) != 0 && (byte0 & 0x10) != 16) {
            if (flag && (byte0 & 0xf) != (b0 & 0xf)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void addNeighbor(byte[][] abyte0, byte b0, byte b1, byte b2, boolean flag1) {
        abyte0[b0] = new byte[2];
        abyte0[b0][0] = b1;
        abyte0[b0][1] = b2;
        if (flag1) {
            cells[b1][b2] = (byte) (cells[b1][b2] | 0x10);
            ++chainLength;
        }
    }

    private byte randomColor() {
        // Gives a color from 1 to 7. Math.abs covers a negative remainder.
        return (byte) (Math.abs(random.nextInt() % 7) + 1);
    }

    public final byte advanceQueue() {
        byte color = currentBall;
        currentBall = nextBall;
        nextBall = randomColor();
        return color;
    }

    public final Transferable getOutbox() {
        return this.outbox;
    }

    public final byte getCell(byte b0, byte b1) throws IllegalMoveException {
        if (!inBounds(b0, b1)) {
            throw new IllegalMoveException();
        } else {
            return cells[b0][b1];
        }
    }

    private boolean inBounds(byte b0, byte b1) {
        if (b0 < 0 || b0 >= 8 || b1 < 0 || b1 >= cells[b0].length) {
            return false;
        } else {
            return true;
        }
    }
}
