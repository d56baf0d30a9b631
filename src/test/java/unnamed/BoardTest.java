/*
 * Tests Board's rules by calling handleInput and reading or setting its cells array directly. With
 * 1 as the first argument a ball of a colour is placed at a row and column; with 0 an attack of
 * that many balls is applied. The cases cover a taken cell, cells off the board, popping three of
 * a colour, loose balls dropped into the outbox, rows advancing, and losing at the last row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BoardTest {

    private final Board board = new Board();

    private byte place(int color, int row, int col) throws IllegalMoveException {
        return board.handleInput((byte) 1, (byte) color, (byte) row, (byte) col);
    }

    static int balls(Board board) {
        // Rows can differ in length, so each row is walked to its own length over the eight rows.
        int n = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < board.cells[row].length; col++) {
                n += board.cells[row][col] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void placesOnAFreeCellAndRefusesATakenOneOrOneOffTheBoard() throws Exception {
        assertEquals(0, place(2, 0, 4));
        assertEquals(2, board.getCell((byte) 0, (byte) 4));
        assertEquals(2, place(3, 0, 4));
        assertEquals(2, board.getCell((byte) 0, (byte) 4));
        // Rows 8 and -1 fall outside the eight rows, and columns 9 and 10 fall past those rows'
        // ends; each must throw IllegalMoveException.
        int[][] off = {{8, 0}, {-1, 0}, {0, 9}, {1, 10}};
        for (int i = 0; i < off.length; i++) {
            try {
                place(1, off[i][0], off[i][1]);
                fail("placed at " + off[i][0] + "," + off[i][1]);
            } catch (IllegalMoveException expected) {
            }
        }
    }

    @Test
    public void threeOfAColourPopAndWhatHangsLooseDropsIntoTheOutbox() throws Exception {
        place(1, 0, 0);
        place(1, 0, 1);
        place(4, 0, 5);
        // The colour-3 ball is set by hand under the row being popped, so it hangs loose once the
        // three colour-1 balls go.
        board.cells[1][1] = 3;
        assertEquals(1, place(1, 0, 2));
        assertEquals(1, balls(board));
        assertEquals(4, board.cells[0][5]);
        assertEquals(1, board.poppedTotal);
        assertEquals(1, board.outbox.moves.size());
        byte[] dropped = (byte[]) board.outbox.moves.elementAt(0);
        assertEquals(3, dropped[1]);
        assertEquals(1, dropped[2]);
        assertEquals(1, dropped[3]);
    }

    @Test
    public void twoOfAColourStay() throws Exception {
        place(1, 0, 0);
        assertEquals(0, place(1, 0, 1));
        assertEquals(2, balls(board));
        assertEquals(0, board.outbox.moves.size());
    }

    @Test
    public void rowsAdvanceAndARowReachingTheLastLoses() throws Exception {
        board.fillRows(1);
        byte[] top = board.cells[0];
        assertEquals(0, board.advanceRows());
        assertEquals(9, board.cells[1].length);
        assertTrue(java.util.Arrays.equals(top, board.cells[1]));
        // After one filled row is shifted down, the same array object is now row 1, 9 cells wide.
        assertEquals(14, balls(board));
        board.fillRows(7);
        assertEquals(4, board.advanceRows());
        assertEquals(4, new Board().handleInput((byte) 1, (byte) 1, (byte) 7, (byte) 0));
    }

    @Test
    public void anAttackFillsNCellsAndLosesWhenItReachesTheLastRow() throws Exception {
        // An attack of 4 on an empty board fills four cells and records 4 as the shot column.
        assertEquals(0, board.handleInput((byte) 0, (byte) 4, (byte) 0, (byte) 0));
        assertEquals(4, balls(board));
        assertEquals(4, board.shotColumn);
        board.fillRows(7);
        assertEquals(4, board.handleInput((byte) 0, (byte) 2, (byte) 0, (byte) 0));
        assertEquals(68, balls(board));
    }
}
