package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A launched ball that travels up the panel, bouncing off the side walls,
 * until it hits the top or another piece.
 */
public final class Ball {

	private int topBound;
	
	private int leftBound;
	private int rightBound;

	private volatile int startX;
	private volatile int startY;
	
	private volatile int posX;
	private volatile int posY;
	
	private int width;
	private int radius;
	
	private int anchor;
	private GameScreen board;
	
	// the time (in millis) of the last execution of update()
	private long lastUp;
	
	// direction of travel along each axis
	private int dy;
	private int dx;
	
	private int step;
	
	private byte type;  // image index in the image bank of the BoardCanvas

	// Milliseconds per movement step
	private static int tickMillis = 20;
	
	private int[] lastPosition = new int[2];
	
	// the offset of the line of travel
	private int offset;
	
	private static int instances = 0;

	public Ball(byte ballType, GameScreen board, short ox, short oy,
							short sx, short sy) {

		instances++;
		
		this.type = ballType;
		this.anchor = Graphics.HCENTER | Graphics.VCENTER;
		this.board = board;
		
		startX = sx;
		startY = sy;
		
		posX = sx;
		posY = sy;
		
		width = board.cellSize;
		radius = width / 2;
		// Integer math: a cell of 20 gives radius 10 and step 3 * 2 = 6 pixels per tick.
		step = radius / 3 * 2;
		
		// The direction is the vector from the origin to the launch point; dy is negative for an
		// upward aim.
		dx = startX - ox;
		dy = startY - oy;
		
		offset = computeOffset(dx, dy, posX, posY);
		
		
		leftBound = board.panelLeft;
		rightBound = board.panelRight;
		
		topBound = board.panelTop;
		
		lastUp = System.currentTimeMillis();
	} // constructor



	private void update() {

		int lastX = posX;
		
		long time = System.currentTimeMillis();
		// Whole ticks only; a call less than tickMillis after the last leaves lastUp unchanged so
		// the fraction carries over to the next frame.
		int amount = (int) ((time - lastUp) / tickMillis);
		if (amount == 0)
			return;
		
		int move = amount * step;
		// Caps a long stall (e.g. 10 ticks at step 4 = 40) at one cell width, so a frame never
		// advances more than one cell.
		if (move > width) move = width;
		
		
		// moving
		posY -= move;
		// A vertical shot (dx == 0) holds X; any other follows its line, even one through (0, 0).
		posX = (dx == 0) ? posX : computeX(dx, dy, posY, offset);
		
		// make sure we are not moving too quickly - it's easy to skip collision,
		// so the ball never jumps more than a radius horizontally:
		int xJump;
		// If the clamp applies, Y is recomputed from the clamped X so the ball stays on its line
		// of travel.
		if ((xJump = posX - lastX) < -radius || xJump > radius) {
			posX = xJump > 0 ?
							lastX + radius :
							lastX - radius;
			
			posY = computeY(dx, dy, posX, offset);
		}

		bounceOffLeft();
		bounceOffRight();
		
		// checkCollision runs first; when it reports a hit, bounceOffTop is not evaluated.
		if (checkCollision() || bounceOffTop()) {
			// the ball has collided with something!
			board.playAt(type, posX, posY);
		}
		
		// Updated only after a move, so lastUp is the time of the last real step.
		lastUp = time;
	} // update



	/**
	 * Return true if collision has been detected and ball has been moved.
	 * Or false if no collision has occured.
	 */
	private boolean checkCollision() {

		boolean collided = false;
		
		// Diagonal probe distance, about radius * 2/3; with radius 10 it is 6.
		short socket = (short) (radius / 3 * 2);
		
		// Eight probe points around the rim; side probes sit at 4/5 of the radius (8 for radius
		// 10).
		if (board.isValidMove(posX, posY - radius) ||
				board.isValidMove(posX, posY + radius) ||
				board.isValidMove(posX - radius / 5 * 4,
													posY) ||
				board.isValidMove(posX + radius / 5 * 4,
													posY) ||
				board.isValidMove(posX + socket, posY - socket) ||
				board.isValidMove(posX - socket, posY - socket) ||
				board.isValidMove(posX + socket, posY + socket) ||
				board.isValidMove(posX - socket, posY + socket)) {

			collided = true;

			// back the ball out along its line of travel
			if (Math.abs(dx) > Math.abs(dy)) {
				while (board.isValidMove(posX, posY)) {

					// step back horizontally
					posX = (dx > 0) ? posX - 1 : posX + 1;
					if (dy != 0)
						posY = computeY(dx, dy, posX, offset);
				}
				// ... then we have the coordinates of the first 
				// non-colliding pixel
			} else {
				// step back vertically
				do {
					// Moving down undoes the upward travel; X follows the line when dx is nonzero.
					posY++;
					if (dx != 0)
						posX = computeX(dx, dy, posY, offset);
				} while (board.isValidMove(posX, posY));
			}

			
		}
		
		return collided;
	}



	/** Reflects the ball off the left wall. */
	private void bounceOffLeft() {

		if (posX - radius <= leftBound) {

			// Records the point of contact before it is backed out.
			lastPosition[0] = posX;
			lastPosition[1] = posY;
			
			// step back along the line of travel until clear of the wall
			if (Math.abs(dx) > Math.abs(dy)) {
				do {
					posX = (dx > 0) ? posX - 1 : posX + 1;
					posY = computeY(dx, dy, posX, offset);
				} while (posX - radius <= leftBound);
			} else {
				do {
					posY++;
					posX = computeX(dx, dy, posY, offset);
				} while (posX - radius <= leftBound);
			}
			// Reflecting flips the horizontal direction only; the new offset keeps the line
			// through the backed-out position.
			dx = -dx;
			offset = computeOffset(dx, dy, posX, posY);
		}
	} // bounceOffLeft



	/** Reflects the ball off the right wall. */
	private void bounceOffRight() {
	
		if (posX + radius >= rightBound) {
			
			// step back along the line of travel until clear of the wall
			if (Math.abs(dx) > Math.abs(dy)) {
				do {

					posX = (dx > 0) ? posX - 1 : posX + 1;
					posY = computeY(dx, dy, posX, offset);
					
				} while (posX + radius >= rightBound);
			} else {
				do {
					posY++;
					posX = computeX(dx, dy, posY, offset);
				} while (posX + radius >= rightBound - 1);
			}
			dx = -dx;
			offset = computeOffset(dx, dy, posX, posY);
		}
	} // bounceOffRight



	/**
	 * Returns true if the ball bounced off the top.
	 */
	private boolean bounceOffTop() {

		boolean didIt = false;
		
		// Strict comparison, unlike the side walls, which also react when touching.
		if (posY - radius < topBound) {

			didIt = true;

			if (Math.abs(dx) > Math.abs(dy)) {

				do {
					posX = (dx > 0) ? posX - 1 : posX + 1;
					posY = computeY(dx, dy, posX, offset);
				} while (posY - radius < topBound);
				
			} else {
				do {
					// moving along Y keeps the offset the same
					posY++;
					
					if (dx != 0)
						posX = computeX(dx, dy, posY, offset);
				} while (posY - radius < topBound);
			}
			
		}
		
		return didIt;
	}
	
	
	
	/**
	 * Paints the balls on screen.
	 */
	public final void draw(Graphics g) {

		// Painting is skipped entirely, and the ball frozen, while the board is not running.
		if (!board.running) return;
		// move the ball according to the time elapsed since lastUp
		
		update();

		g.setColor(0x00000000);
		if (board.running)
			g.drawImage(
				(Image) board.engine.getImage(type),
				posX,
				posY,
				anchor);
	} // draw



	/** */
	public final String toString() {
		return super.toString();
	}

	
	/** Offset of the line through (posX, posY) with direction (dx, dy). */
	private static int computeOffset(int dx, int dy, int posX, int posY) {
		
		// Integer division; a vertical line (dx == 0) has offset 0 by convention.
		return dx == 0 ? 0 : posY - (dy * posX / dx);
	}
	
	
	/** X on the line of travel for the given Y. */
	private static int computeX(int dx, int dy, int posY, int offset) {
		
		// Divides by dy, which is never 0: the pointer always aims up from the launch origin.
		return (posY - offset) * dx / dy;
	}
	
	
	/** Y on the line of travel for the given X. */
	private static int computeY(int dx, int dy, int posX, int offset) {
		
		return (dy * posX / dx) + offset;
	}
} // class
