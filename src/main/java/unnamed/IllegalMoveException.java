package unnamed;

/**
 * Thrown by Board for a move at a cell that is not on the board.
 */
public final class IllegalMoveException extends Exception {
}
